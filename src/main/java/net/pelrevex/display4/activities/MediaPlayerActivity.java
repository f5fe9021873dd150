package net.pelrevex.display4.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.base.BaseActivity;
import app.device.DeviceSettings;
import app.logging.PrefsManager;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.services.DownloadUploadService;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

/**
 * Plays the current campaign's downloaded media full screen: the images and videos of its content
 * directory in name order, each image for IMAGE_MS, each video to its end, over and over. It
 * leaves when the campaign ends. pollTask (started once by MainActivity on handler) brings it
 * back whenever it is due.
 */
public class MediaPlayerActivity extends BaseActivity {

    private static final long POLL_MS = 1000;
    private static final long IMAGE_MS = 10000;
    private static final long RETRY_MS = 1000;
    // A launch not yet shown is not repeated within this time.
    private static final long LAUNCH_GRACE_MS = 3000;

    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "webm", "mkv", "m4v");

    public static Handler handler;
    // The last user action (touch, key, guard action), which puts off the player's return.
    public static volatile long lastActionTime = 0;
    // When the player last went to the background.
    public static volatile long lastPauseCheckTime = 0;
    // active: the player is in front; created: it exists, in front or behind.
    public static volatile boolean active = false;
    public static volatile boolean created = false;
    // The player's frame size, kept by its CustomFrameLayout.
    public static volatile boolean sizeChanged = false;
    public static volatile int screenWidth = 0;
    public static volatile int screenHeight = 0;

    private static volatile long launchTime = 0;

    public static final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            try {
                launchIfDue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (handler != null) {
                handler.removeCallbacks(this);
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final List<File> playlist = new ArrayList<>();
    private int index = -1;
    private int campaignId = 0;
    private ImageView imageView;
    private VideoView videoView;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!StateMachineService.isCampaignActive()) {
                finish();
                return;
            }
            if (StateMachineService.getCurrentCampaignId() != campaignId) {
                restart();
            } else if (sizeChanged) {
                sizeChanged = false;
                // An image is decoded again for the new size; a video scales itself.
                if (index >= 0 && index < playlist.size() && imageView.getVisibility() == View.VISIBLE) {
                    showImage(playlist.get(index));
                }
            }
            uiHandler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Starts the player when a campaign with media is running, nothing pauses it, media are
     * wanted and no user action came within the idle timeout (under a player or display lock it
     * comes back at once).
     */
    public static void launchIfDue() {
        long now = System.currentTimeMillis();
        if (active || !StateMachineService.isCampaignActive() || StateMachineService.isPaused() || DeviceSettings.isNomedia()) {
            return;
        }
        if (now >= launchTime && now - launchTime < LAUNCH_GRACE_MS) {
            return;
        }
        boolean locked = StateMachineService.isPlayerLocked() || StateMachineService.isDisplayLocked();
        long idle = DeviceSettings.getIdleTimeout() * 1000L;
        if (!locked && lastActionTime != 0 && now >= lastActionTime && now - lastActionTime < idle) {
            return;
        }
        Context context = TheApp.getInstance();
        if (listMedia(context, StateMachineService.getCurrentCampaignId()).isEmpty()) {
            return;
        }
        launchTime = now;
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    // Touch or hold activity seen by the sensors (any thread): the idle time starts again.
    public static void onScreenTimeout(long now) {
        lastActionTime = now;
    }

    /**
     * The file URL of the entry of dir called name, with or without an extension; null when there
     * is none.
     */
    public static String toFileUrl(File dir, String name) {
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().equals(name) || file.getName().startsWith(name + ".")) {
                    return Uri.fromFile(file).toString();
                }
            }
        }
        return null;
    }

    /**
     * The largest power of two to divide the bitmap's sides by that still leaves both at least the
     * requested size (1 when either requested side is unknown).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            int halfWidth = options.outWidth / 2;
            int halfHeight = options.outHeight / 2;
            while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isVideo(File file) {
        return VIDEO_TYPES.contains(extension(file));
    }

    // The images and videos at the top of the campaign's content directory, in name order.
    private static List<File> listMedia(Context context, int id) {
        List<File> media = new ArrayList<>();
        File[] files = (id > 0) ? DownloadUploadService.getContentDir(context, id).listFiles() : null;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String type = extension(file);
                if (file.isFile() && (IMAGE_TYPES.contains(type) || VIDEO_TYPES.contains(type))) {
                    media.add(file);
                }
            }
        }
        return media;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_media_player);
        imageView = findViewById(R.id.playerImage);
        videoView = findViewById(R.id.playerVideo);
        videoView.setOnCompletionListener(mp -> showNext());
        videoView.setOnErrorListener((mp, what, extra) -> {
            uiHandler.postDelayed(next, RETRY_MS);
            return true;
        });
        videoView.setOnPreparedListener(mp -> {
            CampaignPreferencesV4 campaign = PrefsManager.getInstance().getCampaignV4(this).get(campaignId);
            if (campaign == null || !campaign.getEnableMediaAudio()) {
                mp.setVolume(0f, 0f);
            }
        });
        created = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        restart();
        uiHandler.postDelayed(tick, POLL_MS);
        // The campaign's HTML overlay shows over the player while it plays.
        SensorService.setWebOverlayVisible(true);
    }

    @Override
    protected void onPause() {
        active = false;
        SensorService.setWebOverlayVisible(false);
        lastPauseCheckTime = System.currentTimeMillis();
        uiHandler.removeCallbacks(tick);
        uiHandler.removeCallbacks(next);
        videoView.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        created = false;
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastActionTime = System.currentTimeMillis();
        return super.dispatchTouchEvent(ev);
    }

    // Takes the current campaign's media from the start.
    private void restart() {
        campaignId = StateMachineService.getCurrentCampaignId();
        playlist.clear();
        playlist.addAll(listMedia(this, campaignId));
        index = -1;
        showNext();
    }

    private void showNext() {
        uiHandler.removeCallbacks(next);
        if (playlist.isEmpty()) {
            finish();
            return;
        }
        index = (index + 1) % playlist.size();
        File file = playlist.get(index);
        if (isVideo(file)) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoURI(Uri.fromFile(file));
            videoView.start();
        } else {
            videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            showImage(file);
            uiHandler.postDelayed(next, IMAGE_MS);
        }
    }

    private void showImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, screenWidth, screenHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // An unreadable file is passed over.
            uiHandler.removeCallbacks(next);
            uiHandler.postDelayed(next, RETRY_MS);
        }
    }
}
