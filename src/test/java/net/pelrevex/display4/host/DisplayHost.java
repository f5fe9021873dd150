/*
 * Runs the app interactively inside Robolectric. main hands this class to JUnitCore, and its one
 * test, run, prepares a simulated device, starts the launcher screen and then loops over command
 * lines that a daemon thread reads from standard input. Each pass calls tick, which moves the
 * looper clock by the real time that passed and then plays the system's part: it starts and stops
 * requested services and screens, fires due alarms, answers accessibility back or home presses,
 * pops finished screens and prints new toasts. The screen stack, the services by class name and
 * frontApp, which marks another app in front, are the state that tick and the commands read and
 * change.
 */
package net.pelrevex.display4.host;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine (not a test): Robolectric creates the application from the manifest, the
 * launcher activity is started, and typed commands on standard input drive it. See README ("The start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DisplayHost.DeviceCamera.class)
public class DisplayHost {

    /** The device's camera (Robolectric's), which knows the one the app opened last, so that a picture reaches its preview. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * The Camera that the app's last open(int) returned. The camera command sends its picture
         * into this camera's preview.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            // Robolectric's own shadow makes the camera, which is kept here before being returned
            // to the app.
            return opened = ShadowCamera.open(id);
        }
    }

    /**
     * The package that stands for the home screen. It is registered as the HOME activity and
     * brought to the front on an accessibility home press.
     */
    private static final String LAUNCHER = "com.android.launcher3";
    // a healthy battery's voltage (millivolts) and temperature (tenths of a degree Celsius)
    private static final int VOLTAGE = 4200, TEMPERATURE = 250;

    /**
     * Runs run() as a JUnit test so that Robolectric builds the application. Each failure means
     * the app did not start; its message is printed, then its causes from the first one down. The
     * exit code is 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(DisplayHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("host: the app did not start: " + failure.getMessage());
            for (Throwable cause = failure.getException().getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("host:   caused by " + cause);
            }
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The app's screens, top of the stack first. peek is the screen in front, push adds a new one
     * above it and pop removes the top.
     */
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * One controller per service class name, so a second start of the same class reuses the
     * running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The request code each screen was started with through startActivityForResult, so that
     * popFinished can hand its result to the screen below.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private Application app;
    private ShadowApplication shadowApp;
    /**
     * The toast printed last, so that each toast is printed once.
     */
    private android.widget.Toast lastToast;
    /**
     * Permission requests already answered, compared by identity, so a later grant does not answer
     * the same request twice.
     */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** The other app in front (null while the app's own screen is); the accessibility service when it is on. */
    private String frontApp;
    private ServiceController<? extends AccessibilityService> accessibility;
    /**
     * How many of the accessibility service's global actions tick has already handled. It is reset
     * to 0 for each newly bound service.
     */
    private int globalActions;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // the device's shared storage (a real device always has one; Environment reads its first dir)
        ShadowEnvironment.addExternalDir("storage/emulated/0");
        System.out.println("host: application " + app.getClass().getName() + " is up (its files in " + app.getFilesDir() + ")");
        // the device knows which package runs under the app's uid (Environment and AppOps ask)
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Binder.getCallingUid(), app.getPackageName());
        // The manifest's launch intent, or else the first activity of the app's own package that
        // answers MAIN with LAUNCHER. If neither exists, start-up fails.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launcher == null) {
            launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            if (found.isEmpty()) throw new IllegalStateException("no launcher activity in the manifest");
            launcher.setClassName(app.getPackageName(), found.get(0).activityInfo.name);
        }
        // the device's own id (ANDROID_ID, from which the app makes its SCID) when -Dhost.android_id=HEX gives one
        if (System.getProperty("host.android_id") != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("host.android_id"));
        }
        // the network the device is on: peers are announced on this interface only (-Dhost.interface, by default
        // the loopback one, which has no broadcast address), so that no announce leaves the machine
        net.pelrevex.display4.services.TCPPingService.gatewayInterface = System.getProperty("host.interface", "lo");
        // a new device: usage access, all-files access and write-settings off, location off; its sensors, back camera,
        // battery (plugged in) and home app; a label at -Dhost.label=ADDRESS
        for (String what : new String[] {"usage", "writesettings", "allfiles", "location"}) allow(what, false);
        // Each sensor type the sensor command can name is added, so getDefaultSensor finds it.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT}) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
        }
        // A single back-facing camera at id 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The battery starts full and plugged into AC, at the healthy voltage and temperature.
        battery(100, BatteryManager.BATTERY_PLUGGED_AC, VOLTAGE, TEMPERATURE);
        // The launcher gets a MAIN, HOME, DEFAULT filter, so queries for the home screen resolve
        // to it.
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        android.content.IntentFilter homeFilter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        // A label at the given address, with a filter that returns true for every callback.
        if (System.getProperty("host.label") != null) Label.at(System.getProperty("host.label"), callback -> true);
        startActivity(launcher);
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        // Reads standard input on its own thread so the loop below keeps ticking between lines. At
        // end of input it queues quit, which ends the host.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        // As a daemon, the reader does not keep the JVM alive while it waits on a read.
        reader.setDaemon(true);
        reader.start();
        System.out.println("host: ready; commands: show, tap ID, type ID TEXT, menu ID, back, touch X Y, shot FILE.png,"
                + " start CLASS [k=v...], broadcast ACTION [k=v...], wait MS, grant PERMISSION,"
                + " allow|deny overlay|admin|accessibility|usage|battery|writesettings|allfiles|location, front PACKAGE [CLASS],"
                + " install PACKAGE, camera FILE.png, sensor accelerometer|proximity|light VALUE..., battery LEVEL ac|usb|none [MV TEMP],"
                + " sim ready|absent, gps LAT LON, brightness VALUE, quit");
        long last = SystemClock.uptimeMillis();
        long realLast = System.nanoTime();
        while (true) {
            // Waits at most 50 ms for a line, so the clock and looper advance about twenty times a
            // second even when nothing is typed.
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            long realNow = System.nanoTime();
            // Real milliseconds since the last pass, at least 1. For example, 73 ms of wall time
            // moves the looper clock by 73 ms, and under 1 ms still moves it by 1.
            long passed = Math.max(1, (realNow - realLast) / 1_000_000);
            realLast = realNow;
            tick(passed);
            // An empty line only ticks.
            if (line == null || line.trim().isEmpty()) continue;
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) break;
            final String command = line.trim();
            // A command that throws is printed and the host carries on. The tick(1) that follows
            // runs at once whatever the command posted or started.
            guarded(command, () -> command(words, command));
            tick(1);
        }
        System.out.println("host: bye");
    }

    /**
     * A piece of work that may throw checked exceptions, run through guarded.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step and prints anything it throws, leaving out stack frames of JUnit, the JDK's
     * internal packages and reflection. A failing step therefore does not stop the loop.
     */
    private void guarded(String what, Step step) {
        try {
            step.run();
        } catch (Throwable t) {
            System.out.println("host: " + what + " threw " + t);
            for (StackTraceElement e : t.getStackTrace()) {
                if (!e.getClassName().startsWith("org.junit") && !e.getClassName().startsWith("jdk.") && !e.getClassName().startsWith("java.lang.reflect")) {
                    System.out.println("    at " + e);
                }
            }
        }
    }

    /** Moves the clock by the real time that passed, runs the main looper, and starts what the app asked for. */
    private void tick(long passedMs) {
        // Moves Robolectric's clock by passedMs and runs the tasks that fall due within it.
        guarded("main looper", () -> ShadowLooper.idleMainLooper(passedMs, TimeUnit.MILLISECONDS));
        // Each service start the app asked for. Calling stopServices before each start keeps a
        // stop that came earlier ahead of it.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Intent service = intent;
            stopServices(); // the stops the app made before this start come first
            guarded("starting service " + service, () -> startService(service));
        }
        // Stops made after the last start.
        stopServices();
        // Screens the app started, in the order it started them.
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            Intent activity = intent;
            guarded("starting " + activity, () -> startActivity(activity));
        }
        guarded("alarms", this::deliverAlarms);
        // the accessibility service's back and home: the other app goes, the app's screen or the launcher comes back
        List<Integer> actions = accessibility == null ? new ArrayList<>() : shadowOf(accessibility.get()).getGlobalActionsPerformed();
        // Only actions added since the last tick are handled. Home brings the launcher to the
        // front; back brings the app's own screen.
        for (; globalActions < actions.size(); globalActions++) {
            boolean home = actions.get(globalActions) == AccessibilityService.GLOBAL_ACTION_HOME;
            System.out.println("host: the accessibility service pressed " + (home ? "home" : "back"));
            guarded("front", () -> front(home ? LAUNCHER : app.getPackageName(), null));
        }
        // Finished screens are removed after new ones are pushed. A screen that starts another and
        // finishes itself is therefore gone once the new screen is on top.
        guarded("finishing", this::popFinished);
        // ShadowToast keeps returning the latest toast, so it is compared by identity with the one
        // printed before.
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
    }

    private void deliverAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The schedule is copied first, since firing an alarm may run app code that changes it.
        // RTC alarms fall due by the wall clock and the others by elapsed realtime; for example,
        // an ELAPSED_REALTIME alarm at 5000 fires once elapsedRealtime reaches 5000.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                System.out.println("host: alarm fired");
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Finds the class an intent names. An explicit component is loaded by its class name from any
     * package. An implicit intent resolves to its first matching activity, kept only when that
     * activity is in the app's package. Returns null when nothing resolves or the class cannot be
     * loaded.
     */
    private Class<?> ownClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) return null;
            ActivityInfo info = found.get(0).activityInfo;
            if (!info.packageName.equals(app.getPackageName())) return null;
            component = new ComponentName(info.packageName, info.name);
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<?> type = ownClass(intent);
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            System.out.println("host: the app opened a screen outside it: " + intent);
            return;
        }
        ActivityController<? extends Activity> top = activities.peek();
        Integer requestCode = null;
        if (top != null) {
            // the request code of the app's own startActivityForResult for this screen (system screens it asked come first)
            for (ShadowActivity.IntentForResult forResult; (forResult = shadowOf(top.get()).getNextStartedActivityForResult()) != null; ) {
                // Results the top asked for with other intents are drained and dropped. The first
                // one whose intent filter-equals this one supplies the request code.
                if (forResult.intent.filterEquals(intent)) {
                    requestCode = forResult.requestCode;
                    break;
                }
            }
            // While another app is in front, front has already stopped the top, so the top is
            // stopped here only when the app itself was in front.
            if (frontApp == null) top.pause().stop();
        }
        frontApp = null;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!activities.isEmpty()) destroy(activities.pop());
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        // Kept so that popFinished can return this screen's result to the screen that asked for
        // it.
        if (requestCode != null) requestCodes.put(controller.get(), requestCode);
        createSurfaces(controller.get().getWindow().getDecorView());
        activities.push(controller);
        System.out.println("host: screen " + type.getSimpleName());
        // front records the new screen in the usage stats and reports it to the accessibility
        // service as a window change.
        front(app.getPackageName(), type.getName());
    }

    /** The surfaces of a shown screen are created, as the window manager does (a camera preview needs one). */
    private void createSurfaces(View view) {
        // Each SurfaceView's callbacks get surfaceCreated with its fake holder. The list is copied
        // because a callback may add or remove callbacks. Children are visited depth first.
        if (view instanceof android.view.SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder();
            for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
    }

    /** The services that the app stopped (stopService or stopSelf) are destroyed. */
    private void stopServices() {
        // A stopService names the class, so its controller is found by that name. A class the host
        // is not running is ignored.
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) stopService(stopped);
        }
        // Then come the services that called stopSelf. stopService always returns true, so
        // destroying and removing a service happen in this one pass.
        services.values().removeIf(controller -> shadowOf(controller.get()).isStoppedBySelf() && stopService(controller));
    }

    private boolean stopService(ServiceController<? extends Service> controller) {
        controller.destroy();
        System.out.println("host: service " + controller.get().getClass().getSimpleName() + " stopped");
        return true;
    }

    /**
     * A window of that app comes to the front: the app's screen goes behind (or comes back, for its own package), the
     * usage stats record it and the accessibility service, when on, gets its window-change event.
     */
    private void front(String pkg, String cls) {
        // The top screen changes state only when the front passes between the app and another app.
        // The app coming back restarts and resumes it; another app taking over pauses and stops
        // it; a second other app in a row changes nothing.
        boolean own = pkg.equals(app.getPackageName());
        ActivityController<? extends Activity> top = activities.peek();
        if (top != null && own != (frontApp == null)) {
            if (own) top.restart().resume();
            else top.pause().stop();
        }
        frontApp = own ? null : pkg;
        // For the app itself with no class given, the event names the top screen's class.
        if (own && cls == null && top != null) cls = top.get().getClass().getName();
        long now = System.currentTimeMillis();
        // A daily usage entry for that package, stamped now for its first, last and last-used
        // times.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(now).build());
        if (accessibility != null) {
            // A window-state change carrying the package and class, delivered straight to the
            // bound service.
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            event.setPackageName(pkg);
            event.setClassName(cls);
            accessibility.get().onAccessibilityEvent(event);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<?> type = ownClass(intent);
        // A class that cannot be loaded is reported as outside the app and not started.
        if (type == null) {
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (Exception e) {
                System.out.println("host: the app started a service outside it: " + intent);
                return;
            }
        }
        // The controller is created once per class. Every start, first or repeated, delivers the
        // intent to onStartCommand with flags 0 and the number of services held as the start id.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
            services.put(type.getName(), controller);
            System.out.println("host: service " + type.getSimpleName() + " started");
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    private void popFinished() {
        // a covered screen that finished leaves at once (it was stopped already)
        activities.removeIf(controller -> {
            // The top is skipped here; the loop below handles it together with its result and the
            // screen beneath it.
            boolean gone = controller != activities.peek() && controller.get().isFinishing();
            if (gone) destroy(controller);
            return gone;
        });
        // Each pass pops the finishing top and destroys it, stopping it first when the app was in
        // front. The screen below then gets any result it asked for and is restarted, resumed and
        // brought to the front.
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = activities.pop();
            Activity finished = done.get();
            destroy(frontApp == null ? done.pause().stop() : done);
            ActivityController<? extends Activity> below = activities.peek();
            // With another app in front, the screen below stays stopped, but the loop still checks
            // whether it is finishing too.
            if (below == null || frontApp != null) continue;
            Integer requestCode = requestCodes.remove(finished);
            if (requestCode != null) {
                ShadowActivity shadow = shadowOf(finished);
                // The result code and data the finished screen set, delivered with an intent
                // naming the finished screen's class.
                shadowOf(below.get()).receiveResult(new Intent(app, finished.getClass()), shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume();
            System.out.println("host: screen " + below.get().getClass().getSimpleName());
            front(app.getPackageName(), below.get().getClass().getName());
        }
    }

    /** Destroys a stopped screen; its windows (dialogs left open) go with it, as on a device. */
    private void destroy(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        controller.destroy();
        // closeAll with the activity's token removes its dialog windows, so roots() no longer
        // lists them.
        WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(), null, null);
        System.out.println("host: " + activity.getClass().getSimpleName() + " finished");
    }

    /**
     * Window roots that are shown and not hidden by covered(). The sort below uses the numeric
     * window type: an activity window (1) comes before a dialog (2) and an overlay (2038). Callers
     * treat the last root as the topmost.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.isShown() && !covered(root)) roots.add(root);
        }
        // bottom first: the activity's window, then dialogs, then overlays (stable for windows of one type)
        roots.sort(java.util.Comparator.comparingInt(root -> ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type));
        return roots;
    }

    /** The window of an activity that another one (or another app) covers. */
    private boolean covered(View root) {
        // A window is covered when it belongs to a screen other than the top, or to any screen
        // while another app is in front. A screen's window is matched either by its decor view or,
        // for dialogs, by the activity token in its layout params.
        for (ActivityController<? extends Activity> controller : activities) {
            if ((controller != activities.peek() || frontApp != null) && (controller.get().getWindow().peekDecorView() == root
                    || ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token == controller.get().getActivityToken())) return true;
        }
        return false;
    }

    private String idName(View view) {
        // Gives "-" for a view without an id and the resource entry name otherwise. An id that is
        // not a resource, such as one made at run time, gives the raw number.
        if (view.getId() == View.NO_ID) return "-";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return Integer.toString(view.getId());
        }
    }

    private View find(String id) {
        // Accepts any kind of view.
        return find(id, View.class);
    }

    /** The view of that kind (type looks for inputs only, so "-" names an input without an id). */
    private View find(String id, Class<? extends View> kind) {
        // Windows are searched from the topmost down, so a dialog's view wins over one with the
        // same name behind it. No match throws, and guarded prints it.
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), id, kind);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no view " + id + " on the screen");
    }

    /** The view with that id name, or else the one showing that text. */
    private View find(View view, String id, Class<? extends View> kind) {
        // Searches depth first, testing a view before its children. A view matches when it is
        // shown, of the wanted kind, and its id name or its whole text equals id. Views under a
        // hidden parent are not shown, so they cannot match.
        if (view.isShown() && kind.isInstance(view) && (idName(view).equals(id)
                || view instanceof TextView && ((TextView) view).getText().toString().equals(id))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, kind);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print(View view, String indent) {
        // A hidden view's whole subtree is skipped; shown children are printed two spaces deeper
        // per level.
        if (!view.isShown()) return;
        // Each line holds the id name and class, then any text with newlines written as \n, any
        // error, a WebView's last URL, the check state and whether the view is disabled.
        StringBuilder line = new StringBuilder(indent).append(idName(view)).append(' ').append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
        }
        if (view instanceof TextView && ((TextView) view).getError() != null) line.append(" error \"").append(((TextView) view).getError()).append('"');
        if (view instanceof android.webkit.WebView) line.append(' ').append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        if (view instanceof CompoundButton) line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        if (!view.isEnabled()) line.append(" (disabled)");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private Intent withExtras(Intent intent, String[] words, int from) {
        // Each word from index from on is a key=value extra. true and false become booleans and
        // anything else a string; a word without = gets an empty string. For example, a=1 b=true c
        // gives a as "1", b as true and c as an empty string.
        for (int i = from; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            if (value.equals("true") || value.equals("false")) intent.putExtra(pair[0], Boolean.parseBoolean(value));
            else intent.putExtra(pair[0], value);
        }
        return intent;
    }

    private void command(String[] words, String line) throws Exception {
        // The screen in front, or null before any screen exists.
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        switch (words[0]) {
            case "show":
                System.out.println("screen: " + (top == null ? "none" : top.getClass().getSimpleName()) + (frontApp == null ? "" : ", behind " + frontApp));
                for (View root : roots()) print(root, "  ");
                for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    System.out.println("  notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                return;
            case "tap":
                // The whole rest of the line is the name, so text with spaces can be tapped: "tap
                // Save changes" looks for Save changes. The printed result is performClick's, true
                // when a click listener ran.
                System.out.println("tap " + words[1] + ": " + find(line.replaceFirst("^tap\\s+", "")).performClick());
                return;
            case "type":
                ((TextView) find(words[1], android.widget.EditText.class)).setText(line.replaceFirst("^type\\s+\\S+\\s?", ""));
                System.out.println("typed into " + words[1]);
                return;
            case "menu":
                // The id name is looked up among the app's own resource ids and clicked in the top
                // screen's options menu.
                int item = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
                System.out.println("menu " + words[1] + ": " + shadowOf(top).clickMenuItem(item));
                return;
            case "back":
                // Only the top screen receives back. Any finishing this causes is cleared by the
                // next tick.
                top.onBackPressed();
                System.out.println("back");
                return;
            case "touch":
                List<View> roots = roots();
                float x = Float.parseFloat(words[1]), y = Float.parseFloat(words[2]);
                // the topmost window that takes touches at that point (small overlays don't cover it; while another app
                // is in front, its window takes the rest); the windows that watch outside touches get ACTION_OUTSIDE
                View target = frontApp == null ? roots.get(roots.size() - 1) : null;
                // The point is compared only with each window's width and height, not its
                // position. The last window in roots() order that contains the point and is
                // touchable becomes the target.
                for (View root : roots) {
                    int flags = ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags;
                    if (x < root.getWidth() && y < root.getHeight() && (flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) target = root;
                }
                // A tap is a down and an up at the same point, with the up stamped 50 ms later.
                long now = SystemClock.uptimeMillis();
                for (View root : roots) {
                    if (root != target && (((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags & android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) {
                        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, x, y, 0));
                    }
                }
                if (target != null) {
                    target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                    target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                }
                // When another app is in front and no app window takes the point, the touch goes
                // to that app and is only reported.
                System.out.println("touched " + x + "," + y + (target == null ? " on " + frontApp : ""));
                return;
            case "shot":
                // the whole screen: each window drawn where it stands (a smaller one, such as a dialog, centred)
                android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();
                // A screen-sized ARGB bitmap into which every root is drawn, bottom window first.
                Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                for (View root : roots()) {
                    android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) root.getLayoutParams();
                    // A window whose gravity has bits of both Gravity.LEFT and Gravity.TOP is
                    // drawn at its x and y; any other is centred. For example, a 600 x 400 dialog
                    // on a 1080 x 1920 screen lands at (240, 760).
                    boolean placed = (params.gravity & android.view.Gravity.LEFT) != 0 && (params.gravity & android.view.Gravity.TOP) != 0;
                    // save and restoreToCount keep each window's translation from carrying over to
                    // the next.
                    int save = canvas.save();
                    canvas.translate(placed ? params.x : (screen.widthPixels - root.getWidth()) / 2f,
                            placed ? params.y : (screen.heightPixels - root.getHeight()) / 2f);
                    root.draw(canvas);
                    canvas.restoreToCount(save);
                }
                // The PNG is written to the path given as the second word, relative to the working
                // directory.
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("shot " + words[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
                return;
            case "start":
                String name = words[1];
                Class<?> type = null;
                // The name is tried as given, then in the activities package and then the services
                // package; the first class that loads is used.
                for (String prefix : new String[] {"", "net.pelrevex.display4.activities.", "net.pelrevex.display4.services."}) {
                    try {
                        type = Class.forName(prefix + name);
                        break;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                if (type == null) throw new ClassNotFoundException(name);
                Intent intent = withExtras(new Intent(app, type), words, 2);
                // Activities go through the same start as the app's own screens; anything else
                // starts as a service.
                if (Activity.class.isAssignableFrom(type)) startActivity(intent);
                else startService(intent);
                return;
            case "broadcast":
                app.sendBroadcast(withExtras(new Intent(words[1]), words, 2));
                System.out.println("broadcast " + words[1]);
                return;
            case "wait":
                // Sleeps in 20 ms steps until the wall clock passes the end, ticking by the real
                // time of each step. For example, wait 100 gives about five ticks.
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                long before = System.nanoTime();
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    long after = System.nanoTime();
                    tick(Math.max(1, (after - before) / 1_000_000));
                    before = after;
                }
                System.out.println("waited " + words[1] + " ms");
                return;
            case "grant":
                // A name without a dot is taken as a platform permission: CAMERA becomes
                // android.permission.CAMERA.
                String permission = words[1].contains(".") ? words[1] : "android.permission." + words[1];
                shadowApp.grantPermissions(permission);
                System.out.println("granted " + permission);
                // Granting alone does not answer a dialog, so the top screen's pending request is
                // answered now.
                answerPermissionRequest(top);
                return;
            case "allow":
            case "deny":
                // allow turns the named setting on and deny turns it off.
                allow(words[1], words[0].equals("allow"));
                System.out.println((words[0].equals("allow") ? "allowed " : "denied ") + words[1]);
                return;
            case "front":
                // An optional third word is the window's class name for the accessibility event.
                front(words[1], words.length > 2 ? words[2] : null);
                System.out.println("in front: " + words[1]);
                return;
            case "install":
                // A bare PackageInfo holding only the name, which lets lookups by package name
                // find the package.
                PackageInfo info = new PackageInfo();
                info.packageName = words[1];
                shadowOf(app.getPackageManager()).installPackage(info);
                System.out.println("installed " + words[1]);
                return;
            case "camera":
                // the picture, scaled to the preview size, as the NV21 frame the preview hands on (luminance, then grey chroma)
                Camera camera = DeviceCamera.opened;
                // Needs a camera that the app opened and is previewing from.
                if (camera == null || !shadowOf(camera).isPreviewing()) throw new IllegalStateException("no camera preview is running");
                Camera.Size size = camera.getParameters().getPreviewSize();
                Bitmap picture = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(words[1]), size.width, size.height, true);
                // NV21 needs width x height luminance bytes plus half as many again for the
                // chroma: 640 x 480 gives 307200 + 153600 = 460800 bytes. Filling with 128 leaves
                // the chroma neutral.
                byte[] frame = new byte[size.width * size.height * 3 / 2];
                java.util.Arrays.fill(frame, (byte) 128);
                for (int i = 0; i < size.width * size.height; i++) {
                    int pixel = picture.getPixel(i % size.width, i / size.width);
                    // Luminance uses the weights 0.299, 0.587 and 0.114 in integer thousandths.
                    // Pure red 255 gives 299 * 255 / 1000 = 76 and white gives 255, which the byte
                    // keeps as its low eight bits.
                    frame[i] = (byte) ((299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000);
                }
                // The frame goes to the preview callback the app registered.
                shadowOf(camera).invokePreviewCallback(frame);
                System.out.println("camera: " + words[1] + " in the preview (" + size.width + "x" + size.height + ")");
                return;
            case "sensor":
                SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
                // light and proximity pick those sensors; any other word picks the accelerometer.
                Sensor sensor = sensors.getDefaultSensor(words[1].equals("light") ? Sensor.TYPE_LIGHT
                        : words[1].equals("proximity") ? Sensor.TYPE_PROXIMITY : Sensor.TYPE_ACCELEROMETER);
                // Every word after the sensor name is a value, so "sensor accelerometer 0 0 9.8"
                // sends three values.
                float[] values = new float[words.length - 2];
                for (int i = 0; i < values.length; i++) values[i] = Float.parseFloat(words[i + 2]);
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(values).build(), sensor);
                System.out.println("sensor " + words[1] + " reported " + java.util.Arrays.toString(values));
                return;
            case "battery":
                // Voltage and temperature are used only when both are given; otherwise the healthy
                // defaults stand.
                int voltage = words.length > 4 ? Integer.parseInt(words[3]) : VOLTAGE, temperature = words.length > 4 ? Integer.parseInt(words[4]) : TEMPERATURE;
                // ac and usb set those plug types and any other word sets 0, which the broadcast
                // reports as discharging, as in "battery 15 none".
                battery(Integer.parseInt(words[1]), words[2].equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC
                        : words[2].equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB : 0, voltage, temperature);
                System.out.println("battery " + words[1] + "%, " + words[2] + ", " + voltage + " mV, " + temperature + " tenths of a degree");
                return;
            case "sim":
                // ready gives SIM_STATE_READY and any other word gives SIM_STATE_ABSENT.
                shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(
                        words[1].equals("ready") ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
                System.out.println("sim " + words[1]);
                return;
            case "gps":
                // The fix is stamped now in both clocks and handed to the shadow LocationManager
                // as the current location.
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(words[1]));
                fix.setLongitude(Double.parseDouble(words[2]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                System.out.println("gps fix " + words[1] + "," + words[2]);
                return;
            case "brightness":
                // The tick runs whatever the change posted before the setting is read back, so the
                // printed value can differ from the one written.
                Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, Integer.parseInt(words[1]));
                tick(1);
                System.out.println("brightness slider at " + words[1] + ", setting now "
                        + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
                return;
            default:
                // An unknown word is only reported.
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Hands the app the answer of the system's permission dialog that it opened last, once the user granted. */
    private void answerPermissionRequest(Activity top) {
        // Only the top screen's last request is answered, and only once. Each result is the
        // permission's current grant: asking for CAMERA and ACCESS_FINE_LOCATION with only CAMERA
        // granted gives PERMISSION_GRANTED (0) and PERMISSION_DENIED (-1).
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || answered.contains(request)) return;
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        // Called directly on the activity, in place of the system's answer after its dialog.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        System.out.println("host: answered the permission request " + request.requestCode + " of " + top.getClass().getSimpleName());
    }

    /** The sticky battery broadcast, as the system sends it on each change (millivolts, tenths of a degree Celsius). */
    private void battery(int level, int plugged, int voltage, int temperature) {
        // Sticky, so a receiver registered later still reads the last state. A SCALE of 100 makes
        // the level a percentage, and the status is charging whenever a plug type is set.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, voltage).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING));
    }

    /** What a user switches on (or off again) in the system screens that the app opens. */
    private void allow(String what, boolean on) throws Exception {
        String pkg = app.getPackageName();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = app.getApplicationInfo().uid;
        // In every app-op case below, on means MODE_ALLOWED and off means MODE_DEFAULT.
        int mode = on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT;
        switch (what) {
            case "overlay":
                // Both the overlay check and its app op change, so either way of asking gives the
                // same answer.
                ShadowSettings.setCanDrawOverlays(on);
                shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg, mode);
                return;
            case "admin":
                DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Each receiver of the app that is protected by BIND_DEVICE_ADMIN is made active
                // or removed. It then gets the matching enabled or disabled broadcast, sent
                // straight to it.
                for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
                    if ("android.permission.BIND_DEVICE_ADMIN".equals(receiver.permission)) {
                        ComponentName admin = new ComponentName(pkg, receiver.name);
                        if (on) shadowOf(policy).setActiveAdmin(admin);
                        else policy.removeActiveAdmin(admin);
                        app.sendBroadcast(new Intent(on ? android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED
                                : android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
                    }
                }
                return;
            case "accessibility":
                // the system binds the service when it is switched on, and unbinds it when it is switched off
                for (android.content.pm.ServiceInfo service : app.getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_SERVICES).services) {
                    if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(service.permission)) {
                        // The settings are written for each accessibility service of the app.
                        // Switching on twice keeps the bound service, and switching off twice does
                        // nothing more.
                        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, on ? pkg + "/" + service.name : "");
                        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, on ? 1 : 0);
                        if (on && accessibility == null) {
                            // onServiceConnected is protected, so it is called through reflection
                            // in place of the system's bind. A new service's list of global
                            // actions starts empty, hence the reset to 0.
                            accessibility = Robolectric.buildService(Class.forName(service.name).asSubclass(AccessibilityService.class)).create();
                            java.lang.reflect.Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
                            connected.setAccessible(true);
                            connected.invoke(accessibility.get());
                            globalActions = 0;
                        } else if (!on && accessibility != null) {
                            // Unbinding destroys the service; tick stops reading global actions
                            // once the field is null.
                            stopService(accessibility);
                            accessibility = null;
                        }
                    }
                }
                return;
            case "usage":
                shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pkg, mode);
                return;
            case "battery":
                // When on, the power manager reports the app as ignoring battery optimisations.
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, on);
                return;
            case "writesettings":
                shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, pkg, mode);
                return;
            case "allfiles":
                shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, pkg, mode);
                return;
            case "location":
                // Location is a device-wide switch rather than an app op.
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
                return;
            default:
                // An unknown name throws, and the command reports it through guarded.
                throw new IllegalArgumentException("allow or deny what? " + what);
        }
    }
}
