/*
 * Robolectric tests that run AlarmService alongside a live StateMachineService and SensorService,
 * change the simulated SIM, headset, Wi-Fi and power state, and check the static latch flags, the
 * alarm mode, the siren output and the alerts posted to the back end. Three shadows stand in for
 * parts of the system: one records alerts from the HTTP layer, one lets a played sound be named,
 * and one can make the headset query fail once. setUp clears the preferences and every static
 * flag, then builds the state machine and sensor service, and each test arms the machine and
 * starts AlarmService through startAlarm. Results arrive asynchronously, so checks poll with
 * waitFor, which also drains the main looper.
 */
package net.pelrevex.display4.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import app.device2.HttpUtil;
import net.pelrevex.displaypro.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * instrumentedPackages names app.device2 because Robolectric can shadow a class outside the
 * Android SDK, here HttpUtil, only when its package is instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.device2", shadows = {AlarmServiceTest.Backend.class, AlarmServiceTest.Tones.class, AlarmServiceTest.Headset.class})
public class AlarmServiceTest {

    /** The HTTP layer: keeps what the app hands it and answers as the back end does. */
    @Implements(value = HttpUtil.class, isInAndroidSdk = false)
    public static class Backend {
        /**
         * Parsed bodies of the client alert posts. The list is synchronized so the test can read
         * it while the service is posting, and setUp empties it before each test.
         */
        static final List<JSONObject> alerts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        public static String post(String url, byte[] content) throws Exception {
            // Only posts to the client alert endpoint are recorded; posts to any other URL are
            // answered but not kept.
            if (url.endsWith("pelrevex/api/?_op=clientalert"))
                alerts.add(new JSONObject(new String(content, "UTF-8")));
            // The same OK reply is given for every URL, so each post looks successful to the app.
            return "{\"status\":\"OK\"}";
        }
    }

    /** Sound pool whose loaded assets keep their place in the package, so a played tone can be named. */
    @Implements(SoundPool.class)
    public static class Tones extends ShadowSoundPool {
        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            // Hands the descriptor to ShadowSoundPool's path-based load under a synthetic path, so
            // wasPathPlayed and getPathPlaybacks can later be queried with that path; a descriptor
            // at offset 4096 with length 1000 is loaded as "4096+1000".
            return load(key(afd), priority);
        }

