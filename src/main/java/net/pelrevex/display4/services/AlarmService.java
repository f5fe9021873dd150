package net.pelrevex.display4.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import app.device.DeviceSettings;

import app.logging.PrefsManager;

import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.data.PreferencesAlarmEvent;
import net.pelrevex.display4.data.PreferencesRealtimeLog;

import app.device2.HttpUtil;

public class AlarmService extends Service {

    /**
     * Set in onStartCommand before the monitor thread starts, and cleared in onDestroy before it
     * is stopped. Every sleep's InterruptedException handler reads it to tell a stop request,
     * which returns, from a wake-up, which carries on with the next pass.
     */
    private static volatile boolean running = false;
    /**
     * The thread running monitorTask. A fresh one is created on each start, interruptMonitor and
     * stopMonitorThread interrupt it, and it is nulled after a stop.
     */
    private static volatile Thread monitorThread;
    /**
     * Whole seconds left before a smart power warning turns into the full power alarm. It is
     * written only while the warning is showing and keeps its last value afterwards.
     */
    public static volatile long secondsRemaining;
    /**
     * SoundPool stream id of the looping siren, or 0 when none is playing. The siren logic uses
     * zero versus non-zero to decide whether to start the tone, keep its volume up or stop it.
     */
    private static int activeStreamId;
    private static SoundPool soundPool;
    private static Vibrator vibrator;
    private static AudioManager audioManager;
    private static TelephonyManager telephonyManager;
    private static ActivityManager activityManager;
    /**
     * Sample ids for the five siren tones, filled in onStartCommand and indexed by the siren tone
     * setting. An index outside 0..4 throws inside playAlarmTone, whose catch leaves the siren
     * silent.
     */
    private static int[] toneIds = {0, 0, 0, 0, 0};

    /**
     * These defaults hold until the first fast pass overwrites them from settings. If reading a
     * setting throws, that value and the ones assigned after it keep their previous values.
     */
    static long alarmDelayMs = 5 * 1000;
    static long wifiLostDelayMs = 5 * 1000;
    static long sirenTimeoutMs = 5 * 1000;
    static long powerWarningDelayMs = 10 * 1000;
    /**
     * Measured from the moment power was removed, not from the warning, so it is the warning delay
     * plus the extra time.
     */
    static long smartPowerDelayMs = 20*1000;
    /**
     * Public flags read by other code and through isAlarmTriggered. Each removal flag is set only
     * after its delay has passed. The monitor clears it when the item returns, when its event is
     * disabled, when the alarm is disarmed or when monitoring stops. smartPowerRemoved marks the
     * warning phase that comes before powerRemoved.
     */
    public static boolean alarmActive = false;
    public static boolean simRemoved = false;
    public static boolean wifiLost = false;
    public static boolean powerRemoved = false;
    public static boolean smartPowerRemoved = false;
    public static boolean headphonesRemoved = false;

    /**
     * Shared by every thread startMonitorThread creates, so all starts run the same loop.
     */
    private static final Runnable monitorTask = new Runnable() {
        @Override
        public void run() {
            // an unexpected exception ends one run of the loop; the monitor starts it again
            while (running) {
                runMonitorLoop();
            }
        }
    };

    /**
     * True only while alarmActive is set and none of the four removal flags is set;
     * smartPowerRemoved does not count. This happens, for example, when the monitor has set
     * alarmActive because the alarm is armed with no removal, or after every removal that raised
     * the alarm has cleared again.
     */
    public static boolean isAlarmTriggered(){
        return alarmActive && !simRemoved && !wifiLost && !powerRemoved && !headphonesRemoved;
    }

