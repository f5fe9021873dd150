/*
 * Application subclass that holds process-wide state: the start time for elapsed and aligned
 * times, the zone that was default before the process default is switched to UTC, an enabled flag,
 * a time offset and the Firebase analytics handle. onCreate records these and calls initServices,
 * which sets up Firebase only when Play services report available; the screens call it again
 * later. The getters create metric loggers lazily, one of each type, under the instance lock.
 * encodeData turns a byte frame into a compact text form.
 */
package net.pelrevex.display4.core;

import android.app.Application;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.TimeZone;

import app.device.DeviceSettings;
import com.google.android.gms.common.GoogleApiAvailability;
import app.metrics.AlarmStateMetricLogger;
import app.metrics.DailyMetricLogger;
import app.metrics.DeviceMetricLogger;
import app.metrics.BatteryChangeMetricLogger;
import app.metrics.PerformanceMetricLogger;
import app.metrics.SessionMetricLogger;
import app.metrics.SyncMetricLogger;
import app.metrics.BatteryMetricLogger;
import app.metrics.PlaylistMetricLogger;
import app.metrics.UptimeMetricLogger;
import app.metrics.SensorMetricLogger;
import app.device2.DeviceUtils;

import net.pelrevex.display4.services.ForegroundActivityService;

public class TheApp extends Application {
    /**
     * Set to wall-clock milliseconds in onCreate and replaceable by setStartTime; the base for
     * getElapsedTime and alignTime.
     */
    private static long startTime = 0;
    /**
     * Holds the zone that was the default before onCreate switched the process default to UTC, so
     * callers can still get the device's local zone.
     */
    private static TimeZone timeZone;
    private static boolean initialized = false;
    private static TheApp instance = null;
    private static FirebaseAnalytics analytics = null;

    /**
     * Loaded from DeviceSettings in onCreate; volatile, so readers on any thread see the latest
     * assignment.
     */
    public static volatile long timeOffset = 0;

    private static volatile boolean enabled = true;

    private AlarmStateMetricLogger alarmStateMetricLogger = null;
    private BatteryMetricLogger batteryMetricLogger = null;
    private UptimeMetricLogger uptimeMetricLogger = null;
    private PlaylistMetricLogger playlistMetricLogger = null;
    private SessionMetricLogger sessionMetricLogger = null;
    private SyncMetricLogger syncMetricLogger = null;
    private PerformanceMetricLogger performanceMetricLogger = null;
    private BatteryChangeMetricLogger batteryChangeMetricLogger = null;
    private DailyMetricLogger dailyMetricLogger = null;
    private DeviceMetricLogger deviceMetricLogger = null;
    private SensorMetricLogger sensorMetricLogger = null;

    public static void setStartTime(long time) {
        startTime = time;
    }

    public static final TheApp getInstance() {
        return instance;
    }

    public static TheApp getContext() { return instance; }

    public static long getElapsedTime() {
        long currentTime = System.currentTimeMillis();
        long start = startTime;
        // If the clock now reads earlier than the start (for example, after it was set back), the
        // result is 0, so it is never negative.
        if (currentTime < start) {
            return 0;
        }

        return currentTime - start;
    }

    public static TimeZone getTimeZone() {
        return timeZone;
    }

    public static boolean isEnabled() {
        return enabled;
    }


    // Returns the wall-clock time of the latest multiple of periodBase counted from app start.
    public static long alignTime(long periodBase) { //milliseconds
        // A zero period would divide by zero, so it returns 0 instead.
        if (periodBase == 0) {
            return 0;
        }

        long elapsedTime = getElapsedTime();
        // With periodBase 60000 and elapsed 150000, period is 120000 and the result is the current
        // time minus 30000, the moment 120 s after start.
        long period = elapsedTime / periodBase * periodBase; //truncate period

        // Because elapsed is now minus start, this comes to start plus period, give or take the
        // milliseconds between the two clock reads; when elapsed was clamped to 0, it returns the
        // current time.
        return System.currentTimeMillis() + period - elapsedTime;
    }

    public static void setEnabled(boolean enabled) {
        TheApp.enabled = enabled;
    }

    // While idle, peers announce themselves only every broadcastFrequency ms (10 s by default),
    // so the links wait longer before they call a peer stale.
    public static boolean useLongTimeouts() {
        return enabled;
    }

    /**
     * Text form of a label frame, laid out like TermsActivity.payloadString: a hex header (type,
     * table size in 32 bits, frame length in 16 bits, table size again), the table of the 20 most
     * frequent byte values in hex, then the frame. A table value is written as one letter G..Z,
     * any other byte as two hex digits, and a run of 2..27 equal bytes as a count letter a..z
     * before it (longer runs are split).
     */
    public String encodeData(int type, byte[] data) {
        // Masking with 0xFF maps signed bytes to indexes 0..255.
        int[] freq = new int[256];
        for (byte b : data) {
            freq[b & 0xFF]++;
        }
        int[] slot = new int[256];
        StringBuilder table = new StringBuilder();
        int size = 0;
        // Each pass takes the most frequent value not yet in the table, and a tie goes to the
        // lower value because only a strictly greater count replaces best. slot holds a 1-based
        // table position, and 0 means the value is not in the table. The loop stops early when
        // there are fewer than 20 distinct values.
        while (size < 20) {
            int best = -1;
            for (int v = 0; v < 256; v++) {
                if (freq[v] > 0 && slot[v] == 0 && (best < 0 || freq[v] > freq[best])) {
                    best = v;
                }
            }
            if (best < 0) {
                break;
            }
            slot[best] = ++size;
            table.append(String.format("%02X", best));
        }

        // With type 3, 5 distinct values and 10 bytes, the header is 03, 00000005, 000A, 05; the
        // length keeps only its low 16 bits. Empty data gives a header with no table and no body.
        StringBuilder out = new StringBuilder(String.format("%02X%08X%04X%02X", type & 0xFF, size, data.length & 0xFFFF, size));
        out.append(table);
        int i = 0;
        while (i < data.length) {
            int v = data[i] & 0xFF;
            int run = 1;
            while (i + run < data.length && (data[i + run] & 0xFF) == v) {
                run++;
            }
            i += run;
            while (run > 0) {
                // A run of 30 equal bytes is written as z then the symbol, followed by b then the
                // symbol (27 + 3); a run of 28 gives z plus the symbol, then the symbol alone.
                int count = Math.min(run, 27);
                run -= count;
                if (count > 1) {
                    out.append((char) ('a' + count - 2));
                }
                if (slot[v] > 0) {
                    // Slot 1 is G and slot 20 is Z; these letters are not hex digits, and %02X
                    // writes uppercase, so table letters, count letters and hex pairs never look
                    // alike.
                    out.append((char) ('G' + slot[v] - 1));
                } else {
                    out.append(String.format("%02X", v));
                }
            }
        }
        return out.toString();
    }

