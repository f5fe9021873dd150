/*
 * Keeps one shared instance that holds the account host list, chosen by deployment location, and
 * builds request URLs from it, falling back to the first default account host on failure. It also
 * reads and writes stored data through PreferenceStore under fixed keys: price tags, SSIDs,
 * worktimes, campaigns, campaign media and two log queues. Queues are stored as arrays and rebuilt
 * into queues on load, and the campaign readers convert data stored in an older format to V4 and
 * save it back. The in-memory counter and session maps are created once and handed out as they are
 * by getters.
 */
package app.logging;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferences;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferences;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.data.PreferencesLogFile;
import net.pelrevex.display4.data.PreferencesPriceTag;
import net.pelrevex.display4.data.PreferencesRealtimeLog;
import net.pelrevex.display4.data.PreferencesSSID;
import net.pelrevex.display4.data.WorktimePreferences;

public class PrefsManager {
    private static PrefsManager instance;
    /**
     * Host names in the order buildUrl indexes them, filled once in the constructor.
     */
    private ArrayList<String> hosts;
    /**
     * These three maps live only in memory. Their getters return the same objects, so callers
     * change them in place.
     */
    private ConcurrentHashMap<Integer, PreferencesLogFile> logFiles;
    private ConcurrentHashMap<Integer, SyncCounters> stats;
    private ConcurrentHashMap<Integer, PlaybackStats> sessions;
    private Random random = new Random();
    private DailyCounters dailyCounters;
    /**
     * Reused by every buildUrl call, so concurrent callers rely on that method's lock.
     */
    private StringBuilder urlBuilder = new StringBuilder();

    private PrefsManager() {
        String[] defaultHosts = ServerHosts.ACCOUNT_HOSTS;
        hosts = new ArrayList<>(defaultHosts.length);

        logFiles = new ConcurrentHashMap<Integer, PreferencesLogFile>();
        stats = new ConcurrentHashMap<Integer, SyncCounters>();
        sessions = new ConcurrentHashMap<Integer, PlaybackStats>();
        dailyCounters = new DailyCounters();

        // A "us" deployment replaces the default array before the list is filled, so US devices
        // only see the US hosts.
        if(DeviceSettings.getScDeploymentLocation().equals("us")){
            defaultHosts = ServerHosts.US_ACCOUNT_HOSTS;
        }

        // Rebuilds the list from whichever array was chosen, with room for exactly its entries.
        hosts = new ArrayList<>(defaultHosts.length);
        for (String s : defaultHosts)
            hosts.add(s);
    }

    /**
     * Synchronized, so two threads calling this first at the same time get the same instance.
     */
    public static final synchronized PrefsManager getInstance() {
        if (instance == null)
            instance = new PrefsManager();

        return instance;
    }

    /**
     * Always returns null: the field is null afterwards whether or not an instance existed. The
     * next getInstance call builds a fresh one.
     */
    public static final PrefsManager clearInstance() {
        if (instance != null)
            instance = null;

        return instance;
    }

    public void savePriceTags(ConcurrentHashMap<String, PreferencesPriceTag> priceTags, Context context){
        PreferenceStore.putObject("PRICETAG_PREFERENCES_DATA", priceTags, context);
    }

    public void saveSsids(ConcurrentLinkedQueue<PreferencesSSID> ssids, Context context) {
        PreferenceStore.putObject("SSID_PREFERENCES_DATA", ssids, context);
    }

    public void saveSentLogs(ConcurrentLinkedQueue<PreferencesRealtimeLog> logs, Context context) {
        // Stored as an array, not a queue, which is why getSentLogs casts the stored object back
        // to an array.
        PreferenceStore.putObject("SENT_LOG_PREFERENCES_DATA", logs.toArray(new PreferencesRealtimeLog[logs.size()]), context);
    }

    public void saveWorktimes(ConcurrentHashMap<Integer, WorktimePreferences> worktimes, Context context){
        PreferenceStore.putObject("WORKTIME_PREFERENCES_DATA", worktimes, context);
    }

