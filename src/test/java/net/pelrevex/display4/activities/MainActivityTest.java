/*
 * Runs MainActivity under Robolectric in each state it routes on: fresh install, setup done, the
 * rdm extras, reboot, restore, notification launch, a competing package and a provisionable model.
 * setUp resets persisted settings and the static flags of StateMachineService and MainActivity
 * before each test, because statics would otherwise carry over between tests in the same process.
 * completeSetup and enrol write the settings that the routing reads, and launch builds and resumes
 * the activity. Other helpers drain the started-activity and started-service queues that the
 * shadows record. Timed behaviour, such as the once-a-second refresh and the 20-second PIN prompt,
 * is driven by idling the main looper for a set span.
 */
package net.pelrevex.display4.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import app.logging.PrefsManager;
import backend.BackendServer;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.receivers.BootUpReceiver;
import net.pelrevex.display4.services.SettingsLoaderService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

import static net.pelrevex.display4.activities.AppGuardActivityTest.enter;
import static net.pelrevex.display4.activities.AppGuardActivityTest.fiveTaps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// the screen's code reads the wall clock; instrumented, it reads Robolectric's clock, which the tests move
@Config(instrumentedPackages = "net.pelrevex.display4.activities.MainActivity")
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        // Registers an external storage directory, so code that looks up external storage finds
        // one in the test environment.
        ShadowEnvironment.addExternalDir("storage/emulated/0");
        StateMachineService.setCampaignActive(false);
        StateMachineService.setArmed(false);
        // syncStartedAt and syncFinished are static, so a sync from an earlier test would still
        // look in progress. The sync test later expects syncStartedAt back at 0.
        MainActivity.syncStartedAt = 0;
        MainActivity.syncFinished = false;
    }

    /** What the setup checklist leaves behind once the user has done every step. */
    private void completeSetup() {
        // Grants the runtime permissions, plus the overlay, settings-write and all-files rights
        // through ShadowSettings and AppOpsManager. It then marks each one-time question as asked,
        // so the activity finds nothing left to request and does not send the user back to the
        // checklist.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = app.getApplicationInfo().uid;
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DeviceSettings.setPersonalInfoAsked(true);
        DeviceSettings.setXiaomiAutostartAsked(true);
        DeviceSettings.setXiaomiBatterySaverAsked(true);
        DeviceSettings.setXiaomiOtherAsked(true);
        DeviceSettings.setBatteryOnce(true);
        DeviceSettings.setAdminAsked(true);
        DeviceSettings.setRetailModeAsked(true);
        DeviceSettings.setAccessibilityOnce(true);
        DeviceSettings.setUsageStatsOnce(true);
        DeviceSettings.setGplayOnce(true);
        DeviceSettings.setLocationServicesOnce(true);
        DeviceSettings.setGooglePlayServicesOnce(true);
        DeviceSettings.setSetupCompleted(true);
    }

    /**
     * Writes the identifiers that make the display count as assigned. Position 42 is what the QR
     * test expects in eposition. The status row still reads "not enrolled" with only these values
     * set.
     */
    private void enrol() {
        DeviceSettings.setLocationKey("LOC1234-KEY");
        DeviceSettings.setLocationId(3);
        DeviceSettings.setFixtureId(4);
        DeviceSettings.setPositionId(42);
        DeviceSettings.setInitialSyncDone(true);
    }

    private MainActivity launch(Intent intent) {
        // setup() runs create, start and resume, so the status screen and its periodic refresh are
        // already live when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    /**
     * Pops every service start recorded by the shadow application, in start order, and keeps only
     * the simple class name. The queue is emptied, so a later call sees only later starts.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        }
        return names;
    }

    /**
     * Takes the next launch from the activity's shadow, falls back to the application's, and
     * returns null only when both are empty.
     */
    private Intent nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (at most 15 s). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Each of the 300 rounds sleeps 50 ms and then drains the main looper. Unlike
        // EnrolmentActivityTest's until, it asserts at the end, so a condition that never holds
        // fails here.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    private static AlertDialog pinPrompt() {
        // The PIN request appears as the latest AlertDialog. The check that it is still showing
        // guards against picking up a dialog already closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void freshInstallGoesToTheSetupChecklist() {
        MainActivity activity = launch();

        // With no stored settings at all, the first launch forwards to the setup checklist and
        // closes itself.
        assertEquals(SetupWizActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setupDoneStartsTheServicesAndShowsTheStatusScreen() {
        completeSetup();
        enrol();
        // Debug is turned on before launch so the first render shows it. It is turned off later to
        // prove that the rows refresh.
        DeviceSettings.setDebug(true);
        MainActivity activity = launch();
        View root = activity.findViewById(android.R.id.content);

        assertFalse(activity.isFinishing());
        // TCPPingService is started only below Android Q
        assertEquals(Arrays.asList("StateMachineService", "SettingsLoaderService", "UDPReceiverService", "UDPBroadcastService",
                "TCPCommandService", "DownloadUploadService", "SensorService", "AppGuardService", "AlarmService"), startedServices());
        assertEquals("Active (Basic)", text(root, R.id.tvActive));
        assertEquals("Kiosk Player 4 (1.0)", text(root, R.id.tvBuild));
        assertEquals(Build.MANUFACTURER + " (" + Build.MODEL + ")", text(root, R.id.tvBrandModel));
        assertEquals("Location key: LOC1234-KEY (not enrolled)", text(root, R.id.tvRow0First));
        assertTrue(text(root, R.id.tvRow2First).startsWith("SCID: "));
        assertTrue(text(root, R.id.tvRow2Second).startsWith("App version: 1.0, Uptime: "));
        assertEquals(Build.MANUFACTURER + " (" + Build.MODEL + ")", text(root, R.id.tvRow1First));
        assertEquals("Mode: Basic", text(root, R.id.tvRow6First));
        assertEquals("Admin mode: off", text(root, R.id.tvRow7First));
        assertEquals("Debug: on", text(root, R.id.tvRow7Second));
        // Every status row half must carry text after the first render, including the rows that
        // are not checked one by one above.
        int[] rows = {R.id.tvRow0First, R.id.tvRow0Second, R.id.tvRow1First, R.id.tvRow2First, R.id.tvRow2Second,
                R.id.tvRow3First, R.id.tvRow3Second, R.id.tvRow4First, R.id.tvRow4Second, R.id.tvRow5First, R.id.tvRow5Second,
                R.id.tvRow6First, R.id.tvRow6Second, R.id.tvRow7First, R.id.tvRow7Second, R.id.tvRow8First, R.id.tvRow8Second};
        for (int row : rows) {
            assertFalse(text(root, row).isEmpty());
        }

        // refreshed every second while resumed; the view model's state turns the loading parts off
        DeviceSettings.setDebug(false);
        // One second of looper time covers one refresh period, so the next assertion sees the
        // changed debug flag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Debug: off", text(root, R.id.tvRow7Second));
        assertTrue(activity.binding.activeText.isShown());
        assertFalse(activity.binding.buildText.isShown());
        assertTrue(activity.binding.tapLayout.isShown());
        // Arming and refreshing again swaps which views show: brand and model appear, while the
        // location row and the tap area hide.
        StateMachineService.setArmed(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.binding.brandModelText.isShown());
        assertFalse(activity.binding.row0FirstText.isShown());
        assertFalse(activity.binding.tapLayout.isShown());
    }

    @Test
    public void rdmOneStoresTheCodesStartsTheStateMachineAndShowsNothing() {
        completeSetup();
        // The rdmv2 extra is empty, yet isRdmV2 is expected to be true, so the key's presence is
        // what turns it on.
        Intent intent = new Intent(app, MainActivity.class).putExtra("rdm", "1").putExtra("rdmv2", "")
                .putExtra("ecode", "EC0DE12345").putExtra("eposition", "17");
        MainActivity activity = launch(intent);

        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
        // The comparison uses sets, so only which services started matters, not their order or
        // count.
        assertEquals(new HashSet<>(Arrays.asList("StateMachineService")), new HashSet<>(startedServices()));
        assertTrue(DeviceSettings.isRdmMode());
        assertTrue(DeviceSettings.isRdmV2());
        assertEquals("EC0DE12345", DeviceSettings.getEcode());
        assertEquals("17", DeviceSettings.getEPosition());
    }

    @Test
    public void rdmTwoWithAnEcodeAndNoEnrolmentOpensEnrolment() {
        completeSetup();
        // With no rdmv2 extra and no enrolment, an ecode extra routes to enrolment with the
        // "clear" flag set, and the stored rdmv2 flag stays off.
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("rdm", "2").putExtra("ecode", "EC0DE12345"));

        Intent enrolment = nextStarted(activity);
        assertEquals(EnrolmentActivity.class.getName(), enrolment.getComponent().getClassName());
        assertTrue(enrolment.getBooleanExtra("clear", false));
        assertTrue(activity.isFinishing());
        assertFalse(DeviceSettings.isRdmV2());
    }

    @Test
    public void rebootOfAnEnrolledDeviceStartsTheServicesAndCloses() {
        // Only setSetupCompleted is set, not the full checklist, yet the reboot path starts nine
        // services, the same count as the status-screen test, and shows no screen.
        DeviceSettings.setSetupCompleted(true);
        enrol();
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("reboot", true));

        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
        assertEquals(9, startedServices().size());
    }

    @Test
    public void restoreShowsTheNotificationOfTheRunningStateMachine() {
        completeSetup();
        // The service is created first so there is a running state machine for the restore launch
        // to show. Calling onDestroy in finally stops it even when an assertion fails.
        StateMachineService service = Robolectric.buildService(StateMachineService.class).create().get();
        try {
            launch(new Intent(app, MainActivity.class).putExtra("restore", true));
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification shown = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("The display is running", shadowOf(shown).getContentText());
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void notificationLaunchIsCountedAndShowsTheStatusScreen() {
        completeSetup();
        // The counter is read first and compared by difference, so the result does not depend on
        // its starting value.
        int before = PrefsManager.getInstance().getDailyCounters().notificationLaunches;
        MainActivity activity = launch(new Intent(app, MainActivity.class).putExtra("notification", true));

        assertEquals(before + 1, PrefsManager.getInstance().getDailyCounters().notificationLaunches);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherXpPackageOnAPlainDeviceDisablesBootStartAndStops() {
        completeSetup();
        // The campaign starts active so the test can show that this route switches it off.
        StateMachineService.setCampaignActive(true);
        // Installing a package under this name in the shadow package manager triggers the stop
        // route. BootUpReceiver is disabled, the campaign flag is cleared, StopActivity opens and
        // no service starts.
        PackageInfo xp = new PackageInfo();
        xp.packageName = "com.rtfglobal.pelrevex.xp";
        shadowOf(app.getPackageManager()).installPackage(xp);
        MainActivity activity = launch();

        assertEquals(StopActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootUpReceiver.class)));
        assertFalse(StateMachineService.isCampaignActive());
        assertTrue(activity.isFinishing());
        assertTrue(startedServices().isEmpty());
    }

    @Test
    public void provisionableModelGoesToTheProvisioningCard() {
        completeSetup();
        // The provisionable-model flag alone, on top of a finished setup, routes to the
        // provisioning card.
        DeviceSettings.setScModelProvisionable(true);
        MainActivity activity = launch();

        assertEquals(ProvisionCardActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enrolmentQrCarriesTheEidWhenEnabledEnrolledAndIdle() throws Exception {
        completeSetup();
        enrol();
        DeviceSettings.setShowSwapQr(true);
        DeviceSettings.setAssignECode("E1D-77");
        MainActivity activity = launch();

        // The QR image is filled in asynchronously, so await polls until the view holds a
        // drawable.
        await(() -> activity.binding.qrCodeImage.getDrawable() != null);
        assertTrue(activity.binding.qrCodeLayout.isShown());
        // Reads the bitmap's pixels and decodes them with ZXing's QRCodeReader. This checks that
        // the encoded JSON carries the assigned e-code and the position id 42 set by enrol.
        Bitmap qr = ((BitmapDrawable) activity.binding.qrCodeImage.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(payload.contains("\"ecode\":\"E1D-77\",\"eposition\":\"42\""));

        // a running campaign hides it at the next refresh
        StateMachineService.setCampaignActive(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.binding.qrCodeLayout.isShown());
    }

    @Test
    public void debugToggleAsksThePinWhileACampaignRuns() {
        completeSetup();
        DeviceSettings.setDebug(false);
        MainActivity activity = launch();
        // The campaign flag is set after launch, and the menu handler reads it at click time, so
        // the toggle asks for the PIN. A wrong PIN leaves debug off and shows a toast.
        StateMachineService.setCampaignActive(true);

        shadowOf(activity).clickMenuItem(R.id.id_set_debug);
        enter(pinPrompt(), "0000");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceSettings.isDebug());

        shadowOf(activity).clickMenuItem(R.id.id_set_debug);
        enter(pinPrompt(), "1234");
        assertTrue(DeviceSettings.isDebug());
    }

    @Test
    public void menuGoesHomeAndOpensTheHelpAndTermsPages() {
        completeSetup();
        MainActivity activity = launch();

        // With no campaign running, exit goes straight to a home-category launch with no PIN.
        shadowOf(activity).clickMenuItem(R.id.id_exit_to_launcher);
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        shadowOf(activity).clickMenuItem(R.id.id_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        // The help dialog's positive button opens the help page once its posted work runs. The
        // terms item opens its page directly, without a dialog.
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://help.vendor.example", nextStarted(activity).getDataString());

        shadowOf(activity).clickMenuItem(R.id.id_tac);
        assertEquals("https://www.partner.example/privacy-policy", nextStarted(activity).getDataString());
    }

    @Test
    public void exitToLauncherAsksThePinWhileACampaignRuns() {
        completeSetup();
        MainActivity activity = launch();
        StateMachineService.setCampaignActive(true);

        shadowOf(activity).clickMenuItem(R.id.id_exit_to_launcher);
        // While a campaign runs, nothing starts until the PIN is entered.
        assertNull(shadowOf(app).getNextStartedActivity());
        enter(pinPrompt(), "1234");
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void prepareForSaleIsOfferedOnlyWhenAssignedAndNotArmed() {
        completeSetup();
        MainActivity activity = launch();
        activity.displayPopMenu(activity.binding.titleBarLayout);
        // Before enrol, the prepare-for-sale item is hidden. After enrol and a one-second refresh
        // it shows, and choosing it clears the enrolment and restarts MainActivity.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.ui_prepare_for_sale).isVisible());

        enrol();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.displayPopMenu(activity.binding.titleBarLayout);
        MenuItem prepare = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.ui_prepare_for_sale);
        assertTrue(prepare.isVisible());
        activity.onOptionsItemSelected(prepare);
        assertFalse(DeviceSettings.isEnrolled());
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void deviceAdminClickAddsTheAdminOrRemovesItBehindThePin() {
        completeSetup();
        MainActivity activity = launch();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, AdminModeReceiver.class);

        // The admin row is the click target. With no admin active, it asks the system to add
        // AdminModeReceiver. With an admin active and a campaign running, it waits for the PIN,
        // then removes the admin and ends the campaign.
        activity.findViewById(R.id.tvRow7First).performClick();
        Intent ask = nextStarted(activity);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf(dpm).setActiveAdmin(admin);
        StateMachineService.setCampaignActive(true);
        activity.findViewById(R.id.tvRow7First).performClick();
        assertTrue(dpm.isAdminActive(admin));
        enter(pinPrompt(), "1234");
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(StateMachineService.isCampaignActive());
    }

    /**
     * Dispatches a down and then an up at one point and one timestamp, a tap of zero length in
     * window coordinates.
     */
    private static void tap(MainActivity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void exitGestureAsksThePinThatEndsTheCampaignAndClosesAfter20Seconds() throws Exception {
        completeSetup();
        MainActivity activity = launch();
        StateMachineService.setCampaignActive(true);
        View decor = activity.getWindow().getDecorView();
        // The corner taps land 5 pixels inside each edge of the decor view.
        float right = decor.getWidth() - 5, bottom = decor.getHeight() - 5;

        // fiveTaps and enter are shared helpers from AppGuardActivityTest. A wrong PIN here only
        // shows a toast and keeps the campaign running.
        fiveTaps(activity);
        enter(pinPrompt(), "9999");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(StateMachineService.isCampaignActive());

        // the corner sequence: top-left, top-right, bottom-right, bottom-left
        tap(activity, 5, 5);
        tap(activity, right, 5);
        tap(activity, right, bottom);
        tap(activity, 5, bottom);
        AlertDialog prompt = pinPrompt();
        // 21 seconds of looper time passes the 20-second limit, so the prompt is expected to have
        // closed on its own.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertFalse(prompt.isShowing());

        // The server starts only now, so the alert from the successful PIN reaches it. await waits
        // because the alert is sent off the main thread.
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            fiveTaps(activity);
            enter(pinPrompt(), "1234");
            assertFalse(StateMachineService.isCampaignActive());
            await(() -> backend.received("clientalert").size() > 0);
            JSONObject alert = backend.received("clientalert").get(0).getJSONObject("BODY");
            assertEquals("PinEnterSuccess", alert.getString("EventType"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void enrolButtonsAndTapAreaOpenEnrolment() {
        completeSetup();
        MainActivity activity = launch();

        // Each view's launch is popped before the next click, so each assertion sees only the
        // launch from that view.
        for (View view : new View[] {activity.binding.enrollLayout, activity.binding.enrollButtonLayout, activity.binding.tapLayout}) {
            view.performClick();
            assertEquals(EnrolmentActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        }
    }

    @Test
    public void testCrashButtonThrows() {
        completeSetup();
        MainActivity activity = launch();

        // assertThrows catches the exception raised inside performClick and checks its message.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> activity.binding.crashButtonLayout.performClick());
        assertEquals("This is a crash", crash.getMessage());
    }

    @Test
    public void syncShowsTheErrorDialogWithoutTheServerAndSaysDoneOnceTheLoaderFinishes() throws Exception {
        completeSetup();
        MainActivity activity = launch();
        ServiceController<SettingsLoaderService> loader = Robolectric.buildService(SettingsLoaderService.class);
        BackendServer backend = null;
        try {
            // The upload-logs item starts a sync and shows a progress dialog. The loader is then
            // started by hand, since Robolectric only records service starts and does not run the
            // service.
            shadowOf(activity).clickMenuItem(R.id.id_upload_logs);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // The second argument is the start id, and each run passes a new one.
            loader.create().startCommand(0, 1);
            // With no server running, the sync cannot finish, and the progress dialog gives way to
            // the timeout message.
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            assertEquals("The sync did not finish in time. Check the network connection and try again.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            // A second run against a server holding example data lets the loader complete, which
            // dismisses the progress dialog and shows the finished toast.
            BackendServer.copyExample(folder.getRoot());
            backend = BackendServer.start(folder.getRoot());
            shadowOf(activity).clickMenuItem(R.id.id_upload_logs);
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            loader.startCommand(0, 2);
            await(() -> "Sync finished".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(progress.isShowing());
            // A completed sync resets syncStartedAt to 0, and the server's log shows that the
            // config was fetched.
            assertEquals(0, MainActivity.syncStartedAt);
            assertFalse(backend.received("getconfig").isEmpty());
        } finally {
            // The loader is always destroyed, and the server is stopped only if it was started,
            // even when an assertion fails.
            loader.destroy();
            if (backend != null) backend.stop();
        }
    }
}
