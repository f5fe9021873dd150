package net.pelrevex.display4.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import app.device2.CampaignReporter;
import app.device2.DeviceUtils;
import app.device2.HttpUtil;
import app.logging.PrefsManager;

import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.data.WorktimePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The periodic sync with the back end. A worker thread checks every few seconds which of the four
 * calls is due; a last-call time of 0 makes a call due at once, which is how MainActivity,
 * MyGcmListenerService and StateMachineService ask for one:
 * - config (TIME_BACKEND_CALL; every api_freq_wt minutes inside the work time, api_freq_outwt
 *   outside): the C/CN/D/DN configs and the device (DDS) config, stored and applied when their
 *   versions change;
 * - campaigns (TIME_DOWNUPLOAD_CALL; same interval): campaigns and work times, saved for the
 *   state machine; new or changed media are left to DownloadUploadService;
 * - device (TIME_STATISTICS_D_CALL; every api_freq_heartbeat minutes): this device's state and
 *   the peers' telemetry gathered over Wi-Fi Direct;
 * - status (TIME_STATISTICS_CALL; daily): the server's clock and the time-zone offset.
 * A sync asked for from the status screen (MainActivity.syncStartedAt set) runs all four at once
 * and ends by setting MainActivity.syncFinished, then clearing syncStartedAt.
 */
public class SettingsLoaderService extends Service implements Runnable {

    private static final long LOOP_MS = 5000;
    // After a failed call the periodic sync waits this long; an asked-for sync does not.
    private static final long RETRY_MS = 60000;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    // Server and device clocks further apart than this raise the server-time warning.
    private static final long TIME_WARNING_MS = 5 * 60 * 1000;

    private static volatile boolean active = false;
    private static volatile Thread worker = null;
    private static final Object wake = new Object();
    private static boolean poked = false;
    private static volatile long retryAt = 0;

    /** True while a sync with the back end runs. */
    public static boolean isActive() {
        return active;
    }

