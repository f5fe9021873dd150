package net.pelrevex.display4.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import app.logging.PrefsManager;

import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.data.WorktimePreferences;
import net.pelrevex.display4.receivers.AdminModeReceiver;

/**
 * The shared state of the device, read and set by nearly every component through static members,
 * and the foreground service that owns it. While the service runs, a one-second tick on the main
 * looper picks the current and default campaign and the work-time minutes of the day, re-arms
 * after the auto-arm delay, drops stale peers (which also decides TheApp's idle state), and
 * consumes the requests other components leave here (config change, reboot, time sync, vision).
 *
 * Three locks are released by a correct PIN and come back on their own once the device is ready
 * and nothing happened for DeviceSettings.getAutoArmDelay() seconds: armed (SetupWizActivity,
 * UnlockActivity), active (AppGuardActivity) and campaign active (MainActivity).
 */
public class StateMachineService extends Service {

    private static final String CHANNEL_ID = "state";
    private static final int NOTIFICATION_ID = 1001;
    private static final long TICK_MS = 1000;

    private static volatile StateMachineService instance = null;
    private static Handler tickHandler = null;
    private static volatile String notificationText = null;

    // Low-battery mode, switched by SensorService.adjustScreenBrightness; reported as restricted.
    public static volatile boolean lowBatteryMode = false;
    // One entry per minute of the local day, true inside the work time (all day when none is set).
    public static volatile boolean[] allowedMinutes = new boolean[1440];
    public static volatile boolean configChanged = false;
    public static volatile long timeSyncRequestTime = 0;
    public static volatile long visionRequestTime = 0;
    public static volatile boolean rebootRequested = false;

    static {
        Arrays.fill(allowedMinutes, true);
    }

    private static volatile boolean armed = false;
    private static volatile boolean active = false;
    private static volatile boolean alarm = false;
    private static volatile boolean campaignActive = false;
    private static volatile int currentCampaignId = 0;
    private static volatile int defaultCampaignId = 0;
    // Modes of the current campaign.
    private static volatile boolean currentTouch = false, currentLocked = false, currentHold = false;
    private static volatile boolean pendingUpdate = false;
    private static volatile boolean muted = false;
    private static volatile boolean managerLocked = false;
    private static volatile boolean policyState = false;
    private static volatile boolean smartPowerWarning = false;
    // The notification shows the smart-power countdown.
    private static boolean countdownShown = false;
    private static volatile boolean foregroundWatch = true;
    private static volatile boolean playServicesWatch = true;
    private static volatile boolean paused = false;
    // User presence as SensorService reports it; while any is on, the locks do not come back.
    private static volatile boolean motionDetected = false, touchDetected = false;
    private static volatile boolean holdDetected = false, faceDetected = false, proximityDetected = false;
    private static volatile boolean rdmConnected = false;

    // Time of the last PIN release and of the last user activity; the auto-arm delay counts from
    // the later of the two.
    private static volatile long releaseTime = 0;
    private static volatile long lastActivityTime = 0;
    private static volatile long lastScreensaverTime = 0;
    private static volatile long handledVisionTime = 0;
    private static volatile long handledTimeSyncTime = 0;
    private static int scheduleMinute = -1;

