/*
 * Runs one worker thread that loops for as long as the service lives. While the state machine
 * reports a connection, each pass downloads pending campaign media, then uploads queued realtime
 * logs, then uploads finished metric files. It then waits up to a minute, or less if
 * onStartCommand wakes it. The static worker field decides which thread may loop, so onDestroy
 * stops the loop by clearing it. Campaign media entries are read and written under MEDIA_LOCK, and
 * failed tries are counted per campaign in a static map that lasts across passes. fetchFiles is
 * not part of the loop and runs on its caller's thread.
 */
package net.pelrevex.display4.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.device.DeviceSettings;
import app.device.PinnedSslSocketFactory;
import app.device.PreferenceStore;
import app.device2.HttpUtil;
import app.log.AppLog;
import app.logging.PrefsManager;

import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.data.PreferencesRealtimeLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves files between the device and the back end on a worker thread, once a minute and whenever
 * the service is started again:
 * - downloads each campaign's media package (a zip from its MediaServerURL) and unpacks it into the
 *   campaign's content dir; the media entry is marked downloaded, or failed after three tries;
 * - uploads the realtime event logs that PrefsManager.addLog queues, then keeps them in the sent
 *   list;
 * - uploads the metric files of past days and renames each sent one to .bak (MetricLogger deletes
 *   .bak files after 60 days).
 * It also keeps the single files the config names (for example the app-guard screen image) in the
 * server's download dir.
 */
public class DownloadUploadService extends Service implements Runnable {

    /** Guards the campaign media map, which this service and SettingsLoaderService both change. */
    static final Object MEDIA_LOCK = new Object();

    /**
     * Longest wait between passes; a start command arriving meanwhile cuts the wait short.
     */
    private static final long LOOP_MS = 60000;
    /**
     * Example: the first and second failed downloads of a campaign are only counted, and the third
     * marks its media entry failed for good.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * At most this many queued logs go into one upload; the rest wait for a later pass.
     */
    private static final int MAX_LOGS = 50;
    /**
     * The sent list is trimmed from its oldest end down to this many entries.
     */
    private static final int MAX_SENT_LOGS = 100;

    /**
     * The one thread allowed to run the loop. A dead thread is replaced by a new one, and null
     * makes the running loop exit.
     */
    private static volatile Thread worker = null;
    private static final Object wake = new Object();
    /**
     * Guarded by wake. It is set when a start arrives during a pass, so the loop skips its next
     * wait instead of missing a notify that came while it was not waiting.
     */
    private static boolean poked = false;
    /**
     * Held only in memory, so a process restart begins every campaign's count again from zero.
     */
    private static final Map<Integer, Integer> attempts = new ConcurrentHashMap<>();

    /** The unpacked media of a campaign (its media id). */
    public static File getContentDir(Context context, int id) {
        // The dir is not created here. listFiles on a missing dir gives null, and the callers
        // check for that.
        return new File(new File(context.getFilesDir(), "content"), String.valueOf(id));
    }

    /** Where the files fetched from one back end are kept; made when missing. */
    public static File getDownloadDir(Context context, String serverAddress) {
        File dir = new File(new File(context.getFilesDir(), "download"), safeName(serverAddress));
        dir.mkdirs();
        return dir;
    }

