/*
 * Keeps the device's settings and runtime state as typed keys in PreferenceStore, using TheApp's
 * context for every read and write. Each getter passes its own default, and each setter writes
 * straight back with no caching in between. On top of these accessors, four JSON config strings
 * are stored only when they are non-empty objects. applyServerConfig, applyQrConfig and
 * applyDeviceConfig each take one config, merge the first matching model override chosen by
 * resolveModelConfig, and copy the known keys into the store, some only within set ranges.
 * resetSettings wipes the store but carries a chosen set of identity values and prompt flags
 * across the wipe.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.Iterator;

import app.device2.DeviceUtils;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.StateMachineService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class declares no fields, so all state lives in PreferenceStore.
 * Two accessors that share a key always see the same value. Some methods are pure aliases of
 * others and read or write the identical key.
 */
public class DeviceSettings
{

    public static int getAlarmDelay() {
        // Defaults to 0. applyServerConfig copies "alarmDelay" here without a range check, so
        // whatever integer the config carries is stored.
        return PreferenceStore.getInt("alarmDelay", TheApp.getContext(), 0);
    }
    public static void setAlarmDelay(int val) {
        PreferenceStore.putInt("alarmDelay", val, TheApp.getContext());
    }

    public static int getAutoArmDelay() {
        // Defaults to 120. applyServerConfig only accepts config values of 120 or more, so a
        // server value of 90 leaves the stored delay unchanged, while 150 replaces it.
        // setAutoArmDelay itself checks nothing.
        return PreferenceStore.getInt("autoArmDelay", TheApp.getContext(), 120);
    }
    public static void setAutoArmDelay(int val) {
        PreferenceStore.putInt("autoArmDelay", val, TheApp.getContext());
    }

    /**
     * Whether auto arm mode enabled or not
     */
    public static boolean isAutoArmMode() {
        // Defaults to true, so auto arm stays on until a config or a caller stores false.
        return PreferenceStore.getBoolean("autoArmMode", TheApp.getContext(), true);
    }
    public static void setAutoArmMode(boolean val) {
        PreferenceStore.putBoolean("autoArmMode", val, TheApp.getContext());
    }

    public static String getPin() {
        // Returns "1234" while no PIN is stored. applyServerConfig only replaces the PIN with
        // strings of four or more characters, but setPin stores whatever it is given.
        return PreferenceStore.getString("pin", TheApp.getContext(), "1234");
    }
    public static void setPin(String pin) {
        PreferenceStore.putString("pin", pin, TheApp.getContext());
    }

    public static boolean isIdleToast() {
        // Defaults to false and is written by applyDeviceConfig from the "idle_toast" key.
        return PreferenceStore.getBoolean("idle_toast", TheApp.getContext(), false);
    }
    public static void setIdleToast(boolean val) {
        PreferenceStore.putBoolean("idle_toast", val, TheApp.getContext());
    }

    public static int getApiFreqWt() {
        // Defaults to 10. getSyncInterval multiplies this value by 60, so the default yields 600
        // seconds and a config value of 5 yields 300.
        return PreferenceStore.getInt("api_freq_wt", TheApp.getContext(), 10);
    }
    public static void setApiFreqWt(int val) {
        PreferenceStore.putInt("api_freq_wt", val, TheApp.getContext());
    }

    // Seconds between back-end syncs (api_freq_wt is in minutes).
    public static int getSyncInterval() { return getApiFreqWt() * 60; }

    public static int getApiFreqHeartbeat() {
        // Defaults to 10. applyDeviceConfig copies "api_freq_heartbeat" here without any range
        // check.
        return PreferenceStore.getInt("api_freq_heartbeat", TheApp.getContext(), 10);
    }
    public static void setApiFreqHeartbeat(int val) {
        PreferenceStore.putInt("api_freq_heartbeat", val, TheApp.getContext());
    }

    public static int getApiFreqOutWt() {
        // Defaults to 10. Filled from "api_freq_outwt" by applyDeviceConfig, unchecked like the
        // other frequencies.
        return PreferenceStore.getInt("api_freq_outwt", TheApp.getContext(), 10);
    }
    public static void setApiFreqOutWt(int val) {
        PreferenceStore.putInt("api_freq_outwt", val, TheApp.getContext());
    }

    public static int getIntroFlash() {
        // Defaults to 0. Set from the "introFlash" key in applyDeviceConfig.
        return PreferenceStore.getInt("introFlash", TheApp.getContext(), 0);
    }
    public static void setIntroFlash(int val) {
        PreferenceStore.putInt("introFlash", val, TheApp.getContext());
    }

    public static int getIntroInterval() {
        // Defaults to 1. applyDeviceConfig only stores values from 1 to 59, so 60 or 0 from a
        // config is dropped and the old value stays.
        return PreferenceStore.getInt("introInterval", TheApp.getContext(), 1);
    }
    public static void setIntroInterval(int val) {
        PreferenceStore.putInt("introInterval", val, TheApp.getContext());
    }

    public static boolean isKeepWifiAlways() {
        // Defaults to true. The store key matches the JSON key read in applyServerConfig, so
        // renaming one without the other silently stops the config from applying.
        return PreferenceStore.getBoolean("keepWiFiAlways", TheApp.getContext(), true);
    }
    public static void setKeepWifiAlways(boolean val) {
        PreferenceStore.putBoolean("keepWiFiAlways", val, TheApp.getContext());
    }

    public static int getBroadcastFrequency() {
        // Defaults to 10000. applyServerConfig copies "broadcastFrequency" here unchecked.
        return PreferenceStore.getInt("broadcastFrequency", TheApp.getContext(), 10000);
    }
    public static void setBroadcastFrequency(int val) {
        PreferenceStore.putInt("broadcastFrequency", val, TheApp.getContext());
    }

    public static int getProximityDetection() {
        // Defaults to 0. applyDeviceConfig compares the incoming value with this getter, and only
        // when they differ does it store the new value and restart SensorService.
        return PreferenceStore.getInt("proximityDetection", TheApp.getContext(), 0);
    }
    public static void setProximityDetection(int val) {
        PreferenceStore.putInt("proximityDetection", val, TheApp.getContext());
    }

    public static boolean isScreenDim() {
        // Defaults to false. Set only through the "screenDim" key of a device config or by a
        // direct call.
        return PreferenceStore.getBoolean("screenDim", TheApp.getContext(), false);
    }
    public static void setScreenDim(boolean val) {
        PreferenceStore.putBoolean("screenDim", val, TheApp.getContext());
    }

    public static boolean isScreenOff() {
        // Defaults to false. Written from the "screenOff" key by applyDeviceConfig.
        return PreferenceStore.getBoolean("screenOff", TheApp.getContext(), false);
    }
    public static void setScreenOff(boolean val) {
        PreferenceStore.putBoolean("screenOff", val, TheApp.getContext());
    }

    public static boolean isEventLostWiFi() {
        // Defaults to false. One of the event flags applyServerConfig sets from the server config.
        return PreferenceStore.getBoolean("eventLostWiFi", TheApp.getContext(), false);
    }
    public static void setEventLostWiFi(boolean val) {
        PreferenceStore.putBoolean("eventLostWiFi", val, TheApp.getContext());
    }

    public static boolean isReturnHead() {
        // Defaults to true. Written from "returnHead" in applyDeviceConfig.
        return PreferenceStore.getBoolean("returnHead", TheApp.getContext(), true);
    }
    public static void setReturnHead(boolean val) {
        PreferenceStore.putBoolean("returnHead", val, TheApp.getContext());
    }

    public static void setScreenOrientation(int val) {
        // Write-only here, with no getter in this class. applyDeviceConfig passes the config
        // integer through unchanged.
        PreferenceStore.putInt("screenOrientation", val, TheApp.getContext());
    }

    public static void setScreenRotation(int val) {
        // Write-only like the orientation, filled from the "screenRotation" config key.
        PreferenceStore.putInt("screenRotation", val, TheApp.getContext());
    }

    public static int getSirenTimeout() {
        // Defaults to 0. applyServerConfig stores "sirenTimeout" without a range check.
        return PreferenceStore.getInt("sirenTimeout", TheApp.getContext(), 0);
    }
    public static void setSirenTimeout(int val) {
        PreferenceStore.putInt("sirenTimeout", val, TheApp.getContext());
    }

    public static int getFaceDetection() {
        // Integer flag defaulting to 0, copied from "faceDetection" by applyDeviceConfig.
        return PreferenceStore.getInt("faceDetection", TheApp.getContext(), 0);
    }
    public static void setFaceDetection(int val) {
        PreferenceStore.putInt("faceDetection", val, TheApp.getContext());
    }

    public static int getHtml5Video() {
        // The store key keeps the config's spelling "HTML5video", which differs from the method
        // name.
        return PreferenceStore.getInt("HTML5video", TheApp.getContext(), 0);
    }
    public static void setHtml5Video(int val) {
        PreferenceStore.putInt("HTML5video", val, TheApp.getContext());
    }

    /**
     * Email addresses
     */
    public static String getEmailAddress1() {
        // Five independent address slots default to empty. applyServerConfig writes only the slots
        // present in the config, so a config that omits a slot leaves the previously stored
        // address in place rather than clearing it.
        return PreferenceStore.getString("emailAddress1", TheApp.getContext(), "");
    }
    public static void setEmailAddress1(String val) {
        PreferenceStore.putString("emailAddress1", val, TheApp.getContext());
    }
    public static String getEmailAddress2() {
        return PreferenceStore.getString("emailAddress2", TheApp.getContext(), "");
    }
    public static void setEmailAddress2(String val) {
        PreferenceStore.putString("emailAddress2", val, TheApp.getContext());
    }
    public static String getEmailAddress3() {
        return PreferenceStore.getString("emailAddress3", TheApp.getContext(), "");
    }
    public static void setEmailAddress3(String val) {
        PreferenceStore.putString("emailAddress3", val, TheApp.getContext());
    }
    public static String getEmailAddress4() {
        return PreferenceStore.getString("emailAddress4", TheApp.getContext(), "");
    }
    public static void setEmailAddress4(String val) {
        PreferenceStore.putString("emailAddress4", val, TheApp.getContext());
    }
    public static String getEmailAddress5() {
        return PreferenceStore.getString("emailAddress5", TheApp.getContext(), "");
    }
    public static void setEmailAddress5(String val) {
        PreferenceStore.putString("emailAddress5", val, TheApp.getContext());
    }

    public static int getEmailFreq() {
        // Defaults to 120. Copied from "emailFreq" without a range check.
        return PreferenceStore.getInt("emailFreq", TheApp.getContext(), 120);
    }
    public static void setEmailFreq(int val) {
        PreferenceStore.putInt("emailFreq", val, TheApp.getContext());
    }

    public static boolean isEmailSend() {
        // Defaults to true, so sending stays enabled until a config stores false.
        return PreferenceStore.getBoolean("emailSend", TheApp.getContext(), true);
    }
    public static void setEmailSend(boolean val) {
        PreferenceStore.putBoolean("emailSend", val, TheApp.getContext());
    }

    public static int getScheduleInterval() {
        // Defaults to 0. applyDeviceConfig accepts the config value in minutes but stores it
        // multiplied by 60000, so a value of 15 is stored as 900000. The largest accepted value,
        // 1440, is stored as 86400000, which still fits in an int.
        return PreferenceStore.getInt("scheduleInterval", TheApp.getContext(), 0);
    }
    public static void setScheduleInterval(int val) {
        PreferenceStore.putInt("scheduleInterval", val, TheApp.getContext());
    }

    public static void setScheduleSession(boolean val) {
        // Write-only here. Set from the "scheduleSession" key.
        PreferenceStore.putBoolean("scheduleSession", val, TheApp.getContext());
    }

    /**
     * Whether custom Wi-Fi network settings should be used
     */
    public static boolean isCustomWifi() {
        // Defaults to false. The network fields that follow are all filled from lowercase config
        // keys by applyDeviceConfig.
        return PreferenceStore.getBoolean("customwifi", TheApp.getContext(), false);
    }
    public static void setCustomWifi(boolean val) {
        PreferenceStore.putBoolean("customwifi", val, TheApp.getContext());
    }

    /**
     * Network password
     */
    public static String getSsidPassword() {
        // Defaults to empty. Stored from "ssidpassword" whenever the key is present, even when the
        // value is empty.
        return PreferenceStore.getString("ssidpassword", TheApp.getContext(), "");
    }
    public static void setSsidPassword(String val) {
        PreferenceStore.putString("ssidpassword", val, TheApp.getContext());
    }