    /**
     * Runs on the monitor thread until running becomes false. Any unexpected exception ends the
     * loop, because the catch is outside the while; monitorTask then runs it again, from its
     * first 10 s wait.
     */
    public static void runMonitorLoop(){
        try {
            try {
                // First 10 s wait before any check. An interrupt while running just ends the wait
                // early and the pass begins.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                if(!running)
                    return;
            }

            // These locals persist only across the passes of this call. A restart after an
            // exception therefore begins with every timer cleared and every detector waiting to
            // see its item present again.
            PreferencesAlarmEvent eventBackground = new PreferencesAlarmEvent();
            // Starts latched, so the first BACKGROUND entry is written only after a media player
            // has reversed the state to foreground. Edge mode without a player at start-up logs
            // nothing.
            eventBackground.event = true;
            PreferencesAlarmEvent eventLowMemory = new PreferencesAlarmEvent();
            PreferencesAlarmEvent eventServerTimeWarning = new PreferencesAlarmEvent();
            // Removal timers: 0 means not timing; any other value is the wall-clock time the item
            // was first seen missing.
            long wifiLostSince = 0;
            long powerRemovedSince = 0;
            long headphonesRemovedSince = 0;
            long simRemovedSince = 0;
            long alarmStartTime = 0;
            // A detector arms only once its item has been seen present. A device that starts
            // without a SIM, headset, Wi-Fi or power never raises that removal until the item
            // appears.
            boolean simRemovalActive = false;
            boolean headphonesRemovalActive = false;
            boolean wifiLostActive = false;
            boolean powerRemovalActive = false;
            while (running) {
                // Reset to false on each pass. If one setting read throws, that event and the ones
                // read after it in the try stay false for this pass, so they behave as disabled
                // until the next pass.
                boolean powerRemovalEnabled = false;
                boolean headphonesRemovalEnabled = false;
                boolean wifiLostEnabled = false;
                boolean powerWarningEnabled = false;
                boolean simRemovalEnabled = false;
                try {
                    powerRemovalEnabled = DeviceSettings.isEventPowerRemoval();
                    powerWarningEnabled = DeviceSettings.isEventWarningPower();
                    headphonesRemovalEnabled = DeviceSettings.isEventHeadphonesRemoval();
                    wifiLostEnabled = DeviceSettings.isEventLostWiFi();
                    simRemovalEnabled = DeviceSettings.isEventSimRemoval();
                } catch (Exception e) {
                }

                // One timestamp serves the whole pass. Most timers below treat now being earlier
                // than their start as the clock moving backwards, and count the timer as expired.
                long now = System.currentTimeMillis();
                if (StateMachineService.isMonitoringEnabled()) {

                    boolean edgeMode = StateMachineService.isEdgeMode();
                    boolean checkIcmp = StateMachineService.isIcmpCheckEnabled();
                    boolean activeMediaPlayer = MediaPlayerActivity.active;

                    // The background event requires edge mode and ICMP checking with no media player
                    // active. It latches after the same 20 s hold, and a media player becoming
                    // active reverses it.
                    if (checkIcmp && edgeMode && !activeMediaPlayer) {

                        // Hold example: the condition is first seen at now = 100000, so time
                        // records 100000. The latch happens on the first pass with now above
                        // 120000, strictly more than 20 s later. The low-memory and time-warning
                        // events use the same hold.
                        if (eventBackground.time == 0) {
                            eventBackground.time = now;
                        } else if (!eventBackground.event) {
                            if (now < eventBackground.time || now - eventBackground.time > 5 * 4 * 1000) {
                                eventBackground.event = true;
                                PrefsManager.getInstance().removeLog(PreferencesRealtimeLog.EVENT_FOREGROUND, "");
                                PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_BACKGROUND, now, "");
                            }
                        }
                    } else if (!checkIcmp || (checkIcmp && !edgeMode)) {
                        if (!eventBackground.event && eventBackground.time != 0) {
                            eventBackground.time = 0;
                        }
                    } else if (checkIcmp && edgeMode && activeMediaPlayer) {

                        if (eventBackground.event) {
                            eventBackground.event = false;
                            PrefsManager.getInstance().removeLog(PreferencesRealtimeLog.EVENT_BACKGROUND, "");
                            PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_FOREGROUND, now, "");

                        }
                        if (eventBackground.time != 0) {
                            eventBackground.time = 0;
                        }
                    }

                    // A failure reading memory info counts as not low. That releases a latched
                    // low-memory event and logs OFF.
                    boolean lowMemory = false;
                    try {
                        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                        activityManager.getMemoryInfo(memInfo);
                        lowMemory = memInfo.lowMemory;
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    if(lowMemory){
                        if (eventLowMemory.time == 0) {
                            eventLowMemory.time = now;
                        } else if (!eventLowMemory.event) {
                            if (now < eventLowMemory.time || now - eventLowMemory.time > 5 * 4 * 1000) {
                                eventLowMemory.event = true;
                                PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_LOW_MEMORY, now, "ON");
                            }
                        }
                    }else{
                        if (eventLowMemory.event) {
                            eventLowMemory.event = false;
                            PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_LOW_MEMORY, now, "OFF");
                        }
                        if (eventLowMemory.time != 0){
                            eventLowMemory.time = 0;
                        }
                    }

                    // Not inside a try, so an exception here ends this run of the loop and resets
                    // all the local state above.
                    boolean serverTimeWarning = DeviceSettings.isServerTimeWarning();
                    if(serverTimeWarning){
                        if (eventServerTimeWarning.time == 0) {
                            eventServerTimeWarning.time = now;
                        } else if (!eventServerTimeWarning.event) {
                            if (now < eventServerTimeWarning.time || now - eventServerTimeWarning.time > 5 * 4 * 1000) {
                                eventServerTimeWarning.event = true;
                                PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_TIME_DISCREPANCY, now, "ON");
                            }
                        }
                    }else{
                        if (eventServerTimeWarning.event) {
                            eventServerTimeWarning.event = false;
                            PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_TIME_DISCREPANCY, now, "OFF");
                        }
                        if (eventServerTimeWarning.time != 0){
                            eventServerTimeWarning.time = 0;
                        }
                    }

                    // Any enabled event or an armed alarm selects the 500 ms pass. Otherwise the
                    // else branch below resets detection and waits 10 s.
                    if (powerRemovalEnabled || powerWarningEnabled || headphonesRemovalEnabled || wifiLostEnabled || simRemovalEnabled || StateMachineService.isAlarmArmed()) {
                        try {
                            // Settings are in seconds. Example: an alarm delay of 5, a siren
                            // timeout of 60, and warning values N = 30 and X = 60 give 5000,
                            // 60000, 30000 and 90000 ms.
                            int alarmDelay = DeviceSettings.getAlarmDelay() * 1000;
                            alarmDelayMs = alarmDelay;
                            // Wi-Fi loss waits a fixed 40 s in edge mode instead of the alarm
                            // delay.
                            wifiLostDelayMs = StateMachineService.isEdgeMode() ? 40000 : alarmDelay;
                            sirenTimeoutMs = DeviceSettings.getSirenTimeout() * 1000;
                            powerWarningDelayMs = DeviceSettings.getEventWarningPowerN()*1000;
                            smartPowerDelayMs = powerWarningDelayMs + DeviceSettings.getEventWarningPowerX()*1000;
                        } catch (Exception exception) {

                        }
                        // Detector pattern shared by SIM, headphones and Wi-Fi. While armed,
                        // presence clears the timer and the flag. Absence starts the timer, and
                        // after the delay sends one alert and sets the flag, which blocks further
                        // alerts until presence clears it.
                        if (simRemovalEnabled && telephonyManager != null) {
                            // Any SIM state other than READY, such as a locked or absent card,
                            // counts as removed.
                            boolean simPresent = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
                            if (simRemovalActive) {
                                if (simPresent) {
                                    if (simRemovedSince > 0)
                                        simRemovedSince = 0;
                                    if (simRemoved) {
                                        simRemoved = false;
                                        SensorService.requestStoreUpdate();
                                    }
                                } else if (!simRemoved) {
                                    // Example with alarmDelayMs 5000 and 500 ms passes: absence
                                    // first seen at t records t, the passes up to t + 5 s do
                                    // nothing, and the first pass after that, near t + 5.5 s,
                                    // alerts. With a delay of 0 no timer is kept and the first
                                    // absent pass alerts.
                                    if (alarmDelayMs != 0 && simRemovedSince <= 0) {
                                        simRemovedSince = now;
                                    } else if (alarmDelayMs == 0 || (now < simRemovedSince || (now - simRemovedSince) > alarmDelayMs)) {
                                        HttpUtil.sendAlert(now, "SimRemoval");
                                        simRemoved = true;
                                        SensorService.requestStoreUpdate();
                                    }
                                }
                            } else if (simPresent) {
                                simRemovalActive = true;
                                simRemovedSince = 0;
                            }
                        } else if (simRemovalActive) {
                            if (simRemoved) {
                                simRemoved = false;
                                SensorService.requestStoreUpdate();
                            }
                            simRemovalActive = false;
                        }

                        if (headphonesRemovalEnabled) {
                            // Only a wired headset counts as present; the same arm, time and alert
                            // pattern as the SIM check follows.
                            boolean headphonesPresent = audioManager.isWiredHeadsetOn();
                            if (headphonesRemovalActive) {
                                if (headphonesPresent) {
                                    if (headphonesRemovedSince > 0)
                                        headphonesRemovedSince = 0;
                                    if (headphonesRemoved) {
                                        headphonesRemoved = false;
                                        SensorService.requestStoreUpdate();
                                    }
                                } else if (!headphonesRemoved) {
                                    if (alarmDelayMs != 0 && headphonesRemovedSince <= 0) {
                                        headphonesRemovedSince = now;
                                    } else if (alarmDelayMs == 0 || (now < headphonesRemovedSince || (now - headphonesRemovedSince) > alarmDelayMs)) {
                                        HttpUtil.sendAlert(now, "HeadPhonesRemoval");
                                        headphonesRemoved = true;
                                        SensorService.requestStoreUpdate();
                                    }
                                }
                            } else if (headphonesPresent) {
                                headphonesRemovalActive = true;
                                headphonesRemovedSince = 0;
                            }
                        } else if (headphonesRemovalActive) {
                            if (headphonesRemoved) {
                                headphonesRemoved = false;
                                SensorService.requestStoreUpdate();
                            }
                            headphonesRemovalActive = false;
                        }

                        if (wifiLostEnabled) {
                            boolean wifiPresent = SensorService.isWifiConnected();
                            if (wifiLostActive) {
                                if (wifiPresent) {
                                    if (wifiLostSince > 0)
                                        wifiLostSince = 0;
                                    if (wifiLost) {
                                        wifiLost = false;
                                        SensorService.requestStoreUpdate();
                                    }
                                } else if (!wifiLost) {
                                    // Uses wifiLostDelayMs rather than alarmDelayMs, so in edge
                                    // mode the alert comes on the first pass more than 40 s after
                                    // the loss.
                                    if (wifiLostDelayMs != 0 && wifiLostSince <= 0) {
                                        wifiLostSince = now;
                                    } else if (wifiLostDelayMs == 0 || now < wifiLostSince || (now - wifiLostSince) > wifiLostDelayMs) {
                                        HttpUtil.sendAlert(now, "WiFiLost");
                                        wifiLost = true;
                                        SensorService.requestStoreUpdate();
                                    }
                                }
                            } else if (wifiPresent) {
                                wifiLostActive = true;
                                wifiLostSince = 0;
                            }
                        } else if (wifiLostActive) {
                            if (wifiLost) {
                                wifiLost = false;
                                SensorService.requestStoreUpdate();
                            }
                            wifiLostActive = false;
                        }

                        if (powerRemovalEnabled || powerWarningEnabled) {
                            // Any non-zero plug type counts as power present.
                            boolean powerPresent = SensorService.getBatteryPlugged() > 0;
                            // allowTimer gates only the start of the timer in smart mode, but
                            // every step in plain mode. A zero alarm delay always allows it.
                            boolean allowTimer = alarmDelayMs == 0 || StateMachineService.isPowerTimerAllowed() || StateMachineService.isPowerTimerForced();
                            if (powerRemovalActive) {
                                if (powerPresent) {
                                    // With the warning enabled, restoring power also ends a
                                    // running smart warning: its flag, the state machine's warning
                                    // and the vibration.
                                    if (powerWarningEnabled) {
                                        if (powerRemovedSince > 0) {
                                            powerRemovedSince = 0;
                                        }
                                        if (powerRemoved) {
                                            powerRemoved = false;
                                            SensorService.requestStoreUpdate();
                                        }
                                        if(smartPowerRemoved){
                                            smartPowerRemoved = false;
                                            SensorService.requestStoreUpdate();
                                            StateMachineService.setSmartPowerWarning(false);
                                            cancelVibration();
                                        }
                                    }else {
                                        if (powerRemovedSince > 0)
                                            powerRemovedSince = 0;
                                        if (powerRemoved) {
                                            powerRemoved = false;
                                            SensorService.requestStoreUpdate();
                                        }
                                    }
                                } else if(powerWarningEnabled){
                                    // Smart mode: warn after the first delay, raise the power alarm once the extended delay has passed
                                    if (!powerRemoved) {
                                        // The timer starts only on a pass where allowTimer holds.
                                        // Once started, it runs on even if allowTimer later turns
                                        // false.
                                        if (powerRemovedSince <=0) {
                                            if (allowTimer){
                                                powerRemovedSince = now;
                                            }
                                        }else if(!smartPowerRemoved && (now < powerRemovedSince || (now - powerRemovedSince) > powerWarningDelayMs)){
                                            HttpUtil.sendAlert(now, "SmartPowerRemoval");
                                            smartPowerRemoved = true;
                                            SensorService.requestStoreUpdate();
                                            StateMachineService.setSmartPowerWarning(true);
                                            vibrate();
                                            // Countdown to the full power alarm, in whole seconds.
                                            // Example: with powerWarningDelayMs 30000 and
                                            // smartPowerDelayMs 90000, the warning fires just
                                            // after 30 s, so this gives (90000 - ~30500) / 1000 =
                                            // 59. A backwards clock counts as no time elapsed.
                                            secondsRemaining = (smartPowerDelayMs - ((now < powerRemovedSince) ? 0L : (now - powerRemovedSince)))/1000;
                                        }else if(smartPowerRemoved && !(now < powerRemovedSince || (now - powerRemovedSince) > smartPowerDelayMs)){
                                            secondsRemaining = (smartPowerDelayMs - ((now < powerRemovedSince) ? 0L : (now - powerRemovedSince)))/1000;
                                        }else if(smartPowerRemoved){
                                            HttpUtil.sendAlert(now, "PowerRemoval");
                                            powerRemoved = true;
                                            smartPowerRemoved=false;
                                            SensorService.requestStoreUpdate();
                                            StateMachineService.setSmartPowerWarning(false);
                                            cancelVibration();
                                        }
                                    }
                                }else if (powerRemovalEnabled && !powerPresent) {
                                    if (!powerRemoved && allowTimer) {
                                        if (alarmDelayMs != 0 && powerRemovedSince <= 0) {
                                            powerRemovedSince = now;
                                        } else if (alarmDelayMs == 0 || (now < powerRemovedSince || (now - powerRemovedSince) > alarmDelayMs)) {
                                            HttpUtil.sendAlert(now, "PowerRemoval");
                                            powerRemoved = true;
                                            SensorService.requestStoreUpdate();
                                        }
                                    }
                                }
                            } else if (powerPresent) {
                                powerRemovalActive = true;
                                powerRemovedSince = 0;
                            }
                        } else if (powerRemovalActive) {
                            if (powerRemoved) {
                                powerRemoved = false;
                                SensorService.requestStoreUpdate();
                            }
                            if(smartPowerRemoved){
                                smartPowerRemoved = false;
                                SensorService.requestStoreUpdate();
                                StateMachineService.setSmartPowerWarning(false);
                                cancelVibration();
                            }
                            powerRemovalActive = false;
                        }

                        // Any removal raises the alarm and tells the state machine. Setting
                        // alarmStartTime to 0 lets the siren block below start on this same pass
                        // if the alarm is armed.
                        if (!alarmActive && (powerRemoved || headphonesRemoved || wifiLost || simRemoved)) {
                            alarmActive = true;
                            SensorService.requestStoreUpdate();
                            StateMachineService.setAlarmActive(true);
                            alarmStartTime = 0;
                        } else if (alarmActive || !StateMachineService.isAlarmArmed()) {
                            // Disarming clears every removal flag and the smart warning, and
                            // disarms all four detectors so each must see its item present again.
                            // It also silences the siren. A removal raised while not armed is
                            // cleared here on the next pass, unless the state machine then reports
                            // armed.
                            if (alarmActive && !StateMachineService.isAlarmArmed()) {
                                alarmActive = false;
                                SensorService.requestStoreUpdate();
                                if (simRemoved) {
                                    simRemoved = false;
                                    SensorService.requestStoreUpdate();
                                }
                                simRemovalActive = false;
                                if (headphonesRemoved) {
                                    headphonesRemoved = false;
                                    SensorService.requestStoreUpdate();
                                }
                                headphonesRemovalActive = false;
                                if (wifiLost) {
                                    wifiLost = false;
                                    SensorService.requestStoreUpdate();
                                }
                                wifiLostActive = false;
                                if (powerRemoved) {
                                    powerRemoved = false;
                                    SensorService.requestStoreUpdate();
                                }
                                powerRemovalActive = false;
                                if (smartPowerRemoved){
                                    smartPowerRemoved = false;
                                    SensorService.requestStoreUpdate();
                                    StateMachineService.setSmartPowerWarning(false);
                                }
                                stopAlarmTone();
                                cancelVibration();
                            }
                        } else {
                            // Armed with no alarm active and no removal: alarmActive is set on its
                            // own, and with alarmStartTime at 0 the siren starts below on this
                            // same pass.
                            alarmActive = true;
                            SensorService.requestStoreUpdate();
                            alarmStartTime = 0;
                        }

                        if (StateMachineService.isAlarmArmed()) {
                            // 0 = siren not started yet, -1 = siren timed out
                            long alarmStart = alarmStartTime;
                            if (alarmStart == 0) {
                                alarmStart = now;
                                setMaxVolumes();
                                playAlarmTone();
                                vibrate();
                            } else {
                                // Ends the siren once it has played longer than sirenTimeoutMs,
                                // which is taken from the siren timeout setting. A value of 0
                                // means the siren never times out. Setting -1 makes every branch
                                // below skip, so the siren stays silent until alarmStartTime is
                                // reset to 0.
                                if (alarmStart > 0 && ((sirenTimeoutMs > 0 && (now < alarmStart || now - alarmStart > sirenTimeoutMs)))) {
                                    // Example: a siren started at t with a 60000 ms timeout stops
                                    // on the first pass after t + 60 s, near t + 60.5 s, together
                                    // with its vibration.
                                    alarmStart = -1;
                                    stopAlarmTone();
                                    cancelVibration();
                                } else if (alarmStart >= 0 && activeStreamId == 0 && StateMachineService.isSirenEnabled()) {
                                    setMaxVolumes();
                                    playAlarmTone();
                                } else if (alarmStart >= 0 && activeStreamId != 0 && StateMachineService.isSirenEnabled()) {
                                    // Volumes are raised again on every pass while the siren
                                    // plays, undoing any manual lowering.
                                    setMaxVolumes();
                                } else if (alarmStart >= 0 && activeStreamId != 0 && StateMachineService.isSirenEnabled() == false) {
                                    // Turning the siren setting off stops the tone but keeps the
                                    // start time. Turning it back on before the timeout restarts
                                    // the tone, and the timeout still counts from the original
                                    // start.
                                    stopAlarmTone();
                                }
                            }
                            // Written back so the next pass sees the start time or -1.
                            alarmStartTime = alarmStart;
                        }
                        try {
                            // An interrupt while running cuts this wait short, and the next pass
                            // runs at once.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            if(!running)
                                return;
                        }
                    } else {
                        // Nothing is enabled and the alarm is not armed. Every detector, flag and
                        // alarm is reset, the state machine is told the alarm is off, and the loop
                        // waits 10 s.
                        if (simRemovalActive) {
                            if (simRemoved) {
                                simRemoved = false;
                                SensorService.requestStoreUpdate();
                            }
                            simRemovalActive = false;
                        }
                        if (headphonesRemovalActive) {
                            if (headphonesRemoved) {
                                headphonesRemoved = false;
                                SensorService.requestStoreUpdate();
                            }
                            headphonesRemovalActive = false;
                        }
                        if (wifiLostActive) {
                            if (wifiLost) {
                                wifiLost = false;
                                SensorService.requestStoreUpdate();
                            }
                            wifiLostActive = false;
                        }
                        if (powerRemovalActive) {
                            if (powerRemoved) {
                                powerRemoved = false;
                                SensorService.requestStoreUpdate();
                            }
                            if(smartPowerRemoved){
                                smartPowerRemoved = false;
                                SensorService.requestStoreUpdate();
                                StateMachineService.setSmartPowerWarning(false);
                                cancelVibration();
                            }

                            powerRemovalActive = false;
                        }
                        if (alarmActive) {
                            alarmActive = false;
                            SensorService.requestStoreUpdate();
                            StateMachineService.setAlarmActive(false);
                            stopAlarmTone();
                            cancelVibration();
                        }
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            if(!running)
                                return;
                        }
                    }
                } else {
                    // Monitoring is off, so the event latches are released too. The background
                    // state is dropped by removing both of its log entries rather than adding one,
                    // while low memory and time warnings log OFF if they were latched.
                    if (eventBackground.time != 0){
                        eventBackground.time = 0;
                    }
                    if (eventBackground.event) {
                        eventBackground.event = false;
                        PrefsManager.getInstance().removeLog(PreferencesRealtimeLog.EVENT_FOREGROUND, "");
                        PrefsManager.getInstance().removeLog(PreferencesRealtimeLog.EVENT_BACKGROUND, "");
                    }
                    if (eventLowMemory.time != 0){
                        eventLowMemory.time = 0;
                    }
                    if (eventLowMemory.event) {
                        eventLowMemory.event = false;
                        PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_LOW_MEMORY, now, "OFF");
                    }
                    if (eventServerTimeWarning.time != 0){
                        eventServerTimeWarning.time = 0;
                    }
                    if (eventServerTimeWarning.event) {
                        eventServerTimeWarning.event = false;
                        PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_TIME_DISCREPANCY, now, "OFF");
                    }
                    if (simRemovalActive) {
                        if (simRemoved) {
                            simRemoved = false;
                            SensorService.requestStoreUpdate();
                        }
                        simRemovalActive = false;
                    }
                    if (headphonesRemovalActive) {
                        if (headphonesRemoved) {
                            headphonesRemoved = false;
                            SensorService.requestStoreUpdate();
                        }
                        headphonesRemovalActive = false;
                    }
                    if (wifiLostActive) {
                        if (wifiLost) {
                            wifiLost = false;
                            SensorService.requestStoreUpdate();
                        }
                        wifiLostActive = false;
                    }
                    if (powerRemovalActive) {
                        if (powerRemoved) {
                            powerRemoved = false;
                            SensorService.requestStoreUpdate();
                        }
                        if(smartPowerRemoved){
                            smartPowerRemoved = false;
                            SensorService.requestStoreUpdate();
                            StateMachineService.setSmartPowerWarning(false);
                            cancelVibration();
                        }
                        powerRemovalActive = false;
                    }
                    if (alarmActive) {
                        alarmActive = false;
                        SensorService.requestStoreUpdate();
                        StateMachineService.setAlarmActive(false);
                        stopAlarmTone();
                        cancelVibration();
                    }
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        if(!running)
                            return;
                    }
                }
            }
        }catch (Exception e){
            // Prints the exception and returns. Public flags and the siren are left as they are,
            // and monitorTask then calls the loop again.
            e.printStackTrace();
        }
    }

    /**
     * Cuts the monitor's current sleep short so a pass runs at once. Because running stays true,
     * the sleep handlers just continue. If the thread is busy at that moment, the pending
     * interrupt ends its next sleep immediately. Any exception here is printed.
     */
    public static void interruptMonitor(){
        try{
            if(running) {
                monitorThread.interrupt();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    };

    /**
     * Raises the alarm, music, ring, notification and system streams to their maximum. Only the
     * alarm stream uses FLAG_PLAY_SOUND; the others use FLAG_REMOVE_SOUND_AND_VIBRATE. A failure
     * on one stream skips the streams after it.
     */
    private static void setMaxVolumes(){
        try {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, AudioManager.FLAG_PLAY_SOUND);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Plays the selected tone looping without end (loop -1) at full left and right volume and
     * normal rate, until stopAlarmTone stops it. When the siren is disabled nothing plays, and
     * activeStreamId keeps its value.
     */
    private static void playAlarmTone(){
        try {
            if (StateMachineService.isSirenEnabled()) {
                // SoundPool.play returns 0 on failure, which leaves activeStreamId at 0 so the next
                // pass retries.
                activeStreamId = soundPool.play(toneIds[DeviceSettings.getSirenSoundTone()], 1, 1, 0, -1, 1);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh thread on the shared monitorTask; onStartCommand calls this once per start.
     */
    private void startMonitorThread(){
        try {
            monitorThread = new Thread(monitorTask);
            monitorThread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Pattern: no delay, vibrate 200 ms, pause 1000 ms, repeated from index 0 until
     * cancelVibration. It is skipped when the siren vibration setting is off, and it serves both
     * the siren and the smart power warning.
     */
    private static void vibrate(){
        long[] pattern = {0, 200, 1000};
        try {
            if (DeviceSettings.isSirenVibration()) {
                vibrator.vibrate(pattern, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets activeStreamId even when stop throws, so the siren logic may play the tone again on a
     * later pass.
     */
    private static void stopAlarmTone(){
        if (activeStreamId != 0){
            try {
                soundPool.stop(activeStreamId);
            }catch (Exception e){
                e.printStackTrace();
            }
            activeStreamId = 0;
        }
    }

    /**
     * Called on every clearing path, whether or not a vibration was started.
     */
    private static void cancelVibration(){
        try {
            vibrator.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Requires running to be false first. The interrupt then makes the loop's sleep return, and
     * join blocks the caller until the thread ends, which can take the rest of a pass. The
     * reference is cleared afterwards even if join failed.
     */
    private void stopMonitorThread(){
        try {
            monitorThread.interrupt();
            monitorThread.join();
        }catch (Exception e){
            e.printStackTrace();
        }
        monitorThread = null;
    }

    /**
     * Returning null means the service cannot be bound and is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Guarded by running, so a second destroy does nothing. The thread is joined before the
        // pool is released, so no pass can play or stop a tone on a released pool.
        if (running) {
            running = false;
            stopMonitorThread();
            try {
                AlarmService.soundPool.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId){
        // Repeated start commands are ignored while running. START_STICKY asks the system to
        // recreate the service after it has been killed.
        super.onStartCommand(intent, flags, startId);
        if (!running) {
            running = true;

            // System services are stored in static fields before the thread starts, so the
            // monitor's first pass can use them.
            AlarmService.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            AlarmService.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            AlarmService.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            AlarmService.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            try {
                // Siren audio uses alarm usage, sonification content and enforced audibility, and
                // the pool plays at most one stream at a time.
                AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
                attributesBuilder.setUsage(AudioAttributes.USAGE_ALARM);
                attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                attributesBuilder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
                SoundPool.Builder poolBuilder = new SoundPool.Builder();
                poolBuilder.setMaxStreams(1);
                poolBuilder.setAudioAttributes(attributesBuilder.build());
                AlarmService.soundPool = poolBuilder.build();
                // Each tone is loaded into its own slot with priority 1, and try-with-resources
                // closes each descriptor after loading. If any step throws, the remaining slots
                // keep their previous values and the monitor still starts.
                try (AssetFileDescriptor tone = this.getAssets().openFd("first_tone.wav")) {
                    AlarmService.toneIds[0] = AlarmService.soundPool.load(tone, 1);
                }
                try (AssetFileDescriptor tone = this.getAssets().openFd("second_tone.wav")) {
                    AlarmService.toneIds[1] = AlarmService.soundPool.load(tone, 1);
                }
                try (AssetFileDescriptor tone = this.getAssets().openFd("third_tone.wav")) {
                    AlarmService.toneIds[2] = AlarmService.soundPool.load(tone, 1);
                }
                try (AssetFileDescriptor tone = this.getAssets().openFd("fourth_tone.wav")) {
                    AlarmService.toneIds[3] = AlarmService.soundPool.load(tone, 1);
                }
                try (AssetFileDescriptor tone = this.getAssets().openFd("fifth.mp3")) {
                    AlarmService.toneIds[4] = AlarmService.soundPool.load(tone, 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Started last, so the thread sees the managers and pool set above.
            startMonitorThread();
        }
        return START_STICKY;
    }

}
