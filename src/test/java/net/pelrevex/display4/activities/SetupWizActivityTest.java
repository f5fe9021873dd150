/*
 * Tests the setup checklist. The activity shows one row for each unmet requirement: permissions,
 * special access, accounts, companion app and more. Tapping a row's button opens the matching
 * system screen or request. The test then meets the requirement through Robolectric shadows and
 * advances the looper so the activity rechecks the rows and hides the row. When nothing is left,
 * the activity stores that setup is complete and moves to the main screen. The static
 * setupComplete flag and the cleared preferences are reset before each test, so the outcome does
 * not depend on test order.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static net.pelrevex.display4.activities.AppGuardActivityTest.enter;
import static net.pelrevex.display4.activities.AppGuardActivityTest.fiveTaps;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import backend.BackendServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The setup checklist: a row per unmet requirement, its screen or request, completion. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizActivityTest {

    /**
     * Runtime permissions the setup is expected to request. POST_NOTIFICATIONS must stay last,
     * because one test grants everything except the last entry.
     */
    private static final String[] RUNTIME = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private AppOpsManager ops;
    private ServiceController<StateMachineService> stateMachine;

    @Before
    public void freshDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        ShadowEnvironment.addExternalDir("sdcard");
        // Mapping this app's uid to its package lets app-op checks by uid and package resolve to
        // this app.
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // setupComplete is a private static field. It is reset by reflection because a value left
        // by an earlier test in the same process would skip the checklist.
        java.lang.reflect.Field done = SetupWizActivity.class.getDeclaredField("setupComplete");
        done.setAccessible(true);
        done.set(null, false);
    }

    @After
    public void stopStateMachine() {
        // Only the PIN test creates the state machine service. Destroying it stops it from running
        // on into later tests.
        if (stateMachine != null) stateMachine.destroy();
    }

    private void op(String op, int mode) {
        // Sets the app-op mode for this app's own uid and package, which are the values the
        // activity checks.
        shadowOf(ops).setMode(op, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private void poll() {
        // Advances the main looper 2.1 s. Each test relies on the activity rechecking its rows
        // within this time.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
    }

    private static boolean shown(Activity activity, int row) {
        // Only VISIBLE counts as shown, so both GONE and INVISIBLE count as hidden.
        return activity.findViewById(row).getVisibility() == View.VISIBLE;
    }

    /** Clicks the button of the row that shows that text, through the layout's onClick. */
    private static void tap(Activity activity, int row, String text) {
        // The assertion message is the button text, so a failure names the button. If no view has
        // that text, find returns null and the click throws.
        assertTrue(text, find(activity.findViewById(row), text).performClick());
    }

    /**
     * A depth-first search that returns the first view in tree order whose text exactly equals the
     * given text. Buttons match because they are TextViews.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The requirement steps below throw checked exceptions, which Runnable does not allow.
     */
    private interface Step {
        void run() throws Exception;
    }

    @Test
    public void eachRowOpensItsScreenAndHidesOnceMet() throws Exception {
        String pkg = app.getPackageName();
        // With these app ops ignored, the write-settings, usage-stats and all-files rows start out
        // unmet.
        op(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_IGNORED);
        op(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        op(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_IGNORED);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // This manufacturer makes the autostart row appear.
        ShadowBuild.setManufacturer("Xiaomi");
        SetupWizActivity activity = Robolectric.buildActivity(SetupWizActivity.class).setup().get();

        // Each row holds the row's view ID, the text of its button, the action the button must
        // open (null when not checked) and a step that meets the requirement afterwards.
        Object[][] rows = {
                {R.id.llOverlay, "Open", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, (Step) () -> ShadowSettings.setCanDrawOverlays(true)},
                {R.id.llWriteSettings, "Open", Settings.ACTION_MANAGE_WRITE_SETTINGS, (Step) () -> op(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_ALLOWED)},
                {R.id.llUsageStats, "Open", Settings.ACTION_USAGE_ACCESS_SETTINGS, (Step) () -> op(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED)},
                {R.id.llAccessibility, "Open", Settings.ACTION_ACCESSIBILITY_SETTINGS, (Step) () -> {
                    // as the system keeps it: the short form of a service of the app's own package
                    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + "/.services.ForegroundActivityService");
                    Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                }},
                {R.id.llAdmin, "Allow", DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, (Step) () ->
                        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminModeReceiver.class))},
                {R.id.llBattery, "Open", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, (Step) () ->
                        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true)},
                {R.id.llManageAllFiles, "Open", Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, (Step) () -> op(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, AppOpsManager.MODE_ALLOWED)},
                {R.id.llLocationServices, "Open", Settings.ACTION_LOCATION_SOURCE_SETTINGS, (Step) () -> shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)},
                {R.id.llXiaomiAutostart, "Open", null, (Step) () -> { }},
                {R.id.llPersonalInfo, "I agree", null, (Step) () -> { }},
        };
        // Rows are handled in order. Each tap is expected to start exactly one activity, because
        // getNextStartedActivity removes that activity from the queue of started activities.
        for (Object[] row : rows) {
            int id = (Integer) row[0];
            String name = app.getResources().getResourceEntryName(id);
            assertTrue(name + " shown while unmet", shown(activity, id));
            tap(activity, id, (String) row[1]);
            ShadowLooper.idleMainLooper();
            Intent opened = shadowOf(app).getNextStartedActivity();
            if (row[2] != null) assertEquals(name, row[2], opened.getAction());
            // This row opens a component of the security-center package instead of a settings
            // action.
            if (id == R.id.llXiaomiAutostart) assertEquals("com.miui.securitycenter", opened.getComponent().getPackageName());
            ((Step) row[3]).run();
            poll();
            assertFalse(name + " hidden once met", shown(activity, id));
        }
        // met by the Play services stand-ins and by the time on a fresh device
        assertFalse(shown(activity, R.id.llGPlayServices));
        assertFalse(shown(activity, R.id.llDateTime));
        // No runtime permission has been granted, so setup cannot complete and the activity must
        // stay open.
        assertFalse("runtime permissions still missing", activity.isFinishing());
    }

    @Test
    public void permissionsButtonAsksForEveryPermissionSetupNeeds() {
        // all but the notification permission, which setup needs from SDK 33 on
        shadowOf(app).grantPermissions(Arrays.copyOf(RUNTIME, RUNTIME.length - 1));
        SetupWizActivity activity = Robolectric.buildActivity(SetupWizActivity.class).setup().get();
        // One ungranted permission is enough to show the contacts row.
        assertTrue(shown(activity, R.id.llContacts));

        tap(activity, R.id.llContacts, "Allow");

        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The request must cover the whole list, including permissions that are already granted.
        assertTrue(asked.containsAll(Arrays.asList(RUNTIME)));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        poll();
        // With the last permission granted, every entry is now held and the row hides.
        assertFalse(shown(activity, R.id.llContacts));
    }

    @Test
    public void backgroundLocationAsksFineThenBackground() {
        SetupWizActivity activity = Robolectric.buildActivity(SetupWizActivity.class).setup().get();
        tap(activity, R.id.llLocationPermission, "I agree");
        // The fine-location permission is asked first, on its own.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test calls the result callback itself with request code 1020 and a grant result of
        // 0, which is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1020, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        // A granted fine location must lead straight to a second request, for background location.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        poll();
        assertFalse(shown(activity, R.id.llLocationPermission));
    }

    @Test
    public void accountRowAsksTheSystemToAddAGoogleAccount() {
        SetupWizActivity activity = Robolectric.buildActivity(SetupWizActivity.class).setup().get();
        assertTrue(shown(activity, R.id.llGPlay));
        AccountManager accounts = AccountManager.get(app);

        tap(activity, R.id.llGPlay, "Open");

        // Non-null options show that the row started an add-account request through
        // AccountManager.
        assertNotNull(shadowOf(accounts).getNextAddAccountOptions());
        // An account of type com.google appearing in the account list is what hides the row on the
        // next check.
        shadowOf(accounts).addAccount(new Account("display@example.com", "com.google"));
        poll();
        assertFalse(shown(activity, R.id.llGPlay));
    }

    @Test
    public void enrolmentIntoALocationWithAnAccountAsksForThePlanogramTag() throws Exception {
        BackendServer.copyExample(folder.getRoot());
        // The backend is started from a copy of its example data in the temporary folder, so the
        // enrolment below has a server to talk to.
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            Robolectric.buildActivity(EnrolmentActivity.class, new Intent(app, EnrolmentActivity.class).putExtra("Barcode", "FX31GHIJKL")).setup();
            // The test waits until the enrolment has been stored before building the checklist.
            EnrolmentActivityTest.until(DeviceSettings::isEnrolled);
        } finally {
            // Stopping in finally keeps the server from outliving a failed enrolment.
            backend.stop();
        }
        SetupWizActivity activity = Robolectric.buildActivity(SetupWizActivity.class).setup().get();
        assertTrue(shown(activity, R.id.llGPlanogram));
        // The skip button stays hidden, so the tag cannot be skipped for this enrolment.
        assertFalse("an account must get its tag", shown(activity, R.id.buttonGPlanogramSkip));

        tap(activity, R.id.llGPlanogram, "Open");
        // The row starts the tag screen for a result. Its intent is reused so that the result can
        // be fed back under the same request.
        Intent forTag = shadowOf(activity).getNextStartedActivityForResult().intent;
        GPTagActivity tag = Robolectric.buildActivity(GPTagActivity.class, forTag).setup().get();
        ((EditText) tag.findViewById(R.id.etPlanogramTag)).setText("SHELF-7");
        tag.findViewById(R.id.btnTagSave).performClick();
        assertTrue(tag.isFinishing());
        // The tag screen's result code is delivered to the checklist. The row must hide without a
        // poll, right after the result arrives.
        shadowOf(activity).receiveResult(forTag, shadowOf(tag).getResultCode(), null);

        assertFalse(shown(activity, R.id.llGPlanogram));
    }

    @Test
    public void whileOperatingPinGuardsTheActionsAndTheGesture() {
        DeviceSettings.setSetupCompleted(true);
        stateMachine = Robolectric.buildService(StateMachineService.class).create();
        // With setup completed and the state machine armed, the checklist is in its operating
        // mode, where a PIN gates its actions.
        StateMachineService.setArmed(true);
        SetupWizActivity activity = Robolectric.buildActivity(SetupWizActivity.class).setup().get();
        // The five-tap gesture opens the PIN prompt. A wrong PIN must raise the incorrect-PIN
        // toast and leave the state machine armed.
        enter(fiveTaps(activity), "0000");
        assertEquals(app.getString(R.string.ui_Incorrect_PIN), ShadowToast.getTextOfLatestToast());
        assertTrue(StateMachineService.isArmed());

        tap(activity, R.id.llAccessibility, "Open");
        // The row's button now also asks for the PIN. The stored PIN disarms the state machine and
        // opens the accessibility settings.
        enter(ShadowAlertDialog.getLatestAlertDialog(), DeviceSettings.getPin());
        assertFalse(StateMachineService.isArmed());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void companionIsWokenAndConnected() throws Exception {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "net.pelrevex.rdm";
        // Installing a package with this name makes the companion app present on the device.
        shadowOf(app.getPackageManager()).installPackage(companion);

        Robolectric.buildActivity(SetupWizActivity.class).setup();

        Intent wake = null;
        // The wake-up service is started off the main thread. The test therefore polls in real
        // time, up to 100 rounds of 20 ms.
        for (int i = 0; i < 100 && wake == null; i++) {
            Thread.sleep(20);
            wake = shadowOf(app).getNextStartedService();
        }
        assertEquals("net.pelrevex.rdm.WAKEUP", wake.getAction());
        assertEquals("net.pelrevex.rdm.MainService", wake.getComponent().getClassName());
        // The connection is confirmed on the main looper, so each round also idles the looper.
        for (int i = 0; i < 100 && !StateMachineService.isRdmConnected(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(StateMachineService.isRdmConnected());
    }

    @Test
    public void everythingMetStoresSetupDoneAndStartsTheStatusScreen() {
        String pkg = app.getPackageName();
        shadowOf(app).grantPermissions(RUNTIME);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + "/.services.ForegroundActivityService");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, AdminModeReceiver.class));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(pkg, true);
        // Each requirement is met before the activity opens, including the personal-info and
        // retail-mode questions stored as already asked.
        DeviceSettings.setPersonalInfoAsked(true);
        DeviceSettings.setRetailModeAsked(true);
        SetupWizActivity activity = Robolectric.buildActivity(SetupWizActivity.class).setup().get();
        // Completion is not decided when the activity is created; it waits for the first periodic
        // check.
        assertFalse(DeviceSettings.isSetupCompleted());

        poll();

        assertTrue(DeviceSettings.isSetupCompleted());
        assertTrue(activity.isFinishing());
        // Once every row is met, the activity stores completion, finishes and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
