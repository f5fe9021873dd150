package net.pelrevex.display4.host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine (not a test): Robolectric creates the application from the manifest, the
 * launcher activity is started, and typed commands on standard input drive it. See README ("The start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayHost {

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

    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private Application app;
    private ShadowApplication shadowApp;
    private String lastToast;
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // the device's shared storage (a real device always has one; Environment reads its first dir)
        ShadowEnvironment.addExternalDir("storage/emulated/0");
        System.out.println("host: application " + app.getClass().getName() + " is up");
        // the device knows which package runs under the app's uid (Environment and AppOps ask)
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Binder.getCallingUid(), app.getPackageName());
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
        startActivity(launcher);
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("host: ready; commands: show, tap ID, type ID TEXT, menu ID, back, touch X Y, shot FILE.png,"
                + " start CLASS [k=v...], broadcast ACTION [k=v...], wait MS, grant PERMISSION,"
                + " allow overlay|admin|accessibility|usage|battery|writesettings|allfiles, quit");
        long last = SystemClock.uptimeMillis();
        long realLast = System.nanoTime();
        while (true) {
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            long realNow = System.nanoTime();
            long passed = Math.max(1, (realNow - realLast) / 1_000_000);
            realLast = realNow;
            tick(passed);
            if (line == null || line.trim().isEmpty()) continue;
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) break;
            final String command = line.trim();
            guarded(command, () -> command(words, command));
            tick(1);
        }
        System.out.println("host: bye");
    }

    interface Step {
        void run() throws Exception;
    }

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
        guarded("main looper", () -> ShadowLooper.idleMainLooper(passedMs, TimeUnit.MILLISECONDS));
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Intent service = intent;
            guarded("starting service " + service, () -> startService(service));
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            Intent activity = intent;
            guarded("starting " + activity, () -> startActivity(activity));
        }
        guarded("alarms", this::deliverAlarms);
        guarded("finishing", this::popFinished);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && ShadowToast.getLatestToast() != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
    }

    private void deliverAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                System.out.println("host: alarm fired");
                alarms.fireAlarm(alarm);
            }
        }
    }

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
                if (forResult.intent.filterEquals(intent)) {
                    requestCode = forResult.requestCode;
                    break;
                }
            }
            top.pause().stop();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!activities.isEmpty()) destroy(activities.pop());
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        if (requestCode != null) requestCodes.put(controller.get(), requestCode);
        activities.push(controller);
        System.out.println("host: screen " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Class<?> type = ownClass(intent);
        if (type == null) {
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (Exception e) {
                System.out.println("host: the app started a service outside it: " + intent);
                return;
            }
        }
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
            boolean gone = controller != activities.peek() && controller.get().isFinishing();
            if (gone) destroy(controller);
            return gone;
        });
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = activities.pop();
            Activity finished = done.get();
            destroy(done.pause().stop());
            ActivityController<? extends Activity> below = activities.peek();
            if (below == null) continue;
            Integer requestCode = requestCodes.remove(finished);
            if (requestCode != null) {
                ShadowActivity shadow = shadowOf(finished);
                shadowOf(below.get()).receiveResult(new Intent(app, finished.getClass()), shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume();
            System.out.println("host: screen " + below.get().getClass().getSimpleName());
        }
    }

    /** Destroys a stopped screen; its windows (dialogs left open) go with it, as on a device. */
    private void destroy(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        controller.destroy();
        WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(), null, null);
        System.out.println("host: " + activity.getClass().getSimpleName() + " finished");
    }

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

    /** The window of an activity that another one covers. */
    private boolean covered(View root) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller != activities.peek() && (controller.get().getWindow().peekDecorView() == root
                    || ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token == controller.get().getActivityToken())) return true;
        }
        return false;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return "-";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return Integer.toString(view.getId());
        }
    }

    private View find(String id) {
        return find(id, View.class);
    }

    /** The view of that kind (type looks for inputs only, so "-" names an input without an id). */
    private View find(String id, Class<? extends View> kind) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), id, kind);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no view " + id + " on the screen");
    }

    /** The view with that id name, or else the one showing that text. */
    private View find(View view, String id, Class<? extends View> kind) {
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
        if (!view.isShown()) return;
        StringBuilder line = new StringBuilder(indent).append(idName(view)).append(' ').append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
        }
        if (view instanceof CompoundButton) line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        if (!view.isEnabled()) line.append(" (disabled)");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private Intent withExtras(Intent intent, String[] words, int from) {
        for (int i = from; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            if (value.equals("true") || value.equals("false")) intent.putExtra(pair[0], Boolean.parseBoolean(value));
            else intent.putExtra(pair[0], value);
        }
        return intent;
    }

    private void command(String[] words, String line) throws Exception {
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        switch (words[0]) {
            case "show":
                System.out.println("screen: " + (top == null ? "none" : top.getClass().getSimpleName()));
                for (View root : roots()) print(root, "  ");
                return;
            case "tap":
                System.out.println("tap " + words[1] + ": " + find(line.replaceFirst("^tap\\s+", "")).performClick());
                return;
            case "type":
                ((TextView) find(words[1], android.widget.EditText.class)).setText(line.replaceFirst("^type\\s+\\S+\\s?", ""));
                System.out.println("typed into " + words[1]);
                return;
            case "menu":
                int item = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
                System.out.println("menu " + words[1] + ": " + shadowOf(top).clickMenuItem(item));
                return;
            case "back":
                top.onBackPressed();
                System.out.println("back");
                return;
            case "touch":
                List<View> roots = roots();
                float x = Float.parseFloat(words[1]), y = Float.parseFloat(words[2]);
                // the topmost window that takes touches at that point (small overlays don't cover it)
                View target = roots.get(roots.size() - 1);
                for (View root : roots) {
                    int flags = ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags;
                    if (x < root.getWidth() && y < root.getHeight() && (flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) target = root;
                }
                long now = SystemClock.uptimeMillis();
                target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                System.out.println("touched " + x + "," + y);
                return;
            case "shot":
                // the whole screen: each window drawn where it stands (a smaller one, such as a dialog, centred)
                android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();
                Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                for (View root : roots()) {
                    android.view.WindowManager.LayoutParams params = (android.view.WindowManager.LayoutParams) root.getLayoutParams();
                    boolean placed = (params.gravity & android.view.Gravity.LEFT) != 0 && (params.gravity & android.view.Gravity.TOP) != 0;
                    int save = canvas.save();
                    canvas.translate(placed ? params.x : (screen.widthPixels - root.getWidth()) / 2f,
                            placed ? params.y : (screen.heightPixels - root.getHeight()) / 2f);
                    root.draw(canvas);
                    canvas.restoreToCount(save);
                }
                try (FileOutputStream out = new FileOutputStream(words[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("shot " + words[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
                return;
            case "start":
                String name = words[1];
                Class<?> type = null;
                for (String prefix : new String[] {"", "net.pelrevex.display4.activities.", "net.pelrevex.display4.services."}) {
                    try {
                        type = Class.forName(prefix + name);
                        break;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                if (type == null) throw new ClassNotFoundException(name);
                Intent intent = withExtras(new Intent(app, type), words, 2);
                if (Activity.class.isAssignableFrom(type)) startActivity(intent);
                else startService(intent);
                return;
            case "broadcast":
                app.sendBroadcast(withExtras(new Intent(words[1]), words, 2));
                System.out.println("broadcast " + words[1]);
                return;
            case "wait":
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
                String permission = words[1].contains(".") ? words[1] : "android.permission." + words[1];
                shadowApp.grantPermissions(permission);
                System.out.println("granted " + permission);
                answerPermissionRequest(top);
                return;
            case "allow":
                allow(words[1]);
                System.out.println("allowed " + words[1]);
                return;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** Hands the app the answer of the system's permission dialog that it opened last, once the user granted. */
    private void answerPermissionRequest(Activity top) {
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || answered.contains(request)) return;
        answered.add(request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        System.out.println("host: answered the permission request " + request.requestCode + " of " + top.getClass().getSimpleName());
    }

    /** What a user does in the system screens that the app opens. */
    private void allow(String what) throws Exception {
        String pkg = app.getPackageName();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = app.getApplicationInfo().uid;
        switch (what) {
            case "overlay":
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, pkg, AppOpsManager.MODE_ALLOWED);
                return;
            case "admin":
                for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_RECEIVERS).receivers) {
                    if ("android.permission.BIND_DEVICE_ADMIN".equals(receiver.permission)) {
                        ComponentName admin = new ComponentName(pkg, receiver.name);
                        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
                        app.sendBroadcast(new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
                    }
                }
                return;
            case "accessibility":
                for (android.content.pm.ServiceInfo service : app.getPackageManager().getPackageInfo(pkg, android.content.pm.PackageManager.GET_SERVICES).services) {
                    if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(service.permission)) {
                        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + "/" + service.name);
                        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                    }
                }
                return;
            case "usage":
                shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pkg, AppOpsManager.MODE_ALLOWED);
                return;
            case "battery":
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
                return;
            case "writesettings":
                shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, pkg, AppOpsManager.MODE_ALLOWED);
                return;
            case "allfiles":
                shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, pkg, AppOpsManager.MODE_ALLOWED);
                return;
            default:
                throw new IllegalArgumentException("allow what? " + what);
        }
    }
}
