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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
    }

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
        for (String bad : new String[] {"FX21ABCDEFZZ", "FX21 ABCDEF"}) { // the scanner's form with wrong check characters; a space
            code.setText(bad);
            enrol.findViewById(R.id.btnEnrol).performClick();
            assertEquals(bad, enrol.getString(R.string.enrolment_code_invalid), String.valueOf(code.getError()));
        }

        code.setText("FX21ABCDEF");
        position.setText("left");
        enrol.findViewById(R.id.btnEnrol).performClick();
        assertEquals(enrol.getString(R.string.enrolment_position_invalid), position.getError().toString());

        position.setText("2");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enrol.findViewById(R.id.btnEnrol).performClick();
        assertEquals(enrol.getString(R.string.enrolment_no_network), ((TextView) enrol.findViewById(R.id.tvEnrolStatus)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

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
            // from BarcodeReaderActivity: the EID and its check characters
            Robolectric.buildActivity(EnrolmentActivity.class, new Intent(app, EnrolmentActivity.class).putExtra("Barcode", "FX21ABCDEFGJ")).setup();
            until(DeviceSettings::isEnrolled);
            assertEquals("FX21ABCDEF", backend.received("enrol").get(0).getJSONObject("BODY").getString("ecode"));
            assertEquals(21, DeviceSettings.getFixtureId());
            assertEquals(1, DeviceSettings.getPositionId());
            assertEquals("FX21ABCDEF P1", DeviceSettings.getFixtureCode() + " " + DeviceSettings.getPositionCode());
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // from CaptureActivity, which stores the code
            PreferenceStore.clearAll(app);
            DeviceSettings.setECode("FX99NOSUCH");
            EnrolmentActivity enrol = Robolectric.buildActivity(EnrolmentActivity.class).setup().get();
            TextView status = enrol.findViewById(R.id.tvEnrolStatus);
            until(() -> enrol.findViewById(R.id.btnEnrol).isEnabled());
            assertEquals("Unknown code FX99NOSUCH", status.getText().toString());
            assertTrue(backend.received("enrol").size() == 2);
        } finally {
            backend.stop();
        }
    }
}