    /**
     * How this installation was set up, as the status screen labels it: 2 Basic, 3 provisioned
     * with QR, 4 Basic with the retail-mode app (RM), 5 QR + RM, 6 provisioned with NFC, 7 NFC + RM,
     * 8 preinstalled by the device maker (OEM). A device in RDM mode was provisioned through the
     * companion app; nothing stored tells an NFC provisioning from a QR one, so RDM mode reads as QR.
     */
    public static int getAppVariantCode() {
        Context context = TheApp.getInstance();
        try {
            if ((context.getApplicationInfo().flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                return 8;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean rm = DeviceUtils.AppHelper.isPackageInstalled(context, "net.pelrevex.rm")
                || DeviceUtils.AppHelper.isPackageInstalled(context, "com.rtfglobal.pelrevex.rm");
        if (DeviceSettings.isRdmMode()) {
            return rm ? 5 : 3;
        }
        return rm ? 4 : 2;
    }

    /**
     * The TXT record this device advertises to its peers over Wi-Fi Direct: "k" is the location
     * key from its eighth character on (what the peers match against their own key), "d" starts
     * with the 12-character SCID and carries the state a peer relays to the back end:
     * SCID,time(s),battery %,alarm mode,current campaign,pending update,variant.
     */
    public static Map<String, String> buildTelemetryParams() {
        Map<String, String> params = new HashMap<>();
        String key = DeviceSettings.getLocationKey();
        params.put("k", key.length() >= 7 ? key.substring(7) : key);
        StringBuilder data = new StringBuilder(DeviceSettings.getScid());
        data.append(',').append(System.currentTimeMillis() / 1000)
                .append(',').append(SensorService.getBatteryPercent())
                .append(',').append(StateMachineService.getAlarmMode())
                .append(',').append(StateMachineService.getCurrentCampaignId())
                .append(',').append(StateMachineService.isPendingUpdate() ? 1 : 0)
                .append(',').append(getAppVariantCode());
        params.put("d", data.toString());
        return params;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Thread thread = worker;
        if (thread == null || !thread.isAlive()) {
            worker = thread = new Thread(this, "SettingsLoader");
            thread.start();
        } else {
            // A new start checks at once, for example when the network came back.
            synchronized (wake) {
                poked = true;
                retryAt = 0;
                wake.notifyAll();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (wake) {
            worker = null;
            wake.notifyAll();
        }
        super.onDestroy();
    }

    @Override
    public void run() {
        while (worker == Thread.currentThread()) {
            try {
                syncIfDue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (wake) {
                try {
                    if (!poked && worker == Thread.currentThread()) {
                        wake.wait(LOOP_MS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                poked = false;
            }
        }
    }

    private static boolean isDue(long last, long interval, long now) {
        return last == 0 || now < last || now - last >= interval;
    }

    private static void syncIfDue() {
        long startedAt = MainActivity.syncStartedAt;
        boolean requested = startedAt > 0;
        long now = System.currentTimeMillis();
        if (!requested && now < retryAt) {
            return;
        }
        if (!StateMachineService.isConnected()) {
            if (requested) {
                release(startedAt, false);
            }
            return;
        }

        long interval = (StateMachineService.isEnabled() ? DeviceSettings.getApiFreqWt() : DeviceSettings.getApiFreqOutWt()) * 60000L;
        boolean config = requested || isDue(DeviceSettings.getTimeBackendCall(), interval, now);
        boolean campaigns = requested || isDue(DeviceSettings.getTimeDownUploadCall(), interval, now);
        boolean device = requested || isDue(DeviceSettings.getTimeStatisticsDCall(), DeviceSettings.getApiFreqHeartbeat() * 60000L, now);
        boolean status = requested || isDue(DeviceSettings.getTimeStatisticsCall(), DAY_MS, now);
        if (!config && !campaigns && !device && !status) {
            return;
        }

        boolean ok = true;
        active = true;
        try {
            if (config) ok &= syncConfig();
            if (campaigns) ok &= syncCampaigns();
            if (device) ok &= sendDeviceState();
            if (status) ok &= syncStatus();
        } finally {
            active = false;
        }
        retryAt = ok ? 0 : System.currentTimeMillis() + RETRY_MS;
        if (requested) {
            release(startedAt, ok);
        }
    }

    // Ends the status screen's wait, unless a newer sync was asked for meanwhile.
    private static void release(long startedAt, boolean ok) {
        if (MainActivity.syncStartedAt == startedAt) {
            MainActivity.syncFinished = ok;
            MainActivity.syncStartedAt = 0;
        }
    }

    // ---- the back end ----

    /** The fields every request carries: who this device is. */
    static JSONObject request() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("SCID", DeviceSettings.getScid());
        body.put("KEY", DeviceSettings.getLocationKey());
        body.put("MODEL", Build.MODEL);
        body.put("BRAND", Build.MANUFACTURER);
        body.put("VARIANT", getAppVariantCode());
        body.put("VERSION", DeviceUtils.AppHelper.getAppVersion(TheApp.getInstance()));
        return body;
    }

    /** The answer as an object when it says status "ok", else null. */
    static JSONObject answer(String reply) {
        try {
            if (reply != null) {
                JSONObject answer = new JSONObject(reply);
                if ("ok".equalsIgnoreCase(answer.optString("status"))) {
                    return answer;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** POSTs the body to pelrevex/api/?_op=OP on one of the account hosts. */
    static JSONObject call(String op, JSONObject body) {
        try {
            String url = PrefsManager.getInstance().buildRandomUrl("pelrevex/api/?_op=" + op);
            return answer(HttpUtil.post(url, body.toString().getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // A config is taken when the answer holds it under a version other than the stored one.
    private static boolean isNewConfig(JSONObject answer, String name, int storedVersion) {
        return answer.has("CONFIG_" + name) && !answer.isNull("CONFIG_" + name)
                && answer.optInt("VER_" + name, storedVersion) != storedVersion;
    }

    private static boolean syncConfig() {
        try {
            JSONObject body = request();
            body.put("VER_C", DeviceSettings.getConfigVerC());
            body.put("VER_CN", DeviceSettings.getConfigVerCn());
            body.put("VER_D", DeviceSettings.getConfigVerD());
            body.put("VER_DN", DeviceSettings.getConfigVerDn());
            body.put("VER_DDS", DeviceSettings.getConfigVerDds());
            JSONObject answer = call("getconfig", body);
            if (answer == null) {
                return false;
            }

            if (answer.optBoolean("RESET", false)) {
                DeviceSettings.resetSettings();
            }
            boolean qrChanged = false, serverChanged = false;
            if (isNewConfig(answer, "C", DeviceSettings.getConfigVerC())
                    && DeviceSettings.storeConfigJsonC(answer.getJSONObject("CONFIG_C").toString())) {
                DeviceSettings.setConfigVerC(answer.getInt("VER_C"));
                qrChanged = true;
            }
            if (isNewConfig(answer, "CN", DeviceSettings.getConfigVerCn())
                    && DeviceSettings.storeConfigJsonCn(answer.getJSONObject("CONFIG_CN").toString())) {
                DeviceSettings.setConfigVerCn(answer.getInt("VER_CN"));
                qrChanged = true;
            }
            if (isNewConfig(answer, "D", DeviceSettings.getConfigVerD())
                    && DeviceSettings.storeConfigJsonD(answer.getJSONObject("CONFIG_D").toString())) {
                DeviceSettings.setConfigVerD(answer.getInt("VER_D"));
                serverChanged = true;
            }
            if (isNewConfig(answer, "DN", DeviceSettings.getConfigVerDn())
                    && DeviceSettings.storeConfigJsonDn(answer.getJSONObject("CONFIG_DN").toString())) {
                DeviceSettings.setConfigVerDn(answer.getInt("VER_DN"));
                serverChanged = true;
            }
            if (isNewConfig(answer, "DDS", DeviceSettings.getConfigVerDds())
                    && DeviceSettings.applyDeviceConfig(answer.getJSONObject("CONFIG_DDS").toString())) {
                DeviceSettings.setConfigVerDds(answer.getInt("VER_DDS"));
            }
            // The C or CN and the D or DN configs apply by whether sensor peers are registered, so
            // a change of that also applies both again.
            boolean modeChanged = DeviceSettings.isConfigManMode() != (DeviceRegistry.getInstance().getSensorCount() > 0);
            if (qrChanged || modeChanged) {
                DeviceSettings.applyQrConfig();
            }
            if (serverChanged || modeChanged) {
                DeviceSettings.applyServerConfig();
            }
            if (answer.has("FILES") && !answer.isNull("FILES")) {
                DownloadUploadService.fetchFiles(TheApp.getInstance(), answer.getJSONArray("FILES"));
            }

            DeviceSettings.setCountBackendCall(DeviceSettings.getCountBackendCall() + 1);
            DeviceSettings.setTimeBackendCall(System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean syncCampaigns() {
        try {
            Context context = TheApp.getInstance();
            JSONObject answer = call("getcampaigns", request());
            if (answer == null) {
                return false;
            }

            ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
            JSONArray list = answer.optJSONArray("CAMPAIGNS");
            for (int i = 0; list != null && i < list.length(); i++) {
                CampaignPreferencesV4 campaign = CampaignPreferencesV4.fromJson(list.getJSONObject(i));
                if (campaign.getID() > 0) {
                    campaigns.put(campaign.getID(), campaign);
                }
            }
            ConcurrentHashMap<Integer, WorktimePreferences> worktimes = new ConcurrentHashMap<>();
            JSONArray times = answer.optJSONArray("WORKTIMES");
            for (int i = 0; times != null && i < times.length(); i++) {
                worktimes.put(i, WorktimePreferences.fromJson(times.getJSONObject(i)));
            }

            PrefsManager prefs = PrefsManager.getInstance();
            synchronized (DownloadUploadService.MEDIA_LOCK) {
                Map<Integer, CampaignPreferencesV4> previous = prefs.getCampaignV4(context);
                ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> media = prefs.getCampaignMediaV4(context);
                Set<Integer> kept = new HashSet<>();
                for (CampaignPreferencesV4 campaign : campaigns.values()) {
                    kept.add(campaign.getMediaId());
                    CampaignPreferencesV4 before = previous.get(campaign.getID());
                    CampaignMediaPreferencesV4 entry = media.get(campaign.getMediaId());
                    // New or edited media start again as not downloaded; failed ones get new tries.
                    if (entry == null || entry.getFailed() || before == null
                            || !Objects.equals(before.getLastEdit(), campaign.getLastEdit())
                            || !Objects.equals(before.getMediaServerURL(), campaign.getMediaServerURL())) {
                        media.put(campaign.getMediaId(), DownloadUploadService.newMedia(campaign));
                    }
                }
                for (Integer id : new ArrayList<>(media.keySet())) {
                    if (!kept.contains(id)) {
                        media.remove(id);
                        DownloadUploadService.deleteTree(DownloadUploadService.getContentDir(context, id));
                    }
                }
                prefs.saveCampaigns(campaigns, context);
                prefs.saveCampaignMediaV4(media, context);
            }
            prefs.saveWorktimes(worktimes, context);
            // The state machine picks the campaigns and the work time again at once.
            StateMachineService.configChanged = true;
            try {
                context.startService(new Intent(context, DownloadUploadService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }

            DeviceSettings.setCountDownUploadCall(DeviceSettings.getCountDownUploadCall() + 1);
            DeviceSettings.setTimeDownUploadCall(System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean sendDeviceState() {
        try {
            JSONObject body = request();
            body.put("ARMED", StateMachineService.isArmed());
            body.put("ALARMMODE", StateMachineService.getAlarmMode());
            body.put("CAMPAIGN", StateMachineService.getCurrentCampaignId());
            body.put("DEFAULTCAMPAIGN", StateMachineService.getDefaultCampaignId());
            body.put("WORKTIME", StateMachineService.isEnabled());
            body.put("PENDING", StateMachineService.isPendingUpdate());
            body.put("BATTERY", SensorService.getBatteryPercent());
            body.put("PLUGGED", SensorService.getBatteryPlugged());
            body.put("SSID", SensorService.getWifiSsid());
            body.put("RSSI", SensorService.getWifiRssi());
            if (SensorService.isLocationAvailable()) {
                body.put("LAT", SensorService.getLatitude());
                body.put("LON", SensorService.getLongitude());
            }
            body.put("UPTIME", TheApp.getElapsedTime());
            body.put("LOCATIONID", DeviceSettings.getLocationId());
            body.put("FIXTUREID", DeviceSettings.getFixtureId());
            body.put("POSITIONID", DeviceSettings.getPositionId());
            // Telemetry of peers without a network of their own, relayed from Wi-Fi Direct.
            JSONArray peers = new JSONArray();
            for (String data : new ArrayList<>(SensorService.getP2pDevices())) {
                peers.put(data);
            }
            body.put("P2P", peers);

            JSONObject answer = call("heartbeat", body);
            if (answer == null) {
                return false;
            }
            if (peers.length() > 0) {
                SensorService.clearP2pDevices();
            }
            CampaignReporter.sendReports();

            DeviceSettings.setCountStatisticsDCall(DeviceSettings.getCountStatisticsDCall() + 1);
            DeviceSettings.setTimeStatisticsDCall(System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean syncStatus() {
        try {
            JSONObject body = request();
            long sentAt = System.currentTimeMillis();
            body.put("TIME", sentAt);
            TimeZone zone = TheApp.getTimeZone();
            body.put("TIMEZONE", (zone != null ? zone : TimeZone.getDefault()).getID());
            JSONObject answer = call("status", body);
            if (answer == null) {
                return false;
            }
            long receivedAt = System.currentTimeMillis();

            if (answer.has("SERVERTIME") && !answer.isNull("SERVERTIME")) {
                long serverTime = answer.getLong("SERVERTIME");
                // The device's clock, corrected by the NTP offset, at the middle of the exchange.
                long deviceTime = (sentAt + receivedAt) / 2 + TheApp.timeOffset;
                DeviceSettings.setServerTime(serverTime);
                DeviceSettings.setServerTimeReceived(true);
                DeviceSettings.setServerTimeWarning(Math.abs(serverTime - deviceTime) > TIME_WARNING_MS);
            }
            if (answer.has("TIMEZONEOFFSET") && !answer.isNull("TIMEZONEOFFSET")) {
                DeviceSettings.setTimezoneOffset(answer.getInt("TIMEZONEOFFSET"));
                DeviceSettings.setTimezoneReceived(true);
            }

            DeviceSettings.setCountStatisticsCall(DeviceSettings.getCountStatisticsCall() + 1);
            DeviceSettings.setTimeStatisticsCall(System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
