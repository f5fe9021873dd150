/*
 * Opens GPTagActivity on cleared preferences, tries to save a tag made only of spaces, then
 * cancels. It checks that the field shows its error, the activity stays open, no tag is stored,
 * and the cancel sets RESULT_CANCELED.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import net.pelrevex.displaypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The planogram tag entry refuses an empty tag (saving one is in SetupWizActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class GPTagActivityTest {

    @Test
    public void emptyTagIsRefusedWithItsMessage() {
        PreferenceStore.clearAll(RuntimeEnvironment.getApplication());
        GPTagActivity tag = Robolectric.buildActivity(GPTagActivity.class).setup().get();
        EditText entry = tag.findViewById(R.id.etPlanogramTag);
        // The tag is three spaces rather than an empty string, so the check must treat
        // whitespace-only text as empty for the error to appear.
        entry.setText("   ");
        tag.findViewById(R.id.btnTagSave).performClick();

        assertEquals(tag.getString(R.string.gptag_empty), entry.getError().toString());
        assertFalse(tag.isFinishing());
        // The stored tag is still the empty string that clearAll left, so the refused save wrote
        // nothing.
        assertEquals("", DeviceSettings.getPositionTag());

        tag.findViewById(R.id.btnTagCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tag).getResultCode());
    }
}
