/*
 * A single Robolectric test of DownloadUploadService against a local BackendServer seeded with the
 * example data, with campaign 2's media deleted from it. Two campaigns and their fresh media
 * records are saved as the settings sync would save them, then the service is started three times,
 * waiting each time for one more getmedia request. Campaign 1 must end up downloaded and unpacked,
 * campaign 2 marked failed, and the in-progress summary, read through MainActivity's private
 * describeCampaigns, must go from "2 of 2 (1, 2)" to empty.
 */
package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.PrefsManager;
import backend.BackendServer;

import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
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
public class DownloadUploadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Calls MainActivity's private static describeCampaigns reflectively; invoke(null) works
     * because the method is static.
     */
    private static String downloadsInProgress() throws Exception {
        Method describe = MainActivity.class.getDeclaredMethod("describeCampaigns");
        describe.setAccessible(true);
        return (String) describe.invoke(null);
    }

    @Test
    public void mediaIsUnpackedIntoTheContentDirOrMarkedFailedAfterThreeTries() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendServer.copyExample(folder.getRoot());
        // Without this directory, every request for campaign 2's media fails.
        DownloadUploadService.deleteTree(new File(folder.getRoot(), "media/2"));
        // two campaigns as the settings sync saves them; campaign 2's media is gone from the server
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
        ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> media = new ConcurrentHashMap<>();
        for (int id = 1; id <= 2; id++) {
            CampaignPreferencesV4 campaign = CampaignPreferencesV4.fromJson(new JSONObject()
                    .put("CampaignID", id).put("MediaServerURL", "pelrevex/api/?_op=getmedia&id=" + id));
            campaigns.put(id, campaign);
            // A fresh media record for each campaign, so both start out pending.
            media.put(id, DownloadUploadService.newMedia(campaign));
        }
        PrefsManager.getInstance().saveCampaigns(campaigns, app);
        PrefsManager.getInstance().saveCampaignMediaV4(media, app);
        assertEquals("2 of 2 (1, 2)", downloadsInProgress());

        // The server starts only after the campaigns are saved, so the first service run already
        // sees both of them.
        BackendServer backend = BackendServer.start(folder.getRoot());
        ServiceController<DownloadUploadService> service = Robolectric.buildService(DownloadUploadService.class);
        try {
            // The first run makes two requests, one per campaign. Each later start makes one more,
            // for campaign 2 only, so 2, 3 and 4 requests add up to 1 for campaign 1 and 3 tries
            // for campaign 2.
            service.create().startCommand(0, 1);
            backend.await("getmedia", 2);
            service.startCommand(0, 2);
            backend.await("getmedia", 3);
            service.startCommand(0, 3);
            backend.await("getmedia", 4);
            // The failed mark can be saved after the last request is answered, so this polls for
            // it, up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && !PrefsManager.getInstance().getCampaignMediaV4(app).get(2).getFailed(); i++) Thread.sleep(50);

            media = PrefsManager.getInstance().getCampaignMediaV4(app);
            assertTrue(media.get(1).getDownloaded());
            assertTrue(media.get(1).getIdle());
            assertTrue(media.get(1).getTouched());
            assertTrue(new File(DownloadUploadService.getContentDir(app, 1), "idle.png").isFile());
            assertTrue(media.get(2).getFailed());
            assertFalse(media.get(2).getDownloaded());
            // Four getmedia requests in all: no further try after the third failure.
            assertEquals(4, backend.received("getmedia").size());
            assertEquals("", downloadsInProgress());
        } finally {
            // The service and the server are stopped even if an assertion fails.
            service.destroy();
            backend.stop();
        }
    }
}
