/*
 * Robolectric tests for AppGuardService with an armed StateMachineService, each checking how the
 * guard reacts to whatever is in front. With the player lock on, another app brings
 * MediaPlayerActivity back; in interactive hold mode, the launcher coming up puts the machine on
 * hold; a blocked app that shows up in the usage stats is covered by AppGuardActivity. Foreground
 * windows are fed in through ForegroundActivityService's accessibility callbacks, and the running
 * campaign is set up through the saved campaign list plus a file in its content directory.
 * tearDown resets the static state of the state machine and of MediaPlayerActivity, because it
 * would otherwise carry over to the next test.
 */
package net.pelrevex.display4.services;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import app.logging.PrefsManager;
import net.pelrevex.display4.activities.AppGuardActivity;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.data.CampaignPreferencesV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppGuardServiceTest {

    private Application app;
    private ServiceController<StateMachineService> machine;
    private ServiceController<ForegroundActivityService> watcher;
    private ServiceController<AppGuardService> guard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        // The cached PrefsManager is dropped together with the cleared preferences.
        PrefsManager.clearInstance();
        machine = Robolectric.buildService(StateMachineService.class).create();
        // Every test here runs with the machine armed.
        StateMachineService.setArmed(true);
    }

    @After
    public void tearDown() {
        if (guard != null)
            guard.destroy();
        if (watcher != null)
            watcher.get().onInterrupt();
        machine.destroy();
        StateMachineService.setCampaignActive(false);
        StateMachineService.setArmed(false);
        // MediaPlayerActivity's static fields keep their values between tests unless they are
        // reset here.
        MediaPlayerActivity.created = false;
        MediaPlayerActivity.lastPauseCheckTime = MediaPlayerActivity.lastActionTime = 0;
    }

    // The campaign running now, with its media downloaded.
    private void campaign(JSONObject settings) throws Exception {
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
        // Campaign 3, active and default, built from the caller's settings with those three keys
        // added.
        campaigns.put(3, CampaignPreferencesV4.fromJson(settings.put("CampaignID", 3).put("Active", true).put("DefaultCampaign", true)));
        PrefsManager.getInstance().saveCampaigns(campaigns, app);
        File dir = DownloadUploadService.getContentDir(app, 3);
        dir.mkdirs();
        // The content directory gets a single one-byte file, a.png.
        Files.write(new File(dir, "a.png").toPath(), new byte[]{1});
        // The reset runs after saveCampaigns, so the state machine starts over from a list that
        // now holds campaign 3.
        StateMachineService.resetCampaign();
        StateMachineService.setCampaignActive(true);
    }

    private void guard() {
        guard = Robolectric.buildService(AppGuardService.class).create().startCommand(0, 1);
    }

    // A window of another app comes to the front, as the accessibility service reports it.
    private void front(String pkg, String cls) {
        // The accessibility service is built and connected on the first call only; later calls
        // reuse it.
        if (watcher == null) {
            watcher = Robolectric.buildService(ForegroundActivityService.class).create();
            watcher.get().onServiceConnected();
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        watcher.get().onAccessibilityEvent(event);
    }

    /**
     * Drains the main looper and takes the next started activity every 20 ms.
     * getNextStartedActivity consumes the intent, and on timeout null comes back, so the caller's
     * getComponent throws and the test fails.
     */
    private Intent nextActivity(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null)
                return started;
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Unlike nextActivity, this does not idle the main looper, so the condition must be changed by
     * work that does not wait on it.
     */
    private boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void anotherAppUnderThePlayerLockBringsThePlayerBack() throws Exception {
        // With AllowMediaInterupt false, the player lock is on.
        campaign(new JSONObject().put("AllowMediaInterupt", false));
        guard();
        front("com.shop.game", "com.shop.game.Main");
        Intent started = nextActivity(3000);
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theLauncherComingUpInInteractiveHoldModeIsAHold() throws Exception {
        // The settings that put the campaign into interactive hold mode.
        campaign(new JSONObject().put("AllowMediaInterupt", true).put("TouchEnabled", true).put("LiftAction", "1"));
        // the device's home app
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.shop.launcher";
        // Registering the home app lets the package manager resolve the launcher by its HOME
        // category.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        // the player was just sent behind
        MediaPlayerActivity.created = true;
        MediaPlayerActivity.lastPauseCheckTime = System.currentTimeMillis();
        guard();
        front("com.shop.launcher", "com.shop.launcher.Home");
        // Seeing the launcher in front while the player has just been sent behind puts the state
        // machine on hold.
        assertTrue(waitFor(3000, StateMachineService::isOnHold));
    }

    @Test
    public void aBlockedAppSeenInTheUsageStatsIsCoveredByAppGuardActivity() throws Exception {
        DeviceSettings.setAppGuardLockedSettings(true);
        // Semicolon-separated list of the packages the locked settings block.
        DeviceSettings.setAglSettings("com.android.vending;com.android.settings");
        long now = System.currentTimeMillis();
        // A daily usage entry for com.android.settings, last used now within a 5 s window.
        shadowOf((UsageStatsManager) app.getSystemService(Application.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.android.settings")
                        .setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        guard();
        Intent started = nextActivity(3000);
        assertEquals(AppGuardActivity.class.getName(), started.getComponent().getClassName());
        // Masks the flags so that only these two are compared; both must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
