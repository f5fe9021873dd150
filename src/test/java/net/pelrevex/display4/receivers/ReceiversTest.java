/*
 * Robolectric tests that send system broadcasts to the app's receivers and check what follows:
 * which services start, which activity opens, the lock-task packages, the wake lock and the log.
 * Each test starts from cleared preferences, sends a broadcast, idles the main looper so the
 * receivers run, then reads the started intents off the shadow application. Two tests poll real
 * time for up to three seconds because the state they wait for is not yet reached when the main
 * looper goes idle.
 */
package net.pelrevex.display4.receivers;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.services.DownloadUploadService;
import net.pelrevex.display4.services.SettingsLoaderService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.display4.services.WakeUpListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Application app;
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears stored preferences before every test so that state written by one test cannot
        // change the outcome of another.
        PreferenceStore.clearAll(app);
        admin = new ComponentName(app, AdminModeReceiver.class);
        dpm = (DevicePolicyManager) app.getSystemService(Application.DEVICE_POLICY_SERVICE);
    }

    /**
     * Drains the shadow's queue of started services in start order, so a later call sees only
     * services started since; assertions compare the whole ordered list and fail on any extra or
     * missing start.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            names.add(intent.getComponent().getClassName());
        return names;
    }

    @Test
    public void enablingTheAdminAsDeviceOwnerPinsTheAppAndStartsTheStateMachine() throws Exception {
        // The receiver is made both active admin and device owner before the enabled broadcast is
        // sent to it.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        // Polls every 20 ms for at most 3000 ms, since settings initialization is not complete
        // when idleMainLooper returns.
        long end = System.currentTimeMillis() + 3000;
        while (!DeviceSettings.isInitialized() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(DeviceSettings.isInitialized());
        // The lock-task packages must be exactly this app's package.
        assertEquals(Arrays.asList(app.getPackageName()), Arrays.asList(dpm.getLockTaskPackages(admin)));
        assertEquals(Arrays.asList(StateMachineService.class.getName()), startedServices());
    }

    @Test
    public void powerChangesWakeTheListenerWhichBringsTheAppBack() throws Exception {
        DeviceSettings.setSetupCompleted(true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        ShadowLooper.idleMainLooper();
        // The first started service must be the wake-up listener, carrying the power action, while
        // the wake lock taken for it is still held.
        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(WakeUpListenerService.class.getName(), wake.getComponent().getClassName());
        assertEquals(Intent.ACTION_POWER_CONNECTED, wake.getAction());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Runs the listener by hand with start id 1; the test then waits for the wake lock to be
        // released and expects exactly three services, in this order.
        Robolectric.buildService(WakeUpListenerService.class, wake).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 3000;
        while (lock.isHeld() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertFalse(lock.isHeld());
        assertEquals(Arrays.asList(StateMachineService.class.getName(), SettingsLoaderService.class.getName(), DownloadUploadService.class.getName()),
                startedServices());
    }

    @Test
    public void networkAndUserPresentOnlyLogFromAndroidO() {
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        // Neither broadcast may start a service; the receivers only log under the "pelrevex" tag.
        assertNull(shadowOf(app).getNextStartedService());
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pelrevex"))
            logged.add(item.msg);
        assertTrue(logged.containsAll(Arrays.asList("NetworkReceiver.onReceive", "UserPresentReceiver.onReceive")));
    }

    @Test
    public void bootStartsTheAppForAReboot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The default false means a missing "reboot" extra fails the test.
        assertTrue(started.getBooleanExtra("reboot", false));
    }
}
