/*
 * Builds one CaptureActivity per test, feeds it QR text, and checks what it writes to
 * DeviceSettings and whether it moves on to EnrolmentActivity. The payload helper wraps an
 * admin-extras object inside the outer provisioning JSON, so each test only has to write the ecode
 * and eposition fields it cares about.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.google.android.gms.vision.barcode.Barcode;

/** A scanned provisioning QR: its e-code and e-position go to the settings, and an e-code on to enrolment. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    private CaptureActivity capture;

    @Before
    public void open() {
        // Preferences are cleared before the build, so any code or position read later comes only
        // from the scans in that test.
        PreferenceStore.clearAll(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
    }

    private void scan(String text) {
        capture.onBarcodeDetected(new Barcode(text, new Rect(0, 0, 10, 10)));
        // Idling lets the work posted by the detection callback finish, including any start of the
        // next activity, before the assertions run.
        ShadowLooper.idleMainLooper();
    }

    private static String payload(String extras) {
        // The extras string is pasted in as raw JSON, not quoted, so callers must pass a
        // well-formed object.
        return "{\"android.app.extra.PROVISIONING_SKIP_ENCRYPTION\":true,\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":" + extras + "}";
    }

    @Test
    public void ecodeIsStoredAndEnrolmentOpens() {
        scan(payload("{\"ecode\":\"FX21ABCDEF\",\"eposition\":\"2\"}"));
        assertEquals("FX21ABCDEF", DeviceSettings.getECode());
        assertEquals("2", DeviceSettings.getEPosition());
        assertEquals(EnrolmentActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void positionAloneOrNoPayloadKeepsScanning() {
        // Plain text that is not JSON is expected to change no setting and launch nothing.
        scan("not a provisioning code");
        // An empty ecode still lets the position be saved, but it must not start enrolment, so the
        // scanner stays open after both scans.
        scan(payload("{\"ecode\":\"\",\"eposition\":\"3\"}"));
        assertEquals("3", DeviceSettings.getEPosition());
        assertEquals("", DeviceSettings.getECode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(capture.isFinishing());
    }
}
