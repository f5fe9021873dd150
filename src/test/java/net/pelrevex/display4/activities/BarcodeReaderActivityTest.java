/*
 * Each test drives a real BarcodeReaderActivity under Robolectric, hands it one detected barcode,
 * and checks which screen it launched, if any, and whether it closed. The helper fixes the order
 * of steps: it wipes stored preferences and grants the camera permission before the activity is
 * built, so every scan starts from the same state.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;

import app.device.PreferenceStore;
import app.logging.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.vision.barcode.Barcode;

/** A scanned barcode of twelve characters is the e-code the enrolment takes; any other is only logged. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderActivityTest {

    /**
     * Wraps the text in a Barcode with a 10x10 box. It drains the main looper afterwards so that
     * any start or finish posted by the detection callback has run before the caller asserts.
     */
    private BarcodeReaderActivity scan(String code) {
        PreferenceStore.clearAll(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class).setup().get();
        reader.onBarcodeDetected(new Barcode(code, new Rect(0, 0, 10, 10)));
        ShadowLooper.idleMainLooper();
        return reader;
    }

    @Test
    public void twelveCharacterCodeGoesToEnrolment() {
        // "FX21ABCDEF12" has exactly twelve characters, so it is expected to reach
        // EnrolmentActivity unchanged in the "Barcode" extra.
        BarcodeReaderActivity reader = scan("FX21ABCDEF12");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EnrolmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FX21ABCDEF12", next.getStringExtra("Barcode"));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void otherCodeIsLoggedAndTheScannerStays() {
        // "12345" has five characters, so it takes the logging branch, and the scanner stays open
        // for another try.
        BarcodeReaderActivity reader = scan("12345");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(reader.isFinishing());
        assertEquals(45, PrefsManager.getInstance().peekLog().code);
    }
}