    /** The downloaded file NAME_VARIANT, else NAME, or null when neither is there. */
    public static File resolveCacheFile(File dir, String name, String variant) {
        // The variant file is tried first, and a zero-length file counts as absent. Example: name
        // guard with variant land tries guard_land, then guard.
        File file = new File(dir, safeName(name) + "_" + safeName(variant));
        if (file.isFile() && file.length() > 0) {
            return file;
        }
        file = new File(dir, safeName(name));
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /** The HTML overlays of a content dir: its files named overlay*.html or overlay*.htm. */
    public static File[] listOverlayFiles(File dir) {
        List<File> overlays = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Lower-casing makes the match ignore case, so Overlay1.HTML counts. A missing or
                // unreadable dir gives an empty array.
                String name = file.getName().toLowerCase();
                if (file.isFile() && name.startsWith("overlay") && (name.endsWith(".html") || name.endsWith(".htm"))) {
                    overlays.add(file);
                }
            }
        }
        return overlays.toArray(new File[0]);
    }

    private static String safeName(String name) {
        // Each character outside letters, digits, dot, underscore and hyphen becomes one
        // underscore.
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** A media entry for the campaign, to be downloaded; skipped when the campaign names no media. */
    static CampaignMediaPreferencesV4 newMedia(CampaignPreferencesV4 campaign) {
        CampaignMediaPreferencesV4 media = new CampaignMediaPreferencesV4();
        media.setID(campaign.getMediaId());
        // The entry is keyed by the media id but named after the campaign id.
        media.setName(String.valueOf(campaign.getID()));
        // A skipped entry is never fetched by downloadMedia.
        media.setSkipped(campaign.getMediaServerURL() == null || campaign.getMediaServerURL().isEmpty());
        return media;
    }

    static void deleteTree(File file) {
        // Depth first: children go before their dir, because File.delete removes only empty dirs.
        // A plain file has null children and is simply deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // A missing path is passed over without error.
        file.delete();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Thread thread = worker;
        // A missing or dead worker is replaced; a live one is woken instead, so it runs a pass at
        // once rather than after the rest of its minute.
        if (thread == null || !thread.isAlive()) {
            worker = thread = new Thread(this, "DownloadUpload");
            thread.start();
        } else {
            synchronized (wake) {
                poked = true;
                wake.notifyAll();
            }
        }
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing worker and notifying under the lock ends any current wait, and the loop's
        // identity check then exits.
        synchronized (wake) {
            worker = null;
            wake.notifyAll();
        }
        super.onDestroy();
    }

    @Override
    public void run() {
        // Loops only while this thread is still the registered worker, whether worker was cleared
        // by onDestroy or replaced by a new thread.
        while (worker == Thread.currentThread()) {
            try {
                // The three steps share one try, so an exception in one skips the later steps
                // until the next pass.
                if (StateMachineService.isConnected()) {
                    downloadMedia(this);
                    uploadLogs(this);
                    uploadMetrics(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (wake) {
                try {
                    // Checking under the lock catches a poke or a stop made while the pass ran, so
                    // neither has to wait a full minute.
                    if (!poked && worker == Thread.currentThread()) {
                        wake.wait(LOOP_MS);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the thread at once.
                    return;
                }
                // Cleared after every wait, so one poke brings exactly one extra pass.
                poked = false;
            }
        }
    }

    // ---- downloads ----

    private static void downloadMedia(Context context) {
        PrefsManager prefs = PrefsManager.getInstance();
        for (CampaignPreferencesV4 campaign : prefs.getCampaignV4(context).values()) {
            CampaignMediaPreferencesV4 media;
            synchronized (MEDIA_LOCK) {
                // Only the lookup holds the lock. The download itself runs outside it, so a long
                // fetch does not block a settings sync.
                media = prefs.getCampaignMediaV4(context).get(campaign.getMediaId());
            }
            // Campaigns with no media entry, or whose entry is done, failed or skipped, are passed
            // over.
            if (media == null || media.getDownloaded() || media.getFailed() || media.isSkipped()) {
                continue;
            }

            int error = fetchContent(context, campaign);
            long now = System.currentTimeMillis();
            synchronized (MEDIA_LOCK) {
                // A sync may have changed or dropped the campaign during the download.
                CampaignPreferencesV4 current = prefs.getCampaignV4(context).get(campaign.getID());
                ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> all = prefs.getCampaignMediaV4(context);
                media = all.get(campaign.getMediaId());
                // A result for a changed or dropped campaign is thrown away without counting a try
                // or saving; a later pass looks at it again.
                if (current == null || media == null
                        || !Objects.equals(current.getLastEdit(), campaign.getLastEdit())
                        || !Objects.equals(current.getMediaServerURL(), campaign.getMediaServerURL())) {
                    continue;
                }
                if (error == 0) {
                    attempts.remove(campaign.getID());
                    File dir = getContentDir(context, campaign.getMediaId());
                    // Each flag tells whether the unpacked package holds a file named idle, lift
                    // or touch, with any extension or none.
                    media.setIdle(MediaPlayerActivity.toFileUrl(dir, "idle") != null);
                    media.setLifted(MediaPlayerActivity.toFileUrl(dir, "lift") != null);
                    media.setTouched(MediaPlayerActivity.toFileUrl(dir, "touch") != null);
                    media.setReady(true);
                    media.setDownloaded(true);
                    prefs.addLog(PreferencesRealtimeLog.EVENT_CAMPAIGN_VALIDATED, now, String.valueOf(campaign.getID()));
                } else {
                    Integer tries = attempts.get(campaign.getID());
                    // Example: the first failure stores 1 and the second stores 2. The third
                    // reaches MAX_ATTEMPTS, clears the count, marks the entry failed and logs the
                    // failing event code.
                    tries = tries == null ? 1 : tries + 1;
                    if (tries < MAX_ATTEMPTS) {
                        attempts.put(campaign.getID(), tries);
                        // A failure that is only counted saves nothing and does not set
                        // configChanged.
                        continue;
                    }
                    attempts.remove(campaign.getID());
                    media.setFailed(true);
                    prefs.addLog(error, now, String.valueOf(campaign.getID()));
                }
                // Saved inside the lock, so a concurrent sync cannot overwrite the map between the
                // change and the save.
                prefs.saveCampaignMediaV4(all, context);
            }
            // The state machine counts the pending downloads again at once.
            StateMachineService.configChanged = true;
        }
    }

    /**
     * Downloads the campaign's media package and unpacks it in place of its content dir. Returns
     * 0, or the event code of what failed.
     */
    private static int fetchContent(Context context, CampaignPreferencesV4 campaign) {
        String url = campaign.getMediaServerURL();
        // A path without a scheme lies on the back end.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = PrefsManager.getInstance().buildRandomUrl(url);
        }
        String token = campaign.getMediaServerToken();
        // The token goes out as a Bearer Authorization header; download splits it at the first
        // colon into name and value.
        String[] headers = token == null || token.isEmpty() ? null : new String[]{"Authorization:Bearer " + token};

        // The package is written as <mediaId>.part in the current server's download dir and
        // deleted after the unzip, whether or not the unzip worked.
        File part = new File(getDownloadDir(context, StateMachineService.getServerAddress()), campaign.getMediaId() + ".part");
        if (!download(url, headers, part)) {
            part.delete();
            return PreferencesRealtimeLog.EVENT_CD_URL_CONNECT;
        }
        File dir = getContentDir(context, campaign.getMediaId());
        // Unpacking into a sibling .new dir leaves the old content in place until the new content
        // is complete. Leftovers of an earlier run are removed first.
        File unpacked = new File(dir.getPath() + ".new");
        deleteTree(unpacked);
        boolean ok = unzip(part, unpacked);
        part.delete();
        if (ok) {
            // The old content is removed only after a good unzip, just before the rename moves the
            // new dir into its place.
            deleteTree(dir);
            ok = unpacked.renameTo(dir);
        }
        if (!ok) {
            deleteTree(unpacked);
            return PreferencesRealtimeLog.EVENT_CD_EXTRACT_ERROR;
        }
        return 0;
    }

    /**
     * GETs the URL into the file. HTTPS goes through the default trust managers, as in HttpUtil,
     * and the bytes are counted in HttpUtil.statsByUrl.
     */
    private static boolean download(String url, String[] headers, File dest) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                ((HttpsURLConnection) conn).setSSLSocketFactory(new PinnedSslSocketFactory(sc.getSocketFactory()));
            }
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(300000);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            if (headers != null) {
                for (String header : headers) {
                    // Splitting at the first colon only lets a header value contain colons of its
                    // own.
                    String[] parts = header.split(":", 2);
                    conn.addRequestProperty(parts[0], parts[1]);
                }
            }
            AppLog.debug("Download -> %s", url);
            // Redirects are followed first; any final status outside 200 to 299 counts as a
            // failure.
            if (conn.getResponseCode() / 100 != 2) {
                return false;
            }
            HttpUtil.TransferStats stats = HttpUtil.statsByUrl.get(url);
            if (stats == null) {
                stats = new HttpUtil.TransferStats();
                HttpUtil.statsByUrl.put(url, stats);
            }
            // The length of the URL string is counted as the bytes sent.
            stats.addSent(url.length());
            // On failure a partly written file can remain; both callers delete the part file
            // themselves.
            dest.getParentFile().mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    stats.addReceived(read);
                }
            }
            return true;
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only after an exception.
        return false;
    }

    // Unpacks a zip into dir; false when it is no zip, is empty, or names a path outside dir.
    private static boolean unzip(File zip, File dir) {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            dir.mkdirs();
            // The trailing separator makes the prefix check exact, so a sibling such as 5.new2
            // does not pass as lying inside 5.new.
            String root = dir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[16 * 1024];
            int count = 0;
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                // An entry such as ../x resolves outside the dir and ends the unzip with false;
                // fetchContent then deletes whatever was already written.
                if (!file.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                // Dir entries are made but not counted, so a zip holding only dirs returns false.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // On a ZipInputStream, read stops at the end of the current entry, so each
                    // file gets only its own bytes.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                count++;
            }
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the single files the config names ({"NAME","VARIANT","URL"} each) into the current
     * server's download dir as NAME_VARIANT (resolveCacheFile); a file is fetched again when its
     * URL changes.
     */
    static void fetchFiles(Context context, JSONArray files) {
        File dir = getDownloadDir(context, StateMachineService.getServerAddress());
        for (int i = 0; i < files.length(); i++) {
            try {
                JSONObject item = files.getJSONObject(i);
                // An item without NAME or URL throws here and is skipped on its own; the rest of
                // the array is still handled.
                String name = safeName(item.getString("NAME"));
                String variant = item.optString("VARIANT", "");
                String url = item.getString("URL");
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url = PrefsManager.getInstance().buildRandomUrl(url);
                }
                // With no variant the file is plain NAME, which resolveCacheFile finds as its
                // fallback.
                String fileName = variant.isEmpty() ? name : name + "_" + safeName(variant);
                File target = new File(dir, fileName);
                String key = "DOWNLOAD_SRC_" + fileName;
                // The URL last stored for this file name decides: the same URL with the file still
                // present means no fetch.
                if (target.isFile() && url.equals(PreferenceStore.getString(key, context, ""))) {
                    continue;
                }
                File part = new File(dir, fileName + ".part");
                // The old file is replaced only once a non-empty download exists, so a failed
                // fetch keeps the previous copy.
                if (download(url, null, part) && part.length() > 0) {
                    target.delete();
                    if (part.renameTo(target)) {
                        // The URL is stored only after the rename succeeds, so a failed swap is
                        // fetched again next time.
                        PreferenceStore.putString(key, url, context);
                    }
                }
                part.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- uploads ----

    private static void uploadLogs(Context context) {
        PrefsManager prefs = PrefsManager.getInstance();
        ConcurrentLinkedQueue<PreferencesRealtimeLog> queue = prefs.getRealtimeLogs(context);
        if (queue.isEmpty()) {
            return;
        }
        try {
            List<PreferencesRealtimeLog> sent = new ArrayList<>();
            JSONArray logs = new JSONArray();
            // Walks the live queue from its head and takes at most MAX_LOGS entries.
            for (PreferencesRealtimeLog log : queue) {
                if (sent.size() >= MAX_LOGS) {
                    break;
                }
                JSONObject item = new JSONObject();
                item.put("CODE", log.code);
                item.put("TIME", log.time);
                item.put("DATA", log.data != null ? log.data : "");
                logs.put(item);
                sent.add(log);
            }
            JSONObject body = SettingsLoaderService.request();
            body.put("LOGS", logs);
            // A null answer counts as a failure: the queue is left as it was and the same batch
            // goes out again on a later pass.
            if (SettingsLoaderService.call("realtimelog", body) == null) {
                return;
            }
            // Only the sent ones leave the queue, even if it was trimmed meanwhile.
            for (PreferencesRealtimeLog log : sent) {
                // A sent log is removed only while it is still the head, matched on code, time and
                // data, so logs added or dropped meanwhile stay in the queue.
                PreferencesRealtimeLog head = prefs.peekLog();
                if (head != null && head.code == log.code && head.time == log.time && Objects.equals(head.data, log.data)) {
                    prefs.pollLog();
                }
            }
            ConcurrentLinkedQueue<PreferencesRealtimeLog> done = prefs.getSentLogs(context);
            // Example: 90 kept plus 50 just sent make 140, and the 40 oldest are polled off.
            done.addAll(sent);
            while (done.size() > MAX_SENT_LOGS) {
                done.poll();
            }
            prefs.saveSentLogs(done, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int dayOf(long time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(time);
        // Packs a UTC day into one int as yyyyMMdd, so days compare in order as numbers, just like
        // the file name prefixes.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    /** Uploads the metric files (yyyyMMdd-metrics-TAG-SCID.log) of days that are over. */
    private static void uploadMetrics(Context context) {
        File[] files = context.getFilesDir().listFiles();
        String scid = DeviceSettings.getScid();
        // Nothing is uploaded without a files listing or a scid, because the scid picks out this
        // device's files.
        if (files == null || scid.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Most loggers roll over at UTC midnight, some at midnight of the received time zone.
        int today = dayOf(now);
        if (DeviceSettings.isTimezoneReceived()) {
            // The offset is in minutes. Taking the earlier of the two days keeps back any file
            // whose day is still running in either zone.
            today = Math.min(today, dayOf(now + DeviceSettings.getTimezoneOffset() * 60000L));
        }
        for (File file : files) {
            String name = file.getName();
            // Only this scid's files are taken. The pattern ensures the first eight characters are
            // digits, so parseInt cannot fail here.
            if (!name.matches("\\d{8}-metrics-.*\\.log") || !name.endsWith("-" + scid + ".log")
                    || Integer.parseInt(name.substring(0, 8)) >= today) {
                continue;
            }
            try (InputStream in = new FileInputStream(file)) {
                String url = PrefsManager.getInstance().buildRandomUrl("pelrevex/api/?_op=uploadmetrics");
                String reply = HttpUtil.postStream(url, new String[]{"X-SCID:" + scid, "X-File:" + name}, in, file.length());
                // A failed or rejected upload ends this pass; the file stays .log and is sent
                // again later.
                if (SettingsLoaderService.answer(reply) == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Replacing .log with .bak takes the file out of the name pattern, so it is not sent
            // again.
            file.renameTo(new File(file.getParentFile(), name.substring(0, name.length() - 4) + ".bak"));
        }
    }
}
