/*
 * Drives the app guard activity under Robolectric with native graphics. Before each test the
 * preferences are cleared and face detection is turned off. The tests check the picture and fixed
 * orientation for portrait and landscape, and a downloaded picture taking the built-in one's
 * place. They also check the camera surface shown with face detection, a camera opened after pause
 * being closed, the countdown ending on the home screen, and the PIN gesture. fiveTaps and enter
 * are static helpers that other test classes in the package can call.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.pelrevex.display4.services.DownloadUploadService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The cover over a blocked app: its picture per orientation, the countdown home, the camera surface and the PIN. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppGuardActivityTest {

    private Application app;

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the store and turning face detection off gives every test the same start, so
        // each one sets only what it needs.
        PreferenceStore.clearAll(app);
        DeviceSettings.setFaceDetection(0);
    }

    private AppGuardActivity open() {
        // setup takes the activity through create, start and resume and makes it visible, so the
        // views exist before any check.
        return Robolectric.buildActivity(AppGuardActivity.class).setup().get();
    }

    private static int picture(AppGuardActivity guard) {
        // Returns the resource id the image view's drawable was created from, as recorded by
        // Robolectric's drawable shadow.
        return shadowOf(((ImageView) guard.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void portraitAndLandscapeEachGetTheirPictureAndStayThatWay() {
        AppGuardActivity guard = open();
        // With face detection off the portrait picture is the _f variant; with it on,
        // faceDetectionShowsTheCameraSurface expects the plain one.
        assertEquals(R.drawable.appguard_portrait_f, picture(guard));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, guard.getRequestedOrientation());
        assertEquals(View.GONE, guard.findViewById(R.id.cameraSurface).getVisibility());

        // Adds the landscape qualifier and opens a new guard, which is then created in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        guard = open();
        assertEquals(R.drawable.appguard_landscape_f, picture(guard));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, guard.getRequestedOrientation());
    }

    @Test
    public void downloadedGuardPictureIsShownInstead() throws Exception {
        // The picture is written to the download directory for the current server address under
        // the name appguardscr_portrait.
        File dir = DownloadUploadService.getDownloadDir(app, StateMachineService.getServerAddress());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "appguardscr_portrait"))) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView picture = open().findViewById(R.id.imageView);
        // Only the written bitmap is 30 pixels high, so this height shows the file was used
        // instead of a resource.
        assertEquals(30, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void faceDetectionShowsTheCameraSurface() {
        DeviceSettings.setFaceDetection(1);
        // Face detection and the camera permission are both set before opening; the test does not
        // try either one alone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AppGuardActivity guard = open();
        assertEquals(View.VISIBLE, guard.findViewById(R.id.cameraSurface).getVisibility());
        assertEquals(R.drawable.appguard_portrait, picture(guard));
    }

    @Test
    public void cameraOpenedAfterTheGuardPausedIsClosed() throws Exception {
        DeviceSettings.setFaceDetection(1);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registers a camera with id 0 so that the guard's open call has a device to return.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        // the open completes only after the guard has paused
        Robolectric.buildActivity(AppGuardActivity.class).create().start().resume().pause();
        // Idling the main looper only now lets the pending open complete, after the pause.
        ShadowLooper.idleMainLooper();

        // Robolectric's camera manager shadow keeps the last opened device in a static field, read
        // here by reflection.
        CameraDevice camera = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        // A closed device throws IllegalStateException from createCaptureRequest, so the throw
        // shows the guard closed it.
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void countdownRunsOutToTheHomeScreen() throws Exception {
        AppGuardActivity guard = open();
        TextView left = guard.findViewById(R.id.tvMessageTimeOut);
        Intent home = null;
        boolean counted = false;
        // the countdown goes by the wall clock
        for (int i = 0; i < 80 && home == null; i++) {
            // Each pass sleeps 100 ms of real time and then runs 100 ms of looper work, for at
            // most 80 passes, about eight seconds, until an activity start is recorded.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The text 3 must be seen at least once on the way down.
            counted |= left.getText().toString().equals("3");
            home = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(counted);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // lastActionTime, a static on the media player activity, is expected to have been set
        // within two seconds of the check.
        assertTrue(System.currentTimeMillis() - MediaPlayerActivity.lastActionTime < 2000);
    }

    /** The five taps in the bottom-right corner that bring up the PIN prompt (shared by the screens' tests). */
    static AlertDialog fiveTaps(Activity guard) {
        View root = guard.getWindow().getDecorView();
        // The taps land 5 pixels in from the right and bottom edges of the decor view.
        float x = root.getWidth() - 5, y = root.getHeight() - 5;
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            // Each tap is a down and an up at the same time and point; after five, the prompt is
            // taken as the latest alert dialog.
            guard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            guard.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types the digits into the dialog's view, which must be an EditText, presses the positive
     * button, and idles the looper so the outcome is applied before any check.
     */
    static void enter(AlertDialog pin, String digits) {
        ((EditText) shadowOf(pin).getView()).setText(digits);
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pinGestureWrongPinSaysSoAndRightPinLiftsTheGuard() {
        // The armed flag is static, so the test turns it off again at the end.
        StateMachineService.setArmed(true);
        AppGuardActivity guard = open();

        enter(fiveTaps(guard), "0000");
        // A wrong PIN shows the incorrect PIN toast and leaves the guard open.
        assertEquals(app.getString(R.string.ui_Incorrect_PIN), ShadowToast.getTextOfLatestToast());
        assertFalse(guard.isFinishing());

        enter(fiveTaps(guard), DeviceSettings.getPin());
        // The right PIN finishes the guard, and the state machine is no longer active.
        assertTrue(guard.isFinishing());
        assertFalse(StateMachineService.isActive());
        StateMachineService.setArmed(false);
    }
}
