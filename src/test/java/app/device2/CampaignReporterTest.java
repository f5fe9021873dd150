/*
 * Checks that campaign events queued through the reporter's static methods go out together in one
 * report. Three events are queued and one send is triggered. The test then waits for the back-end
 * server, started on a temporary folder, to record one request. It checks that request's host, the
 * order of the reports, their action and campaign ids, and the device scid.
 */
package app.device2;

import static org.junit.Assert.assertEquals;

import java.util.List;

import app.device.DeviceSettings;
import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignReporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void queuedEventsGoOutInOneReport() throws Exception {
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            CampaignReporter.reportEventType1(5);
            CampaignReporter.reportEventType2(5);
            CampaignReporter.reportEventType6();
            CampaignReporter.sendReports();
            // Waits for one recorded request on this endpoint; all three queued events must arrive
            // in it as a single array, in the order they were queued.
            List<JSONObject> got = backend.await("conscampaignreport", 1);
            assertEquals("api-metrics.example", got.get(0).getString("HOST"));
            JSONArray reports = got.get(0).getJSONObject("BODY").getJSONArray("REPORTS");
            assertEquals(3, reports.length());
            assertEquals(1, reports.getJSONObject(0).getInt("action"));
            assertEquals(5, reports.getJSONObject(1).getInt("campaignid"));
            assertEquals(6, reports.getJSONObject(2).getInt("action"));
            // The sixth event type takes no campaign argument, and its report is expected to carry
            // campaign id 0.
            assertEquals(0, reports.getJSONObject(2).getInt("campaignid"));
            assertEquals(DeviceSettings.getScid(), reports.getJSONObject(0).getString("scid"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            backend.stop();
        }
    }
}
