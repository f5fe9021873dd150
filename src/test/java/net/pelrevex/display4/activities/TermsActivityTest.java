/*
 * Drives TermsActivity under Robolectric with its preferences cleared before each test. A first
 * visit shows the agree/disagree row; a later one shows only a close row. Agreeing records both
 * flags and replaces the task with the setup wizard, or opens the provisioning card when the test
 * backend lists this device model. Other tests cover the redirect when the companion package is
 * installed, the background-location dialog and its one-time refusal, and a worker that
 * authenticates to a label over a GATT connection and uploads a frame with two bits per pixel.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import backend.BackendServer;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.host.Label;
import net.pelrevex.displaypro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The first-run terms: agree, disagree, close, the companion redirect, the location prompt and the label upload. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    /**
     * A fresh directory for each test, used as the test backend's data folder in the provisioning
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void fresh() {
        // Every stored preference is cleared, so each screen opens as on a first run unless a test
        // sets a flag itself.
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
    }

    private TermsActivity open() {
        // setup() creates, starts and resumes the screen. Idling the main looper then runs the
        // work it posted, such as a dialog or a redirect, before the test looks.
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The child at that index in the given button row. In these tests index 1 of buttons_one
     * agrees and index 0 disagrees.
     */
    private static View button(TermsActivity activity, int row, int index) {
        return ((android.view.ViewGroup) activity.findViewById(row)).getChildAt(index);
    }

    @Test
    public void agreeLeadsToSetupAndDisagreeLeaves() {
        TermsActivity activity = open();
        // On a first visit only the first row is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.buttons_two).getVisibility());

        button(activity, R.id.buttons_one, 1).performClick();

        // On a model that is not provisionable, agreeing sets both flags. The NEW_TASK|CLEAR_TASK
        // flags show that the setup wizard replaces the whole task.
        assertTrue(DeviceSettings.isTermsAsked());
        assertTrue(DeviceSettings.isProvisionAsked());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupWizActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        // A second screen is needed because the first one has already left. Disagreeing there
        // finishes it.
        TermsActivity again = open();
        button(again, R.id.buttons_one, 0).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void laterVisitOnlyClosesToTheStatusScreen() {
        // With the terms already asked, the first row is hidden and the one button of the second
        // row leads to MainActivity.
        DeviceSettings.setTermsAsked(true);
        TermsActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.buttons_one).getVisibility());

        button(activity, R.id.buttons_two, 0).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provisionableModelAgreesIntoTheProvisioningCard() throws Exception {
        // The test backend is started on this folder, with a file listing this device's
        // Build.MODEL, so the model counts as provisionable.
        Files.write(folder.getRoot().toPath().resolve("provisioned-models.txt"), Build.MODEL.getBytes());
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            TermsActivity activity = open();
            // Waits for the screen's single get_provisioned request. It then polls up to 100 times
            // 50 ms (5 s) for the answer to reach the settings, since the answer lands
            // asynchronously.
            backend.await("get_provisioned", 1);
            for (int i = 0; i < 100 && !DeviceSettings.isScModelProvisionable(); i++) Thread.sleep(50);

            button(activity, R.id.buttons_one, 1).performClick();

            // Agreeing now opens the provisioning card instead of the setup wizard, and the
            // provision-asked flag stays unset.
            assertEquals(ProvisionCardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(DeviceSettings.isProvisionAsked());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            backend.stop();
        }
    }

    @Test
    public void companionPackageSkipsTheTerms() {
        // Installing a package with that name into the shadow package manager is enough for the
        // screen to skip itself. It starts MainActivity with an rdm extra of "2" and finishes.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.rtfglobal.pelrevex.rdm";
        shadowOf(app.getPackageManager()).installPackage(companion);

        TermsActivity activity = open();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("rdm"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundLocationPromptAsksOrIsRefusedOnce() {
        TermsActivity activity = open();
        // The first open shows the background-location dialog. Its positive button leads to a
        // runtime request whose first permission is ACCESS_FINE_LOCATION.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The negative button records the one refusal. After the shadow's latest dialog is reset,
        // a new screen leaves it null, which proves that no dialog was made.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DeviceSettings.isLocationBackgroundOnce());
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void labelWorkerUploadsTheFrameOfTheTwoAssetsAfterAuthenticating() throws Exception {
        // The future lets the label's filter compare a callback with this test's activity. join
        // holds a callback that arrives while open() is still running until the activity is known.
        CompletableFuture<TermsActivity> opened = new CompletableFuture<>();
        // only this screen's worker reaches the label (one of an earlier test's screen may still be connecting)
        Label label = Label.at("00:00:5E:00:53:01", callback -> callback == opened.join().gattCallback);
        opened.complete(open());
        // Polls up to 600 times 50 ms (30 s) until the label has a GATT connection and that
        // connection is closed.
        for (int i = 0; i < 600 && (label.gatt == null || !shadowOf(label.gatt).isClosed()); i++) {
            Thread.sleep(50);
        }

        assertTrue(label.authenticated);
        assertTrue(shadowOf(label.gatt).isClosed());
        // the frame: the second asset marks red where it is red (the first, all white, lights the rest), 2 bits a pixel
        Bitmap mask = BitmapFactory.decodeStream(app.getAssets().open("ESL400x300FreedomRED3.2.png"));
        // 400 x 300 = 120000 pixels at 2 bits each fill 30000 bytes, four pixels per byte, with
        // the first pixel in the top two bits. Red writes 10 and any other colour 01, so the
        // pixels red, white, white, white give 10 01 01 01 = 0x95.
        byte[] frame = new byte[30000];
        for (int p = 0; p < 120000; p++) {
            boolean red = Color.red(mask.getPixel(p % 400, p / 400)) > 0;
            frame[p / 4] |= (red ? 2 : 1) << (6 - 2 * (p % 4));
        }
        // The expected bytes are this frame passed through the app's own encodeData with 10. They
        // are compared with every byte the label received.
        assertArrayEquals(TheApp.getInstance().encodeData(10, frame).getBytes(), label.frame.toByteArray());
    }
}
