/*
 * Exercises EnrolmentActivity's form checks and its round trip to a local BackendServer that
 * serves example data copied into a temporary folder. The first test clicks the enrol button with
 * one bad input at a time, reads the error shown for each, and then checks what the two scan
 * buttons launch. The second test enrols twice against one server. The first run takes its code
 * from the launch intent and the second from a code already stored in DeviceSettings. Both use
 * until to wait, because the request finishes off the main thread.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import backend.BackendServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.pelrevex.displaypro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Enrolment: the code and position are checked, then the back end assigns the display its place. */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentActivityTest {

    /**
     * The rule gives each test a new empty folder and deletes it afterwards, so the backend's
     * copied data and state do not carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
    }

    /**
     * Polls at most 200 times, each round sleeping 50 ms and then running 50 ms of main-looper
     * tasks, which is about 10 s in all. It returns quietly when time runs out, so the caller's
     * next assertion is what reports the failure.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void badInputsGetTheirMessagesAndTheScannersOpen() {
        EnrolmentActivity enrol = Robolectric.buildActivity(EnrolmentActivity.class).setup().get();
        EditText code = enrol.findViewById(R.id.etEcode), position = enrol.findViewById(R.id.etEposition);
        // Only the embedded space separates this code from the accepted "FX21ABCDEF" used next, so
        // the first click can fail only on the code.
        code.setText("FX21 ABCDEF");
        enrol.findViewById(R.id.btnEnrol).performClick();
        assertEquals(enrol.getString(R.string.enrolment_code_invalid), code.getError().toString());

        // With a valid code, the next click can fail only on the non-numeric position.
        code.setText("FX21ABCDEF");
        position.setText("left");
        enrol.findViewById(R.id.btnEnrol).performClick();
        assertEquals(enrol.getString(R.string.enrolment_position_invalid), position.getError().toString());

        position.setText("2");
        // With no active network, the click stops before any request: it shows a status message
        // and starts no activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enrol.findViewById(R.id.btnEnrol).performClick();
        assertEquals(enrol.getString(R.string.enrolment_no_network), ((TextView) enrol.findViewById(R.id.tvEnrolStatus)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The scan buttons are checked last, after the failed clicks have left the
        // started-activity queue empty.
        enrol.findViewById(R.id.btnScanBarcode).performClick();
        assertEquals(BarcodeReaderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        enrol.findViewById(R.id.btnScanQr).performClick();
        assertEquals(CaptureActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scannedCodeEnrolsAtOnceAndAStoredUnknownOneIsRefused() throws Exception {
        BackendServer.copyExample(folder.getRoot());
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            // from BarcodeReaderActivity, on a new display: the enrolment QR of a display at an account's location
            String code = EnrolmentActivity.encodeEid("K8-HARBOUR", "FX31GHIJKL");
            // The code arrives as the "Barcode" extra and enrolment starts without a click, so
            // until waits on isEnrolled.
            Robolectric.buildActivity(EnrolmentActivity.class, new Intent(app, EnrolmentActivity.class).putExtra("Barcode", code)).setup();
            until(DeviceSettings::isEnrolled);
            assertEquals(code, backend.received("enrol").get(0).getJSONObject("BODY").getString("ecode"));
            // The ids, codes and account key asserted here are the ones the copied example data
            // assigns to this code.
            assertEquals(31, DeviceSettings.getFixtureId());
            assertEquals(1, DeviceSettings.getPositionId());
            assertEquals("FX31GHIJKL P1 K8-HARBOUR", DeviceSettings.getFixtureCode() + " " + DeviceSettings.getPositionCode() + " " + DeviceSettings.getAccountKey());
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // from CaptureActivity, which stores the code: wrong check characters
            PreferenceStore.clearAll(app);
            DeviceSettings.setECode("FX31GHIJKLZZ");
            EnrolmentActivity enrol = Robolectric.buildActivity(EnrolmentActivity.class).setup().get();
            TextView status = enrol.findViewById(R.id.tvEnrolStatus);
            // The enrol button turning enabled again marks the end of the refused request, which
            // is the second enrol call the server records.
            until(() -> enrol.findViewById(R.id.btnEnrol).isEnabled());
            assertEquals("Unknown code FX31GHIJKLZZ", status.getText().toString());
            assertTrue(backend.received("enrol").size() == 2);
        } finally {
            backend.stop();
        }
    }
}