    // Always returns null.
    public String decodeBytes(int type, byte[] bytes) {
        return null;
    }

    public boolean isPlayServicesAvailable() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // 0 means the services are available
        return (code == 0);
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public boolean isAnalyticsEnabled() {
        // True only once initServices has obtained the analytics instance.
        return analytics != null;
    }

    // The screens retry the Firebase setup, which stays undone while Play services were missing.
    public void onMainStarted() {
        initServices();
    }

    public void onSetupWizardCreated() {
        initServices();
    }

    /**
     * Synchronized on the application, so concurrent first calls create one logger; the other
     * logger getters follow the same pattern.
     */
    public synchronized DailyMetricLogger getDailyMetricLogger() {
        if (dailyMetricLogger == null) {
            dailyMetricLogger = new DailyMetricLogger();
        }

        return dailyMetricLogger;
    }

    public synchronized BatteryChangeMetricLogger getBatteryChangeMetricLogger() {
        if (batteryChangeMetricLogger == null) {
            batteryChangeMetricLogger = new BatteryChangeMetricLogger();
        }

        return batteryChangeMetricLogger;
    }

    public synchronized DeviceMetricLogger getDeviceMetricLogger() {
        if (deviceMetricLogger == null) {
            deviceMetricLogger = new DeviceMetricLogger();
        }

        return deviceMetricLogger;
    }

    public synchronized AlarmStateMetricLogger getAlarmStateMetricLogger() {
        if (alarmStateMetricLogger == null) {
            alarmStateMetricLogger = new AlarmStateMetricLogger();
        }

        return alarmStateMetricLogger;
    }

    public synchronized SyncMetricLogger getSyncMetricLogger() {
        if (syncMetricLogger == null) {
            syncMetricLogger = new SyncMetricLogger();
        }

        return syncMetricLogger;
    }

    public synchronized BatteryMetricLogger getBatteryMetricLogger() {
        if (batteryMetricLogger == null) {
            batteryMetricLogger = new BatteryMetricLogger();
        }

        return batteryMetricLogger;
    }

    public synchronized PlaylistMetricLogger getPlaylistMetricLogger() {
        if (playlistMetricLogger == null) {
            playlistMetricLogger = new PlaylistMetricLogger();
        }

        return playlistMetricLogger;
    }

    public synchronized UptimeMetricLogger getUptimeMetricLogger() {
        if (uptimeMetricLogger == null) {
            uptimeMetricLogger = new UptimeMetricLogger();
        }

        return uptimeMetricLogger;
    }

    public synchronized SessionMetricLogger getSessionMetricLogger() {
        if (sessionMetricLogger == null) {
            sessionMetricLogger = new SessionMetricLogger();
        }

        return sessionMetricLogger;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Recorded first, so elapsed and aligned times count from here.
        startTime = System.currentTimeMillis();

        // Must run before the UTC default is set, or it would save UTC instead of the device zone.
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

        // getInstance and getContext return null until this assignment.
        instance = this;

        initServices();

        timeOffset = DeviceSettings.getTimeOffset();

        // Marks the foreground service as initialized only when device setup has been completed.
        ForegroundActivityService.initialized = DeviceSettings.isSetupCompleted();

        Log.d("SCTCAP", "App start time " + DeviceUtils.formatTimestamp(startTime));
    }

    public synchronized PerformanceMetricLogger getPerformanceMetricLogger() {
        if (performanceMetricLogger == null) {
            performanceMetricLogger = new PerformanceMetricLogger();
        }

        return performanceMetricLogger;
    }

    public synchronized SensorMetricLogger getSensorMetricLogger() {
        if (sensorMetricLogger == null) {
            sensorMetricLogger = new SensorMetricLogger();
        }

        return sensorMetricLogger;
    }

    public synchronized void initServices() {
        // analytics stays null unless Play services were available and the lookup succeeded, so
        // later calls from the screens repeat the setup attempt.
        if (initialized && analytics != null) {
            return;
        }

        boolean firebaseSupport = false;

        // A thrown availability check counts as no support, so the exception never escapes
        // onCreate.
        try {
            firebaseSupport = isPlayServicesAvailable();
        } catch (Exception e) {
            firebaseSupport = false;
            e.printStackTrace();
        }

        if (firebaseSupport) {
            // Each Firebase step is caught on its own, so a failure in initializeApp does not skip
            // enabling collection or fetching the analytics instance.
            try {
                FirebaseApp.initializeApp(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // If this throws, analytics stays null and isAnalyticsEnabled reports false.
                analytics = FirebaseAnalytics.getInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
