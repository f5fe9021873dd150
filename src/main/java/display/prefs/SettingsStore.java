/*
 * Exposes each app setting as a static getter or setter with a fixed key and default, routed to
 * one of three PreferenceStore instances. setStoreMode chooses the active store. Every later call
 * uses whichever store is active at that moment, so the same key holds an independent value in
 * each store. applyRemoteJson parses a JSON object and passes each present, non-null field to the
 * matching setter, so remote values land in the active store. Through PreferenceStore, each setter
 * commits to disk at once and each getter caches its first result, defaults included.
 */
package display.prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {

    /**
     * Each store wraps a separate preference file, so values saved in one are never visible
     * through another.
     */
    private static PreferenceStore idleStore = new PreferenceStore("RTFPreferencesIdle");
    private static PreferenceStore liftedStore = new PreferenceStore("RTFPreferencesLifted");
    private static PreferenceStore touchedStore = new PreferenceStore("RTFPreferencesTouched");

    /**
     * Starts on the idle store, so calls made before any setStoreMode read and write it.
     */
    private static PreferenceStore currentStore = idleStore;

    public static void setStoreMode(int setting) {

        // Only 3 and 2 pick other stores; every other value, such as 0, 1 or -1, falls back to the
        // idle store.
        switch (setting) {

            case 3:
                currentStore = touchedStore;
                break;

            case 2:
                currentStore = liftedStore;
                break;

            default:
                currentStore = idleStore;
                break;

        }

    }

    /**
     * Generic
     */
    public static void setDeviceId(int setting) {
        // Writes only to the active store. After setDeviceId(7) in mode 2 and then
        // setStoreMode(0), getDeviceId returns the idle store's own value, or 0 if it never had
        // one.
        currentStore.putInt("device_id", setting);
    }

    public static int getDeviceId() {
        return currentStore.getInt("device_id", 0);
    }

    public static void setDeviceSku(String setting) {
        currentStore.putString("device_sku", setting);
    }

    public static String getDeviceSku() {
        return currentStore.getString("device_sku", "");
    }

    public static void setDeviceKey(String setting) {
        currentStore.putString("device_key", setting);
    }

    public static String getDeviceKey() {
        return currentStore.getString("device_key", "");
    }

    public static void setEnrollTime() {
        // Stores System.currentTimeMillis(), milliseconds since the epoch, at the moment of the
        // call.
        currentStore.putLong("enroll_time", System.currentTimeMillis());
    }

    public static void setAccountId(int setting) {
        currentStore.putInt("account_id", setting);
    }

    public static void setDeviceActive(boolean setting) {
        currentStore.putBoolean("device_active", setting);
    }

    public static boolean isDeviceActive() {
        return currentStore.getBoolean("device_active", false);
    }

    public static void setHeartbeatInterval(int setting) {

        currentStore.putInt("heartbeat_interval", setting);

    }

    public static int getHeartbeatInterval() {
        // On a store with no saved value this returns 360, and that 360 stays cached until
        // setHeartbeatInterval writes a new value through the same store.
        return currentStore.getInt("heartbeat_interval", 360);
    }

    public static void setHeartbeatTs(long setting) {
        currentStore.putLong("heartbeat_ts", setting);
    }

    public static long getHeartbeatTs() {
        return currentStore.getLong("heartbeat_ts", 0);
    }

    public static void setAutoStart(boolean setting) {
        currentStore.putBoolean("auto_start", setting);
    }

    public static void setAutoStartDelay(long setting) {
        // Values of 1 or less are dropped without a write: 1 leaves the old delay in place, while
        // 2 is stored.
        if (setting > 1) {
            currentStore.putLong("auto_start_delay", setting);
        }
    }

    public static void setExitTouch(boolean setting) {
        currentStore.putBoolean("exit_touch", setting);
    }

    public static void setExitLift(boolean setting) {
        currentStore.putBoolean("exit_lift", setting);
    }

    public static void setEnrollCode(String setting) {
        currentStore.putString("enroll_code", setting);
    }

    public static void setDeviceName(String setting) {
        currentStore.putString("device_name", setting);
    }

    public static String getDeviceName() {

        return currentStore.getString("device_name", "");

    }

    public static void setPin(String setting) {
        currentStore.putString("pin", setting);
    }

    /**
     * This class has no setter for this key, so the value comes from whatever already sits in the
     * active store's file.
     */
    public static String getGcmId() {
        return currentStore.getString("gcm_id", "");
    }

    public static void setAppUpdateTs(long setting) {
        currentStore.putLong("app_update_ts", setting);
    }

    public static void setAppUpdateSuccess(long setting) {
        currentStore.putLong("app_update_success", setting);
    }

    public static long getAppUpdateTs() {
        return currentStore.getLong("app_update_ts", 0);
    }

    public static void setConfigVersion(int setting) {
        currentStore.putInt("config_version", setting);
    }

    public static int getConfigVersion() {
        return currentStore.getInt("config_version", 0);
    }

    public static void setDeviceSkuTime() {
        // Like setEnrollTime, records the current wall-clock time in milliseconds.
        currentStore.putLong("device_sku_time", System.currentTimeMillis());
    }

    /**
     * Template
     */
    public static void setTempleteId(int setting) {
        // Keys are looked up by exact string, so renaming "templete_id" here would orphan values
        // already saved under it.
        currentStore.putInt("templete_id", setting);

    }

    public static int getTempleteId() {
        return currentStore.getInt("templete_id", 0);
    }

    public static void setTempleteVersion(int setting) {
        currentStore.putInt("templete_version", setting);
    }

    public static int getTempleteVersion() {
        return currentStore.getInt("templete_version", 0);
    }

    public static void setLastTempleteId(int setting) {
        currentStore.putInt("last_templete_id", setting);
    }

    public static int getLastTempleteId() {
        return currentStore.getInt("last_templete_id", 0);
    }

    public static void setLastTempleteVersion(int setting) {
        currentStore.putInt("last_templete_version", setting);
    }

    public static int getLastTempleteVersion() {
        return currentStore.getInt("last_templete_version", 0);
    }

    public static void setMainUpdateInterval(long setting) {
        currentStore.putLong("main_update_interval", setting);
    }

    public static long getMainUpdateInterval() {
        // Read as a long with default 360; the JSON path stores it through setMainUpdateInterval
        // after widening the int from getInt.
        return currentStore.getLong("main_update_interval", 360);
    }

    public static void setIdleTimeout(long setting) {

        // Only values above 4 are saved: 4 or less leaves the previous timeout, while 5 is
        // written.
        if (setting > 4) {
            currentStore.putLong("idle_timeout", setting);
        }

    }

    public static void setConfigJson(String setting) {
        currentStore.putString("config_json", setting);
    }

    /**
     * Prices
     */
    public static void setPriceUpdateInterval(long setting) {
        currentStore.putLong("price_update_interval", setting);
    }

    public static long getPriceUpdateInterval() {
        return currentStore.getLong("price_update_interval", 360);
    }

    public static void setPriceUpdateTs(long setting) {
        currentStore.putLong("price_update_ts", setting);
    }

    public static void setPriceUpdateSuccess(long setting) {
        currentStore.putLong("price_update_success", setting);
    }

    public static long getPriceUpdateTs() {
        return currentStore.getLong("price_update_ts", 0);
    }

    public static void setPriceJson(String setting) {
        currentStore.putString("price_json", setting);
    }

    public static String getPriceJson() {
        // Defaults to "{}", so a store with no saved prices yields text that parses as an empty
        // JSON object.
        return currentStore.getString("price_json", "{}");
    }

    public static void setPriceLabelJson(String setting) {
        currentStore.putString("price_label_json", setting);
    }

    public static String getPriceLabelJson() {
        // Same "{}" default as getPriceJson.
        return currentStore.getString("price_label_json", "{}");
    }

    public static void setPriceListId(int setting) {
        currentStore.putInt("price_list_id", setting);
    }

    public static int getPriceListId() {
        return currentStore.getInt("price_list_id", 0);
    }

    public static void setPriceListValueId(int setting) {
        currentStore.putInt("price_list_value_id", setting);
    }

    public static int getPriceListValueId() {
        return currentStore.getInt("price_list_value_id", 0);
    }

    /**
     * Screen
     */
    public static void setScreenRotation(int setting) {
        currentStore.putInt("screen_rotation", setting);
    }

    public static void setScreenBrightness(int setting) {
        currentStore.putInt("screen_brightness", setting);
    }

    public static void setOrientation(int setting) {
        currentStore.putInt("orientation", setting);
    }

    public static void setHideNavigation(boolean setting) {
        currentStore.putBoolean("hide_navigation", setting);
    }

    public static void setScreenVideoVolume(int setting) {
        currentStore.putInt("screen_videovolume", setting);
    }

    public static void setScreenVideoDelay(int setting) {
        currentStore.putInt("screen_videodelay", setting);
    }

    public static void setScreenVideoRepeat(int setting) {
        currentStore.putInt("screen_videorepeat", setting);
    }

    public static void setAppGuardEnabled(boolean setting) {
        currentStore.putBoolean("appguard_enabled", setting);
    }

    public static void setAppGuardGooglePlay(boolean setting) {
        currentStore.putBoolean("appguard_gplay", setting);
    }

    public static void setSuspendTs(long setting) {
        currentStore.putLong("suspend_ts", setting);
    }

    public static long getSuspendTs() {
        return currentStore.getLong("suspend_ts", 0);
    }

    public static void applyRemoteJson(String json) throws JSONException {

        // Invalid JSON throws JSONException here, before any setting has been written.
        JSONObject jObject = new JSONObject(json);

        // Each field needs both has and !isNull, so a key set to JSON null is skipped and cannot
        // clear a saved value. A wrong type makes getBoolean or getInt throw JSONException, and
        // the fields handled above stay committed.
        if (jObject.has("autoStartMode") && !jObject.isNull("autoStartMode")) {
            setAutoStart(jObject.getBoolean("autoStartMode"));
        }

        if (jObject.has("autoStartDelay") && !jObject.isNull("autoStartDelay")) {
            // getInt truncates a fractional number, so 2.9 becomes 2 and is stored, while 1 is
            // then filtered out by setAutoStartDelay.
            setAutoStartDelay(jObject.getInt("autoStartDelay"));
        }

        if (jObject.has("touchExitToHome") && !jObject.isNull("touchExitToHome")) {
            setExitTouch(jObject.getBoolean("touchExitToHome"));
        }

        if (jObject.has("liftExitsToHome") && !jObject.isNull("liftExitsToHome")) {
            setExitLift(jObject.getBoolean("liftExitsToHome"));
        }

        if (jObject.has("pin") && !jObject.isNull("pin")) {
            // The pin is stored as given, with no check of its length or content.
            setPin(jObject.getString("pin"));
        }

        if (jObject.has("appGuardLockedSettings") && !jObject.isNull("appGuardLockedSettings")) {
            setAppGuardEnabled(jObject.getBoolean("appGuardLockedSettings"));
        }

        if (jObject.has("appGuardLockedGooglePlay") && !jObject.isNull("appGuardLockedGooglePlay")) {
            setAppGuardGooglePlay(jObject.getBoolean("appGuardLockedGooglePlay"));
        }

        if (jObject.has("idleTimeout") && !jObject.isNull("idleTimeout")) {
            // Passes through setIdleTimeout's filter, so {"idleTimeout": 3} changes nothing.
            setIdleTimeout(jObject.getInt("idleTimeout"));
        }

        if (jObject.has("mainUpdateInterval") && !jObject.isNull("mainUpdateInterval")) {
            setMainUpdateInterval(jObject.getInt("mainUpdateInterval"));
        }

        if (jObject.has("priceUpdateInterval") && !jObject.isNull("priceUpdateInterval")) {
            setPriceUpdateInterval(jObject.getInt("priceUpdateInterval"));
        }

        if (jObject.has("screenOrientation") && !jObject.isNull("screenOrientation")) {
            setOrientation(jObject.getInt("screenOrientation"));
        }

        if (jObject.has("screenRotation") && !jObject.isNull("screenRotation")) {
            setScreenRotation(jObject.getInt("screenRotation"));
        }

        if (jObject.has("heartbeatInterval") && !jObject.isNull("heartbeatInterval")) {
            setHeartbeatInterval(jObject.getInt("heartbeatInterval"));
        }

        if (jObject.has("ScreenBrightness") && !jObject.isNull("ScreenBrightness")) {
            // JSON keys are matched case-sensitively; this one begins with a capital S, unlike the
            // others.
            setScreenBrightness(jObject.getInt("ScreenBrightness"));
        }

        if (jObject.has("navBarExclude") && !jObject.isNull("navBarExclude")) {
            // JSON names differ from the stored keys: navBarExclude feeds hide_navigation, just as
            // touchExitToHome feeds exit_touch.
            setHideNavigation(jObject.getBoolean("navBarExclude"));
        }
    }

}
