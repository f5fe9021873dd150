/*
 * Tests the enrolment choice screen. One button opens the system settings for a result. The other
 * warns in a dialog, records that provisioning was asked and restarts into the setup checklist on
 * a fresh task. Each test opens the screen on cleared preferences and presses a button found by
 * its string resource, not by its view ID.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import net.pelrevex.displaypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The enrolment choice: a factory reset in the system settings, or a basic install that goes on to setup. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionCardActivityTest {

    private ProvisionCardActivity card;

    @Before
    public void open() {
        PreferenceStore.clearAll(RuntimeEnvironment.getApplication());
        card = Robolectric.buildActivity(ProvisionCardActivity.class).setup().get();
    }

    /**
     * Collects every view under the content root whose text matches the string resource and keeps
     * only the Buttons. It clicks the first one. get(0) throws if no button has that text, and
     * performClick returns true only when a click listener handled the click.
     */
    private void tap(int text) {
        android.view.ViewGroup buttons = (android.view.ViewGroup) card.findViewById(android.R.id.content);
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        buttons.findViewsWithText(found, card.getString(text), android.view.View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !(view instanceof android.widget.Button));
        assertTrue(found.get(0).performClick());
    }

    @Test
    public void factoryResetOpensTheSystemSettings() {
        tap(R.string.setup_enrolment_factory_reset);
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SETTINGS, opened.intent.getAction());
        // The settings screen must be opened for a result with request code 1021, so that the
        // result comes back to this activity under that code.
        assertEquals(1021, opened.requestCode);
    }

    @Test
    public void basicInstallIsWarnedAboutThenGoesToSetup() {
        tap(R.string.setup_enrolment_basic_install);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(card.getString(R.string.setup_enrolment_warning_title), shadowOf(warning).getTitle().toString());

        // The negative button of the warning is the one that goes on with the basic install.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Work posted by the dialog's handler runs only once the looper is idled.
        ShadowLooper.idleMainLooper();

        assertTrue(DeviceSettings.isProvisionAsked());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SetupWizActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly, so the intent must carry NEW_TASK and CLEAR_TASK and
        // nothing else.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