    private static final ServiceConnection rdmConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            rdmConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            rdmConnected = false;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            rdmConnected = false;
        }
    };

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            try {
                onTick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Handler h = tickHandler;
            if (h != null && instance != null)
                h.postDelayed(this, TICK_MS);
        }
    };

    // ---- service ----

    public static boolean isRunning() {
        return instance != null;
    }

    public static void launch() {
        try {
            TheApp.getInstance().startService(new Intent(TheApp.getInstance(), StateMachineService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launchForeground() {
        try {
            Intent intent = new Intent(TheApp.getInstance(), StateMachineService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                TheApp.getInstance().startForegroundService(intent);
            else
                TheApp.getInstance().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(net.pelrevex.displaypro.R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The armed and alarm states survive a restart; the locks count from the start.
        armed = active = DeviceSettings.isArm();
        alarm = armed && DeviceSettings.isAlarm();
        releaseTime = System.currentTimeMillis();
        instance = this;
        scheduleMinute = -1;
        tickHandler = new Handler(Looper.getMainLooper());
        tickHandler.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Called on every start, because each startForegroundService asks for it.
        try {
            startForeground(NOTIFICATION_ID, buildNotification(false));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (tickHandler != null)
            tickHandler.removeCallbacks(tick);
        tickHandler = null;
        super.onDestroy();
    }

    private Notification buildNotification(boolean alert) {
        String text = notificationText != null ? notificationText : getString(net.pelrevex.displaypro.R.string.notification_main_text);
        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("notification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(net.pelrevex.displaypro.R.drawable.pelrevex_displayds_256_blue)
                .setContentTitle(getString(net.pelrevex.displaypro.R.string.app_name))
                .setContentText(text)
                .setContentIntent(pending)
                .setOngoing(true)
                .setOnlyAlertOnce(!alert);
        if (alert)
            builder.setDefaults(Notification.DEFAULT_ALL);
        return builder.build();
    }

    /**
     * Replaces the text of the service's notification; with alert the update sounds and vibrates
     * where the channel allows it. Before the service runs, the text is kept for its start.
     */
    public static void showNotification(String text, boolean alert) {
        notificationText = text;
        StateMachineService service = instance;
        if (service == null)
            return;
        try {
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, service.buildNotification(alert));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Callable from any thread: the toast is shown from the main looper.
    public static void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TheApp.getInstance(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void resumePlayback() {
        paused = false;
        Intent intent = new Intent(TheApp.getInstance(), MediaPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        TheApp.getInstance().startActivity(intent);
    }

    /**
     * Starts campaign state afresh: the sensing flags are cleared, the watches come back and the
     * current campaign is picked again at once.
     */
    public static void resetCampaign() {
        paused = false;
        motionDetected = touchDetected = false;
        holdDetected = faceDetected = proximityDetected = false;
        foregroundWatch = playServicesWatch = true;
        updateSchedule(localNow());
    }

    // A user action: delays the auto-arm and lifts the peers' broadcast suppression.
    public static void markActivity() {
        lastActivityTime = System.currentTimeMillis();
        UDPBroadcastService.recordActivity();
    }

    /**
     * A screensaver came to the front while guarding: the player comes back during a campaign,
     * else the status screen (at most once every 2 s, since the guards poll every 500 ms).
     */
    public static void onScreensaverDetected() {
        long now = System.currentTimeMillis();
        if (lastScreensaverTime != 0 && now >= lastScreensaverTime && now - lastScreensaverTime < 2000)
            return;
        lastScreensaverTime = now;
        try {
            if (campaignActive) {
                MediaPlayerActivity.launchIfDue();
            } else {
                Intent intent = new Intent(TheApp.getInstance(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                TheApp.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Once this app is device owner it may pin itself as the lock-task (kiosk) app and turn off the
     * keyguard; then the state machine is started.
     */
    public static void onDeviceOwnerEnabled(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, AdminModeReceiver.class);
        dpm.setLockTaskPackages(admin, new String[]{context.getPackageName()});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            dpm.setKeyguardDisabled(admin, true);
        if (!isRunning())
            launchForeground();
    }

    // The back end that the downloads are kept under: the configured sync server, else the first host.
    public static String getServerAddress() {
        String server = DeviceSettings.getSyncApiSrv();
        return (server == null || server.isEmpty()) ? PrefsManager.getInstance().getHost(0) : server;
    }

    /** The device's Wi-Fi MAC ("aa:bb:cc:dd:ee:ff"); only a device owner may read it (API 24+), else null. */
    public static String getWifiMacAddress() {
        try {
            Context context = TheApp.getInstance();
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dpm.isDeviceOwnerApp(context.getPackageName()))
                return dpm.getWifiMacAddress(new ComponentName(context, AdminModeReceiver.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) TheApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // ---- RDM companion ----

    public static boolean isRdmConnected() {
        return rdmConnected;
    }

    public static void connectPrimaryRdm() {
        bindRdm("net.pelrevex.rdm");
    }

    public static void connectSecondaryRdm() {
        bindRdm("com.rtfglobal.pelrevex.rdm");
    }

    private static void bindRdm(String pkg) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, pkg + ".MainService"));
            TheApp.getInstance().bindService(intent, rdmConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- the tick ----

    private static void onTick() {
        long now = System.currentTimeMillis();
        Calendar local = localNow();
        int minute = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);

        if (configChanged) {
            configChanged = false;
            scheduleMinute = -1;
            // New alarm settings take effect at once instead of after the monitor's sleep.
            AlarmService.interruptMonitor();
        }
        if (minute != scheduleMinute) {
            scheduleMinute = minute;
            updateSchedule(local);
        }

        // The locks come back after the auto-arm delay without a release, user action or presence.
        boolean present = motionDetected || touchDetected || holdDetected || faceDetected || proximityDetected;
        if (isReady() && !present && now - Math.max(releaseTime, lastActivityTime) >= DeviceSettings.getAutoArmDelay() * 1000L) {
            if (!campaignActive && currentCampaignId > 0)
                campaignActive = true;
            foregroundWatch = playServicesWatch = true;
            if (DeviceSettings.isAutoArmMode() ? (!armed || !active) : (armed && !active))
                setArmed(true);
        }

        if (DeviceSettings.isArm() != armed)
            DeviceSettings.setArm(armed);
        if (DeviceSettings.isAlarm() != alarm)
            DeviceSettings.setAlarm(alarm);

        // While the smart-power warning holds, the notification counts down to the full power
        // alarm; the usual text comes back when it clears.
        if (smartPowerWarning || countdownShown) {
            countdownShown = smartPowerWarning;
            showNotification(smartPowerWarning ? TheApp.getInstance().getString(net.pelrevex.displaypro.R.string.notification_power_countdown, AlarmService.secondsRemaining)
                    : TheApp.getInstance().getString(net.pelrevex.displaypro.R.string.notification_main_text), false);
        }

        // Stale peers are dropped; the registry then tells TheApp whether the app is idle.
        DeviceRegistry.getInstance().removeExpired();

        long syncRequest = timeSyncRequestTime;
        if (syncRequest != 0 && syncRequest != handledTimeSyncTime) {
            handledTimeSyncTime = syncRequest;
            // A peer asked for a time sync: the next status call with the back end is due now.
            DeviceSettings.setTimeStatisticsCall(0);
        }

        long vision = visionRequestTime;
        if (vision != 0 && vision != handledVisionTime) {
            handledVisionTime = vision;
            DeviceSettings.setVisionInit(vision);
            // Face detection runs on the camera behind the bubble overlay.
            SensorService.updateBubbleView(true);
        }

        if (rebootRequested) {
            rebootRequested = false;
            reboot();
        }
    }

    private static void reboot() {
        try {
            SensorService.flushMetrics();
            Context context = TheApp.getInstance();
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && dpm.isDeviceOwnerApp(context.getPackageName()))
                dpm.reboot(new ComponentName(context, AdminModeReceiver.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Calendar localNow() {
        TimeZone zone = TheApp.getTimeZone();
        return Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
    }

    // "yyyy-MM-dd..." as yyyyMMdd, or -1.
    private static int parseDate(String s) {
        try {
            if (s != null && s.length() >= 10)
                return Integer.parseInt(s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10));
        } catch (Exception e) {
        }
        return -1;
    }

    // "HH:mm[:ss]" or "yyyy-MM-dd HH:mm[:ss]" as the minute of the day, or -1.
    private static int parseMinute(String s) {
        try {
            if (s != null) {
                String t = s.trim();
                if (t.indexOf(' ') >= 0)
                    t = t.substring(t.lastIndexOf(' ') + 1);
                String[] parts = t.split(":");
                if (parts.length >= 2)
                    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
        }
        return -1;
    }

    // True when the minute lies in [from, to), wrapping past midnight; a missing bound means all day.
    private static boolean inWindow(int from, int to, int minute) {
        if (from < 0 || to < 0 || from == to)
            return true;
        return from < to ? (minute >= from && minute < to) : (minute >= from || minute < to);
    }

    /**
     * Picks the campaigns and the work-time minutes for the local time: the current campaign is an
     * active one scheduled now (date range and daily time window), else the active default one.
     */
    private static void updateSchedule(Calendar local) {
        Context context = TheApp.getInstance();
        int today = local.get(Calendar.YEAR) * 10000 + (local.get(Calendar.MONTH) + 1) * 100 + local.get(Calendar.DAY_OF_MONTH);
        int minute = local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE);
        long stamp = today * 10000L + minute;

        int scheduled = 0, fallback = 0;
        CampaignPreferencesV4 scheduledCampaign = null, fallbackCampaign = null;
        for (CampaignPreferencesV4 c : PrefsManager.getInstance().getCampaignV4(context).values()) {
            if (!c.isActive() || c.getID() <= 0)
                continue;
            if (c.getDefaultCampaign()) {
                if (fallback == 0 || c.getID() < fallback) {
                    fallback = c.getID();
                    fallbackCampaign = c;
                }
                continue;
            }
            int fromDate = parseDate(c.getScheduleFrom()), toDate = parseDate(c.getScheduleTo());
            int fromMin = parseMinute(c.getScheduleFrom()), toMin = parseMinute(c.getScheduleTo());
            long from = fromDate < 0 ? Long.MIN_VALUE : fromDate * 10000L + Math.max(fromMin, 0);
            long to = toDate < 0 ? Long.MAX_VALUE : toDate * 10000L + (toMin < 0 ? 1439 : toMin);
            if (stamp >= from && stamp <= to && inWindow(parseMinute(c.getRecurringTimeFrom()), parseMinute(c.getRecurringTimeTo()), minute)) {
                if (scheduled == 0 || c.getID() < scheduled) {
                    scheduled = c.getID();
                    scheduledCampaign = c;
                }
            }
        }
        CampaignPreferencesV4 c = scheduledCampaign != null ? scheduledCampaign : fallbackCampaign;
        currentCampaignId = c != null ? c.getID() : 0;
        defaultCampaignId = fallback;
        currentTouch = c != null && c.getTouchEnabled();
        currentLocked = c != null && !c.getAllowMediaInterrupt();
        currentHold = c != null && !c.getLiftAction().isEmpty();
        if (c == null)
            campaignActive = false;

        boolean pending = false;
        for (CampaignMediaPreferencesV4 m : PrefsManager.getInstance().getCampaignMediaV4(context).values())
            pending |= !m.getDownloaded() && !m.getFailed() && !m.isSkipped();
        pendingUpdate = pending;

        // Work time: each schedule that holds today (date range, ISO weekday 1..7 list) opens its
        // daily window; with no schedule at all, the whole day counts.
        Map<Integer, WorktimePreferences> worktimes = PrefsManager.getInstance().getWorktimes(context);
        boolean[] minutes = new boolean[1440];
        if (worktimes == null || worktimes.isEmpty()) {
            Arrays.fill(minutes, true);
        } else {
            String weekday = String.valueOf((local.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
            for (WorktimePreferences wt : worktimes.values()) {
                int fromDate = parseDate(wt.getStartDate()), toDate = parseDate(wt.getEndDate());
                if ((fromDate >= 0 && today < fromDate) || (toDate >= 0 && today > toDate))
                    continue;
                if (!wt.getRecurWeekday().isEmpty() && !wt.getRecurWeekday().contains(weekday))
                    continue;
                int from = parseMinute(wt.getStartTime()), to = parseMinute(wt.getEndTime());
                for (int m = 0; m < 1440; m++)
                    minutes[m] |= inWindow(from, Math.min(to, 1440), m);
            }
        }
        allowedMinutes = minutes;
    }

    // ---- state ----

    // Operating: running with the setup done. While ready, the setup actions ask for the PIN.
    public static boolean isReady() {
        return isRunning() && DeviceSettings.isSetupCompleted();
    }

    public static boolean isArmed() {
        return armed;
    }

    /** Arming turns the guard on; disarming also ends a running alarm and starts the auto-arm delay. */
    public static void setArmed(boolean on) {
        armed = on;
        active = on;
        if (on) {
            foregroundWatch = playServicesWatch = true;
        } else {
            alarm = false;
            releaseTime = System.currentTimeMillis();
        }
    }

    // The guard (AppGuardService, ForegroundActivityService); off while a watch is suspended.
    public static boolean isActive() {
        return active && foregroundWatch && playServicesWatch;
    }

    public static void setActive(boolean on) {
        active = on;
        if (!on)
            releaseTime = System.currentTimeMillis();
    }

    // Suspends the guard while the user is in the account or Play services screens.
    public static void setForegroundWatch(boolean on) {
        foregroundWatch = on;
        if (!on)
            releaseTime = System.currentTimeMillis();
    }

    public static void setPlayServicesWatch(boolean on) {
        playServicesWatch = on;
        if (!on)
            releaseTime = System.currentTimeMillis();
    }

    public static boolean isCampaignActive() {
        return campaignActive;
    }

    public static void setCampaignActive(boolean on) {
        campaignActive = on;
        if (!on)
            releaseTime = System.currentTimeMillis();
    }

    public static Integer getCurrentCampaignId() {
        return currentCampaignId;
    }

    public static Integer getDefaultCampaignId() {
        return defaultCampaignId;
    }

    // The content shown now (its overlay files are read by SensorService); 0 without a campaign.
    public static int getActiveCampaignId() {
        return campaignActive ? currentCampaignId : 0;
    }

    public static boolean isPlayingMedia() {
        return MediaPlayerActivity.active;
    }

    public static boolean isStopped() {
        return !campaignActive;
    }

    public static boolean isInteractiveMode() {
        return campaignActive && currentTouch;
    }

    public static boolean isPlayerLocked() {
        return campaignActive && currentLocked;
    }

    public static boolean isDisplayLocked() {
        return managerLocked;
    }

    public static void setManagerLocked(boolean on) {
        managerLocked = on;
    }

    public static boolean isHoldEnabled() {
        return currentHold;
    }

    public static boolean isOnHold() {
        return holdDetected;
    }

    // Inside the work time now.
    public static boolean isEnabled() {
        Calendar local = localNow();
        return allowedMinutes[local.get(Calendar.HOUR_OF_DAY) * 60 + local.get(Calendar.MINUTE)];
    }

    public static boolean isSyncing() {
        return MainActivity.syncStartedAt > 0 || SettingsLoaderService.isActive();
    }

    public static boolean isPendingUpdate() {
        return pendingUpdate;
    }

    // Named apart from Context.isRestricted(), which a static method may not hide.
    public static boolean isRestrictedMode() {
        return lowBatteryMode || policyState;
    }

    public static void setPolicyState(boolean on) {
        policyState = on;
    }

    // NTP and peer time syncs need the state machine up and a network.
    public static boolean isSensing() {
        return isRunning() && isConnected();
    }

    public static boolean isTimeSyncAllowed() {
        return isRunning() && isConnected();
    }

    // ---- alarm ----

    // AlarmService watches its sensors only while the device is ready and armed.
    public static boolean isMonitoringEnabled() {
        return isReady() && armed;
    }

    public static boolean isAlarmArmed() {
        return alarm;
    }

    public static void setAlarmActive(boolean on) {
        alarm = on;
    }

    public static void setSmartPowerWarning(boolean on) {
        smartPowerWarning = on;
    }

    // Power loss counts inside the work time, and always under a manager lock.
    public static boolean isPowerTimerAllowed() {
        return isEnabled();
    }

    public static boolean isPowerTimerForced() {
        return managerLocked;
    }

    // Sensor peers are registered on the local network.
    public static boolean isEdgeMode() {
        return DeviceRegistry.getInstance().getSensorCount() > 0;
    }

    // The gateway reachability check (TCPPingService) has a target.
    public static boolean isIcmpCheckEnabled() {
        return TCPPingService.gatewayAddress != null;
    }

    public static boolean isSirenEnabled() {
        return isSoundOn() && !muted;
    }

    public static void setMuted(boolean on) {
        muted = on;
    }

    public static boolean isSoundOn() {
        return DeviceSettings.isSirenSoundEnabled();
    }

    public static void setSoundOn(boolean on) {
        DeviceSettings.setSirenSoundEnabled(on);
    }

    public static boolean isEmailSend() {
        return DeviceSettings.isEmailSend();
    }

    public static void setEmailOn(boolean on) {
        DeviceSettings.setEmailSend(on);
    }

    public static boolean isSmsSend() {
        return DeviceSettings.isSmsSend();
    }

    // 0 disarmed, 1 armed, 2 smart power warning, 3 alarm.
    public static int getAlarmMode() {
        return alarm ? 3 : smartPowerWarning ? 2 : armed ? 1 : 0;
    }

    // ---- sensing (SensorService) ----

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean on) {
        paused = on;
    }

    public static void setMotionDetected(boolean on) {
        motionDetected = on;
        if (on)
            markActivity();
    }

    // Moving and touching are reported on every tick and touch: each is a user action.
    public static void setMoving(boolean on) {
        if (on)
            markActivity();
    }

    public static void setTouchDetected(boolean on) {
        touchDetected = on;
        if (on)
            markActivity();
    }

    public static void setTouching(boolean on) {
        if (on)
            markActivity();
    }

    public static void setHoldDetected(boolean on) {
        holdDetected = on;
        if (on)
            markActivity();
    }

    // Called with the front camera's face detection.
    public static void setFaceDetected(boolean on) {
        faceDetected = on;
        if (on)
            markActivity();
    }

    public static void setProximityDetected(boolean on) {
        proximityDetected = on;
        if (on)
            markActivity();
    }
}
