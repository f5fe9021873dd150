/*
 * The camera opens only when the preview surface exists and the camera permission is held, so
 * onResume, surfaceCreated and a granted permission request each try to start it, while onPause
 * and surfaceDestroyed stop it. The busy flag lets only one preview frame at a time be queued to
 * the detector on the worker thread. Detections are posted to the UI thread before run() is
 * called. On destroy the detector is released on the worker before its looper quits.
 */
package app.monitor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import app.base.BaseActivity;
import app.compat.PermissionCompat;
import request.PermissionRequests;

import net.pelrevex.display4.core.BarcodeGraphic;
import net.pelrevex.display4.core.BarcodeTrackerFactory;
import net.pelrevex.display4.core.BarcodeTracker;
import net.pelrevex.display4.core.GraphicOverlay;
import net.pelrevex.displaypro.R;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * A camera screen that reads codes: each preview frame goes to the barcode detector on a worker
 * thread, the tracked codes are drawn over the preview, and each newly seen code is put in
 * detections.lastCode and handed to the subclass's run() on the UI thread.
 */
public abstract class BaseScannerActivity extends BaseActivity
        implements Runnable, BarcodeTracker.BarcodeUpdateListener, SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * This code differs from the 1020 location code, so results for other codes fall through to
     * BaseActivity.
     */
    private static final int CAMERA_REQUEST = 1030;

    /** The last code read: lastCode holds the code's text. */
    public static class LastDetection {
        public volatile String lastCode = "";
    }

    protected final LastDetection detections = new LastDetection();

    private SurfaceView preview;
    private GraphicOverlay<BarcodeGraphic> overlay;
    private BarcodeDetector detector;
    private HandlerThread worker;
    private Handler workerHandler;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private boolean surfaceReady = false;
    /**
     * It is set where preview frames arrive and cleared on the worker, hence volatile.
     */
    private volatile boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scanner);
        preview = findViewById(R.id.scannerPreview);
        overlay = findViewById(R.id.scannerOverlay);
        detector = new BarcodeDetector();
        // This screen is passed in as the BarcodeUpdateListener, which is how onBarcodeDetected is
        // reached.
        detector.setProcessor(new MultiProcessor<>(new BarcodeTrackerFactory(overlay, this)));
        worker = new HandlerThread("scanner");
        worker.start();
        workerHandler = new Handler(worker.getLooper());
        preview.getHolder().addCallback(this);
        // Without the permission, the camera waits for onRequestPermissionsResult to grant it.
        if (!hasCamera()) {
            PermissionRequests.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCamera()) {
            startCamera();
        }
    }

    private boolean hasCamera() {
        return PermissionCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        stopCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Posting the release queues it behind any frame already waiting, and quitSafely still
        // runs tasks that are already queued, so the detector is not released mid-frame.
        workerHandler.post(detector::release);
        worker.quitSafely();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Opens the back camera (else the first) once the preview surface exists.
    private void startCamera() {
        // onResume and surfaceCreated can both fire, and this guard stops a second open.
        if (camera != null || !surfaceReady) {
            return;
        }
        try {
            // If no camera faces back, id stays 0 and the first camera is used.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            // This is read again for the chosen id, because after a loop with no match, info holds
            // the last camera's details.
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            int[] degrees = {0, 90, 180, 270};
            // Example: a back camera with orientation 90 on a display rotated 90 degrees gives
            // (90-90+360)%360 = 0. A front camera with orientation 270 at rotation 0 is mirrored,
            // giving (360-270)%360 = 90.
            int display = degrees[getWindowManager().getDefaultDisplay().getRotation() & 3];
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + display) % 360) % 360
                    : (info.orientation - display + 360) % 360);
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            overlay.setCameraInfo(previewWidth, previewHeight, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : 0);
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure part-way releases anything opened and resets camera to null, so a later
            // call can retry.
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            try {
                // The callback is cleared first so that no frame arrives for a released camera.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This is set to null even if release threw, so that startCamera may open again.
            camera = null;
        }
    }

    // A frame arriving while the previous one is still being read is dropped.
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (busy || data == null) {
            return;
        }
        busy = true;
        // The sizes are copied now, so the queued task uses the dimensions that match this frame
        // even if the camera restarts.
        final int width = previewWidth;
        final int height = previewHeight;
        workerHandler.post(() -> {
            try {
                // The preview is NV21: its first width x height bytes are the luminance plane.
                detector.receiveFrame(new Frame(data, width, height));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Clearing this in finally lets frames flow again even after a detector error.
                busy = false;
            }
        });
    }

    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        runOnUiThread(() -> {
            // A detection that lands after finish() is dropped instead of reaching run().
            if (!isFinishing()) {
                detections.lastCode = barcode.rawValue;
                run();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (hasCamera()) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera must stop before its surface disappears.
        surfaceReady = false;
        stopCamera();
    }
}
