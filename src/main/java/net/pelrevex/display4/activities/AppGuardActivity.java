/*
 * Shows a full-screen guard that sends the device home unless the user unlocks it with a hidden
 * touch gesture followed by a PIN. dispatchTouchEvent tracks releases on the decor view and opens
 * a PIN dialog after either of two unlock paths. One path is a clockwise sweep of the four
 * corners, each corner within 1.5 s of the last. The other is five nearby taps in the bottom-right
 * corner, each within 0.7 s of the last. A tap in the center goes home at once. onResume starts a
 * once-a-second countdownRunnable loop with a five-second deadline, and onPause stops the loop,
 * releases the camera and finishes. When face detection is enabled on a supported device,
 * openCamera and the surface callback together start a front-camera preview once both the device
 * and the surface exist.
 */
package net.pelrevex.display4.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.device.DeviceSettings;
import app.device2.DeviceUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.Arrays;

import net.pelrevex.display4.core.CustomSurfaceView;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.DownloadUploadService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

import app.compat.PermissionCompat;

import app.device2.HttpUtil;

public class AppGuardActivity extends BaseActivity
{
    /**
     * Set in onResume and cleared in onPause; countdownRunnable reaches the guard only through
     * this field, so clearing it ends the loop at its next run.
     */
    private static AppGuardActivity currentActivity = null;
    /**
     * Shared by all instances and created once in onCreate; the countdown posts itself on it.
     */
    private static Handler handler = null;
    /**
     * Non-null while the PIN dialog exists; touch tracking is then suspended and the countdown
     * switches to the 20-second idle check.
     */
    private AlertDialog pinDialog;
    /**
     * Wall-clock deadline in ms, set five seconds ahead in onResume.
     */
    private long countdownEnd = 0;
    private TextView timeoutMessage = null;
    /**
     * Time of the last key in the PIN dialog, or of its opening; reset to 0 when the dialog is
     * dismissed.
     */
    private long lastInteractionTime = 0;

    // Camera
    private CustomSurfaceView cameraSurfaceView;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * The surface from the holder callback; openCamera needs both it and cameraDevice before it
     * builds a preview.
     */
    private Surface previewSurface;