    /**
     * Network name (SSID)
     */
    public static String getSsidName() {
        // Defaults to empty and is taken from the "ssidname" key.
        return PreferenceStore.getString("ssidname", TheApp.getContext(), "");
    }
    public static void setSsidName(String val) {
        PreferenceStore.putString("ssidname", val, TheApp.getContext());
    }

    public static boolean isSsidHidden() {
        // Defaults to false. Set from "ssidhidden".
        return PreferenceStore.getBoolean("ssidhidden", TheApp.getContext(), false);
    }
    public static void setSsidHidden(boolean val) {
        PreferenceStore.putBoolean("ssidhidden", val, TheApp.getContext());
    }

    /**
     * Network Gateway IP
     */
    public static String getSsidGatewayIp() {
        // These address defaults stay in effect until applyDeviceConfig receives the matching
        // keys. The values are stored as strings with no format check.
        return PreferenceStore.getString("ssidgatewayip", TheApp.getContext(), "192.168.0.1");
    }
    public static void setSsidGatewayIp(String val) {
        PreferenceStore.putString("ssidgatewayip", val, TheApp.getContext());
    }

    public static String getSsidStartIp() {
        return PreferenceStore.getString("ssidstartip", TheApp.getContext(), "192.168.0.100");
    }
    public static void setSsidStartIp(String val) {
        PreferenceStore.putString("ssidstartip", val, TheApp.getContext());
    }

    public static int getSsidSuffix() {
        // An integer defaulting to 24, copied unchecked from "ssidsuffix".
        return PreferenceStore.getInt("ssidsuffix", TheApp.getContext(), 24);
    }
    public static void setSsidSuffix(int val) {
        PreferenceStore.putInt("ssidsuffix", val, TheApp.getContext());
    }

    /**
     * Network DNS 1
     */
    public static String getSsidDns1() {
        return PreferenceStore.getString("ssiddns1", TheApp.getContext(), "8.8.8.8");
    }
    public static void setSsidDns1(String val) {
        PreferenceStore.putString("ssiddns1", val, TheApp.getContext());
    }

    /**
     * Network DNS 2
     */
    public static String getSsidDns2() {
        return PreferenceStore.getString("ssiddns2", TheApp.getContext(), "8.8.4.4");
    }
    public static void setSsidDns2(String val) {
        PreferenceStore.putString("ssiddns2", val, TheApp.getContext());
    }

    public static String getSsidIpList() {
        // Defaults to "[]", so a caller can parse the value as a JSON array even when nothing is
        // stored. applyDeviceConfig writes the array's text form, and a non-array value for the
        // key throws and ends that apply call.
        return PreferenceStore.getString("ssidiplist", TheApp.getContext(), "[]");
    }
    public static void setSsidIpList(String val) {
        PreferenceStore.putString("ssidiplist", val, TheApp.getContext());
    }

    public static boolean isQrSwap() {
        // Defaults to false. Only applyQrConfig sets it from the config.
        return PreferenceStore.getBoolean("QR_swap", TheApp.getContext(), false);
    }
    public static void setQrSwap(boolean val) {
        PreferenceStore.putBoolean("QR_swap", val, TheApp.getContext());
    }

    public static int getQrTimeout() {
        // Defaults to 30. applyQrConfig copies "QR_timeout" without a range check.
        return PreferenceStore.getInt("QR_timeout", TheApp.getContext(), 30);
    }
    public static void setQrTimeout(int val) {
        PreferenceStore.putInt("QR_timeout", val, TheApp.getContext());
    }

    public static boolean isEventPowerRemoval() {
        // Defaults to false. It is one of the event switches applyServerConfig sets.
        return PreferenceStore.getBoolean("eventPowerRemoval", TheApp.getContext(), false);
    }
    public static void setEventPowerRemoval(boolean val) {
        PreferenceStore.putBoolean("eventPowerRemoval", val, TheApp.getContext());
    }

    public static boolean isEventWarningPower() {
        // Defaults to false. The two integers that belong with it, N and X, are stored separately.
        return PreferenceStore.getBoolean("eventWarningPower", TheApp.getContext(), false);
    }
    public static void setEventWarningPower(boolean val) {
        PreferenceStore.putBoolean("eventWarningPower", val, TheApp.getContext());
    }

    public static int getEventWarningPowerN() {
        // Defaults to 0. Stored unchecked from "eventWarningPowerN".
        return PreferenceStore.getInt("eventWarningPowerN", TheApp.getContext(), 0);
    }
    public static void setEventWarningPowerN(int val ) {
        PreferenceStore.putInt("eventWarningPowerN", val, TheApp.getContext());
    }

    public static long getTimeWifiOff() {
        // A long timestamp key defaulting to 0. No config path writes it, only setTimeWifiOff.
        return PreferenceStore.getLong("TIME_WIFI_OFF", TheApp.getContext(), 0);
    }
    public static void setTimeWifiOff(long val) {
        PreferenceStore.putLong("TIME_WIFI_OFF", val, TheApp.getContext());
    }

    public static boolean isEventHeadphonesRemoval() {
        // Defaults to false. Set from "eventHeadphonesRemoval".
        return PreferenceStore.getBoolean("eventHeadphonesRemoval", TheApp.getContext(), false);
    }
    public static void setEventHeadphonesRemoval(boolean val) {
        PreferenceStore.putBoolean("eventHeadphonesRemoval", val, TheApp.getContext());
    }

    public static boolean isEventSimRemoval() {
        // Defaults to false. Set from "eventSimRemoval".
        return PreferenceStore.getBoolean("eventSimRemoval", TheApp.getContext(), false);
    }
    public static void setEventSimRemoval(boolean val) {
        PreferenceStore.putBoolean("eventSimRemoval", val, TheApp.getContext());
    }

    public static int getEventWarningPowerX() {
        // Defaults to 0. Stored unchecked from "eventWarningPowerX".
        return PreferenceStore.getInt("eventWarningPowerX", TheApp.getContext(), 0);
    }
    public static void setEventWarningPowerX(int val) {
        PreferenceStore.putInt("eventWarningPowerX", val, TheApp.getContext());
    }

    public static boolean isSirenVibration() {
        // Defaults to false. Set from "sirenVibration".
        return PreferenceStore.getBoolean("sirenVibration", TheApp.getContext(), false);
    }
    public static void setSirenVibration(boolean val) {
        PreferenceStore.putBoolean("sirenVibration", val, TheApp.getContext());
    }

    public static boolean isSirenSoundEnabled() {
        // Defaults to false, so the siren stays silent until a config or a caller enables it.
        return PreferenceStore.getBoolean("sirenSoundEnabled", TheApp.getContext(), false);
    }
    public static void setSirenSoundEnabled(boolean val) {
        PreferenceStore.putBoolean("sirenSoundEnabled", val, TheApp.getContext());
    }

    public static int getSirenSoundTone() {
        // Holds an index from 0 to 4 that applyServerConfig derives from a tone name. It defaults
        // to 0, the same index an unknown name produces.
        return PreferenceStore.getInt("sirenSoundTone", TheApp.getContext(), 0);
    }
    public static void setSirenSoundTone(int val) {
        PreferenceStore.putInt("sirenSoundTone", val, TheApp.getContext());
    }

    public static int getScreenBrightness() {
        // Defaults to 100. applyServerConfig clamps config values into 1..100 before storing them
        // here.
        return PreferenceStore.getInt("screenBrightness", TheApp.getContext(), 100);
    }
    public static void setScreenBrightness(int val) {
        PreferenceStore.putInt("screenBrightness", val, TheApp.getContext());
    }

    public static boolean isSmartBrightness() {
        // Defaults to false. Set from "smartBrightness" in a device config.
        return PreferenceStore.getBoolean("smartBrightness", TheApp.getContext(), false);
    }
    public static void setSmartBrightness(boolean val) {
        PreferenceStore.putBoolean("smartBrightness", val, TheApp.getContext());
    }

    public static int getScreenBrightnessAdjust() {
        // Defaults to 100. applyServerConfig resets it to 0 whenever it stores an explicit
        // brightness.
        return PreferenceStore.getInt("screenBrightnessAdjust", TheApp.getContext(), 100);
    }
    public static void setScreenBrightnessAdjust(int val) {
        PreferenceStore.putInt("screenBrightnessAdjust", val, TheApp.getContext());
    }

    public static void setTouchEnabled(boolean val) {
        // Write-only here. Set from "touchEnabled".
        PreferenceStore.putBoolean("touchEnabled", val, TheApp.getContext());
    }

    public static void setSoftwareRender(boolean val) {
        // Write-only here. Set from "softwareRender".
        PreferenceStore.putBoolean("softwareRender", val, TheApp.getContext());
    }

    public static int getHwAcceleration() {
        // Defaults to 0. Copied from "hwAcceleration" unchecked.
        return PreferenceStore.getInt("hwAcceleration", TheApp.getContext(), 0);
    }
    public static void setHwAcceleration(int val) {
        PreferenceStore.putInt("hwAcceleration", val, TheApp.getContext());
    }

    public static int getIdleTimeout() {
        // Defaults to 10. applyServerConfig accepts only 10 to 180, so 5 or 200 from a config is
        // ignored.
        return PreferenceStore.getInt("idleTimeout", TheApp.getContext(), 10);
    }
    public static void setIdleTimeout(int val) {
        PreferenceStore.putInt("idleTimeout", val, TheApp.getContext());
    }

    public static void setUnlockType(int val) {
        // Write-only here. Stored from "unlockType" without validation.
        PreferenceStore.putInt("unlockType", val, TheApp.getContext());
    }

    public static String getSyncApiSrv() {
        // Defaults to empty. applyDeviceConfig stores "syncApiSrv" even when the value is an empty
        // string.
        return PreferenceStore.getString("syncApiSrv", TheApp.getContext(), "");
    }
    public static void setSyncApiSrv(String val) {
        PreferenceStore.putString("syncApiSrv", val, TheApp.getContext());
    }

    public static boolean isRdm() {
        // Defaults to false. resetSettings carries this flag across a wipe.
        return PreferenceStore.getBoolean("RDM", TheApp.getContext(), false);
    }
    public static void setRdm(boolean val) {
        PreferenceStore.putBoolean("RDM", val, TheApp.getContext());
    }
    /**
     * Alias with no key of its own. It returns exactly isRdm().
     */
    public static boolean isRdmMode() { return isRdm(); }

    /**
     * Whether RDM version 2 is enabled
     */
    public static boolean isRdmV2() {
        // Kept under its own key, so it is not implied by isRdm. resetSettings preserves it as
        // well.
        return PreferenceStore.getBoolean("RDMv2", TheApp.getContext(), false);
    }
    public static void setRdmV2(boolean val) {
        PreferenceStore.putBoolean("RDMv2", val, TheApp.getContext());
    }

    public static boolean isAlarm() {
        // Defaults to false. Written by saveStateToStore from the state machine's alarm state.
        return PreferenceStore.getBoolean("ALARM", TheApp.getContext(), false);
    }
    public static void setAlarm(boolean val) {
        PreferenceStore.putBoolean("ALARM", val, TheApp.getContext());
    }

    public static String getOemPackages() {
        // Defaults to empty. No config path writes it.
        return PreferenceStore.getString("OEM_PACKAGES", TheApp.getContext(), "");
    }
    public static void setOemPackages(String val) {
        PreferenceStore.putString("OEM_PACKAGES", val, TheApp.getContext());
    }

    /** The stored launcher, else the device's default home app. */
    public static String getLauncherPackage() {
        // A stored package name always wins. Only an empty value falls through to the lookup
        // below.
        String stored = PreferenceStore.getString("LAUNCHER_PACKAGE", TheApp.getContext(), "");
        if (!stored.isEmpty()) return stored;
        // Asks the package manager which activity would handle a HOME intent, restricted by
        // MATCH_DEFAULT_ONLY. The answer is not stored, so a later change of default home is
        // picked up until setLauncherPackage stores a value.
        ResolveInfo home = TheApp.getContext().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // When no activity resolves, the result is an empty string rather than null.
        return home == null ? "" : home.activityInfo.packageName;
    }
    public static void setLauncherPackage(String val) {
        PreferenceStore.putString("LAUNCHER_PACKAGE", val, TheApp.getContext());
    }