    /**
     * Synchronized so two threads cannot both load, append and save, which would make one append
     * overwrite the other.
     */
    public synchronized void addLog(int code, long time, String values) {
        ConcurrentLinkedQueue<PreferencesRealtimeLog> queue = getRealtimeLogs(TheApp.getContext());

        if (queue == null)
            queue = new ConcurrentLinkedQueue<PreferencesRealtimeLog>();

        // Trims before adding, so the stored queue ends with at most 101 entries. Example: with
        // 105 stored, the loop drops the 5 oldest, leaving 100, and the add makes 101.
        while (queue.size() > 100)
            queue.poll();

        PreferencesRealtimeLog log = new PreferencesRealtimeLog();
        log.code = code;
        log.data = values;
        log.time = time;
        queue.add(log);
        // Writes the whole queue back, so the new entry survives a restart.
        saveRealtimeLogs(queue, TheApp.getContext());
    }

    public String getHost(int index) {
        return hosts.get(index);
    }

    /**
     * Loads the V4 campaign media map, migrating entries from the old format
     * when the V4 data is missing, empty or of another type.
     */
    public ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> getCampaignMediaV4(Context context) {
        ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> campaignMedia = null;

        try {
            campaignMedia = (ConcurrentHashMap<Integer, CampaignMediaPreferencesV4>)PreferenceStore.getObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", context);
            if (campaignMedia != null && campaignMedia.isEmpty()) campaignMedia = null;
            // Only the first value's class is checked and it stands for the whole map. A map of
            // another type makes the code fall through to migration.
            if (campaignMedia != null && !(campaignMedia.values().iterator().next() instanceof CampaignMediaPreferencesV4))
                campaignMedia = null;
        }
        catch (Exception ex) {
        }

        if (campaignMedia == null) {
            try {
                campaignMedia = new ConcurrentHashMap<>();
                // Old-format data lives under a separate key. If it is absent, the method returns
                // an empty map and saves nothing.
                ConcurrentHashMap<Integer, CampaignMediaPreferences> old = (ConcurrentHashMap<Integer, CampaignMediaPreferences>)PreferenceStore.getObject("CAMPAIGNMEDIA_PREFERENCES_DATA", context);

                if (old != null) {
                    for (Map.Entry<Integer, CampaignMediaPreferences> item : old.entrySet()) {
                        CampaignMediaPreferences pref = item.getValue();
                        CampaignMediaPreferencesV4 prefV4 = new CampaignMediaPreferencesV4();
                        prefV4.setID(pref.getID());
                        prefV4.setReady(pref.getReady());
                        prefV4.setFailed(pref.getFailed());
                        prefV4.setDownloaded(pref.getDownloaded());
                        // Migrated entries have no such state in the old format, so all three
                        // flags start as true.
                        prefV4.setIdle(true);
                        prefV4.setLifted(true);
                        prefV4.setTouched(true);
                        campaignMedia.put(item.getKey(), prefV4);
                    }
                    // Saving under the V4 key lets the next call read V4 data directly, without
                    // migrating again.
                    saveCampaignMediaV4(campaignMedia, context);
                }
            }
            catch (Exception ex) {
                // Any failure while converting discards entries already converted and returns an
                // empty map.
                campaignMedia = new ConcurrentHashMap<>();
            }
        }

        return campaignMedia;
    }

    public ConcurrentHashMap<Integer, CampaignPreferencesV4> getCampaignV4(Context context) {
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = null;

        try {
            campaigns = (ConcurrentHashMap<Integer, CampaignPreferencesV4>)PreferenceStore.getObject("CAMPAIGN_PREFERENCES_DATA", context);
            if (campaigns != null && campaigns.isEmpty()) campaigns = null;
            if (campaigns != null && !(campaigns.values().iterator().next() instanceof CampaignPreferencesV4))
                campaigns = null;
        }
        catch (Exception ex) {
        }

        if (campaigns == null) {
            try {
                campaigns = new ConcurrentHashMap<>();
                // Reads the same key a second time, now cast to the old map type, and converts
                // each entry through fromPreferences.
                ConcurrentHashMap<Integer, CampaignPreferences> old = (ConcurrentHashMap<Integer, CampaignPreferences>)PreferenceStore.getObject("CAMPAIGN_PREFERENCES_DATA", context);

                if (old != null) {
                    for (Map.Entry<Integer, CampaignPreferences> item : old.entrySet()) {
                        CampaignPreferencesV4 pref = CampaignPreferencesV4.fromPreferences(item.getValue());
                        campaigns.put(item.getKey(), pref);
                    }
                    // Saving replaces the data under that key with the converted V4 map.
                    saveCampaigns(campaigns, context);
                }
            }

            catch (Exception ex) {
                campaigns = new ConcurrentHashMap<>();
            }
        }

        return campaigns;
    }

