/*
 * Runs SettingsLoaderService against a local BackendServer that serves the example data copied
 * into a temporary folder. The test marks a sync as asked in MainActivity, starts the service and
 * waits until the service clears syncStartedAt. It then checks that the configs, campaigns, media,
 * work times, cache files and time zone were stored and applied as served, and compares them with
 * what the backend received in its getconfig and status requests.
 */
package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.TimeZone;

import app.device.DeviceSettings;
import app.logging.PrefsManager;
import backend.BackendServer;

import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.data.CampaignPreferencesV4;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoaderServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void askedSyncStoresAndAppliesTheConfigSavesCampaignsAndReleasesTheFlags() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The example data must be in the folder before the server starts on it.
        BackendServer.copyExample(folder.getRoot());
        BackendServer backend = BackendServer.start(folder.getRoot());
        ServiceController<SettingsLoaderService> service = Robolectric.buildService(SettingsLoaderService.class);
        try {
            // A sync counts as asked: not finished, with a start time set, as the status screen
            // leaves it.
            MainActivity.syncFinished = false;
            MainActivity.syncStartedAt = System.currentTimeMillis();
            service.create().startCommand(0, 1);
            // Waits up to 400 x 50 ms, 20 s, for the service to reset the start time.
            for (int i = 0; i < 400 && MainActivity.syncStartedAt != 0; i++) Thread.sleep(50);
            assertEquals(0, MainActivity.syncStartedAt);
            assertTrue(MainActivity.syncFinished);

            // configs: stored under the server's versions and applied (no sensor peers: DN)
            assertEquals(1, DeviceSettings.getConfigVerDn());
            assertEquals("2468", DeviceSettings.getPin());
            assertEquals(20, DeviceSettings.getIdleTimeout());
            assertEquals(5, DeviceSettings.getApiFreqWt());
            // The request went out with VER_DN 0, the version held before this sync.
            assertEquals(0, backend.received("getconfig").get(0).getJSONObject("BODY").getInt("VER_DN"));
            File files = DownloadUploadService.getDownloadDir(app, StateMachineService.getServerAddress());
            // The guard-screen file for portrait must have been downloaded into the server's
            // download directory.
            assertTrue(DownloadUploadService.resolveCacheFile(files, "appguardscr", "portrait").isFile());

            Map<Integer, CampaignPreferencesV4> campaigns = PrefsManager.getInstance().getCampaignV4(app);
            assertEquals(2, campaigns.size());
            assertEquals("pelrevex/api/?_op=getmedia&id=1", campaigns.get(1).getMediaServerURL());
            assertTrue(campaigns.get(1).getDefaultCampaign());
            assertEquals(2, PrefsManager.getInstance().getCampaignMediaV4(app).size());
            assertEquals("08:00", PrefsManager.getInstance().getWorktimes(app).get(0).getStartTime());

            JSONObject status = backend.received("status").get(0);
            assertTrue(DeviceSettings.isServerTimeReceived());
            TimeZone zone = TimeZone.getTimeZone(status.getJSONObject("BODY").getString("TIMEZONE"));
            // The offset is stored in minutes: a zone 2 h ahead gives 7200000 / 60000 = 120.
            assertEquals(zone.getOffset(System.currentTimeMillis()) / 60000, DeviceSettings.getTimezoneOffset());
            assertEquals(DeviceSettings.getScid(), status.getJSONObject("BODY").getString("SCID"));
        } finally {
            // The service and the backend are stopped even when an assertion fails, so the next
            // test does not find the server still running.
            service.destroy();
            backend.stop();
        }
    }
}
