/*
 * Exercises UnlockActivity under Robolectric by typing digits into its PIN dialog. The right PIN
 * disarms the running state machine service, brings the existing MainActivity forward and finishes
 * the screen. A wrong PIN shows a toast and also finishes it.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The PIN screen: the right PIN disarms and brings the status screen forward, a wrong one says so; either ends it. */
@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    @Before
    public void fresh() {
        // Clears stored preferences, so each test sets the flags it needs itself.
        PreferenceStore.clearAll(RuntimeEnvironment.getApplication());
    }

    private UnlockActivity enter(String digits) {
        // Opens the screen and confirms, by its title, that the latest dialog is the PIN prompt.
        // The digits are then entered through AppGuardActivityTest's static helper.
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(unlock.getString(R.string.ui_Enter_PIN), shadowOf(pin).getTitle().toString());
        AppGuardActivityTest.enter(pin, digits);
        return unlock;
    }

    @Test
    public void rightPinDisarmsAndBringsTheStatusScreenForward() {
        // Setup is marked complete and the state machine service is created before arming, so the
        // screen has a running machine to disarm. The service is destroyed in finally so it does
        // not outlive the test.
        DeviceSettings.setSetupCompleted(true);
        ServiceController<StateMachineService> machine = Robolectric.buildService(StateMachineService.class).create();
        StateMachineService.setArmed(true);
        try {
            UnlockActivity unlock = enter(DeviceSettings.getPin());
            assertFalse(StateMachineService.isArmed());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // REORDER_TO_FRONT together with SINGLE_TOP brings an existing MainActivity forward
            // instead of stacking a new one.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
            assertTrue(unlock.isFinishing());
        } finally {
            machine.destroy();
        }
    }

    @Test
    public void wrongPinSaysSoAndEnds() {
        UnlockActivity unlock = enter("0000");
        // A wrong PIN shows the Incorrect PIN toast and finishes the screen, just as the right one
        // does.
        assertEquals(unlock.getString(R.string.ui_Incorrect_PIN), ShadowToast.getTextOfLatestToast());
        assertTrue(unlock.isFinishing());
    }
}
