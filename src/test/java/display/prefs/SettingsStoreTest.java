/*
 * Checks that the settings store keeps one preferences file per store mode and that remote JSON
 * lands in the current mode's file under local key names. In the test, mode 2 writes to one file
 * and mode 3 to another, while mode 0's file stays empty. The mode is static, so it is set back to
 * 0 after each test.
 */
package display.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private static SharedPreferences file(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @After
    public void backToIdle() {
        SettingsStore.setStoreMode(0);
    }

    @Test
    public void remoteJsonGoesToTheCurrentModesFile() throws JSONException {
        SettingsStore.setStoreMode(2);
        // The JSON uses remote names such as autoStartMode or ScreenBrightness, and the assertions
        // read the local keys they map to, such as auto_start or screen_brightness.
        SettingsStore.applyRemoteJson("{\"autoStartMode\":true,\"autoStartDelay\":1,\"pin\":\"4321\","
                + "\"idleTimeout\":4,\"mainUpdateInterval\":30,\"screenOrientation\":1,\"heartbeatInterval\":15,"
                + "\"ScreenBrightness\":70,\"navBarExclude\":true,\"appGuardLockedGooglePlay\":null}");

        SharedPreferences lifted = file("RTFPreferencesLifted");
        assertTrue(lifted.getBoolean("auto_start", false));
        assertEquals("4321", lifted.getString("pin", ""));
        // Each value keeps its own type in the file: the update interval as a long, orientation
        // and brightness as ints.
        assertEquals(30L, lifted.getLong("main_update_interval", 0));
        assertEquals(1, lifted.getInt("orientation", 0));
        assertEquals(70, lifted.getInt("screen_brightness", 0));
        assertTrue(lifted.getBoolean("hide_navigation", false));
        // A delay of 1 or less, a timeout of 4 or less and a null are not taken.
        assertFalse(lifted.contains("auto_start_delay"));
        assertFalse(lifted.contains("idle_timeout"));
        assertFalse(lifted.contains("appguard_gplay"));
        // Read through the store rather than the file, so the getters follow whichever mode is
        // current.
        assertEquals(15, SettingsStore.getHeartbeatInterval());
        assertEquals(30L, SettingsStore.getMainUpdateInterval());

        // The other modes keep their own files and defaults.
        assertTrue(file("RTFPreferencesIdle").getAll().isEmpty());
        SettingsStore.setStoreMode(3);
        // Mode 3's file has no heartbeat yet, so the getter returns the default, 360.
        assertEquals(360, SettingsStore.getHeartbeatInterval());
        SettingsStore.applyRemoteJson("{\"autoStartDelay\":2,\"idleTimeout\":5}");
        // Values just past the limits, delay 2 and timeout 5, are taken and stored as longs.
        assertEquals(2L, file("RTFPreferencesTouched").getLong("auto_start_delay", 0));
        assertEquals(5L, file("RTFPreferencesTouched").getLong("idle_timeout", 0));
        // With no price stored in this mode, the price JSON reads as an empty object.
        assertEquals("{}", SettingsStore.getPriceJson());
    }
}