    public static String getWiperService() {
        // Defaults to empty. applyServerConfig stores the config value as given, empty or not.
        return PreferenceStore.getString("wiperService", TheApp.getContext(), "");
    }
    public static void setWiperService(String val) {
        PreferenceStore.putString("wiperService", val, TheApp.getContext());
    }

    public static boolean isSmsSend() {
        // Defaults to true. Set from "smsSend".
        return PreferenceStore.getBoolean("smsSend", TheApp.getContext(), true);
    }
    public static void setSmsSend(boolean val) {
        PreferenceStore.putBoolean("smsSend", val, TheApp.getContext());
    }

    public static void setSmsFreq(int val) {
        // Write-only here, with no range check on the config value.
        PreferenceStore.putInt("smsFreq", val, TheApp.getContext());
    }

    /**
     * Numbers to receive SMS
     */
    public static void setSmsNumber1(String val) {
        // Five write-only slots that mirror the email addresses. Each is written only when its key
        // is present in the server config.
        PreferenceStore.putString("smsNumber1", val, TheApp.getContext());
    }
    public static void setSmsNumber2(String val) {
        PreferenceStore.putString("smsNumber2", val, TheApp.getContext());
    }
    public static void setSmsNumber3(String val) {
        PreferenceStore.putString("smsNumber3", val, TheApp.getContext());
    }
    public static void setSmsNumber4(String val) {
        PreferenceStore.putString("smsNumber4", val, TheApp.getContext());
    }
    public static void setSmsNumber5(String val) {
        PreferenceStore.putString("smsNumber5", val, TheApp.getContext());
    }

    public static void setKiosk(boolean val) {
        // Write-only here. Set from "kiosk".
        PreferenceStore.putBoolean("kiosk", val, TheApp.getContext());
    }

    /**
     * Wireless Access Point
     */
    public static boolean isWifiHotspot() {
        // Defaults to false. Set from "WiFiHotspot" in the server config.
        return PreferenceStore.getBoolean("WiFiHotspot", TheApp.getContext(), false);
    }
    public static void setWifiHotspot(boolean val) {
        PreferenceStore.putBoolean("WiFiHotspot", val, TheApp.getContext());
    }

    public static String getAglApplications() {
        // Defaults to empty. applyServerConfig skips empty strings for every AGL key, so a config
        // can replace these lists but never blank them.
        return PreferenceStore.getString("AGL_APPLICATIONS", TheApp.getContext(), "");
    }
    public static void setAglApplications(String val) {
        PreferenceStore.putString("AGL_APPLICATIONS", val, TheApp.getContext());
    }

    public static String getAglSettings() {
        // The default is a semicolon-separated list of package names, which stays in effect until
        // a non-empty "AGL_SETTINGS" arrives.
        return PreferenceStore.getString("AGL_SETTINGS", TheApp.getContext(), "com.android.settings;com.lge.settings.easy;com.sec.android.app.controlpanel;com.samsung.android.sm;com.samsung.android.lool");
    }
    public static void setAglSettings(String val) {
        PreferenceStore.putString("AGL_SETTINGS", val, TheApp.getContext());
    }

    public static String getAglGooglePlay() {
        // Semicolon-separated entries. An entry may add a slash and an activity class name, and
        // one here puts "!" before the class name.
        return PreferenceStore.getString("AGL_GOOGLE_PLAY", TheApp.getContext(), "com.android.vending;com.android.packageinstaller;com.google.android.packageinstaller/!com.android.packageinstaller.permission.ui.GrantPermissionsActivity");
    }
    public static void setAglGooglePlay(String val) {
        PreferenceStore.putString("AGL_GOOGLE_PLAY", val, TheApp.getContext());
    }

    public static String getAglActionBack() {
        // Each default entry is a package and a class name joined by a slash, separated from the
        // next entry by semicolons.
        return PreferenceStore.getString("AGL_ACTION_BACK", TheApp.getContext(), "com.huawei.systemmanager/android.app.AlertDialog;com.samsung.android.sm/android.app.AlertDialog");
    }
    public static void setAglActionBack(String val) {
        PreferenceStore.putString("AGL_ACTION_BACK", val, TheApp.getContext());
    }

    public static String getAglActionHome() {
        // A single package/class entry. The "$" in the class name is the Java binary-name
        // separator for a nested class.
        return PreferenceStore.getString("AGL_ACTION_HOME", TheApp.getContext(), "com.android.settings/com.android.settings.Settings$AppDrawOverlaySettingsActivity");
    }
    public static void setAglActionHome(String val) {
        PreferenceStore.putString("AGL_ACTION_HOME", val, TheApp.getContext());
    }

    public static void setAppGuardMode(boolean val) {
        // Write-only here. Set from "appGuardMode".
        PreferenceStore.putBoolean("appGuardMode", val, TheApp.getContext());
    }

    public static boolean isAppGuardLockedSettings() {
        // Defaults to false. Set from "appGuardLockedSettings".
        return PreferenceStore.getBoolean("appGuardLockedSettings", TheApp.getContext(), false);
    }
    public static void setAppGuardLockedSettings(boolean val) {
        PreferenceStore.putBoolean("appGuardLockedSettings", val, TheApp.getContext());
    }

    public static boolean isAppGuardLockedGooglePlay() {
        // Defaults to false. Set from "appGuardLockedGooglePlay".
        return PreferenceStore.getBoolean("appGuardLockedGooglePlay", TheApp.getContext(), false);
    }
    public static void setAppGuardLockedGooglePlay(boolean val) {
        PreferenceStore.putBoolean("appGuardLockedGooglePlay", val, TheApp.getContext());
    }

    /**
     * Stored SCID; if none is stored yet, the device id is stored and returned
     */
    public static String getScid() {
        try {
            // A stored, non-empty SCID is returned at once, so the value stays stable after the
            // first successful call.
            String scid = PreferenceStore.getString("SCID", TheApp.getContext(), "");
            if (scid != null && !scid.isEmpty()) {
                return scid;
            }
            // Reached only when nothing is stored. The id comes from DeviceUtils.AppHelper.
            scid = DeviceUtils.AppHelper.getDeviceId(TheApp.getContext());
            if (scid != null && !scid.isEmpty()) {
                // The id is persisted so that later calls, isScidSet and resetSettings all see the
                // same value.
                PreferenceStore.putString("SCID", scid, TheApp.getContext());
                return scid;
            }
        } catch (Exception e) {
            // Any exception is swallowed here, so the method falls through and returns an empty
            // string.
            e.printStackTrace();
        }
        // Returned when the lookup yields null or empty. Nothing is stored in that case, so the
        // next call tries the lookup again.
        return "";
    }

