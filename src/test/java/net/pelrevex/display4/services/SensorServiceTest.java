/*
 * Drives SensorService under Robolectric with simulated sensors, broadcasts, GPS fixes, Wi-Fi
 * Direct callbacks and campaign files, then checks the flags it sets on StateMachineService, the
 * daily metric log files and the overlay windows it adds. Much of this state is static and
 * outlives a test, so setUp clears preferences, sets the device's place and a 1 s idle timeout,
 * and gives MainActivity a main-looper handler, while tearDown undoes the sensing marks, queued
 * events and state-machine flags. Tests first prepare sensors, battery or files, then call
 * start(), then use waitFor to let the service's threads run while the main looper delivers what
 * they post.
 */
package net.pelrevex.display4.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import app.device.RoundedWebView;
import app.logging.PlaybackStats;
import app.logging.PrefsManager;
import app.logging.SyncCounters;
import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignPreferencesV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test gets P2pRecorder in place of the real WifiP2pManager shadow, and native graphics so
 * the PNGs written and read back in the overlay tests keep their real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorServiceTest.P2pRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorServiceTest {

    /**
     * Stored as the "SCID" preference in setUp; it appears quoted as the first column of each
     * metric row and at the end of each log file name.
     */
    private static final String SCID = "A1B2C3D4E5F6";
    /**
     * Only the part from index 7 on, "STORE7", is used by the Wi-Fi Direct test as the k value of
     * the advertisement and of the matching peer.
     */
    private static final String KEY = "KEY-00-STORE7";

    /** Wi-Fi Direct as the device does it: each request succeeds, and what was asked for is kept. */
    @Implements(WifiP2pManager.class)
    public static class P2pRecorder extends ShadowWifiP2pManager {
        /**
         * Static, so what one test records stays for the next; only the Wi-Fi Direct test clears
         * this list before it starts.
         */
        static final List<WifiP2pServiceInfo> services = new ArrayList<>();
        static WifiP2pManager.DnsSdTxtRecordListener txtListener;
        /**
         * Never reset, which is why the Wi-Fi Direct test only asks for a count above zero.
         */
        static int discoveries;

        @Implementation
        protected void addLocalService(WifiP2pManager.Channel c, WifiP2pServiceInfo info, WifiP2pManager.ActionListener l) {
            services.add(info);
            // Success is reported at once, on the calling thread, so the service goes on as if the
            // device had accepted the service.
            l.onSuccess();
        }

        @Implementation
        protected void setDnsSdResponseListeners(WifiP2pManager.Channel c, WifiP2pManager.DnsSdServiceResponseListener s, WifiP2pManager.DnsSdTxtRecordListener t) {
            // Kept so a test can hand TXT records to the service's listener directly, as if a
            // nearby device had answered.
            txtListener = t;
        }

        @Implementation
        protected void addServiceRequest(WifiP2pManager.Channel c, WifiP2pServiceRequest r, WifiP2pManager.ActionListener l) {
            l.onSuccess();
        }

        @Implementation
        protected void discoverServices(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            discoveries++;
            l.onSuccess();
        }
    }

    private Application app;
    private ServiceController<SensorService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Preferences are wiped and the PrefsManager singleton is dropped, so the next getInstance
        // builds it again from the empty store instead of keeping the last test's counters.
        PreferenceStore.clearAll(app);
        PrefsManager.clearInstance();
        PreferenceStore.putString("SCID", SCID, app);
        DeviceSettings.setLocationKey(KEY);
        DeviceSettings.setLocationId(7);
        DeviceSettings.setFixtureId(8);
        DeviceSettings.setPositionId(9);
        // One second, so in the first test every detection expires within the 8 s it waits.
        DeviceSettings.setIdleTimeout(1);
        // The status screen's handler, on which the service does its window and GPS work.
        MainActivity.handler = new Handler(Looper.getMainLooper());
        // No network: the clock sync stays off.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() throws Exception {
        // Tests that restart the service destroy it themselves and set the field to null; others
        // leave it running until here.
        if (service != null)
            service.destroy();
        // the sensing marks are static: a touch or session left open here must not carry into the next test
        for (String mark : new String[] {"sessionStart", "bothActiveStart", "bothActiveTotal", "motionStart", "motionTotal",
                "faceTime", "activityTime", "touchStart", "touchTotal", "holdTime", "proximityTime"})
            setStatic(mark, 0L);
        // The queue of pending events is static and private, so it is reached by reflection and
        // emptied for the next test.
        Field pending = SensorService.class.getDeclaredField("pendingEvents");
        pending.setAccessible(true);
        ((java.util.Collection<?>) pending.get(null)).clear();
        // The Wi-Fi Direct test sets all minutes to false to end the work time; this makes every
        // minute allowed again.
        Arrays.fill(StateMachineService.allowedMinutes, true);
        StateMachineService.setCampaignActive(false);
        StateMachineService.lowBatteryMode = false;
        MainActivity.handler = null;
    }

    private Sensor addSensor(int type) {
        // The sensor must be added before start(), so the service finds it when it registers its
        // listeners.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    private void sense(Sensor sensor, long timestamp, float... values) {
        // The timestamp is in nanoseconds, as for a real SensorEvent; the event goes straight to
        // the listeners registered at that moment.
        shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestamp).setValues(values).build());
    }

    private void start() {
        // Start flags 0 and start id 1; create() runs onCreate and startCommand runs
        // onStartCommand.
        service = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        // Runs what onCreate and onStartCommand posted to the main looper, so the service is set
        // up when start() returns.
        ShadowLooper.idleMainLooper();
    }

    // Lets the service's threads run while the main looper delivers what they post.
    private boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        // Real time, not the looper's clock: the service's threads run on the machine's clock.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each pass runs main-looper tasks due within the next 20 ms before checking, so
            // results that threads post to the main thread are seen.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean())
                return true;
            // The real sleep gives the service's background threads time to advance between
            // checks; after ms have passed the method gives up and returns false.
            Thread.sleep(20);
        }
        return false;
    }

    private static void setStatic(String name, long value) throws Exception {
        // Reaches a private static long of SensorService by name; a wrong name throws
        // NoSuchFieldException and fails the test.
        Field field = SensorService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setLong(null, value);
    }

    private static boolean machine(String flag) throws Exception {
        // Same as setStatic, but reads a private static boolean of StateMachineService, such as
        // motionDetected.
        Field field = StateMachineService.class.getDeclaredField(flag);
        field.setAccessible(true);
        return field.getBoolean(null);
    }

    private List<View> overlays() {
        List<View> roots = new ArrayList<>();
        // Every root window added through the window manager shows up here, including the overlays
        // the service adds.
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames())
            roots.add(global.getRootView(name));
        return roots;
    }

    private View overlayWithChild(Class<?> type) {
        // A root with one child is skipped; the first root whose second child (index 1) has the
        // given type is returned, and null when none has.
        for (View root : overlays())
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() > 1 && type.isInstance(((ViewGroup) root).getChildAt(1)))
                return root;
        return null;
    }

    private File today(String tag) {
        // The date is taken in UTC, and Calendar months start at 0, hence the +1.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Four-digit year, two-digit month and day, then "-metrics-", the tag and the SCID, e.g.
        // for tag "Pi" a name ending in "-metrics-Pi-A1B2C3D4E5F6.log".
        return new File(app.getFilesDir(), String.format("%04d%02d%02d-metrics-%s-%s.log",
                utc.get(Calendar.YEAR), utc.get(Calendar.MONTH) + 1, utc.get(Calendar.DAY_OF_MONTH), tag, SCID));
    }

    private List<String> rows(String tag) throws Exception {
        File file = today(tag);
        // A file not yet written reads as no rows, so a waitFor poll can treat it as empty instead
        // of failing.
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }

    private void battery(int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Scale 100 makes the level a percentage, so level 40 means 40%.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Plugged 0 means on battery.
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
        intent.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The voltage 3900, temperature 310 and technology "Li-ion" come back in the Pb and Db
        // rows checked in the metrics test.
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 3900);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 310);
        intent.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
        // Sticky, so a receiver the service registers after this call still gets the last battery
        // state; this is why tests call battery() before start().
        app.sendStickyBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    private void touchOverlay() {
        for (View root : overlays()) {
            // The touch overlay is the root window with FLAG_WATCH_OUTSIDE_TOUCH; a touch anywhere
            // else on the screen reaches it as ACTION_OUTSIDE.
            if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                long now = SystemClock.uptimeMillis();
                // The same time is used for the down time and the event time; the point (300, 400)
                // is arbitrary, since an outside touch carries no meaningful position.
                root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 300, 400, 0));
                return;
            }
        }
        // Fails the test when the service has not added its touch overlay.
        throw new AssertionError("no touch overlay");
    }

    // The campaign shown now is the active campaign with this id, whose content holds the overlays.
    private File showCampaign(int id) throws Exception {
        ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = new ConcurrentHashMap<>();
        // The only campaign saved is active and the default, so it is the one shown.
        campaigns.put(id, CampaignPreferencesV4.fromJson(new JSONObject().put("CampaignID", id).put("Active", true).put("DefaultCampaign", true)));
        PrefsManager.getInstance().saveCampaigns(campaigns, app);
        // Makes the state machine choose its campaign again from what was just saved.
        StateMachineService.resetCampaign();
        StateMachineService.setCampaignActive(true);
        File dir = DownloadUploadService.getContentDir(app, id);
        // mkdirs also creates the content directory itself; the test writes the overlay files into
        // the directory returned.
        new File(dir, "assets").mkdirs();
        return dir;
    }

    @Test
    public void motionTouchHoldProximityAndFaceSetTheStateMachineAndCloseASession() throws Exception {
        // With proximity detection on, proximity readings count as a detection.
        DeviceSettings.setProximityDetection(1);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        start();

        // shaking until the motion window has filled (after the 10 s warm-up)
        long[] ts = {0};
        assertTrue(waitFor(20000, () -> {
            // Each poll moves the sensor clock 2 s on, 2_000_000_000 ns, so the motion window
            // fills without waiting in real time.
            ts[0] += 2_000_000_000L;
            // x alternates between 6 and 0: at 2 s, ts/2e9 is 1, odd, so 6; at 4 s it is 2, even,
            // so 0. Gravity stays on z.
            sense(accelerometer, ts[0], (ts[0] / 2_000_000_000L) % 2 == 0 ? 0f : 6f, 0f, 9.8f);
            // Bit 0 of the sensor state is the motion bit waited for here.
            return (SensorService.getSensorState() & 1) != 0;
        }));
        assertTrue(machine("motionDetected"));
        assertTrue(StateMachineService.isPaused());

        touchOverlay();
        // A proximity reading of 0, the nearest distance.
        sense(proximity, ts[0], 0f);
        SensorService.onFaceDetected();
        SensorService.onHoldActivity();
        assertTrue(machine("touchDetected"));
        assertTrue(machine("proximityDetected"));
        assertTrue(machine("faceDetected"));
        assertTrue(StateMachineService.isOnHold());

        // still: everything expires after the idle timeout of 1 s and the session is queued
        assertTrue(waitFor(8000, () -> SensorService.getSensorState() == 0 && !StateMachineService.isPaused()));
        assertFalse(machine("motionDetected") || machine("touchDetected") || machine("proximityDetected") || machine("faceDetected"));
        assertFalse(StateMachineService.isOnHold());

        // Writes the queued session to today's Pi file, which is read back just below.
        SensorService.flushMetrics();
        List<String> sessions = rows("Pi");
        assertEquals(sessions.toString(), 1, sessions.size());
        // 'scid', start, in work time, length, motion, motion ms, touch, touch ms, both, both ms, location, fixture, position
        String[] cols = sessions.get(0).split(", ");
        assertEquals("'" + SCID + "'", cols[0]);
        // 1 here is the "in work time" column, as every minute is allowed.
        assertEquals("1", cols[2]);
        assertEquals("1", cols[4]);
        assertEquals("1", cols[6]);
        assertEquals("1", cols[8]);
        // Motion and touch each lasted at least the 1 s idle timeout; the time both were active
        // need only be above zero.
        assertTrue(Long.parseLong(cols[5]) >= 1000 && Long.parseLong(cols[7]) >= 1000 && Long.parseLong(cols[9]) > 0);
        // The session lasts at least as long as the motion within it.
        assertTrue(Long.parseLong(cols[3]) >= Long.parseLong(cols[5]));
        assertEquals(Arrays.asList("7", "8", "9"), Arrays.asList(cols).subList(10, 13));
    }
    @Test
    public void metricRowsGoToTheDaysFilesAndAreReadBackAtTheNextStart() throws Exception {
        SyncCounters counters = new SyncCounters();
        // Counters under id 22 and the playback stats under key 1 are what the Pa and Pp rows must
        // report.
        counters.id = 22;
        counters.successCount = 3;
        counters.emptyReplyCount = 1;
        counters.failureCount = 2;
        counters.lastSuccessTime = 1700000000000L;
        counters.lastRoundTripMs = 250;
        PrefsManager.getInstance().getStats().put(22, counters);
        PlaybackStats playback = new PlaybackStats();
        playback.openCount = 1;
        playback.openTime = 5000;
        PrefsManager.getInstance().getSessions().put(1, playback);
        // 40% and unplugged, sent before start() so the service reads it from the sticky
        // broadcast.
        battery(40, 0);
        start();

        touchOverlay();
        // The RSSI of -55 must show up in the last Ds row.
        Intent rssi = new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -55);
        app.sendBroadcast(rssi);
        SensorService.flushMetrics();
        // the rows on change are flushed at the five-minute mark, as here
        TheApp theApp = TheApp.getInstance();
        assertTrue(waitFor(5000, () -> {
            // Each poll flushes the three change loggers at once, in place of waiting for the
            // five-minute mark.
            theApp.getBatteryChangeMetricLogger().flush();
            theApp.getAlarmStateMetricLogger().flush();
            theApp.getSensorMetricLogger().flush();
            try {
                return !rows("Db").isEmpty() && !rows("Di").isEmpty() && !rows("Ds").isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // Each row starts with the quoted SCID and a number; place is the location, fixture and
        // position set in setUp.
        String head = "'" + SCID + "', \\d+, ";
        String place = ", 7, 8, 9";
        assertTrue(rows("Pb").get(0).matches(head + "40, 3900, 310, 3, 0" + place + ", \\d+"));
        assertTrue(rows("Db").get(0).matches(head + "40, 3900, 310, 'Li-ion', 3, 0" + place + ", \\d+"));
        assertTrue(rows("Pc").get(0).matches(head + "\\d+\\.\\d+, \\d+\\.\\d+, \\d+\\.\\d+, \\d+\\.\\d+, 0" + place));
        assertTrue(rows("Pa").get(0).matches(head + "22, 3, 1, 2, 1700000000000, 250" + place));
        assertTrue(rows("Pp").get(0).matches(head + "1, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0" + place));
        // idle, moving, touched, paused, ready, then the alarm flags
        assertTrue(rows("Di").get(0).matches(head + "0, 0, 1, 1, 0, (\\d+, ){13}" + "7, 8, 9"));
        // The last row is the one written after the RSSI change.
        assertTrue(rows("Ds").get(rows("Ds").size() - 1).matches(head + "0.0, 0.0, 0.0, 0.0, -55, 0, 0" + place));

        // the next start (a new process) takes today's counters back from the files
        service.destroy();
        service = null;
        // Dropping the singleton means the next start has no counters in memory and must read them
        // from today's files.
        PrefsManager.clearInstance();
        // A performance row with known values: the nth argument, counting the time as the first,
        // ends up as column n, so column5 is 4, column7 is 7 and column16 is 16.
        theApp.getPerformanceMetricLogger().log(System.currentTimeMillis(), 1L, 2L, 3L, 4, 0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
        theApp.getPerformanceMetricLogger().flush();
        start();
        // The restored counters arrive from the service's threads, so this polls for both the
        // stats and the daily counters.
        assertTrue(waitFor(3000, () -> PrefsManager.getInstance().getStats().containsKey(22)
                && PrefsManager.getInstance().getDailyCounters().column16 == 16));
        SyncCounters restored = PrefsManager.getInstance().getStats().get(22);
        assertEquals(3, restored.successCount);
        assertEquals(1700000000000L, restored.lastSuccessTime);
        assertEquals(4, PrefsManager.getInstance().getDailyCounters().column5);
        assertEquals(7, PrefsManager.getInstance().getDailyCounters().column7);
    }

    @Test
    public void theAppStartTimeIsRecoveredAfterAReboot() throws Exception {
        start();
        // a reboot request flushes the metrics; the device is back 1.5 s later and the app starts anew
        SensorService.flushMetrics();
        // The old service is gone, as after a reboot.
        service.destroy();
        service = null;
        Thread.sleep(1500);
        long restart = System.currentTimeMillis();
        // The new run's start time is set to now, as a freshly started app would have it.
        TheApp.setStartTime(restart);
        start();
        // The elapsed time must exceed the time since restart by at least 1400 ms: the 1500 ms
        // gap, less 100 ms slack, so the earlier run's start was recovered.
        assertTrue(waitFor(3000, () -> TheApp.getElapsedTime() - (System.currentTimeMillis() - restart) >= 1400));
    }

    @Test
    public void gpsRunsFiveMinutesInEveryHour() throws Exception {
        // Without these permissions the service would not request GPS updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Both marks at 0, so the first check after start() asks for GPS at once.
        setStatic("gpsRequestStart", 0);
        setStatic("gpsStopStart", 0);
        start();
        assertTrue(waitFor(3000, () -> !shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-73.6);
        fix.setAltitude(30);
        fix.setTime(System.currentTimeMillis());
        // The fix goes to the registered listener; idling the main looper below lets the service
        // store it.
        shadowOf(location).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(45.5, SensorService.getLatitude(), 1e-9);
        assertEquals(-73.6, SensorService.getLongitude(), 1e-9);

        // five minutes on, then off for the hour (the marks are moved back instead of waiting)
        setStatic("gpsRequestStart", System.currentTimeMillis() - 301000);
        assertTrue(waitFor(3000, () -> shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));
        // 3601000 ms is one hour plus 1 s after the stop, so GPS must be requested again.
        setStatic("gpsStopStart", System.currentTimeMillis() - 3601000);
        assertTrue(waitFor(3000, () -> !shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()));
    }

    @Test
    public void wifiDirectAdvertisesTheTelemetryAndKeepsThePeersOfTheLocation() throws Exception {
        P2pRecorder.services.clear();
        start();
        // setUp left no active network, so this connectivity change reports the device as offline.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        ShadowLooper.idleMainLooper();
        // the work time ends: a 30-minute window opens, with no network the telemetry is advertised
        Arrays.fill(StateMachineService.allowedMinutes, false);
        assertTrue(waitFor(5000, () -> !P2pRecorder.services.isEmpty() && P2pRecorder.discoveries > 0));
        // The supplicant query strings are hex; they are joined and lowercased to match the
        // lowercase hex made by hex().
        String txt = String.join(",", ((WifiP2pDnsSdServiceInfo) P2pRecorder.services.get(0)).getSupplicantQueryList()).toLowerCase();
        // The advertisement carries k= with "STORE7", the part of the location key from index 7
        // on.
        assertTrue(txt.contains(hex("k=" + KEY.substring(7))));
        // The d value starts with this device's SCID followed by a comma.
        assertTrue(txt.contains(hex("d=" + SCID + ",")));

        Map<String, String> peer = new HashMap<>();
        // The peer's key is lowercase, so the service must compare the keys without regard to
        // case.
        peer.put("k", KEY.substring(7).toLowerCase());
        peer.put("d", "0011223344AA,1765000000,80,1,5,0,2");
        Map<String, String> stranger = new HashMap<>();
        stranger.put("k", "ELSEWHERE");
        stranger.put("d", "5566778899BB,1765000000,80,1,5,0,2");
        SensorService.clearP2pDevices();
        // Both records are handed straight to the listener kept by P2pRecorder.
        P2pRecorder.txtListener.onDnsSdTxtRecordAvailable("_sc._presence._tcp.local.", peer, new WifiP2pDevice());
        P2pRecorder.txtListener.onDnsSdTxtRecordAvailable("_sc._presence._tcp.local.", stranger, new WifiP2pDevice());
        // Only the peer with this location's key is kept, and its d value is stored as it came;
        // the stranger is dropped.
        assertEquals(Arrays.asList("0011223344AA,1765000000,80,1,5,0,2"), new ArrayList<>(SensorService.getP2pDevices()));
    }

    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        // Each UTF-8 byte becomes two lowercase hex digits, e.g. "k=" becomes "6b3d".
        for (byte b : text.getBytes(StandardCharsets.UTF_8))
            out.append(String.format("%02x", b));
        return out.toString();
    }

    @Test
    public void lowBatteryTurnsLowBatteryModeOnAndTheConfiguredBrightnessIsKept() throws Exception {
        DeviceSettings.setSmartBrightness(true);
        DeviceSettings.setScreenBrightness(60);
        StateMachineService.lowBatteryMode = false;
        // 15% and unplugged, before start(), so the service sees a low battery as it starts.
        battery(15, 0);
        start();
        assertTrue(waitFor(3000, () -> StateMachineService.lowBatteryMode));
        battery(25, 0);
        // A wait that never succeeds, only to let the service run 1.5 s; at 25% the mode must
        // still be on.
        waitFor(1500, () -> false);
        assertTrue(StateMachineService.lowBatteryMode);
        battery(35, 0);
        // At 35% the mode must turn off.
        assertTrue(waitFor(3000, () -> !StateMachineService.lowBatteryMode));

        // any change of the system settings puts the configured brightness back
        shadowOf((android.app.AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, app.getApplicationInfo().uid, app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        // Writing a different brightness is the change the service must answer.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
        ShadowLooper.idleMainLooper();
        // The configured 60% is scaled to the 0 to 255 range: 60 * 255 / 100 = 15300 / 100 = 153.
        assertEquals(60 * 255 / 100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void aVisionPushShowsTheBubbleWithTheCampaignsOverlayImage() throws Exception {
        File dir = showCampaign(5);
        Files.write(new File(dir, "overlay.html").toPath(), "<html></html>".getBytes());
        // A 240 x 240 image in one known color, so the pixel read back can be compared.
        Bitmap png = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.rgb(200, 30, 40));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "assets/sc-overlay.png"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        // The state machine runs only while the push is handled and is destroyed in the finally
        // block.
        ServiceController<StateMachineService> machine = Robolectric.buildService(StateMachineService.class).create();
        try {
            // The push arrives through MyGcmListenerService with the message "VISION".
            Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtra("message", "VISION")).create().startCommand(0, 1);
            assertTrue(waitFor(4000, () -> overlayWithChild(ImageView.class) != null));
        } finally {
            machine.destroy();
        }
        assertEquals(5, SensorService.getOverlayId());
        ImageView image = (ImageView) ((ViewGroup) overlayWithChild(ImageView.class)).getChildAt(1);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 240 pixels wide in the file, 60 as shown: the image is shown at a quarter of its width.
        assertEquals(60, shown.getWidth());
        // (30, 30) is the middle of the 60-pixel image, so it still has the color written.
        assertEquals(Color.rgb(200, 30, 40), shown.getPixel(30, 30));
    }

    @Test
    public void thePlayerShowsTheHtmlOverlayOfLowestPriorityUntilItLeaves() throws Exception {
        File dir = showCampaign(6);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "idle.png"))) {
            // An 8 x 8 blank idle image sits in the campaign's content directory beside the two
            // overlay pages.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, "overlay1.html").toPath(),
                "<html><head><meta name=\"sc-overlay-type\" content=\"1\"><meta name=\"sc-overlay-priority\" content=\"5\"></head></html>".getBytes());
        Files.write(new File(dir, "overlay2.html").toPath(),
                "<html><head><meta content=\"2\" name=\"sc-overlay-priority\"></head></html>".getBytes());
        start();
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class).setup();
        assertTrue(waitFor(3000, () -> overlayWithChild(RoundedWebView.class) != null));
        RoundedWebView page = (RoundedWebView) ((ViewGroup) overlayWithChild(RoundedWebView.class)).getChildAt(1);
        // Priority 2 is lower than 5, so overlay2 is the page loaded.
        assertEquals("file://" + new File(dir, "overlay2.html").getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        player.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        // Once the player is destroyed no web overlay window is left.
        assertNull(overlayWithChild(RoundedWebView.class));
    }

    /** Wi-Fi joins or leaves as the system announces it (AlarmServiceTest's too). */
    static void wifi(String ssid, boolean connected) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(4);
        try {
            shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 10}));
        } catch (java.net.UnknownHostException e) {
            throw new AssertionError(e);
        }
        // The connected flag decides both the detailed state and the state of the Wi-Fi network
        // info.
        NetworkInfo network = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        // Delivers the broadcast before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSsidLearnedOnWifiNamesALaterUnknownSsid() throws Exception {
        // Background and fine location are granted, as the service reads the SSID only with them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        // The DHCP gateway is set before start(), so the service finds it when Wi-Fi connects.
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setDhcpInfo(dhcp);
        start();
        wifi("Shop-5", true);
        // The SSID is kept in quotes, as WifiInfo reports it.
        assertEquals("\"Shop-5\"", SensorService.getWifiSsid());
        wifi("Shop-5", false);
        // After a disconnect the SSID is empty.
        assertEquals("", SensorService.getWifiSsid());
        wifi("<unknown ssid>", true);
        // On a network reported only as "<unknown ssid>", the SSID learned earlier is used
        // instead.
        assertEquals("\"Shop-5\"", SensorService.getWifiSsid());
        assertEquals(2, SensorService.getWifiSsidSource());
    }
}