    /**
     * Stops and closes the session before the device, each in its own try so one failure still
     * lets the rest run. Clearing captureRequestBuilder lets a later openCamera build a fresh
     * session.
     */
    private void closeCamera() {
        // True on Android N or later for non-Motorola devices, or on O or later for any maker; the
        // same test gates openCamera, so on other devices nothing was opened.
        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && !Build.MANUFACTURER.equalsIgnoreCase("motorola") || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)))
        {
            if (captureSession != null) {
                try {
                    captureSession.stopRepeating(); // Stop any ongoing frame stream
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    captureSession.close(); // Close the capture session
                } catch (Exception e) {
                    e.printStackTrace();
                }
                captureSession = null;
            }

            if (cameraDevice != null) {
                try {
                    cameraDevice.close(); // Close the camera device
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cameraDevice = null;
            }

            if (previewSurface != null) {
                previewSurface = null;
            }

            if (captureRequestBuilder != null) {
                captureRequestBuilder = null;
            }
        }
    }

    /**
     * Runs the unlock state machine before normal dispatch, and every event still goes to super so
     * views get it. gestureState counts corners reached in order (0 to 4) and tapCount counts taps
     * in the bottom-right run. Any zone or timing that breaks the pattern resets gestureState,
     * tapCount and gestureTime to 0.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Wall-clock time, so it can be compared with gestureTime and stored in
        // lastInteractionTime and MediaPlayerActivity.lastActionTime.
        long motionEventTime = System.currentTimeMillis();
        // Only a press before a tap run sets the stored point; the later taps of the run must then
        // land within the radius of that spot.
        if (pinDialog == null && event.getActionMasked()==MotionEvent.ACTION_DOWN && tapCount == 0 ) {
            touchX = (int) event.getRawX();
            touchY = (int) event.getRawY();
        }
        else if (null == pinDialog && MotionEvent.ACTION_UP == event.getActionMasked())
        {
            // Decor view bounds in screen coordinates, to match the raw event coordinates used
            // below.
            final View decorView = getWindow().getDecorView();
            final int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            final int left = location[0];
            final int top = location[1];
            final int right = left + decorView.getWidth();
            final int bottom = top + decorView.getHeight();
            final int px = (int) event.getRawX();
            final int py = (int) event.getRawY();
            // Corner zones are one third of the view on each axis. For example, a 1080 px width
            // gives oneThirdHorizontal = 356.
            final int oneThirdHorizontal = (int) ((float) decorView.getWidth() * 0.33);
            final int oneThirdVertical = (int) ((float) decorView.getHeight() * 0.33);
            // tapRadiusSquared is a squared distance, compared against squared offsets so no square
            // root is needed. For example, a height of 1000 gives a radius of 30 px and
            // tapRadiusSquared = 900.
            final int tapRadiusSquared = (int) ((float) decorView.getHeight() * 0.03 * ((float) decorView.getHeight() *  0.03));
            // Left top corner
            if (px <= oneThirdHorizontal && px >= 0 && py <= oneThirdVertical && py >= 0)
            {
                // gestureTime is non-zero here only after bottom-right taps; in that case the
                // sweep may start only within 1.5 s of the last tap.
                if (gestureState == 0 && (gestureTime == 0 || motionEventTime - gestureTime < 1500))
                {
                    gestureState = 1;
                    gestureTime = motionEventTime;
                }
                else
                {
                    gestureState = 0;
                    tapCount = 0;
                    gestureTime = 0;
                }
            }
            // Right top corner
            else if (px >= right - oneThirdHorizontal && px <= right && py <= oneThirdVertical && py >= 0)
            {
                // Each later corner must follow the one before it in order and within 1500 ms of
                // it.
                if (gestureState == 1 && motionEventTime - gestureTime < 1500)
                {
                    gestureState = 2;
                    gestureTime = motionEventTime;
                }
                else
                {
                    gestureState = 0;
                    tapCount = 0;
                    gestureTime = 0;
                }
            }
            // Right bottom corner
            else if (px >= right - oneThirdHorizontal && px <= right && py >= bottom - oneThirdVertical && py <= bottom)
            {
                // Third corner of the sweep; if no sweep is in progress, this corner counts taps
                // instead.
                if (gestureState == 2 && motionEventTime - gestureTime < 1500)
                {
                    gestureState = 3;
                    gestureTime = motionEventTime;
                }
                else if (gestureState == 0 && (tapCount > 0 && motionEventTime - gestureTime < 700 || tapCount == 0))
                {
                    if (tapCount == 0) {
                        touchX = px;
                        touchY = py;
                        tapCount+=1;
                        gestureTime = motionEventTime;
                    }
                    else
                    {
                        // Squared offsets are compared with tapRadiusSquared. With 900, a tap 20
                        // px right and 20 px down gives 800 and counts, while 25 and 25 gives 1250
                        // and resets the run.
                        if ((px - touchX)*(px - touchX) + (py - touchY)*(py - touchY) < tapRadiusSquared)
                        {
                            tapCount+=1;
                            gestureTime = motionEventTime;
                        }
                        else
                        {
                            gestureState = 0;
                            tapCount = 0;
                            gestureTime = 0;                            
                        }
                    }
                }
                else
                {
                    gestureState = 0;
                    tapCount = 0;
                    gestureTime = 0;
                }
            }
            // Left bottom corner
            else if (px <= oneThirdHorizontal && px >= 0 && py >= bottom - oneThirdVertical && py <= bottom)
            {
                if (gestureState == 3 && motionEventTime - gestureTime < 1500)
                {
                    // Reaching state 4 completes the sweep, and the check below opens the dialog.
                    gestureState = 4;
                    gestureTime = motionEventTime;
                }
                else
                {
                    gestureState = 0;
                    tapCount = 0;
                    gestureTime = 0;
                }
            }
            // Center region: go home
            else if (px >= oneThirdHorizontal && px <= oneThirdHorizontal*2 && py >= oneThirdVertical && py <= oneThirdVertical*2)
            {
                // Clear flags
                gestureState = 0;
                tapCount = 0;
                gestureTime = 0;
                // Stamped before going home, in the same way as the countdown does when it times
                // out.
                MediaPlayerActivity.lastActionTime = motionEventTime;
                DeviceUtils.AppHelper.goHome(TheApp.getContext());
            }
            else
            {
                gestureState = 0;
                tapCount = 0;
                gestureTime = 0;
            }
            // Either unlock path opens the PIN dialog. The counters are cleared first so taps
            // after the dialog closes start a fresh gesture.
            if (gestureState == 4 || tapCount >= 5)
            {
                // Clear flags
                gestureState = 0;
                tapCount = 0;
                gestureTime = 0;

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.ui_Enter_PIN));
                final EditText pinInput = new EditText(this);
                // Numeric password input, so the typed digits are masked.
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setView(pinInput);
                // Compares the whole entered text with the stored PIN. A match sends the success
                // alert, deactivates the state machine if it is active, and finishes. A mismatch
                // shows a centered toast instead. The dialog is dismissed either way, which fires
                // onDismiss.
                builder.setPositiveButton(getString(R.string.ui_OK), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        try {
                            if (DeviceSettings.getPin().equals(pinInput.getText().toString()))
                            {
                                HttpUtil.sendAlert(System.currentTimeMillis(), "PinEnterSuccess");
                                if (StateMachineService.isActive()) StateMachineService.setActive(false);
                                finish();
                            }
                            else
                            {
                                final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            dialog.dismiss();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.ui_Cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      try
                      {
                          // Cancelling also dismisses, so onDismiss still clears pinDialog.
                          dialog.cancel();
                      }
                      catch (Exception ex)
                      {
                          ex.printStackTrace();
                      }
                    }
                });
                pinDialog = builder.create();
                // Clearing pinDialog resumes touch tracking and sends the countdown back to its
                // deadline branch. countdownEnd was set five seconds after resume, so once that
                // has passed, the next run goes home.
                pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pinDialog = null;
                        lastInteractionTime = 0;
                    }
                });
                // A synthetic press and release at the field's origin give the input the tap a
                // user would make, without one.
                pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                });
                // Checks the PIN as digits are typed, so no OK press is needed. Every key resets
                // the idle timer. The listener returns false, so the key still reaches the input.
                pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        lastInteractionTime = System.currentTimeMillis();
                        try
                        {
                            // Only the release of a top-row or numpad digit key triggers the
                            // check.
                            if (event.getAction() == KeyEvent.ACTION_UP && (((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||  (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))))
                            {
                                String pin = DeviceSettings.getPin();
                                String enteredPin = pinInput.getText().toString();
                                // Compares once the text is at least as long as the PIN. For
                                // example, with a four-digit PIN, releasing the fourth digit
                                // compares it, and a mismatch dismisses the dialog, clearing the
                                // entry.
                                if (enteredPin.length() >= pin.length()) {
                                    if (pin.equals(enteredPin)) {
                                        HttpUtil.sendAlert(System.currentTimeMillis(), "PinEnterSuccess");
                                        // Unlike the OK button, when the state machine is not
                                        // active this path moves the task to the back before
                                        // finishing.
                                        if (StateMachineService.isActive()) {
                                            StateMachineService.setActive(false);
                                        }
                                        else {
                                            moveTaskToBack(true);
                                        }
                                        finish();
                                    } else {
                                        final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        return false;
                    }
                });
                // Touches outside the dialog do not close it.
                pinDialog.setCanceledOnTouchOutside(false);
                // Opening the dialog starts the 20-second idle timer.
                lastInteractionTime = motionEventTime;
                pinDialog.show();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Goes home when the countdown runs out or the PIN dialog has been idle for 20 seconds
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // The guard is reached through the static field rather than the enclosing instance, so
            // a paused guard is never touched.
            if (currentActivity != null) {
                long actionTime = System.currentTimeMillis();
                if (currentActivity.pinDialog != null)
                {
                    // For example, with the last key at time t, the first run after t + 20000 ms
                    // dismisses the dialog and goes home.
                    if (actionTime > currentActivity.lastInteractionTime + 1000 * 20)
                    {
                        try
                        {
                            // Dismissing first lets onDismiss clear pinDialog and
                            // lastInteractionTime.
                            if (currentActivity.pinDialog.isShowing()) currentActivity.pinDialog.dismiss();
                            MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                            DeviceUtils.AppHelper.goHome(TheApp.getContext());
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    long timeLeft = countdownEnd - actionTime;
                    if (timeLeft <= 0)
                    {
                        MediaPlayerActivity.lastActionTime = actionTime;
                        DeviceUtils.AppHelper.goHome(TheApp.getContext());
                        // Returning skips the repost, so the loop ends once it has gone home.
                        return;
                    }
                    // Rounds up to whole seconds: 4200 ms left shows 5, 4000 shows 4 and 1 shows
                    // 1, so 0 is never shown before going home.
                    long remainingSeconds = (timeLeft + 999) / 1000;
                    timeoutMessage.setText(String.format("%d", remainingSeconds));
                }
                // Reposts after the dialog branch too, so the idle check keeps running while the
                // dialog is open.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Swallowing Back keeps the guard on screen. It can only be left by the gesture and PIN, the
     * center tap, the timeout or a pause.
     */
    @Override
    public void onBackPressed()
    {
        // Do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final int orientation = getResources().getConfiguration().orientation;
        // Picks the layout for the orientation at creation time.
        setContentView(orientation == Configuration.ORIENTATION_PORTRAIT?R.layout.activity_appguard:R.layout.activity_appguard_landscape);
        // Shows over the keyguard, dismisses it, turns the screen on, and keeps the screen on and
        // fullscreen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (handler == null) handler = new Handler();
        // Locks the activity to its current orientation, including the reverse variants.
        applyOrientation(AppGuardActivity.this);
        timeoutMessage = findViewById(R.id.tvMessageTimeOut);
        final ImageView imageView = findViewById(R.id.imageView);
        try
        {
            File serverFile = null;
            FileInputStream fis = null;
            FileDescriptor fd = null;
            // A downloaded guard image for this orientation is preferred; if none is found or it
            // can't be opened, the bundled drawable below is used.
            final File downloadDir = DownloadUploadService.getDownloadDir(AppGuardActivity.this, StateMachineService.getServerAddress());
            serverFile = DownloadUploadService.resolveCacheFile(downloadDir, "appguardscr", orientation == Configuration.ORIENTATION_PORTRAIT?"portrait":"landscape");
            if (serverFile != null)
            {
                try
                {
                    fis = new FileInputStream(serverFile);
                    fd = fis.getFD();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            if (fis != null && fd != null)
            {
                // Two-pass decode: the first pass reads only the bounds, and the second decodes
                // sampled down toward the screen size. decodeFileDescriptor leaves the descriptor
                // position unchanged, so the same fd serves both passes.
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, options);
                options.inJustDecodeBounds = false;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                options.inSampleSize = MediaPlayerActivity.calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
                Bitmap original = BitmapFactory.decodeFileDescriptor(fd, null, options);
                fis.close();
                imageView.setImageBitmap(original);
            }
            else
            {
                // The first drawable pair is used when face detection is on and the device passes
                // the camera test; otherwise the pair ending in _f is used.
                int resourceId = DeviceSettings.getFaceDetection() > 0 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?(orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.appguard_portrait : R.drawable.appguard_landscape):(orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.appguard_portrait_f : R.drawable.appguard_landscape_f);
                imageView.setImageResource(resourceId);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The same drawable choice applies when anything above throws.
            int resourceId = DeviceSettings.getFaceDetection() > 0 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?(orientation == Configuration.ORIENTATION_PORTRAIT?R.drawable.appguard_portrait:R.drawable.appguard_landscape):(orientation == Configuration.ORIENTATION_PORTRAIT?R.drawable.appguard_portrait_f:R.drawable.appguard_landscape_f);
            imageView.setImageResource(resourceId);
        }
        // Init surface
        cameraSurfaceView = findViewById(R.id.cameraSurface);
        // Camera capture surface
        if (DeviceSettings.getFaceDetection() > 0 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
        {
            // The preview surface is shown only when openCamera will actually use it.
            cameraSurfaceView.setVisibility(View.VISIBLE);
            cameraSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    previewSurface = holder.getSurface();
                    if (cameraDevice != null) openCamera();
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Clearing the surface keeps openCamera from building a session on a destroyed
                    // surface.
                    previewSurface = null;
                }
            });
        }
        else
        {
            cameraSurfaceView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
        handleConfigurationChange(config, this, AppGuardActivity.class, false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The activity finishes on every pause, so the guard never lingers in the background.
        // Clearing currentActivity and removing this guard's countdown stop the countdown loop.
        currentActivity = null;
        handler.removeCallbacks(countdownRunnable);
        closeCamera();
        finish();
    }

    /**
     * currentActivity is set before the runnable is posted, because the runnable does nothing
     * while it is null.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        currentActivity = this;
        openCamera();
        // The first run, about a second later, sees just under 4000 ms left and shows 4. It then
        // shows 3, 2 and 1, and the run after that goes home.
        countdownEnd = System.currentTimeMillis() + 1000 * 5;
        handler.postDelayed(countdownRunnable, 1 * 1000);
    }

    /**
     * The repeating preview request takes this callback, but its results are not used.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }
    };

    /**************************************************************** GESTURE DETECTOR ********************************************************************/
    private int gestureState = 0;
    /**
     * Taps in the current bottom-right run; five open the PIN dialog.
     */
    private int tapCount = 0;
    /**
     * touchX and touchY hold the point that later taps in a run must stay near.
     */
    private int touchX = 0;
    private int touchY = 0;
    /**
     * Time of the last accepted step; 0 when no gesture is under way.
     */
    private long gestureTime = 0;

    /**
     * Maps the configuration and rotation to a fixed requested orientation. For example, portrait
     * at ROTATION_180 gives reverse portrait, and landscape at ROTATION_270 gives reverse
     * landscape.
     */
    private static void applyOrientation(Activity activity)
    {
        final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final int orientation = activity.getResources().getConfiguration().orientation;
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                activity.setRequestedOrientation((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                activity.setRequestedOrientation((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * Works in two stages and is safe to call repeatedly. With no device, it starts an
     * asynchronous open whose onOpened calls back here. Once both the device and the surface exist
     * and no builder is set, it builds the preview session. A typical sequence is onResume, then
     * surfaceCreated or onOpened, and finally the preview.
     */
    private void openCamera()
    {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Build.MANUFACTURER.equalsIgnoreCase("motorola") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
        {
            // Face detection off means no camera and no preview.
            if (DeviceSettings.getFaceDetection() < 1) return;
            // Camera initialization
            if (null == cameraDevice)
            {
                try
                {
                    CameraManager cameraManager = (CameraManager) TheApp.getContext().getSystemService(Context.CAMERA_SERVICE);
                    String[] idList = cameraManager.getCameraIdList();
                    String cameraId = null;
                    if (idList.length > 0)
                    {
                        // The first front-facing camera is preferred, falling back to the first id
                        // listed.
                        for (int i = 0; i < idList.length; i++) {
                            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(idList[i]);
                            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                                cameraId = idList[i];
                                break;
                            }
                        }
                        if (cameraId == null)
                            cameraId = idList[0];
                    }
                    // Without the camera permission nothing opens, so the preview never starts.
                    if (null != cameraId && PermissionCompat.checkSelfPermission(TheApp.getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    {
                        // A null handler delivers these callbacks on the calling thread's looper.
                        cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                            @Override
                            public void onOpened(CameraDevice device) {
                                // A guard that paused before the open completed has released the
                                // camera already, so the device is closed at once.
                                if (isFinishing()) {
                                    device.close();
                                    return;
                                }
                                cameraDevice = device;
                                // If surface is already available, start the preview
                                if (previewSurface != null) {
                                    // cameraDevice is set now, so this call goes straight to the
                                    // preview stage.
                                    openCamera();
                                }
                            }

                            @Override
                            public void onDisconnected(CameraDevice device) {
                            }

                            @Override
                            public void onError(CameraDevice device, int error) {
                                // The device in error is closed, and clearing it lets the next
                                // resume try to open it again.
                                device.close();
                                // The device in error is closed, and clearing the field lets the
                                // next resume open it again.
                                cameraDevice = null;
                            }
                        }, null);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            // A non-null builder means a session was already requested, which prevents a second
            // one; it stays set until closeCamera or a configure failure.
            if (cameraDevice != null && previewSurface != null && captureRequestBuilder == null) {
                try {
                    Log.e("CAMERA", "initCamera()");
                    // Set up CaptureRequest
                    captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    captureRequestBuilder.addTarget(previewSurface);
                    // Set control and AF modes
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO); // Auto mode
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO); // Auto focus
                    // The session has a single output, the preview surface.
                    cameraDevice.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            Log.e("CAMERA", "onConfigured()");
                            captureSession = session;
                            try {
                                // Streams frames to the surface until closeCamera calls
                                // stopRepeating.
                                captureSession.setRepeatingRequest(captureRequestBuilder.build(), captureCallback, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            Log.e("CAMERA", "onConfigureFailed()");
                            // Clearing the builder lets a later call retry the session.
                            captureRequestBuilder = null;
                        }
                    }, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