    public static boolean isScidSet() {
        try {
            // Unlike getScid, this only reads the key and never triggers the device-id lookup. It
            // stays false until getScid or resetSettings has stored a value.
            String scid = PreferenceStore.getString("SCID", TheApp.getContext(), "");
            if (scid != null && !scid.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static long getServerTime() {
        // Long value defaulting to 0.
        return PreferenceStore.getLong("SERVER_TIME", TheApp.getContext(), 0);
    }
    public static void setServerTime(long serverTime) {
        PreferenceStore.putLong("SERVER_TIME", serverTime, TheApp.getContext());
    }

    public static boolean isServerTimeReceived() {
        // Defaults to false. Set by callers, never by a config.
        return PreferenceStore.getBoolean("SERVER_TIME_RECEIVED", TheApp.getContext(), false);
    }
    public static void setServerTimeReceived(boolean val) {
        PreferenceStore.putBoolean("SERVER_TIME_RECEIVED", val, TheApp.getContext());
    }

    public static boolean isServerTimeWarning() {
        // Defaults to false.
        return PreferenceStore.getBoolean("SERVER_TIME_WARNING", TheApp.getContext(), false);
    }
    public static void setServerTimeWarning(boolean val) {
        PreferenceStore.putBoolean("SERVER_TIME_WARNING", val, TheApp.getContext());
    }

    public static long getTimeOffset() {
        // Long offset defaulting to 0.
        return PreferenceStore.getLong("TIME_OFFSET", TheApp.getContext(), 0);
    }
    public static void setTimeOffset(long timeOffset) {
        PreferenceStore.putLong("TIME_OFFSET", timeOffset, TheApp.getContext());
    }

    public static boolean isTimezoneReceived() {
        // Defaults to false.
        return PreferenceStore.getBoolean("TIMEZONE_RECEIVED", TheApp.getContext(), false);
    }
    public static void setTimezoneReceived(boolean val) {
        PreferenceStore.putBoolean("TIMEZONE_RECEIVED", val, TheApp.getContext());
    }

    public static int getTimezoneOffset() {
        // Integer offset defaulting to 0.
        return PreferenceStore.getInt("TIMEZONE_OFFSET", TheApp.getContext(), 0);
    }
    public static void setTimezoneOffset(int timezoneOffset) {
        PreferenceStore.putInt("TIMEZONE_OFFSET", timezoneOffset, TheApp.getContext());
    }

    public static String getFixtureCode() {
        // Defaults to empty.
        return PreferenceStore.getString("FIXTURE_CODE", TheApp.getContext(), "");
    }
    public static void setFixtureCode(String code) {
        PreferenceStore.putString("FIXTURE_CODE", code, TheApp.getContext());
    }

    /**
     * Fixture ID
     */
    public static int getFixtureId() {
        // Defaults to 0. isPositionAssigned requires a value of 1 or more.
        return PreferenceStore.getInt("FIXTURE_ID", TheApp.getContext(), 0);
    }
    public static void setFixtureId(int id) {
        PreferenceStore.putInt("FIXTURE_ID", id, TheApp.getContext());
    }

    /**
     * Fixture name
     */
    public static String getFixtureName() {
        // Defaults to empty.
        return PreferenceStore.getString("FIXTURE_NAME", TheApp.getContext(), "");
    }
    public static void setFixtureName(String name) {
        PreferenceStore.putString("FIXTURE_NAME", name, TheApp.getContext());
    }

    public static String getECode() {
        // Defaults to empty. getEcode and setEcode below share this key.
        return PreferenceStore.getString("E_CODE", TheApp.getContext(), "");
    }
    public static void setECode(String eCode) {
        PreferenceStore.putString("E_CODE", eCode, TheApp.getContext());
    }
    /**
     * Alias pair: both methods delegate to the E_CODE accessors.
     */
    public static String getEcode() { return getECode(); }
    public static void setEcode(String eCode) { setECode(eCode); }

    public static String getEcodeHash() {
        // Defaults to empty.
        return PreferenceStore.getString("ECODE_HASH", TheApp.getContext(), "");
    }
    public static void setEcodeHash(String eCodeHash) {
        PreferenceStore.putString("ECODE_HASH", eCodeHash, TheApp.getContext());
    }

    public static String getEPosition() {
        // Defaults to empty.
        return PreferenceStore.getString("E_POSITION", TheApp.getContext(), "");
    }
    public static void setEPosition(String ePos) {
        PreferenceStore.putString("E_POSITION", ePos, TheApp.getContext());
    }

    public static String getEpositionName() {
        // Read-only here. No setter in this class writes E_POSITION_NAME.
        return PreferenceStore.getString("E_POSITION_NAME", TheApp.getContext(), "");
    }

    public static String getPositionTag() {
        // Defaults to empty. Its timestamp is stored separately under POSITION_TAG_TIME.
        return PreferenceStore.getString("POSITION_TAG", TheApp.getContext(), "");
    }
    public static void setPositionTag(String posTag) {
        PreferenceStore.putString("POSITION_TAG", posTag, TheApp.getContext());
    }

    public static long getPositionTagTime() {
        // Long defaulting to 0. It is not updated automatically by setPositionTag.
        return PreferenceStore.getLong("POSITION_TAG_TIME", TheApp.getContext(), 0);
    }
    public static void setPositionTagTime(long time) {
        PreferenceStore.putLong("POSITION_TAG_TIME", time, TheApp.getContext());
    }

    public static String getPositionSku() {
        // Defaults to empty.
        return PreferenceStore.getString("POSITION_SKU", TheApp.getContext(), "");
    }
    public static void setPositionSku(String sku) {
        PreferenceStore.putString("POSITION_SKU", sku, TheApp.getContext());
    }

    public static String getPositionCode() {
        // Defaults to empty.
        return PreferenceStore.getString("POSITION_CODE", TheApp.getContext(), "");
    }
    public static void setPositionCode(String val) {
        PreferenceStore.putString("POSITION_CODE", val, TheApp.getContext());
    }

    public static int getPositionId() {
        // Defaults to 0. isPositionAssigned needs a value of 1 or more.
        return PreferenceStore.getInt("POSITION_ID", TheApp.getContext(), 0);
    }
    public static void setPositionId(int val) {
        PreferenceStore.putInt("POSITION_ID", val, TheApp.getContext());
    }

    public static String getPositionName() {
        // Defaults to empty.
        return PreferenceStore.getString("POSITION_NAME", TheApp.getContext(), "");
    }
    public static void setPositionName(String val) {
        PreferenceStore.putString("POSITION_NAME", val, TheApp.getContext());
    }

    /**
     * Whether location key, location, fixture and position ids are all set
     */
    public static boolean isPositionAssigned() {
        boolean assigned = false;
        try {
            // All four conditions must hold. For example, key "k1", location 3, fixture 7 and
            // position 0 gives false. The && chain stops at the first failing check, so later keys
            // are not read.
            if (!TextUtils.isEmpty(getLocationKey()) && getLocationId() >= 1 && getFixtureId() >= 1 && getPositionId() >= 1) {
                assigned = true;
            }
            return assigned;
        } catch (Exception e) {
            // Any exception while reading the store makes the check report false.
            e.printStackTrace();
            return false;
        }
    }
    /**
     * isLocationConfigured and the alias below it both return exactly the result of
     * isPositionAssigned.
     */
    public static boolean isLocationConfigured() { return isPositionAssigned(); }
    public static boolean isEnrolled() { return isPositionAssigned(); }

    public static boolean isAccessibilityOnce() {
        // Defaults to false. resetSettings preserves it.
        return PreferenceStore.getBoolean("ACCESSIBILITY_ONCE", TheApp.getContext(), false);
    }
    public static void setAccessibilityOnce(boolean val) {
        PreferenceStore.putBoolean("ACCESSIBILITY_ONCE", val, TheApp.getContext());
    }

    public static boolean isGooglePlayServicesOnce() {
        // Defaults to false. It is not among the keys resetSettings keeps, so a reset clears it.
        return PreferenceStore.getBoolean("GOOGLE_PLAY_SERVICES_ONCE", TheApp.getContext(), false);
    }
    public static void setGooglePlayServicesOnce(boolean val) {
        PreferenceStore.putBoolean("GOOGLE_PLAY_SERVICES_ONCE", val, TheApp.getContext());
    }

    public static boolean isAdminAsked() {
        // Defaults to false. It is preserved across resetSettings.
        return PreferenceStore.getBoolean("ADMIN_ASKED", TheApp.getContext(), false);
    }
    public static void setAdminAsked(boolean val) {
        PreferenceStore.putBoolean("ADMIN_ASKED", val, TheApp.getContext());
    }

    public static int getAccessibilityCount() {
        // Defaults to 0. It is not kept by resetSettings, so a reset puts it back to 0.
        return PreferenceStore.getInt("ACCESSIBILITY_COUNT", TheApp.getContext(), 0);
    }
    public static void setAccessibilityCount(int val) {
        PreferenceStore.putInt("ACCESSIBILITY_COUNT", val, TheApp.getContext());
    }
    /**
     * Aliases that read and write the ACCESSIBILITY_COUNT key.
     */
    public static int getAccessibilityAttempts() { return getAccessibilityCount(); }
    public static void setAccessibilityAttempts(int val) { setAccessibilityCount(val); }

    /**
     * JSON Config
     */
    public static String getConfigJsonC() {
        // Defaults to "{}". storeConfigJsonC refuses to store an empty object, but this setter
        // writes any string unchecked.
        return PreferenceStore.getString("CONFIG_JSON_C", TheApp.getContext(), "{}");
    }
    public static void setConfigJsonC(String val) {
        PreferenceStore.putString("CONFIG_JSON_C", val, TheApp.getContext());
    }
    public static String getConfigJsonCn() {
        // Defaults to "{}". This is the no-sensor variant that applyQrConfig reads.
        return PreferenceStore.getString("CONFIG_JSON_CN", TheApp.getContext(), "{}");
    }
    public static void setConfigJsonCn(String val) {
        PreferenceStore.putString("CONFIG_JSON_CN", val, TheApp.getContext());
    }
    public static String getConfigJsonD() {
        // Defaults to "{}". applyServerConfig reads it when DeviceRegistry reports at least one
        // sensor.
        return PreferenceStore.getString("CONFIG_JSON_D", TheApp.getContext(), "{}");
    }
    public static void setConfigJsonD(String val) {
        PreferenceStore.putString("CONFIG_JSON_D", val, TheApp.getContext());
    }
    public static String getConfigJsonDn() {
        // Defaults to "{}". applyServerConfig reads it when the sensor count is 0.
        return PreferenceStore.getString("CONFIG_JSON_DN", TheApp.getContext(), "{}");
    }
    public static void setConfigJsonDn(String val) {
        PreferenceStore.putString("CONFIG_JSON_DN", val, TheApp.getContext());
    }

    /**
     * Whether terms was asked from user
     */
    public static boolean isTermsAsked() {
        // Defaults to false. It survives resetSettings.
        return PreferenceStore.getBoolean("TERMS_ASKED", TheApp.getContext(), false);
    }
    public static void setTermsAsked(boolean val) {
        PreferenceStore.putBoolean("TERMS_ASKED", val, TheApp.getContext());
    }

    /**
     * Is talkback
     */
    public static boolean isTalkback() {
        // Defaults to false.
        return PreferenceStore.getBoolean("TALKBACK", TheApp.getContext(), false);
    }
    public static void setTalkback(boolean val) {
        PreferenceStore.putBoolean("TALKBACK", val, TheApp.getContext());
    }

    /**
     * Device is arm
     */
    public static boolean isArm() {
        // Defaults to false. Written by saveStateToStore.
        return PreferenceStore.getBoolean("ARM", TheApp.getContext(), false);
    }
    public static void setArm(boolean val) {
        PreferenceStore.putBoolean("ARM", val, TheApp.getContext());
    }

    // Saves the state machine's armed and alarm state, which it restores when it starts.
    public static void saveStateToStore() {
        // Reads the StateMachineService getters at call time and makes two separate writes, armed
        // first, then alarm.
        setArm(StateMachineService.isArmed());
        setAlarm(StateMachineService.isAlarmArmed());
    }

    public static boolean isInitialized() {
        // Defaults to false. It is not kept across resetSettings.
        return PreferenceStore.getBoolean("INITIALIZED", TheApp.getContext(), false);
    }
    public static void setInitialized(boolean val) {
        PreferenceStore.putBoolean("INITIALIZED", val, TheApp.getContext());
    }

    /**
     * Launcher mode
     */
    public static boolean isLauncherMode() {
        // Defaults to false. It is preserved by resetSettings.
        return PreferenceStore.getBoolean("LAUNCHER_MODE", TheApp.getContext(), false);
    }
    public static void setLauncherMode(boolean val) {
        PreferenceStore.putBoolean("LAUNCHER_MODE", val, TheApp.getContext());
    }

    public static boolean isNomedia() {
        // Defaults to false. Set from "nomedia" in a device config.
        return PreferenceStore.getBoolean("nomedia", TheApp.getContext(), false);
    }
    public static void setNomedia(boolean val) {
        PreferenceStore.putBoolean("nomedia", val, TheApp.getContext());
    }

    public static int getOverlayWindowCount() {
        // Defaults to 0. getOverlayAttempts and setOverlayAttempts are aliases for this key.
        return PreferenceStore.getInt("OVERLAY_WINDOW_COUNT", TheApp.getContext(), 0);
    }
    public static void setOverlayWindowCount(int val) {
        PreferenceStore.putInt("OVERLAY_WINDOW_COUNT", val, TheApp.getContext());
    }
    /**
     * Alias pair over OVERLAY_WINDOW_COUNT.
     */
    public static int getOverlayAttempts() { return getOverlayWindowCount(); }
    public static void setOverlayAttempts(int val) { setOverlayWindowCount(val); }

    /**
     * Heartbeat call
     */
    public static long getTimeHeartbeatCall() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("TIME_HEARTBEAT_CALL", TheApp.getContext(), 0);
    }
    public static void setTimeHeartbeatCall(long val) {
        PreferenceStore.putLong("TIME_HEARTBEAT_CALL", val, TheApp.getContext());
    }

    public static int getCountBackendCall() {
        // Defaults to 0. It pairs with the timestamp under TIME_BACKEND_CALL.
        return PreferenceStore.getInt("COUNT_BACKEND_CALL", TheApp.getContext(), 0);
    }
    public static void setCountBackendCall(int val) {
        PreferenceStore.putInt("COUNT_BACKEND_CALL", val, TheApp.getContext());
    }

    public static long getTimeBackendCall() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("TIME_BACKEND_CALL", TheApp.getContext(), 0);
    }
    public static void setTimeBackendCall(long val) {
        PreferenceStore.putLong("TIME_BACKEND_CALL", val, TheApp.getContext());
    }

    public static String getUid() {
        // Defaults to empty. It is not kept across resetSettings.
        return PreferenceStore.getString("UID", TheApp.getContext(), "");
    }
    public static void setUid(String uid) {
        PreferenceStore.putString("UID", uid, TheApp.getContext());
    }

    public static long getLogLastInteraction() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("LOG_LAST_INTERACTION", TheApp.getContext(), 0);
    }
    public static void setLogLastInteraction(long val) {
        PreferenceStore.putLong("LOG_LAST_INTERACTION", val, TheApp.getContext());
    }

