/*
 * Tests ForegroundActivityService, the accessibility service that watches which window comes to
 * the front, by feeding it window-state events directly. With the state machine armed, windows
 * named in the back and home settings are left at once through global actions, and with a campaign
 * running, a system UI window makes it broadcast ACTION_CLOSE_SYSTEM_DIALOGS. The second test
 * checks that connecting after setup marks the service connected and starts StateMachineService.
 */
package net.pelrevex.display4.services;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Intent;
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

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import app.logging.PrefsManager;
import net.pelrevex.display4.data.CampaignPreferencesV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForegroundActivityServiceTest {

    private Application app;
    private ServiceController<ForegroundActivityService> watcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        // The cached PrefsManager is dropped together with the cleared preferences.
        PrefsManager.clearInstance();
        watcher = Robolectric.buildService(ForegroundActivityService.class).create();
    }

    @After
    public void tearDown() {
        // Every test built the watcher in setUp, so it is always interrupted here.
        watcher.get().onInterrupt();
        StateMachineService.setCampaignActive(false);
        StateMachineService.setArmed(false);
    }

    private void front(String pkg, String cls) {
        // A window-state change carrying the given package and class, the event type the service
        // reacts to.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        watcher.get().onAccessibilityEvent(event);
    }

    @Test
    public void listedWindowsAreLeftAtOnceAndSystemDialogsClosedUnderThePlayerLock() throws Exception {
        ServiceController<StateMachineService> machine = Robolectric.buildService(StateMachineService.class).create();
        try {
            StateMachineService.setArmed(true);
            DeviceSettings.setAglActionBack("com.shop.game");
            DeviceSettings.setAglActionHome("com.shop.store/!com.shop.store.Main");
            // The settings are in place before connecting, so the service has them from its first
            // event on.
            watcher.get().onServiceConnected();

            front("com.shop.game", "com.shop.game.Level");
            front("com.shop.store", "com.shop.store.Main");
            front("com.shop.store", "com.shop.store.Cart");
            // Of the three windows, the game gets BACK and exactly one store window gets HOME.
            assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
                    shadowOf(watcher.get()).getGlobalActionsPerformed());
            // Right after the window that was left, no current package is recorded.
            assertEquals("", ForegroundActivityService.getCurrentPackage());
            front("com.shop.store", "com.shop.store.Main");
            // The store's Main window shown again becomes the current package.
            assertEquals("com.shop.store", ForegroundActivityService.getCurrentPackage());

            ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
            campaigns.put(3, CampaignPreferencesV4.fromJson(new JSONObject().put("CampaignID", 3).put("Active", true).put("DefaultCampaign", true)));
            PrefsManager.getInstance().saveCampaigns(campaigns, app);
            // After the save, the reset makes campaign 3 the campaign that is running.
            StateMachineService.resetCampaign();
            StateMachineService.setCampaignActive(true);
            front("com.android.systemui", "android.widget.FrameLayout");
            // The most recent broadcast the app has sent.
            Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, last.getAction());
        } finally {
            machine.destroy();
        }
    }

    @Test
    public void connectingAfterTheSetupStartsTheStateMachine() {
        DeviceSettings.setSetupCompleted(true);
        // Setup is already marked complete when the service connects.
        watcher.get().onServiceConnected();
        assertTrue(ForegroundActivityService.connected);
        assertEquals(StateMachineService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