        /**
         * Two descriptors opened on the same asset yield the same key, which lets the siren test
         * rebuild the key by opening third_tone.wav itself.
         */
        static String key(AssetFileDescriptor afd) {
            return afd.getStartOffset() + "+" + afd.getLength();
        }
    }

    /** Audio service whose headset query fails once when told to, as a call into a restarting system service does. */
    @Implements(AudioManager.class)
    public static class Headset extends ShadowAudioManager {
        /**
         * Volatile because the test sets it on its own thread while the monitor reads and clears
         * it; the test treats its return to false as proof that the failing call took place.
         */
        static volatile boolean failOnce;

        @Implementation
        protected boolean isWiredHeadsetOn() {
            // The flag is cleared before the throw, so only the next call fails and later calls
            // fall through to the value set with setWiredHeadsetOn.
            if (failOnce) {
                failOnce = false;
                throw new IllegalStateException("audio service restarting");
            }
            return super.isWiredHeadsetOn();
        }
    }

    private Application app;
    private ServiceController<StateMachineService> machine;
    private ServiceController<SensorService> sensors;
    // Left null until startAlarm runs, which is why tearDown checks it before destroying.
    private ServiceController<AlarmService> alarm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        Backend.alerts.clear();
        // These static flags outlive a test inside the same process, so each test starts with
        // every latch down.
        AlarmService.alarmActive = AlarmService.simRemoved = AlarmService.headphonesRemoved = false;
        AlarmService.wifiLost = AlarmService.powerRemoved = AlarmService.smartPowerRemoved = false;
        StateMachineService.setAlarmActive(false);
        StateMachineService.setSmartPowerWarning(false);
        // Each test starts with no active network.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DeviceSettings.setSetupCompleted(true);
        // A short alarm delay; the first test checks that removals are still unlatched 600 ms
        // after they happen and latched within the following 4 s.
        DeviceSettings.setAlarmDelay(1);
        // The state machine and the sensor service are running before any test starts
        // AlarmService, and tearDown destroys them in the reverse order.
        machine = Robolectric.buildService(StateMachineService.class).create();
        sensors = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        if (alarm != null)
            alarm.destroy();
        sensors.destroy();
        machine.destroy();
    }

    private void startAlarm() {
        // Arming happens before the service is built, so AlarmService starts against a machine
        // that is already armed.
        StateMachineService.setArmed(true);
        alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        // as a settings change does, instead of the first 10 s wait
        AlarmService.interruptMonitor();
    }

    // Polls every 20 ms until the condition holds or ms run out, idling the main looper before
    // each check so posted broadcasts and handler work get delivered. Returns false on timeout;
    // called with () -> false, it is a plain wait of ms that still keeps the looper drained.
    private boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    // Takes the EventType of every recorded alert while holding the list's lock, because a
    // synchronized list has to be locked by hand while it is iterated. Sorting removes the
    // dependence on posting order, so ["WiFiLost", "SimRemoval"] becomes ["SimRemoval",
    // "WiFiLost"].
    private List<String> alertTypes() throws Exception {
        List<String> types = new ArrayList<>();
        synchronized (Backend.alerts) {
            for (JSONObject alert : Backend.alerts)
                types.add(alert.getString("EventType"));
        }
        Collections.sort(types);
        return types;
    }

    private String notificationText() {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
        // Reads the text of the most recently posted notification; with none posted, get(-1)
        // throws and the test fails.
        return shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void power(int plugged) {
        // Level 80 of scale 100 with the given plugged source, where 0 means unplugged. The
        // broadcast is sticky, so a receiver that registers later still gets the latest state, and
        // idling the looper delivers it to receivers already registered.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachRemovalLatchesAfterTheDelayAndSendsItsAlert() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        DeviceSettings.setEventSimRemoval(true);
        DeviceSettings.setEventHeadphonesRemoval(true);
        DeviceSettings.setEventLostWiFi(true);
        DeviceSettings.setEventPowerRemoval(true);
        // Every monitored condition is present before the alarm starts, so that each later change
        // counts as a removal.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        audio.setWiredHeadsetOn(true);
        SensorServiceTest.wifi("Shop", true);
        power(BatteryManager.BATTERY_PLUGGED_AC);
        startAlarm();
        // Gives the service time to see the device with everything present before anything is
        // removed.
        waitFor(1200, () -> false);

        // All four conditions go away at almost the same moment, so each should latch on its own
        // after the delay.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        audio.setWiredHeadsetOn(false);
        SensorServiceTest.wifi("Shop", false);
        power(0);
        waitFor(600, () -> false);
        // Nothing has latched yet, because the alarm delay is still running.
        assertFalse(AlarmService.simRemoved || AlarmService.headphonesRemoved || AlarmService.wifiLost || AlarmService.powerRemoved);

        assertTrue(waitFor(4000, () -> AlarmService.simRemoved && AlarmService.headphonesRemoved && AlarmService.wifiLost && AlarmService.powerRemoved));
        assertTrue(waitFor(3000, () -> Backend.alerts.size() == 4));
        // One alert per event, compared after alertTypes has sorted them.
        assertEquals(java.util.Arrays.asList("HeadPhonesRemoval", "PowerRemoval", "SimRemoval", "WiFiLost"), alertTypes());
        // The WIFI field of the first alert carries the device's SCID.
        assertEquals(DeviceSettings.getScid(), Backend.alerts.get(0).getString("WIFI"));
        assertTrue(AlarmService.alarmActive);
        assertTrue(StateMachineService.isAlarmArmed());
        // Mode 3 after full removals, against mode 2 during the smart power warning in the next
        // test.
        assertEquals(3, StateMachineService.getAlarmMode());

        // disarming ends the alarm and clears every latch
        StateMachineService.setArmed(false);
        assertTrue(waitFor(2000, () -> !AlarmService.alarmActive));
        assertFalse(AlarmService.simRemoved || AlarmService.headphonesRemoved || AlarmService.wifiLost || AlarmService.powerRemoved);
        // After disarming, the mode falls back to 0.
        assertEquals(0, StateMachineService.getAlarmMode());
    }

    @Test
    public void smartPowerWarnsFirstAndRaisesThePowerAlarmLater() throws Exception {
        DeviceSettings.setEventWarningPower(true);
        // Warning time N is 1 and the countdown X is 3.
        DeviceSettings.setEventWarningPowerN(1);
        DeviceSettings.setEventWarningPowerX(3);
        power(BatteryManager.BATTERY_PLUGGED_USB);
        startAlarm();
        waitFor(1200, () -> false);
        power(0);

        // The warning latches first, and the machine goes into mode 2 while it runs.
        assertTrue(waitFor(3000, () -> AlarmService.smartPowerRemoved));
        assertEquals(2, StateMachineService.getAlarmMode());
        // the countdown runs to the full alarm, N + X seconds after the removal
        assertTrue(AlarmService.secondsRemaining >= 1 && AlarmService.secondsRemaining <= 3);
        // the state machine's notification counts down, and shows its usual text once the warning ends
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One simulated second later, the notification shows a countdown between 0 and 3 s; the
        // actual text is used as the failure message.
        assertTrue(notificationText(), notificationText().matches("Power removed: the power alarm sounds in [0-3] s"));
        // The full power alarm has not been raised yet while the countdown runs.
        assertFalse(AlarmService.powerRemoved);
        assertTrue(waitFor(6000, () -> AlarmService.powerRemoved));
        // The warning latch drops once the full power alarm takes over.
        assertFalse(AlarmService.smartPowerRemoved);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.notification_main_text), notificationText());
        assertTrue(StateMachineService.isAlarmArmed());
        assertTrue(waitFor(3000, () -> Backend.alerts.size() == 2));
        // Two alerts, one for the warning and one for the full alarm.
        assertEquals(java.util.Arrays.asList("PowerRemoval", "SmartPowerRemoval"), alertTypes());
    }

    @Test
    public void theSirenPlaysTheChosenToneAtFullVolumeWithVibrationUntilItsTimeout() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        // The alarm volume starts at 1, so the full-volume check below can only pass if the
        // service raised it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        DeviceSettings.setSirenSoundEnabled(true);
        // Tone 2 is expected to play the asset third_tone.wav.
        DeviceSettings.setSirenSoundTone(2);
        DeviceSettings.setSirenVibration(true);
        DeviceSettings.setSirenTimeout(2);
        DeviceSettings.setEventSimRemoval(true);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        startAlarm();
        waitFor(1200, () -> false);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);

        // Vibration starting is the sign that the siren is on.
        assertTrue(waitFor(4000, () -> shadowOf(vibrator).isVibrating()));
        String third = Tones.key(app.getAssets().openFd("third_tone.wav"));
        // The pool is the one held in AlarmService's static field, cast to the shadow declared
        // above.
        Tones pool = (Tones) shadowOf(getPool());
        assertTrue(pool.wasPathPlayed(third));
        assertEquals(1, pool.getPathPlaybacks(third).size());
        // A loop value of -1 makes SoundPool repeat the sound until it is stopped, so the tone
        // lasts until the siren ends.
        assertEquals(-1, pool.getPathPlaybacks(third).get(0).loop);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Vibration pattern of no initial wait, 200 ms on, 1000 ms off.
        assertArrayEquals(new long[]{0, 200, 1000}, shadowOf(vibrator).getPattern());
        // the timeout ends sound and vibration, the alarm itself stays
        assertTrue(waitFor(4000, () -> !shadowOf(vibrator).isVibrating()));
        assertTrue(AlarmService.alarmActive);
    }

    @Test
    public void theMonitorGoesOnAfterACheckFails() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        DeviceSettings.setEventHeadphonesRemoval(true);
        audio.setWiredHeadsetOn(true);
        // The first headset check made by the monitor will throw.
        Headset.failOnce = true;
        startAlarm();
        // Waits until the failing check has been made.
        assertTrue(waitFor(2000, () -> !Headset.failOnce));
        AlarmService.interruptMonitor(); // instead of the 10 s wait it starts again with
        waitFor(1200, () -> false);

        audio.setWiredHeadsetOn(false);
        // A removal after the exception is still detected, which shows the monitor went on after
        // the failure.
        assertTrue(waitFor(4000, () -> AlarmService.headphonesRemoved));
    }

    // Reads AlarmService's private soundPool through reflection; field.get(null) works only
    // because the field is static.
    private static SoundPool getPool() throws Exception {
        java.lang.reflect.Field field = AlarmService.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(null);
    }
}