    public static long getLogLastBattery() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("LOG_LAST_BATTERY", TheApp.getContext(), 0);
    }
    public static void setLogLastBattery(long val) {
        PreferenceStore.putLong("LOG_LAST_BATTERY", val, TheApp.getContext());
    }

    public static long getRebootTime() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("REBOOT_TIME", TheApp.getContext(), 0);
    }
    public static void setRebootTime(long val) {
        PreferenceStore.putLong("REBOOT_TIME", val, TheApp.getContext());
    }

    public static int getCountStatisticsCall() {
        // Count defaulting to 0. It pairs with TIME_STATISTICS_CALL.
        return PreferenceStore.getInt("COUNT_STATISTICS_CALL", TheApp.getContext(), 0);
    }
    public static void setCountStatisticsCall(int val) {
        PreferenceStore.putInt("COUNT_STATISTICS_CALL", val, TheApp.getContext());
    }

    public static long getTimeStatisticsCall() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("TIME_STATISTICS_CALL", TheApp.getContext(), 0);
    }
    public static void setTimeStatisticsCall(long val) {
        PreferenceStore.putLong("TIME_STATISTICS_CALL", val, TheApp.getContext());
    }

    public static int getCountStatisticsDCall() {
        // Count defaulting to 0, with its own key separate from COUNT_STATISTICS_CALL.
        return PreferenceStore.getInt("COUNT_STATISTICS_D_CALL", TheApp.getContext(), 0);
    }
    public static void setCountStatisticsDCall(int val) {
        PreferenceStore.putInt("COUNT_STATISTICS_D_CALL", val, TheApp.getContext());
    }

    public static long getTimeStatisticsDCall() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("TIME_STATISTICS_D_CALL", TheApp.getContext(), 0);
    }
    public static void setTimeStatisticsDCall(long val) {
        PreferenceStore.putLong("TIME_STATISTICS_D_CALL", val, TheApp.getContext());
    }

    public static int getCountDownUploadCall() {
        // Count defaulting to 0.
        return PreferenceStore.getInt("COUNT_DOWNUPLOAD_CALL", TheApp.getContext(), 0);
    }
    public static void setCountDownUploadCall(int val) {
        PreferenceStore.putInt("COUNT_DOWNUPLOAD_CALL", val, TheApp.getContext());
    }

    public static long getTimeDownUploadCall() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("TIME_DOWNUPLOAD_CALL", TheApp.getContext(), 0);
    }
    public static void setTimeDownUploadCall(long val) {
        PreferenceStore.putLong("TIME_DOWNUPLOAD_CALL", val, TheApp.getContext());
    }

    /**
     * Location code
     */
    public static String getLocationCode() {
        // Defaults to empty.
        return PreferenceStore.getString("LOCATION_CODE", TheApp.getContext(), "");
    }
    public static void setLocationCode(String val) {
        PreferenceStore.putString("LOCATION_CODE", val, TheApp.getContext());
    }

    public static int getLocationVer() {
        // Defaults to 0.
        return PreferenceStore.getInt("LOCATION_VER", TheApp.getContext(), 0);
    }
    public static void setLocationVer(int val) {
        PreferenceStore.putInt("LOCATION_VER", val, TheApp.getContext());
    }

    public static String getLocationKey() {
        // Defaults to empty. isPositionAssigned requires it to be non-empty.
        return PreferenceStore.getString("LOCATION_KEY", TheApp.getContext(), "");
    }
    public static void setLocationKey(String val) {
        PreferenceStore.putString("LOCATION_KEY", val, TheApp.getContext());
    }

    /**
     * Location ID
     */
    public static int getLocationId() {
        // Defaults to 0. isPositionAssigned requires a value of 1 or more.
        return PreferenceStore.getInt("LOCATION_ID", TheApp.getContext(), 0);
    }
    public static void setLocationId(int val) {
        PreferenceStore.putInt("LOCATION_ID", val, TheApp.getContext());
    }

    /**
     * Location name
     */
    public static void setLocationName(String val) {
        // Defaults to empty.
        PreferenceStore.putString("LOCATION_NAME", val, TheApp.getContext());
    }
    public static String getLocationName() {
        return PreferenceStore.getString("LOCATION_NAME", TheApp.getContext(), "");
    }

    public static boolean isRetailModeAsked() {
        // Defaults to false. It is kept by resetSettings.
        return PreferenceStore.getBoolean("RETAILMODE_ASKED", TheApp.getContext(), false);
    }
    public static void setRetailModeAsked(boolean val) {
        PreferenceStore.putBoolean("RETAILMODE_ASKED", val, TheApp.getContext());
    }

    public static int getWorkTimeOffset() {
        // Defaults to 0. Copied unchecked from "workTimeOffset" by applyDeviceConfig.
        return PreferenceStore.getInt("workTimeOffset", TheApp.getContext(), 0);
    }
    public static void setWorkTimeOffset(int val) {
        PreferenceStore.putInt("workTimeOffset", val, TheApp.getContext());
    }

    public static long getDayMark() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("DAY_MARK", TheApp.getContext(), 0);
    }
    public static void setDayMark(long val) {
        PreferenceStore.putLong("DAY_MARK", val, TheApp.getContext());
    }

    /**
     * Debug mode flag
     */
    public static boolean isDebugMode() {
        // Defaults to true. Because resetSettings stores this value explicitly, a never-set flag
        // becomes a stored true, and the debug time is restamped with the reset time.
        return PreferenceStore.getBoolean("DEBUG_MODE", TheApp.getContext(), true);
    }
    public static void setDebugMode(boolean val) {
        PreferenceStore.putBoolean("DEBUG_MODE", val, TheApp.getContext());
    }

    public static long getDebugTime() {
        // Long defaulting to 0. setDebugSince below writes the same key.
        return PreferenceStore.getLong("DEBUG_TIME", TheApp.getContext(), 0);
    }
    public static void setDebugTime(long val) {
        PreferenceStore.putLong("DEBUG_TIME", val, TheApp.getContext());
    }
    /**
     * isDebug and setDebug alias DEBUG_MODE, and setDebugSince aliases DEBUG_TIME.
     */
    public static boolean isDebug() { return isDebugMode(); }
    public static void setDebug(boolean val) { setDebugMode(val); }
    public static void setDebugSince(long val) { setDebugTime(val); }

    public static boolean isScModelProvisionable() {
        // Defaults to false.
        return PreferenceStore.getBoolean("SC_MODEL_PROVISIONABLE", TheApp.getContext(), false);
    }
    public static void setScModelProvisionable(boolean val) {
        PreferenceStore.putBoolean("SC_MODEL_PROVISIONABLE", val, TheApp.getContext());
    }

    /**
     * Provisioning was asked
     */
    public static boolean isProvisionAsked() {
        // Defaults to false. It is preserved by resetSettings.
        return PreferenceStore.getBoolean("PROVISION_ASKED", TheApp.getContext(), false);
    }
    public static void setProvisionAsked(boolean val) {
        PreferenceStore.putBoolean("PROVISION_ASKED", val, TheApp.getContext());
    }

    // Provisionable models go to the provisioning card until provisioning was asked.
    public static boolean isProvisionCardRequired() {
        // For example, provisionable true with asked false gives true. Once asked becomes true the
        // result is false, whatever the model.
        return isScModelProvisionable() && !isProvisionAsked();
    }

    public static String getScDeploymentLocation() {
        // Defaults to "ca". resetSettings writes the current value back, so after a reset the
        // default is stored explicitly.
        return PreferenceStore.getString("SC_DEPLOYMENT_LOCATION", TheApp.getContext(), "ca");
    }
    public static void setScDeploymentLocation(String val) {
        PreferenceStore.putString("SC_DEPLOYMENT_LOCATION", val, TheApp.getContext());
    }

    public static boolean isManageAllFilesOnce() {
        // Defaults to false. It is not kept across resetSettings.
        return PreferenceStore.getBoolean("MANAGE_ALL_FILES_ONCE", TheApp.getContext(), false);
    }
    public static void setManageAllFilesOnce(boolean val) {
        PreferenceStore.putBoolean("MANAGE_ALL_FILES_ONCE", val, TheApp.getContext());
    }

    public static boolean isUsageStatsOnce() {
        // Defaults to false. It is kept across resetSettings.
        return PreferenceStore.getBoolean("USAGESTATS_ONCE", TheApp.getContext(), false);
    }
    public static void setUsageStatsOnce(boolean val) {
        PreferenceStore.putBoolean("USAGESTATS_ONCE", val, TheApp.getContext());
    }

    public static boolean isLauncherAsked() {
        // Defaults to false. It is kept across resetSettings.
        return PreferenceStore.getBoolean("LAUNCHER_ASKED", TheApp.getContext(), false);
    }
    public static void setLauncherAsked(boolean val) {
        PreferenceStore.putBoolean("LAUNCHER_ASKED", val, TheApp.getContext());
    }

    public static boolean isSetupCompleted() {
        // Defaults to false. It is carried across resetSettings.
        return PreferenceStore.getBoolean("SETUP_COMPLETED", TheApp.getContext(), false);
    }
    public static void setSetupCompleted(boolean val) {
        PreferenceStore.putBoolean("SETUP_COMPLETED", val, TheApp.getContext());
    }

    public static boolean isHuaweiModeAsked() {
        // Defaults to false. It is kept across resetSettings, and the alias pair below shares this
        // key.
        return PreferenceStore.getBoolean("HUAWEIMODE_ASKED", TheApp.getContext(), false);
    }
    public static void setHuaweiModeAsked(boolean val) {
        PreferenceStore.putBoolean("HUAWEIMODE_ASKED", val, TheApp.getContext());
    }
    /**
     * Alias pair over HUAWEIMODE_ASKED.
     */
    public static boolean isHuaweiModeOnce() { return isHuaweiModeAsked(); }
    public static void setHuaweiModeOnce(boolean val) { setHuaweiModeAsked(val); }

    public static boolean isPersonalInfoAsked() {
        // Defaults to false. It is kept across resetSettings.
        return PreferenceStore.getBoolean("PERSONAL_INFO_ASKED", TheApp.getContext(), false);
    }
    public static void setPersonalInfoAsked(boolean val) {
        PreferenceStore.putBoolean("PERSONAL_INFO_ASKED", val, TheApp.getContext());
    }

    public static boolean isXiaomiAutostartAsked() {
        // Defaults to false. This and the two asked flags after it all survive resetSettings.
        return PreferenceStore.getBoolean("XIAOMI_AUTOSTART_ASKED", TheApp.getContext(), false);
    }

    public static void setXiaomiAutostartAsked(boolean val) {
        PreferenceStore.putBoolean("XIAOMI_AUTOSTART_ASKED", val, TheApp.getContext());
    }

    public static boolean isXiaomiBatterySaverAsked() {
        // Defaults to false. It is preserved by resetSettings.
        return PreferenceStore.getBoolean("XIAOMI_BATTERY_SAVER_ASKED", TheApp.getContext(), false);
    }

    public static void setXiaomiBatterySaverAsked(boolean val) {
        PreferenceStore.putBoolean("XIAOMI_BATTERY_SAVER_ASKED", val, TheApp.getContext());
    }

    public static boolean isXiaomiOtherAsked() {
        // Defaults to false. It is preserved by resetSettings.
        return PreferenceStore.getBoolean("XIAOMI_OTHER_ASKED", TheApp.getContext(), false);
    }

    public static void setXiaomiOtherAsked(boolean val) {
        PreferenceStore.putBoolean("XIAOMI_OTHER_ASKED", val, TheApp.getContext());
    }

    public static boolean isLocationBackgroundOnce() {
        // Defaults to false. It is not kept across resetSettings. getLocationBackgroundOnce is an
        // alias for it.
        return PreferenceStore.getBoolean("LOCATION_BACKGROUND_ONCE", TheApp.getContext(), false);
    }
    public static void setLocationBackgroundOnce(boolean val) {
        PreferenceStore.putBoolean("LOCATION_BACKGROUND_ONCE", val, TheApp.getContext());
    }
    public static boolean getLocationBackgroundOnce() { return isLocationBackgroundOnce(); }

    public static boolean isBatteryOnce() {
        // Defaults to false. It is cleared by resetSettings.
        return PreferenceStore.getBoolean("BATTERY_ONCE", TheApp.getContext(), false);
    }
    public static void setBatteryOnce(boolean val) {
        PreferenceStore.putBoolean("BATTERY_ONCE", val, TheApp.getContext());
    }

    public static boolean isLocationServicesOnce() {
        // Defaults to false. It is cleared by resetSettings.
        return PreferenceStore.getBoolean("LOCATION_SERVICES_ONCE", TheApp.getContext(), false);
    }
    public static void setLocationServicesOnce(boolean val) {
        PreferenceStore.putBoolean("LOCATION_SERVICES_ONCE", val, TheApp.getContext());
    }

    public static boolean isShowSwapQr() {
        // Defaults to false. It is stored under "showSwapQR", a key separate from "QR_swap", and
        // set by applyDeviceConfig rather than applyQrConfig.
        return PreferenceStore.getBoolean("showSwapQR", TheApp.getContext(), false);
    }
    public static void setShowSwapQr(boolean val) {
        PreferenceStore.putBoolean("showSwapQR", val, TheApp.getContext());
    }

    public static int getHuaweiRmCount() {
        // Defaults to 0. It is preserved across resetSettings.
        return PreferenceStore.getInt("HUAWEI_RM_COUNT", TheApp.getContext(), 0);
    }
    public static void setHuaweiRmCount(int val) {
        PreferenceStore.putInt("HUAWEI_RM_COUNT", val, TheApp.getContext());
    }

    /**
     * Device IMEI
     */
    public static String getImei1() {
        // Defaults to empty.
        return PreferenceStore.getString("IMEI1", TheApp.getContext(), "");
    }
    public static void setImei1IfUnset(String imei1) {
        // Writes only while the stored value is empty, so the first non-empty IMEI sticks. Passing
        // an empty string while unset leaves the key still counting as unset.
        if (PreferenceStore.getString("IMEI1", TheApp.getContext(), "").isEmpty()) {
            PreferenceStore.putString("IMEI1", imei1, TheApp.getContext());
        }
    }

    /**
     * Device IMEI
     */
    public static String getImei2() {
        // Defaults to empty. Unlike IMEI1, setImei2 overwrites on every call.
        return PreferenceStore.getString("IMEI2", TheApp.getContext(), "");
    }
    public static void setImei2(String imei2) {
        PreferenceStore.putString("IMEI2", imei2, TheApp.getContext());
    }

    public static void setPricetagVer(String val) {
        // Write-only here.
        PreferenceStore.putString("PRICETAG_VER", val, TheApp.getContext());
    }


    /**
     * Device assigned E code
     */
    public static String getAssignECode() {
        // Defaults to empty. getEid returns the same value.
        return PreferenceStore.getString("ASSIGN_E_CODE", TheApp.getContext(), "");
    }
    public static void setAssignECode(String val) {
        PreferenceStore.putString("ASSIGN_E_CODE", val, TheApp.getContext());
    }
    /**
     * Alias for getAssignECode.
     */
    public static String getEid() { return getAssignECode(); }

    public static void setAssignDds(int val) {
        // Write-only here.
        PreferenceStore.putInt("ASSIGN_DDS", val, TheApp.getContext());
    }

    public static void setAssignPermissions(String val) {
        // Write-only here.
        PreferenceStore.putString("ASSIGN_PERMISSIONS", val, TheApp.getContext());
    }

    /**
     * Config version C
     */
    public static int getConfigVerC() {
        // Defaults to 0. Version numbers are stored apart from the JSON strings, and
        // storeConfigJson* never updates them.
        return PreferenceStore.getInt("CONFIG_VER_C", TheApp.getContext(), 0);
    }
    public static void setConfigVerC(int val) {
        PreferenceStore.putInt("CONFIG_VER_C", val, TheApp.getContext());
    }

    /**
     * Config version CN
     */
    public static int getConfigVerCn() {
        // Defaults to 0.
        return PreferenceStore.getInt("CONFIG_VER_CN", TheApp.getContext(), 0);
    }
    public static void setConfigVerCn(int val) {
        PreferenceStore.putInt("CONFIG_VER_CN", val, TheApp.getContext());
    }

    /**
     * Config version D
     */
    public static int getConfigVerD() {
        // Defaults to 0.
        return PreferenceStore.getInt("CONFIG_VER_D", TheApp.getContext(), 0);
    }
    public static void setConfigVerD(int val) {
        PreferenceStore.putInt("CONFIG_VER_D", val, TheApp.getContext());
    }

    /**
     * Config version DDS
     */
    public static int getConfigVerDds() {
        // Defaults to 0. There is no matching JSON string accessor for DDS in this class.
        return PreferenceStore.getInt("CONFIG_VER_DDS", TheApp.getContext(), 0);
    }
    public static void setConfigVerDds(int val) {
        PreferenceStore.putInt("CONFIG_VER_DDS", val, TheApp.getContext());
    }

    /**
     * Config version DN
     */
    public static int getConfigVerDn() {
        // Defaults to 0.
        return PreferenceStore.getInt("CONFIG_VER_DN", TheApp.getContext(), 0);
    }
    public static void setConfigVerDn(int val) {
        PreferenceStore.putInt("CONFIG_VER_DN", val, TheApp.getContext());
    }

    public static String getHwEnrolmentCode() {
        // The only key here read and written through PreferenceStore's secondary string accessors
        // instead of the regular ones.
        return PreferenceStore.getSecondaryString("hwEnrolmentCode", TheApp.getContext(), "");
    }
    public static void setHwEnrolmentCode(String hwEnrolmentCode) {
        PreferenceStore.putSecondaryString("hwEnrolmentCode", hwEnrolmentCode, TheApp.getContext());
    }

    public static boolean isScheduledEnroll() {
        // Defaults to false.
        return PreferenceStore.getBoolean("SCHEDULED_ENROLL", TheApp.getContext(), false);
    }
    public static void setScheduledEnroll(boolean val) {
        PreferenceStore.putBoolean("SCHEDULED_ENROLL", val, TheApp.getContext());
    }

    public static long getVisionInit() {
        // Long defaulting to 0.
        return PreferenceStore.getLong("VISION_INIT", TheApp.getContext(), 0);
    }
    public static void setVisionInit(long val) {
        PreferenceStore.putLong("VISION_INIT", val, TheApp.getContext());
    }

    public static String getGcmRegistrationId() {
        // Defaults to empty. resetSettings restores it only when it was non-empty before the wipe.
        return PreferenceStore.getString("GCMRegistrationID", TheApp.getContext(), "");
    }
    public static void setGcmRegistrationId(String registrationId) {
        PreferenceStore.putString("GCMRegistrationID", registrationId, TheApp.getContext());
    }

    public static String getManagerHash() {
        // Defaults to empty.
        return PreferenceStore.getString("MANAGER_HASH", TheApp.getContext(), "");
    }
    public static void setManagerHash(String hash) {
        PreferenceStore.putString("MANAGER_HASH", hash, TheApp.getContext());
    }

    public static boolean isUpdateIdle() {
        // Defaults to true.
        return PreferenceStore.getBoolean("UPDATE_IDLE", TheApp.getContext(), true);
    }
    public static void setUpdateIdle(boolean val) {
        PreferenceStore.putBoolean("UPDATE_IDLE", val, TheApp.getContext());
    }

    public static boolean isGplayOnce() {
        // Defaults to false. It is not kept across resetSettings.
        return PreferenceStore.getBoolean("GPLAY_ONCE", TheApp.getContext(), false);
    }
    public static void setGplayOnce(boolean gplayOnce) {
        PreferenceStore.putBoolean("GPLAY_ONCE", gplayOnce, TheApp.getContext());
    }

    /**
     * Account the setup is done for; the secondary one applies while isSecondaryAccount
     */
    public static String getAccountId() {
        // Defaults to empty. The secondary account id and its flag below are read-only here.
        return PreferenceStore.getString("ACCOUNT_ID", TheApp.getContext(), "");
    }
    public static void setAccountId(String val) {
        PreferenceStore.putString("ACCOUNT_ID", val, TheApp.getContext());
    }
    public static String getSecondaryAccountId() {
        // Read-only here. No setter in this class writes SECONDARY_ACCOUNT_ID.
        return PreferenceStore.getString("SECONDARY_ACCOUNT_ID", TheApp.getContext(), "");
    }
    public static boolean isSecondaryAccount() {
        // Defaults to false. Read-only here.
        return PreferenceStore.getBoolean("SECONDARY_ACCOUNT", TheApp.getContext(), false);
    }
    public static String getAccountKey() {
        // Defaults to empty.
        return PreferenceStore.getString("ACCOUNT_KEY", TheApp.getContext(), "");
    }
    public static void setAccountKey(String val) {
        PreferenceStore.putString("ACCOUNT_KEY", val, TheApp.getContext());
    }

    /**
     * Setups, enrolments and syncs done before; any of them lets the setup wizard mark every step done
     */
    public static int getPreviousSetupCount() {
        // All three counters default to 0 and are read-only in this class.
        return PreferenceStore.getInt("PREVIOUS_SETUP_COUNT", TheApp.getContext(), 0);
    }
    public static int getPreviousEnrolmentCount() {
        return PreferenceStore.getInt("PREVIOUS_ENROLMENT_COUNT", TheApp.getContext(), 0);
    }
    public static int getPreviousSyncCount() {
        return PreferenceStore.getInt("PREVIOUS_SYNC_COUNT", TheApp.getContext(), 0);
    }

    public static boolean isInitialSyncDone() {
        // Defaults to false.
        return PreferenceStore.getBoolean("INITIAL_SYNC_DONE", TheApp.getContext(), false);
    }
    public static void setInitialSyncDone(boolean val) {
        PreferenceStore.putBoolean("INITIAL_SYNC_DONE", val, TheApp.getContext());
    }

    // Services are started in the foreground from API 26 on.
    public static boolean isForegroundStart() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Whether the corner taps open the PIN dialog in the setup wizard, as they do on the main screen
     */
    public static boolean isPinGestureEnabled() {
        // Defaults to true. Read-only here.
        return PreferenceStore.getBoolean("PIN_GESTURE", TheApp.getContext(), true);
    }

    /**
     * Whether a launch from the notification resumes a running campaign
     */
    public static boolean isResumeFromNotification() {
        // Defaults to false. Read-only here.
        return PreferenceStore.getBoolean("RESUME_FROM_NOTIFICATION", TheApp.getContext(), false);
    }

    /**
     * Flags of the managed-device (RDM) launch and of a setup run again
     */
    public static void setAutoStart(boolean val) {
        // These launch and setup flags are write-only here. None of them is kept by resetSettings.
        PreferenceStore.putBoolean("AUTO_START", val, TheApp.getContext());
    }
    public static void setManualStart(boolean val) {
        PreferenceStore.putBoolean("MANUAL_START", val, TheApp.getContext());
    }
    public static void setManagedDevice(boolean val) {
        PreferenceStore.putBoolean("MANAGED_DEVICE", val, TheApp.getContext());
    }
    public static void setShowWizard(boolean val) {
        PreferenceStore.putBoolean("SHOW_WIZARD", val, TheApp.getContext());
    }
    public static void setSetupPending(boolean val) {
        PreferenceStore.putBoolean("SETUP_PENDING", val, TheApp.getContext());
    }
    public static void setProvisioningPending(boolean val) {
        PreferenceStore.putBoolean("PROVISIONING_PENDING", val, TheApp.getContext());
    }
    public static void setFirstRun(boolean val) {
        PreferenceStore.putBoolean("FIRST_RUN", val, TheApp.getContext());
    }
    public static void setDateTimeCheck(boolean val) {
        PreferenceStore.putBoolean("DATE_TIME_CHECK", val, TheApp.getContext());
    }

    /**
     * Clears all settings, keeping the SCID, the setup flags, the GCM registration id and the deployment location
     */
    public static void resetSettings() {
        // Every kept value is read before clearAll, because after the wipe each getter returns
        // only its default. getScid may itself look up and store a device id at this point.
        String scid = getScid();
        boolean rdm = isRdm();
        boolean rdmV2 = isRdmV2();
        boolean adminAsked = isAdminAsked();
        boolean accessibilityOnce = isAccessibilityOnce();
        boolean usageStatsOnce = isUsageStatsOnce();
        boolean debugMode = isDebugMode();
        boolean termsAsked = isTermsAsked();
        boolean launcherMode = isLauncherMode();
        boolean launcherAsked = isLauncherAsked();
        boolean retailModeAsked = isRetailModeAsked();
        boolean huaweiModeAsked = isHuaweiModeAsked();
        boolean personalInfoAsked = isPersonalInfoAsked();
        boolean provisionAsked = isProvisionAsked();
        boolean xiaomiAutostartAsked = isXiaomiAutostartAsked();
        boolean xiaomiBatterySaverAsked = isXiaomiBatterySaverAsked();
        boolean xiaomiOtherAsked = isXiaomiOtherAsked();
        int huaweiRmCount = getHuaweiRmCount();
        boolean setupCompleted = isSetupCompleted();
        String gcmRegistrationId = getGcmRegistrationId();
        String deploymentLocation = getScDeploymentLocation();
        // Wipes every regular key. The values saved above are then written back one by one.
        PreferenceStore.clearAll(TheApp.getContext());
        if (!scid.isEmpty()) {
            // SCID is written only when non-empty, so an empty lookup result does not store an
            // empty string.
            PreferenceStore.putString("SCID", scid, TheApp.getContext());
        }
        setRdm(rdm);
        setRdmV2(rdmV2);
        setAdminAsked(adminAsked);
        setAccessibilityOnce(accessibilityOnce);
        setUsageStatsOnce(usageStatsOnce);
        // Debug time becomes the current time when debug mode was on, otherwise 0. It is written
        // before the flag itself.
        setDebugTime(debugMode ? System.currentTimeMillis() : 0L);
        // Each remaining flag is written back explicitly, so even values that were only defaults
        // before the reset become stored values.
        setDebugMode(debugMode);
        setTermsAsked(termsAsked);
        setLauncherMode(launcherMode);
        setLauncherAsked(launcherAsked);
        setRetailModeAsked(retailModeAsked);
        setHuaweiModeAsked(huaweiModeAsked);
        setHuaweiRmCount(huaweiRmCount);
        setPersonalInfoAsked(personalInfoAsked);
        setProvisionAsked(provisionAsked);
        setXiaomiAutostartAsked(xiaomiAutostartAsked);
        setXiaomiBatterySaverAsked(xiaomiBatterySaverAsked);
        setXiaomiOtherAsked(xiaomiOtherAsked);
        setSetupCompleted(setupCompleted);
        if (!gcmRegistrationId.isEmpty()) {
            // Skipped for an empty id, so an unset registration stays unset.
            setGcmRegistrationId(gcmRegistrationId);
        }
        // Always written, so a default "ca" becomes a stored value after a reset.
        setScDeploymentLocation(deploymentLocation);
    }

    /**
     * Stores the config if it is a JSON object with at least one key
     * @param json
     */
    public static boolean storeConfigJsonC(String json) {
        try {
            // Parsing throws on malformed text. The catch below then returns false and leaves the
            // stored config as it was.
            JSONObject jConfig = new JSONObject(json);
            // Requires at least one key. "{}" parses but returns false, while {"pin":"5678"} is
            // stored and returns true.
            if (jConfig.keys().hasNext()) {
                setConfigJsonC(json);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the config if it is a JSON object with at least one key
     * @param json
     */
    public static boolean storeConfigJsonCn(String json) {
        try {
            // Same rule as storeConfigJsonC: only an object with at least one key replaces
            // CONFIG_JSON_CN.
            JSONObject jConfig = new JSONObject(json);
            if (jConfig.keys().hasNext()) {
                setConfigJsonCn(json);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the config if it is a JSON object with at least one key
     * @param json
     */
    public static boolean storeConfigJsonD(String json) {
        try {
            // Same rule for CONFIG_JSON_D. A parse failure or an empty object keeps the old value.
            JSONObject jConfig = new JSONObject(json);
            if (jConfig.keys().hasNext()) {
                setConfigJsonD(json);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the config if it is a JSON object with at least one key
     * @param json
     */
    public static boolean storeConfigJsonDn(String json) {
        try {
            // Same rule for CONFIG_JSON_DN.
            JSONObject jConfig = new JSONObject(json);
            if (jConfig.keys().hasNext()) {
                setConfigJsonDn(json);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges into the config the "config" of the first "modelConfig" entry matching this device's manufacturer, model and SCID
     * @param json
     * @throws JSONException
     */
    private static JSONObject resolveModelConfig(String json) throws JSONException {
        try {
            // Throws for text that is not a JSON object. That case is handled by the fallback at
            // the end of the method.
            JSONObject jConfig = new JSONObject(json);
            // With no modelConfig, or a null one, the parsed config is returned unchanged.
            if (jConfig.has("modelConfig") && !jConfig.isNull("modelConfig")) {
                // The entry list is read as a string and then parsed into an array.
                JSONArray jModelConfig = new JSONArray(jConfig.getString("modelConfig"));
                // Entries are scanned in order, and the break below means only the first full
                // match is applied.
                for (int i = 0; i < jModelConfig.length(); i++) {
                    JSONObject jChildConfig = jModelConfig.getJSONObject(i);
                    // The manufacturer is compared with Build.MANUFACTURER ignoring case. An entry
                    // without "manufacturer" throws and sends control to the catch.
                    if (jChildConfig.getString("manufacturer").equalsIgnoreCase(Build.MANUFACTURER)) {
                        boolean match = true;
                        // A missing, null or empty model matches every model. Otherwise it must
                        // equal Build.MODEL ignoring case.
                        if (jChildConfig.has("model") && !jChildConfig.isNull("model")) {
                            String model = jChildConfig.getString("model");
                            if (!model.isEmpty() && !model.equalsIgnoreCase(Build.MODEL)) {
                                match = false;
                            }
                        }
                        // The SCID filter works like the model filter. Comparing it calls getScid,
                        // which may look up and store the device id.
                        if (match && jChildConfig.has("SCID") && !jChildConfig.isNull("SCID")) {
                            String scid = jChildConfig.getString("SCID");
                            if (!scid.isEmpty() && !scid.equalsIgnoreCase(getScid())) {
                                match = false;
                            }
                        }
                        if (match) {
                            // Each key in the entry's "config" replaces the same top-level key.
                            // For example, top {"pin":"1111","kiosk":false} with override
                            // {"pin":"2222"} yields pin "2222" and kiosk false.
                            JSONObject jChildOverride = jChildConfig.getJSONObject("config");
                            Iterator<String> keys = jChildOverride.keys();
                            while(keys.hasNext()) {
                                String key = keys.next();
                                jConfig.put(key, jChildOverride.get(key));
                            }
                            // Stops at the first matching entry, so later entries for the same
                            // device are ignored.
                            break;
                        }
                    }
                }
            }
            return jConfig;
        } catch (Exception e) {
            // Any failure during matching or merging is only printed. Partial merges are
            // discarded, because the fallback builds a new object.
            e.printStackTrace();
        }
        // Re-parses the raw text without overrides. If the text itself is not valid JSON, this
        // throws to the caller, and each apply method catches that.
        return new JSONObject(json);
    }

    /**
     * Apply settings from JSON config
     */
    public static boolean applyServerConfig() {
        try {
            // Get needed JSON by sensors count
            boolean hasSensors = DeviceRegistry.getInstance().getSensorCount() > 0;
            // The sensor count picks the D config when there is at least one sensor and the Dn
            // config when there are none.
            String strJson = hasSensors ? getConfigJsonD() : getConfigJsonDn();
            // From here on every read uses the merged object, so model overrides take precedence
            // over top-level values.
            JSONObject jConfig = resolveModelConfig(strJson);

            // APPLY SERVER CONFIGURATION
            if (jConfig.has("pin") && !jConfig.isNull("pin")) {
                // A PIN shorter than four characters is ignored. For example, "12" leaves the old
                // PIN, while "0000" is stored.
                String strPin = jConfig.getString("pin");
                if (strPin.length() >= 4) {
                    setPin(strPin);
                }
            }
            if (jConfig.has("appGuardMode") && !jConfig.isNull("appGuardMode")) {
                // Each key is applied only when present and non-null. A value of the wrong type
                // throws, which skips every later key and the final flagging.
                setAppGuardMode(jConfig.getBoolean("appGuardMode"));
            }
            if (jConfig.has("appGuardLockedSettings") && !jConfig.isNull("appGuardLockedSettings")) {
                setAppGuardLockedSettings(jConfig.getBoolean("appGuardLockedSettings"));
            }
            if (jConfig.has("appGuardLockedGooglePlay") && !jConfig.isNull("appGuardLockedGooglePlay")) {
                setAppGuardLockedGooglePlay(jConfig.getBoolean("appGuardLockedGooglePlay"));
            }
            if (jConfig.has("AGL_APPLICATIONS") && !jConfig.isNull("AGL_APPLICATIONS")) {
                // Empty strings are ignored for this key and the four AGL keys after it, so a
                // config cannot clear a list.
                if (!jConfig.getString("AGL_APPLICATIONS").isEmpty()) {
                    setAglApplications(jConfig.getString("AGL_APPLICATIONS"));
                }
            }
            if (jConfig.has("AGL_SETTINGS") && !jConfig.isNull("AGL_SETTINGS")) {
                if (!jConfig.getString("AGL_SETTINGS").isEmpty()) {
                    setAglSettings(jConfig.getString("AGL_SETTINGS"));
                }
            }
            if (jConfig.has("AGL_GOOGLE_PLAY") && !jConfig.isNull("AGL_GOOGLE_PLAY")) {
                if (!jConfig.getString("AGL_GOOGLE_PLAY").isEmpty()) {
                    setAglGooglePlay(jConfig.getString("AGL_GOOGLE_PLAY"));
                }
            }
            if (jConfig.has("AGL_ACTION_BACK") && !jConfig.isNull("AGL_ACTION_BACK")) {
                if (!jConfig.getString("AGL_ACTION_BACK").isEmpty()) {
                    setAglActionBack(jConfig.getString("AGL_ACTION_BACK"));
                }
            }
            if (jConfig.has("AGL_ACTION_HOME") && !jConfig.isNull("AGL_ACTION_HOME")) {
                if (!jConfig.getString("AGL_ACTION_HOME").isEmpty()) {
                    setAglActionHome(jConfig.getString("AGL_ACTION_HOME"));
                }
            }
            if (jConfig.has("keepWiFiAlways") && !jConfig.isNull("keepWiFiAlways")) {
                // Boolean keys from here on are copied exactly as given, without further checks.
                setKeepWifiAlways(jConfig.getBoolean("keepWiFiAlways"));
            }
            // Automatically arm
            if (jConfig.has("autoArmMode") && !jConfig.isNull("autoArmMode")) {
                setAutoArmMode(jConfig.getBoolean("autoArmMode"));
            }
            if (jConfig.has("autoArmDelay") && !jConfig.isNull("autoArmDelay")) {
                int autoArmDelay = jConfig.getInt("autoArmDelay");
                // Values below 120 are ignored. For example, 60 keeps the stored delay, while 300
                // replaces it.
                if (autoArmDelay >= 120) {
                    setAutoArmDelay(autoArmDelay);
                }
            }
            // Event ALARM scenarios
            if (jConfig.has("eventHeadphonesRemoval") && !jConfig.isNull("eventHeadphonesRemoval")) {
                // The five event switches are stored independently, and absent keys keep their
                // stored values.
                setEventHeadphonesRemoval(jConfig.getBoolean("eventHeadphonesRemoval"));
            }
            if (jConfig.has("eventSimRemoval") && !jConfig.isNull("eventSimRemoval")) {
                setEventSimRemoval(jConfig.getBoolean("eventSimRemoval"));
            }
            if (jConfig.has("eventLostWiFi") && !jConfig.isNull("eventLostWiFi")) {
                setEventLostWiFi(jConfig.getBoolean("eventLostWiFi"));
            }
            if (jConfig.has("eventPowerRemoval") && !jConfig.isNull("eventPowerRemoval")) {
                setEventPowerRemoval(jConfig.getBoolean("eventPowerRemoval"));
            }
            if (jConfig.has("eventWarningPower") && !jConfig.isNull("eventWarningPower")) {
                setEventWarningPower(jConfig.getBoolean("eventWarningPower"));
            }
            if (jConfig.has("eventWarningPowerN") && !jConfig.isNull("eventWarningPowerN")) {
                // Stored unchecked, like the X value below.
                setEventWarningPowerN(jConfig.getInt("eventWarningPowerN"));
            }
            if (jConfig.has("eventWarningPowerX") && !jConfig.isNull("eventWarningPowerX")) {
                setEventWarningPowerX(jConfig.getInt("eventWarningPowerX"));
            }
            if (jConfig.has("sirenVibration") && !jConfig.isNull("sirenVibration")) {
                setSirenVibration(jConfig.getBoolean("sirenVibration"));
            }
            if (jConfig.has("sirenSoundEnabled") && !jConfig.isNull("sirenSoundEnabled")) {
                setSirenSoundEnabled(jConfig.getBoolean("sirenSoundEnabled"));
            }
            if (jConfig.has("sirenTimeout") && !jConfig.isNull("sirenTimeout")) {
                // Stored unchecked.
                setSirenTimeout(jConfig.getInt("sirenTimeout"));
            }
            if (jConfig.has("alarmDelay") && !jConfig.isNull("alarmDelay")) {
                // Stored unchecked.
                setAlarmDelay(jConfig.getInt("alarmDelay"));
            }
            // Specific screen brightness
            if (jConfig.has("screenBrightness") && !jConfig.isNull("screenBrightness")) {
                int brightness = jConfig.getInt("screenBrightness");
                // Clamps the brightness into 1..100. For example, 150 becomes 100, and 0 or -5
                // becomes 1.
                if (brightness > 100) {
                    brightness = 100;   // max
                } else if (brightness < 1) {
                    brightness = 1;     // min
                }
                setScreenBrightness(brightness);
                // Any explicit brightness also sets the adjust value to 0, replacing its default
                // of 100.
                setScreenBrightnessAdjust(0);
            }
            // Sound tone
            if (jConfig.has("sirenSoundTone") && !jConfig.isNull("sirenSoundTone")) {
                String toneName = jConfig.getString("sirenSoundTone");
                // Tone names map to indices 0 to 4. The name "fifth" gives 4, and any other
                // unmatched name falls back to 0.
                if (toneName.equals("first_tone")) {
                    setSirenSoundTone(0);
                } else if (toneName.equals("second_tone")) {
                    setSirenSoundTone(1);
                } else if (toneName.equals("third_tone")) {
                    setSirenSoundTone(2);
                } else if (toneName.equals("fourth_tone")) {
                    setSirenSoundTone(3);
                } else if (toneName.equals("fifth")) {
                    setSirenSoundTone(4);
                } else {
                    // An unknown name, such as "sixth_tone", is stored as 0 rather than ignored.
                    setSirenSoundTone(0);
                }
            }
            // Email
            if (jConfig.has("emailSend") && !jConfig.isNull("emailSend")) {
                setEmailSend(jConfig.getBoolean("emailSend"));
            }
            if (jConfig.has("emailFreq") && !jConfig.isNull("emailFreq")) {
                // Stored unchecked.
                setEmailFreq(jConfig.getInt("emailFreq"));
            }
            if (jConfig.has("emailAddress1") && !jConfig.isNull("emailAddress1")) {
                // Each address slot is written only when its key is present, and empty strings are
                // stored as given.
                setEmailAddress1(jConfig.getString("emailAddress1"));
            }
            if (jConfig.has("emailAddress2") && !jConfig.isNull("emailAddress2")) {
                setEmailAddress2(jConfig.getString("emailAddress2"));
            }
            if (jConfig.has("emailAddress3") && !jConfig.isNull("emailAddress3")) {
                setEmailAddress3(jConfig.getString("emailAddress3"));
            }
            if (jConfig.has("emailAddress4") && !jConfig.isNull("emailAddress4")) {
                setEmailAddress4(jConfig.getString("emailAddress4"));
            }
            if (jConfig.has("emailAddress5") && !jConfig.isNull("emailAddress5")) {
                setEmailAddress5(jConfig.getString("emailAddress5"));
            }
            if (jConfig.has("wiperService") && !jConfig.isNull("wiperService")) {
                // Stored even when empty, unlike the AGL keys.
                setWiperService(jConfig.getString("wiperService"));
            }
            // SMS
            if (jConfig.has("smsSend") && !jConfig.isNull("smsSend")) {
                setSmsSend(jConfig.getBoolean("smsSend"));
            }
            if (jConfig.has("smsFreq") && !jConfig.isNull("smsFreq")) {
                // Stored unchecked.
                setSmsFreq(jConfig.getInt("smsFreq"));
            }
            if (jConfig.has("smsNumber1") && !jConfig.isNull("smsNumber1")) {
                // The SMS slots follow the same present-only rule as the email slots.
                setSmsNumber1(jConfig.getString("smsNumber1"));
            }
            if (jConfig.has("smsNumber2") && !jConfig.isNull("smsNumber2")) {
                setSmsNumber2(jConfig.getString("smsNumber2"));
            }
            if (jConfig.has("smsNumber3") && !jConfig.isNull("smsNumber3")) {
                setSmsNumber3(jConfig.getString("smsNumber3"));
            }
            if (jConfig.has("smsNumber4") && !jConfig.isNull("smsNumber4")) {
                setSmsNumber4(jConfig.getString("smsNumber4"));
            }
            if (jConfig.has("smsNumber5") && !jConfig.isNull("smsNumber5")) {
                setSmsNumber5(jConfig.getString("smsNumber5"));
            }
            // Kiosk mode
            if (jConfig.has("kiosk") && !jConfig.isNull("kiosk")) {
                // Stored as given.
                setKiosk(jConfig.getBoolean("kiosk"));
            }
            // Hotspot
            if (jConfig.has("WiFiHotspot") && !jConfig.isNull("WiFiHotspot")) {
                // Stored as given.
                setWifiHotspot(jConfig.getBoolean("WiFiHotspot"));
            }
            // Idle timeout, accepted from 10 to 180
            if (jConfig.has("idleTimeout") && !jConfig.isNull("idleTimeout")) {
                int idleTimeout = jConfig.getInt("idleTimeout");
                // For example, 5 and 181 are ignored, while 10 and 180 are stored.
                if (idleTimeout >= 10 && idleTimeout <= 180) {
                    setIdleTimeout(idleTimeout);
                }
            }
            // Broadcast frequency
            if (jConfig.has("broadcastFrequency") && !jConfig.isNull("broadcastFrequency")) {
                // Stored unchecked.
                setBroadcastFrequency(jConfig.getInt("broadcastFrequency"));
            }
            // Remember whether the config for devices with sensors was applied
            setConfigManMode(hasSensors);

            // Flag the state machine service
            StateMachineService.configChanged = true;

            // Reached only when every present key read cleanly. Only then are CONFIG_MAN_MODE and
            // StateMachineService.configChanged written. An earlier failure keeps the writes
            // already made but skips both.
            return true;
        } catch (Exception e) {
            // Covers a parse failure of the chosen config as well as a type mismatch on any key.
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isConfigManMode() {
        // Records whether the last successful applyServerConfig used the sensor variant. Defaults
        // to false.
        return PreferenceStore.getBoolean("CONFIG_MAN_MODE", TheApp.getContext(), false);
    }
    public static void setConfigManMode(boolean val) {
        PreferenceStore.putBoolean("CONFIG_MAN_MODE", val, TheApp.getContext());
    }


    /**
     * Apply QR settings from JSON config
     */
    public static boolean applyQrConfig() {
        try {
            // Get needed JSON by sensors count
            boolean hasSensors = DeviceRegistry.getInstance().getSensorCount() > 0;
            // Uses the same sensor rule as applyServerConfig, but picks between the C and Cn
            // configs.
            String strJson = hasSensors ? getConfigJsonC() : getConfigJsonCn();
            JSONObject jConfig = resolveModelConfig(strJson);

            if (jConfig.has("QR_swap") && !jConfig.isNull("QR_swap")) {
                // Only the two QR keys are read from this config. Other keys in it are ignored
                // here.
                setQrSwap(jConfig.getBoolean("QR_swap"));
            }
            if (jConfig.has("QR_timeout") && !jConfig.isNull("QR_timeout")) {
                setQrTimeout(jConfig.getInt("QR_timeout"));
            }
            // QR settings are stored without setting StateMachineService.configChanged.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Apply device settings from JSON config
     * @param json
     */
    public static boolean applyDeviceConfig(String json) {
        try {
            // Works on the caller's JSON text rather than a stored config, but still applies the
            // first matching model override.
            JSONObject jConfig = resolveModelConfig(json);
            // Save settings
            if (jConfig.has("screenOrientation") && !jConfig.isNull("screenOrientation")) {
                // As in the other apply methods, a value of the wrong type aborts the remaining
                // keys and returns false.
                setScreenOrientation(jConfig.getInt("screenOrientation"));
            }
            if (jConfig.has("syncApiSrv") && !jConfig.isNull("syncApiSrv")) {
                setSyncApiSrv(jConfig.getString("syncApiSrv"));
            }
            if (jConfig.has("unlockType") && !jConfig.isNull("unlockType")) {
                setUnlockType(jConfig.getInt("unlockType"));
            }
            if (jConfig.has("smartBrightness") && !jConfig.isNull("smartBrightness")) {
                setSmartBrightness(jConfig.getBoolean("smartBrightness"));
            }
            if (jConfig.has("touchEnabled") && !jConfig.isNull("touchEnabled")) {
                setTouchEnabled(jConfig.getBoolean("touchEnabled"));
            }
            if (jConfig.has("softwareRender") && !jConfig.isNull("softwareRender")) {
                setSoftwareRender(jConfig.getBoolean("softwareRender"));
            }
            if (jConfig.has("screenRotation") && !jConfig.isNull("screenRotation")) {
                setScreenRotation(jConfig.getInt("screenRotation"));
            }
            if (jConfig.has("scheduleInterval") && !jConfig.isNull("scheduleInterval")) {
                int scheduleInterval = jConfig.getInt("scheduleInterval");
                // Accepts 0 or 10 to 1440 minutes and stores milliseconds. For example, 30 is
                // stored as 1800000, while 5 is ignored.
                if (scheduleInterval == 0 || (scheduleInterval >= 10 && scheduleInterval <= 1440)) {
                    setScheduleInterval(scheduleInterval * 60000);
                }
            }
            if (jConfig.has("scheduleSession") && !jConfig.isNull("scheduleSession")) {
                setScheduleSession(jConfig.getBoolean("scheduleSession"));
            }
            if (jConfig.has("screenDim") && !jConfig.isNull("screenDim")) {
                setScreenDim(jConfig.getBoolean("screenDim"));
            }
            if (jConfig.has("screenOff") && !jConfig.isNull("screenOff")) {
                setScreenOff(jConfig.getBoolean("screenOff"));
            }
            if (jConfig.has("hwAcceleration") && !jConfig.isNull("hwAcceleration")) {
                setHwAcceleration(jConfig.getInt("hwAcceleration"));
            }
            if (jConfig.has("introFlash") && !jConfig.isNull("introFlash")) {
                setIntroFlash(jConfig.getInt("introFlash"));
            }
            if (jConfig.has("returnHead") && !jConfig.isNull("returnHead")) {
                setReturnHead(jConfig.getBoolean("returnHead"));
            }
            if (jConfig.has("customwifi") && !jConfig.isNull("customwifi")) {
                setCustomWifi(jConfig.getBoolean("customwifi"));
            }
            if (jConfig.has("ssidname") && !jConfig.isNull("ssidname")) {
                // Network strings are stored as given, including empty ones.
                setSsidName(jConfig.getString("ssidname"));
            }
            if (jConfig.has("ssidpassword") && !jConfig.isNull("ssidpassword")) {
                setSsidPassword(jConfig.getString("ssidpassword"));
            }
            if (jConfig.has("ssidhidden") && !jConfig.isNull("ssidhidden")) {
                setSsidHidden(jConfig.getBoolean("ssidhidden"));
            }
            if (jConfig.has("ssidgatewayip") && !jConfig.isNull("ssidgatewayip")) {
                setSsidGatewayIp(jConfig.getString("ssidgatewayip"));
            }
            if (jConfig.has("ssidstartip") && !jConfig.isNull("ssidstartip")) {
                setSsidStartIp(jConfig.getString("ssidstartip"));
            }
            if (jConfig.has("ssidsuffix") && !jConfig.isNull("ssidsuffix")) {
                setSsidSuffix(jConfig.getInt("ssidsuffix"));
            }
            if (jConfig.has("ssiddns1") && !jConfig.isNull("ssiddns1")) {
                setSsidDns1(jConfig.getString("ssiddns1"));
            }
            if (jConfig.has("ssiddns2") && !jConfig.isNull("ssiddns2")) {
                setSsidDns2(jConfig.getString("ssiddns2"));
            }
            if (jConfig.has("ssidiplist") && !jConfig.isNull("ssidiplist")) {
                // Requires an actual JSON array and stores its text form. A string value here
                // throws and ends the method.
                setSsidIpList(jConfig.getJSONArray("ssidiplist").toString());
            }
            if (jConfig.has("api_freq_wt") && !jConfig.isNull("api_freq_wt")) {
                // The three frequencies are stored without range checks.
                setApiFreqWt(jConfig.getInt("api_freq_wt"));
            }
            if (jConfig.has("api_freq_heartbeat") && !jConfig.isNull("api_freq_heartbeat")) {
                setApiFreqHeartbeat(jConfig.getInt("api_freq_heartbeat"));
            }
            if (jConfig.has("api_freq_outwt") && !jConfig.isNull("api_freq_outwt")) {
                setApiFreqOutWt(jConfig.getInt("api_freq_outwt"));
            }
            if (jConfig.has("HTML5video") && !jConfig.isNull("HTML5video")) {
                setHtml5Video(jConfig.getInt("HTML5video"));
            }
            if (jConfig.has("introInterval") && !jConfig.isNull("introInterval")) {
                int introInterval = jConfig.getInt("introInterval");
                // Accepts 1 to 59. For example, 0 or 60 keeps the stored interval.
                if (introInterval >= 1 && introInterval <= 59) {
                    setIntroInterval(introInterval);
                }
            }
            if (jConfig.has("idle_toast") && !jConfig.isNull("idle_toast")) {
                setIdleToast(jConfig.getBoolean("idle_toast"));
            }
            if (jConfig.has("nomedia") && !jConfig.isNull("nomedia")) {
                setNomedia(jConfig.getBoolean("nomedia"));
            }
            if (jConfig.has("faceDetection") && !jConfig.isNull("faceDetection")) {
                setFaceDetection(jConfig.getInt("faceDetection"));
            }
            if (jConfig.has("proximityDetection") && !jConfig.isNull("proximityDetection")) {
                // Compares with the stored value first, so an unchanged setting does not restart
                // the service.
                if (jConfig.getInt("proximityDetection") != DeviceSettings.getProximityDetection()) {
                    setProximityDetection(jConfig.getInt("proximityDetection"));
                    try {
                        // Restart the sensor service
                        Context context = TheApp.getContext();
                        // Stops the sensor service before starting it again, so it starts fresh
                        // with the new detection value.
                        context.stopService(new Intent(context, SensorService.class));
                        context.startService(new Intent(context, SensorService.class));
                    } catch (Exception e) {
                        // A failed restart is only printed. The new value is already stored, and
                        // the remaining keys are still applied.
                        e.printStackTrace();
                    }
                }
            }
            if (jConfig.has("workTimeOffset") && !jConfig.isNull("workTimeOffset")) {
                setWorkTimeOffset(jConfig.getInt("workTimeOffset"));
            }
            if (jConfig.has("showSwapQR") && !jConfig.isNull("showSwapQR")) {
                setShowSwapQr(jConfig.getBoolean("showSwapQR"));
            }
            // True means every present key was read and stored. No state-machine flag is set here.
            return true;
        } catch (Exception e) {
            // Writes made before the failure stay in the store, so a false result can mean a
            // partial apply.
            e.printStackTrace();
        }
        return false;
    }
}
