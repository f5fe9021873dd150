/*
 * Collects campaign events as (campaign id, action code) pairs in a shared static queue and later
 * sends them together. Each reportEventType method queues one fixed action code. sendReports
 * empties the queue into one JSON payload, adds the device model and manufacturer to each entry,
 * and hands it to HttpUtil.postAsync. Events queued from any thread between two sends go out in
 * the next batch.
 */
package app.device2;

import android.os.Build;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceSettings;

public class CampaignReporter {

    private static class ReportEntry {
        public final int campaignId;
        public final int action;

        public ReportEntry(int campaignId, int action) {
            this.campaignId = campaignId;
            this.action = action;
        }
    }

    /**
     * Shared by all callers. The concurrent queue lets events be added while sendReports is
     * emptying it, with no locking.
     */
    private static ConcurrentLinkedQueue<ReportEntry> pendingEvents = new ConcurrentLinkedQueue<>();

    public static void reportEventType0(int campaignId) { enqueue(campaignId, 0); }
    public static void reportEventType2(int campaignId) { enqueue(campaignId, 2); }
    /**
     * Events 6 and 7 carry no campaign, so they are queued with campaign id 0.
     */
    public static void reportEventType6()      { enqueue(0, 6); }
    public static void reportEventType7()      { enqueue(0, 7); }
    public static void reportEventType13(int campaignId){ enqueue(campaignId, 13); }

    public static void reportEventType3(int campaignId) { enqueue(campaignId, 3); }

    public static void reportEventType5(int campaignId) { enqueue(campaignId, 5); }
    public static void reportEventType1(int campaignId) { enqueue(campaignId, 1); }
    public static void reportEventType15(int campaignId){ enqueue(campaignId, 15); }
    public static void reportEventType16(int campaignId){ enqueue(campaignId, 16); }

    /**
     * Sends the queued campaign events as a single HTTP POST.
     */
    public static void sendReports() {
        // An empty queue returns early, so no request with an empty REPORTS array is posted.
        if (pendingEvents.isEmpty()) return;

        try {
            JSONArray reports = new JSONArray();

            ReportEntry entry;
            // poll removes each entry as it reads it, so no entry is sent twice and entries added
            // during the loop join this batch. Entries already polled when a JSONException is
            // thrown are not posted.
            while ((entry = pendingEvents.poll()) != null) {
                JSONObject report = new JSONObject();
                report.put("scid",       DeviceSettings.getScid());
                report.put("campaignid", entry.campaignId);
                report.put("action",     entry.action);
                report.put("model",      Build.MODEL);
                report.put("brand",      Build.MANUFACTURER);
                reports.put(report);
            }

            JSONObject data = new JSONObject();
            data.put("REPORTS", reports);
            data.put("DEBUG", DeviceSettings.isDebugMode());

            String syncApiSrv = DeviceSettings.getSyncApiSrv();
            // An empty configured server falls back to a fixed endpoint. Otherwise the value is
            // placed between the scheme and the api path with no separator, so it must end with
            // its own slash.
            if (syncApiSrv.isEmpty()) {
                syncApiSrv = "https://api-metrics.example/api/?_op=conscampaignreport";
            } else {
                syncApiSrv = "https://" + syncApiSrv + "api/?_op=conscampaignreport";
            }

            HttpUtil.postAsync(syncApiSrv, data.toString().getBytes());
        } catch (JSONException ex) {
            // JSON failures are only printed; nothing is retried or rethrown to the caller.
            ex.printStackTrace();
        }
    }

    private static void enqueue(int campaignId, int action) {
        pendingEvents.add(new ReportEntry(campaignId, action));
    }
}
