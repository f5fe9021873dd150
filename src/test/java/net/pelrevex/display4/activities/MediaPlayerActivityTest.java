/*
 * Tests the media player against a campaign saved with ID 5 and a content folder holding two small
 * PNG images, an empty MP4 and a text file. The activity is expected to show each file in name
 * order and to record the time of the last touch. It is expected to close once the campaign is no
 * longer active. Every test starts from cleared preferences and a reset campaign state, and it
 * shares the static lastActionTime and handler with the player, so the setup and teardown reset
 * both.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import app.device.PreferenceStore;
import app.logging.PrefsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.services.DownloadUploadService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The player: the current campaign's downloaded media in turn, touches, and the end of the campaign. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

    private Application app;

    @Before
    public void campaignWithMedia() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        PrefsManager.clearInstance();
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
        // The campaign is active, the default one and allows media to be interrupted, so the
        // player has a campaign to play when it opens.
        campaigns.put(5, CampaignPreferencesV4.fromJson(new JSONObject().put("CampaignID", 5).put("Active", true).put("DefaultCampaign", true).put("AllowMediaInterupt", true)));
        PrefsManager.getInstance().saveCampaigns(campaigns, app);
        File dir = DownloadUploadService.getContentDir(app, 5);
        dir.mkdirs();
        // Names 1.png, 2.mp4 and 3.png fix the order of play that the display test checks: image,
        // video, image.
        for (String name : new String[] {"1.png", "3.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        new File(dir, "2.mp4").createNewFile();
        // A file that is neither image nor video sits next to the media.
        new File(dir, "notes.txt").createNewFile();
        StateMachineService.resetCampaign();
        StateMachineService.setCampaignActive(true);
        // lastActionTime is static and outlives each test, so it is cleared here.
        MediaPlayerActivity.lastActionTime = 0;
    }

    @After
    public void endCampaign() {
        StateMachineService.setCampaignActive(false);
        // The static handler would otherwise carry this test's posted poll task into the next
        // test.
        MediaPlayerActivity.handler = null;
    }

    @Test
    public void pollStartsThePlayerWhenNoOneTouchedTheScreenLately() {
        MediaPlayerActivity.handler = new Handler(Looper.getMainLooper());
        MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
        MediaPlayerActivity.handler.post(MediaPlayerActivity.pollTask);
        // The screen was touched just now, so the first run of the poll must not open the player.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Moving the last touch 11 s into the past makes the screen idle. Advancing the looper by
        // 1 s must then be enough for the poll to run again and start the player.
        MediaPlayerActivity.lastActionTime -= 11000;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);

        assertEquals(MediaPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheImagesAndVideosInTurnAndLeavesWhenTheCampaignEnds() {
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        ImageView image = player.findViewById(R.id.playerImage);
        VideoView video = player.findViewById(R.id.playerVideo);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // Ten seconds of looper time ends the first image and moves on to 2.mp4, the second file
        // by name.
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, image.getVisibility());
        // The URI ends with the content folder of campaign 5, so the video is read from the folder
        // getContentDir gave the setup.
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/content/5/2.mp4"));

        // Completing the video by hand moves play on to 3.png.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, image.getVisibility());

        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A touch must update lastActionTime to the current wall-clock time, within one second.
        assertTrue(System.currentTimeMillis() - MediaPlayerActivity.lastActionTime < 1000);

        StateMachineService.setCampaignActive(false);
        // Once the campaign is inactive, the player must notice within one second of looper time
        // and finish.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(player.isFinishing());
    }
}
