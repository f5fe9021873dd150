/*
 * Robolectric tests of DeviceSettings as the settings loader uses it. They store the server's JSON
 * configs, apply the Dn or D variant depending on whether sensor peers are registered, and apply
 * the device config. They also reset settings, and check PreferenceStore's default writes, its two
 * preference files and its object serialization. Each test starts from cleared preferences, a
 * cleared configChanged flag, no sensor peers and an empty queue of started services.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.StateMachineService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings loader's calls into DeviceSettings: store, apply and reset the server configs; the store under them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsConfigTest {

    private Application app;

    @Before
    public void freshSettings() {
        app = RuntimeEnvironment.getApplication();
        // The store's caches are static and outlive the previous test's preference files.
        PreferenceStore.clearAll(app);
        // configChanged is static, so it is cleared for the assertions on it to reflect only this
        // test's apply.
        StateMachineService.configChanged = false;
        // With no sensor peers, the Dn and Cn configs are the ones applied.
        DeviceRegistry.getInstance().sensorDevices.clear();
        // Drains the queue so that later getNextStartedService calls see only the services this
        // test causes.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the app started on its own
        }
    }

    @Test
    public void serverConfigAppliesDnWithThisModelsOverrideAndDWithManagersAround() {
        // Three model entries: another manufacturer, this manufacturer with this model, and this
        // manufacturer alone. The expected pin 5678 shows that the entry matching the model as
        // well wins.
        String entries = "[{\"manufacturer\":\"other\",\"config\":{\"pin\":\"9999\"}},"
                + "{\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"model\":\"" + Build.MODEL + "\",\"config\":{\"pin\":\"5678\"}},"
                + "{\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"config\":{\"pin\":\"0000\"}}]";
        assertTrue(DeviceSettings.storeConfigJsonD("{\"pin\":\"1111\"}"));
        // Several values are read back differently from how they are stored. idleTimeout 200 gives
        // 10, screenBrightness 250 gives 100, sirenSoundTone "fifth" gives 4, and autoArmDelay 100
        // gives 120.
        assertTrue(DeviceSettings.storeConfigJsonDn("{\"pin\":\"2222\",\"emailAddress1\":\"a@b.example\","
                + "\"idleTimeout\":200,\"screenBrightness\":250,\"sirenSoundTone\":\"fifth\",\"autoArmDelay\":100,"
                + "\"AGL_APPLICATIONS\":\"\",\"broadcastFrequency\":5000,\"modelConfig\":" + entries + "}"));
        // Read before the apply, so the empty AGL_APPLICATIONS can be shown to leave this value
        // unchanged.
        String aglDefault = DeviceSettings.getAglApplications();

        assertTrue(DeviceSettings.applyServerConfig());

        assertEquals("5678", DeviceSettings.getPin());
        assertEquals("a@b.example", DeviceSettings.getEmailAddress1());
        assertEquals(10, DeviceSettings.getIdleTimeout());
        assertEquals(100, DeviceSettings.getScreenBrightness());
        assertEquals(0, DeviceSettings.getScreenBrightnessAdjust());
        assertEquals(4, DeviceSettings.getSirenSoundTone());
        assertEquals(120, DeviceSettings.getAutoArmDelay());
        assertEquals(aglDefault, DeviceSettings.getAglApplications());
        assertEquals(5000, DeviceSettings.getBroadcastFrequency());
        assertFalse(DeviceSettings.isConfigManMode());
        assertTrue(StateMachineService.configChanged);

        // With a manager (sensor peer) around, the D config applies.
        DeviceRegistry.getInstance().sensorDevices.put("AABBCCDDEEFF", new DeviceLink(InetAddress.getLoopbackAddress()));
        try {
            // A registered sensor peer switches the apply to the D config, pin 1111, and sets
            // config manager mode.
            assertTrue(DeviceSettings.applyServerConfig());
            assertEquals("1111", DeviceSettings.getPin());
            assertTrue(DeviceSettings.isConfigManMode());
        } finally {
            DeviceRegistry.getInstance().sensorDevices.clear();
        }
    }

    @Test
    public void onlyNonEmptyObjectsAreStoredAndAWrongTypeStopsTheApply() {
        assertTrue(DeviceSettings.storeConfigJsonC("{\"QR_swap\":false,\"QR_timeout\":99}"));
        assertTrue(DeviceSettings.storeConfigJsonCn("{\"QR_swap\":true,\"QR_timeout\":45}"));
        for (String bad : new String[]{"{}", "[]", "not json", null}) {
            // An empty object, an array, text that is not JSON and null are each refused, and the
            // stored Cn value stays.
            assertFalse(bad, DeviceSettings.storeConfigJsonCn(bad));
        }
        assertEquals("{\"QR_swap\":true,\"QR_timeout\":45}", DeviceSettings.getConfigJsonCn());

        // No sensor peers around: the CN config applies.
        assertTrue(DeviceSettings.applyQrConfig());
        assertTrue(DeviceSettings.isQrSwap());
        assertEquals(45, DeviceSettings.getQrTimeout());

        assertTrue(DeviceSettings.storeConfigJsonDn("{\"pin\":\"4444\",\"keepWiFiAlways\":\"sometimes\",\"idleTimeout\":20}"));
        // keepWiFiAlways holds a string of the wrong type, so the apply returns false. The pin
        // 4444 was already set before it stopped, but idleTimeout 20 was not, and configChanged
        // stays false.
        assertFalse(DeviceSettings.applyServerConfig());
        assertEquals("4444", DeviceSettings.getPin());
        assertEquals(10, DeviceSettings.getIdleTimeout());
        assertFalse(StateMachineService.configChanged);
    }

    @Test
    public void deviceConfigConvertsItsValuesAndRestartsTheSensorsOnANewProximity() {
        assertTrue(DeviceSettings.applyDeviceConfig("{\"scheduleInterval\":30,\"introInterval\":60,"
                + "\"ssidiplist\":[\"10.0.0.2\",\"10.0.0.3\"],\"syncApiSrv\":\"metrics.example/\",\"proximityDetection\":1}"));

        // scheduleInterval is stored in ms: 30 becomes 30 * 60000 = 1800000.
        assertEquals(30 * 60000, DeviceSettings.getScheduleInterval());
        assertEquals(1, DeviceSettings.getIntroInterval());
        // The list is kept as its JSON array text.
        assertEquals("[\"10.0.0.2\",\"10.0.0.3\"]", DeviceSettings.getSsidIpList());
        assertEquals("metrics.example/", DeviceSettings.getSyncApiSrv());
        assertEquals(1, DeviceSettings.getProximityDetection());
        // A changed proximityDetection restarts SensorService.
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(SensorService.class.getName(), restart.getComponent().getClassName());

        // The same value again leaves the sensor service alone.
        assertTrue(DeviceSettings.applyDeviceConfig("{\"proximityDetection\":1,\"scheduleInterval\":5}"));
        // proximityDetection is unchanged, so no service is started. scheduleInterval 5 is not
        // taken, and the value stays 30 min.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(30 * 60000, DeviceSettings.getScheduleInterval());

        // A plain string where an array is expected fails the apply.
        assertFalse(DeviceSettings.applyDeviceConfig("{\"ssidiplist\":\"10.0.0.2\"}"));
    }

    @Test
    public void resetKeepsIdentityAndSetupFlagsOnly() {
        // The scid is written straight to the store, as the id the reset must keep.
        PreferenceStore.putString("SCID", "ABCDEF123456", app);
        DeviceSettings.setTermsAsked(true);
        DeviceSettings.setSetupCompleted(true);
        DeviceSettings.setGcmRegistrationId("token-1");
        DeviceSettings.setScDeploymentLocation("us");
        DeviceSettings.setHwEnrolmentCode("hw-7");
        DeviceSettings.setPin("5678");
        DeviceSettings.storeConfigJsonDn("{\"pin\":\"5678\"}");

        // After the reset, the identity, terms, setup, registration, deployment and enrolment
        // values survive. The pin falls back to 1234 and the Dn config to {}.
        DeviceSettings.resetSettings();

        assertEquals("ABCDEF123456", DeviceSettings.getScid());
        assertTrue(DeviceSettings.isTermsAsked());
        assertTrue(DeviceSettings.isSetupCompleted());
        assertEquals("token-1", DeviceSettings.getGcmRegistrationId());
        assertEquals("us", DeviceSettings.getScDeploymentLocation());
        assertEquals("hw-7", DeviceSettings.getHwEnrolmentCode());
        assertEquals("1234", DeviceSettings.getPin());
        assertEquals("{}", DeviceSettings.getConfigJsonDn());
    }

    @Test
    public void aValueReadAsItsDefaultIsStoredWhenItIsSet() {
        // With nothing stored, each getter returns its default.
        assertFalse(DeviceSettings.isGplayOnce());
        assertEquals(0, DeviceSettings.getHuaweiRmCount());
        assertEquals(0L, DeviceSettings.getVisionInit());
        assertEquals("", DeviceSettings.getManagerHash());

        // Setting a value equal to the default still writes the key, as the contains checks below
        // require.
        DeviceSettings.setGplayOnce(false);
        DeviceSettings.setHuaweiRmCount(0);
        DeviceSettings.setVisionInit(0L);
        DeviceSettings.setManagerHash("");

        SharedPreferences prefs = app.getSharedPreferences(PreferenceStore.prefsName, 0);
        for (String key : new String[]{"GPLAY_ONCE", "HUAWEI_RM_COUNT", "VISION_INIT", "MANAGER_HASH"}) {
            assertTrue(key, prefs.contains(key));
        }
    }

    @Test
    public void theSecondaryFileKeepsItsOwnValueOfAKeyThePrimaryFileAlsoHolds() {
        DeviceSettings.setHwEnrolmentCode("hw-7");
        // Written to the same key through PreferenceStore.putString. The getter still returns
        // hw-7, the value set through DeviceSettings.
        PreferenceStore.putString("hwEnrolmentCode", "hw-8", app);
        assertEquals("hw-7", DeviceSettings.getHwEnrolmentCode());

        DeviceSettings.setHwEnrolmentCode("hw-8");
        // DeviceSettings keeps this key in the secondary preference file.
        assertEquals("hw-8", app.getSharedPreferences(PreferenceStore.secondaryPrefsName, 0).getString("hwEnrolmentCode", null));
    }

    @Test
    public void anObjectThatCannotBeSerializedFailsAndLeavesTheStoredOne() {
        ArrayList<Object> stored = new ArrayList<Object>(Arrays.asList("a"));
        assertTrue(PreferenceStore.putObject("LIST", stored, app));

        // A list holding a plain Object cannot be serialized. The put fails, and the list stored
        // earlier is still read back.
        assertFalse(PreferenceStore.putObject("LIST", new ArrayList<Object>(Arrays.asList(new Object())), app));
        assertEquals(stored, PreferenceStore.getObject("LIST", app));
    }
}