    /**
     * Synchronized, because every call uses the one shared StringBuilder.
     */
    public synchronized String buildUrl(int hostIndex, String uriPath) {
        // Clears what the previous call left in the shared builder.
        urlBuilder.setLength(0);

        try {
            // An out-of-range index throws inside the try and falls back to the first default
            // account host. Example: with 3 hosts, index 5 gives
            // "https://accounts.vendor.example/" plus the path.
            if(hosts.size()>0){
                urlBuilder.append("https://");
                urlBuilder.append(hosts.get(hostIndex));
                urlBuilder.append("/");
                urlBuilder.append(uriPath);


                return urlBuilder.toString();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Drops the "https://" the failed attempt already wrote.
        urlBuilder.setLength(0);
        urlBuilder.append("https://");
        // The fallback always uses the default host list, even when a "us" deployment filled the
        // list with US hosts.
        urlBuilder.append(ServerHosts.ACCOUNT_HOSTS[0]);
        urlBuilder.append("/");
        urlBuilder.append(uriPath);

        return urlBuilder.toString();
    }

    public int getHostCount() {
        return hosts.size();
    }

    public ConcurrentHashMap<Integer, SyncCounters> getStats() {
        return stats;
    }

    public ConcurrentHashMap<Integer, PlaybackStats> getSessions() { return sessions; }

    public ConcurrentHashMap<Integer, PreferencesLogFile> getLogFiles() {
        return logFiles;
    }

    public DailyCounters getDailyCounters() {
        return dailyCounters;
    }

    // returns an empty queue when the stored logs cannot be read
    public ConcurrentLinkedQueue<PreferencesRealtimeLog> getRealtimeLogs(Context context) {
        // A null stored value makes the for loop throw, and that case also ends in an empty queue.
        try {
            PreferencesRealtimeLog[] logs = (PreferencesRealtimeLog[])PreferenceStore.getObject("ARR_LOG_PREFERENCES_DATA", context);
            ConcurrentLinkedQueue<PreferencesRealtimeLog> queue = new ConcurrentLinkedQueue<PreferencesRealtimeLog>();

            for(PreferencesRealtimeLog log : logs)
                queue.add(log);

            return queue;
        }
        catch (Exception ex) {
            return new ConcurrentLinkedQueue<PreferencesRealtimeLog>();
        }
    }

    public ConcurrentHashMap<String, PreferencesPriceTag> getPriceTags(Context context) {

        try {
            return (ConcurrentHashMap<String, PreferencesPriceTag>)PreferenceStore.getObject("PRICETAG_PREFERENCES_DATA", context);
        }
        catch (Exception ex) {
            return new ConcurrentHashMap<String, PreferencesPriceTag>();
        }
    }

    public String buildRandomUrl(String partUrl) {
        int i = 0;

        try {
            // The index is the absolute value of a random int taken modulo the host count.
            // Example: 3 hosts and a draw of -7 give 7, then 7 % 3 = 1. An index buildUrl cannot
            // use falls back to the first default host inside buildUrl.
            int count = hosts.size();

            if (count > 0) {
                i = random.nextInt();
                i = i < 0 ? (i * -1) : i;
                i = i % count;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // With no hosts the index stays 0. buildUrl then skips its host branch and falls back.
        return buildUrl(i, partUrl);
    }

    public ConcurrentLinkedQueue<PreferencesSSID> getSsids(Context context) {
        try {
            return (ConcurrentLinkedQueue<PreferencesSSID>)PreferenceStore.getObject("SSID_PREFERENCES_DATA", context);
        }
        catch (Exception ex) {
            return new ConcurrentLinkedQueue<PreferencesSSID>();
        }
    }

    // returns an empty queue when the stored logs cannot be read
    public ConcurrentLinkedQueue<PreferencesRealtimeLog> getSentLogs(Context context) {
        try {
            PreferencesRealtimeLog[] logs = (PreferencesRealtimeLog[])PreferenceStore.getObject("SENT_LOG_PREFERENCES_DATA", context);
            ConcurrentLinkedQueue<PreferencesRealtimeLog> queue = new ConcurrentLinkedQueue<PreferencesRealtimeLog>();

            for (PreferencesRealtimeLog log : logs)
                queue.add(log);

            return queue;
        }
        catch (Exception ex) {
            return new ConcurrentLinkedQueue<PreferencesRealtimeLog>();
        }
    }
    public Boolean isBlockedModel(String deviceModel){
        for(String blockedModel : ServerHosts.BLOCKED_MODELS){
            // The match is exact but ignores case, so "sm-a013g" is blocked too. A null model
            // throws NullPointerException.
            if(deviceModel.equalsIgnoreCase(blockedModel)){
                return true;
            }
        }
        return false;
    }

    public ConcurrentHashMap<Integer, WorktimePreferences> getWorktimes(Context context){
        try {
            return (ConcurrentHashMap<Integer, WorktimePreferences>) PreferenceStore.getObject("WORKTIME_PREFERENCES_DATA", context);
        }catch (Exception ex) {
            return new ConcurrentHashMap<Integer, WorktimePreferences>();
        }
    }

    /**
     * Reads from stored data without removing anything or saving.
     */
    public PreferencesRealtimeLog peekLog() {
        PreferencesRealtimeLog log;
        ConcurrentLinkedQueue<PreferencesRealtimeLog> queue = getRealtimeLogs(TheApp.getContext());

        if (queue == null || queue.isEmpty())
            return null;

        log = queue.peek();

        return log;
    }

    public synchronized PreferencesRealtimeLog pollLog() {
        PreferencesRealtimeLog log;
        ConcurrentLinkedQueue<PreferencesRealtimeLog> queue = getRealtimeLogs(TheApp.getContext());

        if (queue == null || queue.isEmpty())
            return null;

        log = queue.poll();
        // Saving the shortened queue removes the polled entry from storage as well.
        saveRealtimeLogs(queue, TheApp.getContext());

        return log;
    }

    public void removeLog(int code, String data) {
        ConcurrentLinkedQueue<PreferencesRealtimeLog> list = getInstance().getSentLogs(TheApp.getContext());

        for (PreferencesRealtimeLog log : list) {
            // Matches on code plus data, where a null data matches only a stored null data.
            if (log.code == code && (data == null && log.data == null || log.data != null && log.data.equals(data))) {
                list.remove(log);
                // Saves right away and breaks, so only the first matching entry is removed per
                // call.
                getInstance().saveSentLogs(list, TheApp.getContext());
                break;
            }
        }
    }

    public void saveCampaignMediaV4(ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> items, Context context) {
        PreferenceStore.putObject("CAMPAIGNMEDIA_V4_PREFERENCES_DATA", items, context);
    }

    public void saveCampaigns(ConcurrentHashMap<Integer, CampaignPreferencesV4> items, Context context) {
        PreferenceStore.putObject("CAMPAIGN_PREFERENCES_DATA", items, context);
    }

    public void setLogFiles(ConcurrentHashMap<Integer, PreferencesLogFile> logFiles) {
        // Replaces the map that getLogFiles returns. Callers holding the old map keep working on
        // that old map.
        this.logFiles = logFiles;
    }

    public void saveRealtimeLogs(ConcurrentLinkedQueue<PreferencesRealtimeLog> queue, Context context) {
        // Stored as an array, the form getRealtimeLogs expects to read back.
        PreferenceStore.putObject("ARR_LOG_PREFERENCES_DATA", queue.toArray(new PreferencesRealtimeLog[queue.size()]), context);
    }

}
