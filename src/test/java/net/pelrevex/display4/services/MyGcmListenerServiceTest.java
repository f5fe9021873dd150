/*
 * Tests MyGcmListenerService by running it once per push intent and checking what each message
 * leaves behind. setUp gives the four sync timestamps the values 11 to 14, so a test can tell
 * which of them a message resets. A reboot message sets rebootRequested and starts
 * StateMachineService, VISION stamps visionRequestTime, any other message zeroes all four
 * timestamps, and a new-token intent stores the token.
 */
package net.pelrevex.display4.services;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        DeviceSettings.setTimeBackendCall(11);
        DeviceSettings.setTimeStatisticsCall(12);
        DeviceSettings.setTimeDownUploadCall(13);
        DeviceSettings.setTimeStatisticsDCall(14);
    }

    @After
    public void tearDown() {
        // The reboot flag is static, so it is cleared for the tests that follow.
        StateMachineService.rebootRequested = false;
    }

    // A push message as the messaging library delivers it to the app's service.
    private void push(Intent intent) {
        // Runs the service through its whole lifecycle for this one intent, then idles the main
        // looper so any work it posted runs before the asserts.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1).destroy();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rebootAndVisionMessagesSetTheirFlagsAndStartTheStateMachine() {
        PreferenceStore.putString("SCID", "A1B2C3D4E5F6", app);
        // The time is taken before the push, so a vision stamp made during the push is at least
        // this value.
        long before = System.currentTimeMillis();
        push(new Intent().putExtra("message", "reboot"));
        assertTrue(StateMachineService.rebootRequested);
        assertEquals(StateMachineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        push(new Intent().putExtra("message", "VISION"));
        assertTrue(StateMachineService.visionRequestTime >= before);
        // Neither the reboot nor the vision message touches the sync timestamps; 11 is still the
        // value from setUp.
        assertEquals(11, DeviceSettings.getTimeBackendCall());
    }

    @Test
    public void anyOtherMessageMakesEverySyncDue() {
        push(new Intent().putExtra("message", "campaign").putExtra("id", "5"));
        assertFalse(StateMachineService.rebootRequested);
        // All four timestamps fall from 11 to 14 down to 0.
        assertEquals(0, DeviceSettings.getTimeBackendCall());
        assertEquals(0, DeviceSettings.getTimeStatisticsCall());
        assertEquals(0, DeviceSettings.getTimeDownUploadCall());
        assertEquals(0, DeviceSettings.getTimeStatisticsDCall());
    }

    @Test
    public void aNewTokenIsStored() {
        // The token arrives in the intent with the messaging library's new-token action.
        push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-42"));
        assertEquals("fcm-token-42", DeviceSettings.getGcmRegistrationId());
    }
}
