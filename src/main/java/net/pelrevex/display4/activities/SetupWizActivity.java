/*
 * Drives a one-screen setup checklist that walks the device through the permissions, special
 * accesses and account steps the app needs, hiding each row once its requirement is met or
 * skipped. Each requirement is read live from the system and paired with a saved "once" flag in
 * DeviceSettings, which the skip handlers set after a warning dialog. onResume sets every row and
 * schedules run() on MainActivity.handler, which re-checks every two seconds while the activity is
 * resumed. Each check ends in finishSetupIfComplete, which uses the static isSetupComplete test to
 * decide when to start MainActivity and finish. While StateMachineService reports ready, most
 * action buttons and a hidden corner-tap gesture first ask for the stored PIN, and a correct PIN
 * disarms that service.
 */
package net.pelrevex.display4.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import app.base.LifecycleActivity;

import java.lang.reflect.Method;
import java.util.Arrays;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import app.logging.PrefsManager;

import app.device.DeviceSettings;
import app.device2.DeviceUtils;
import app.device2.HttpUtil;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.ForegroundActivityService;
import net.pelrevex.display4.services.StateMachineService;

import app.log.AppLog;

import request.PermissionRequests;
import app.compat.PermissionCompat;

import com.google.android.gms.location.LocationServices;

/**
 * Setup wizard, which enables all required permissions
 */
public class SetupWizActivity extends LifecycleActivity implements Runnable, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Process-wide flag shared by every instance and by the static isSetupComplete, where it
     * satisfies the Google account check and the "all flags set" test. It is set by
     * finishSetupIfComplete, the Google account skip, the manufacturer branch in run() and the
     * previous-count path in isSetupComplete. Nothing in this class clears it, so it stays true
     * until the process ends.
     */
    private static volatile boolean setupComplete = false;

    /**
     * Checklist rows, bound in onCreate; setting one to GONE is how a step is shown as done. They
     * are null until onCreate has run, so every handler and run() that touches them relies on
     * onCreate coming first.
     */
    private LinearLayout adminLayout            = null;
    private LinearLayout huaweiModeLayout        = null;
    private LinearLayout retailModeLayout       = null;
    private LinearLayout accessibilityLayout    = null;
    private LinearLayout usageStatsLayout       = null;
    private LinearLayout manageAllFilesLayout   = null;
    private LinearLayout batteryLayout          = null;
    private LinearLayout xiaomiBatterySaverLayout = null;
    private LinearLayout gPlanogramLayout       = null;
    private LinearLayout gPlayLayout            = null;
    private LinearLayout overlayLayout          = null;
    private LinearLayout writeSettingsLayout    = null;
    private LinearLayout contactsLayout         = null;
    private LinearLayout locationServicesLayout = null;
    private LinearLayout dateTimeLayout         = null;
    private LinearLayout gPlayServicesLayout    = null;
    private LinearLayout xiaomiAutostartLayout  = null;
    private LinearLayout xiaomiOtherLayout      = null;
    private LinearLayout personalInfoLayout     = null;
    /**
     * Skip and action buttons whose visibility onResume and run() switch by state. For example,
     * the usage-stats skip only appears once accessibility is enabled or skipped.
     */
    private TextView accessibilitySkipButton    = null;
    private TextView usageStatsSkipButton       = null;
    private TextView gPlayServicesSkipButton    = null;
    private TextView gPlanogramSkipButton    	= null;
    private TextView retailModeButton			= null;
    private TextView overlaySkipButton			= null;

    /**
     * True between onResume and onPause. run() only queues itself again while this holds, which is
     * what ends the polling loop after the activity pauses.
     */
    private boolean resumed                     = false;
    /**
     * The PIN dialog currently open, or null. While it is non-null the corner gesture is ignored,
     * and run() may close the dialog after 20 seconds. Every PIN dialog's dismiss listener sets
     * this back to null.
     */
    private AlertDialog pinDialog               = null;
    /**
     * Wall-clock milliseconds when the PIN dialog was shown or last received a key event, and 0
     * when there is none. run() dismisses the dialog once the current time minus this exceeds
     * 20000.
     */
    private long pinDialogShownAt               = 0;
    /**
     * Guards finishSetupIfComplete so MainActivity is started and this activity finished only once
     * per instance. This matters because run() calls it on every tick and the skip handlers call
     * it too.
     */
    private boolean launchedMain                = false;
    /**
     * Set in onPause and consumed in onResume, so finishSetupIfComplete runs on resume only when
     * coming back from another screen, not on the first resume after onCreate.
     */
    private boolean wasPaused                   = false;

    /**
     * Progress of the four-corner gesture. 0 means none, and 1 to 4 follow taps at top-left,
     * top-right, bottom-right and bottom-left in that order; reaching 4 opens the PIN dialog.
     */
    private int tapGestureStage                 = 0;
    /**
     * Number of accepted taps in the bottom-right zone for the repeated-tap gesture; reaching 5
     * opens the PIN dialog.
     */
    private int tapCount                        = 0;
    /**
     * Raw screen point of the first counted tap, and afterwards of each new ACTION_DOWN. The next
     * ACTION_UP is measured against it.
     */
    private int tapX                            = 0;
    private int tapY                            = 0;
    /**
     * Wall-clock time of the last accepted gesture step, or 0 after a reset. Corner steps must
     * follow within 1500 ms, and repeated taps within 700 ms.
     */
    private long lastTapTime                    = 0;

    /**
     * Returns a new array one slot longer than list, with item in the last slot; list itself is
     * not modified. Example: ["a","b"] plus "c" gives ["a","b","c"]. Arrays.copyOf keeps the
     * runtime component type, so a String[] stays a String[] for requestPermissions.
     */
    static <T> T[] appendItem(final T[] list, final T item) {
        final int N = list.length;
        final T[] newArray = Arrays.copyOf(list, N + 1);
        newArray[N] = item;
        return newArray;
    }

    /**
     * Sets the Google account flag before testing, so on this path the hasGoogleAccount-or-flag
     * clause of isSetupComplete always passes. When the full check with includeLocation true
     * succeeds, it sets every once flag, setupComplete and the completed flag. It then puts
     * ForegroundActivityService into its initialized IDLE state, starts MainActivity with
     * CLEAR_TOP and finishes.
     */
    private void finishSetupIfComplete() {
        DeviceSettings.setGplayOnce(true);
        if (isSetupComplete(this, true)) {
            DeviceSettings.setAdminAsked(true);
            DeviceSettings.setAccessibilityOnce(true);
            DeviceSettings.setUsageStatsOnce(true);
            DeviceSettings.setBatteryOnce(true);
            setupComplete = true;
            DeviceSettings.setGplayOnce(true);
            DeviceSettings.setLocationServicesOnce(true);
            DeviceSettings.setGooglePlayServicesOnce(true);
            DeviceSettings.setSetupCompleted(true);

            // Writes the service's static fields directly; this happens only on the completion
            // path.
            ForegroundActivityService.initialized = true;
            ForegroundActivityService.state = ForegroundActivityService.ACCSB.IDLE;

            // run() ticks and the skip handlers can both reach this point. The flag stops a second
            // call from starting MainActivity again after finish() was already requested.
            if (!launchedMain) {
                launchedMain = true;
                Intent intent = new Intent(SetupWizActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }


    /**
     * Play services count as ready when TheApp reports them available. The Play services row and
     * the completion test both use this.
     */
    public static boolean isPlayServicesReady() {
        return TheApp.getInstance().isPlayServicesAvailable();
    }

    /**
     * Always true, so every "isAlwaysAllowed() && X" test in this class reduces to X, and the
     * accessibility skip button is always offered.
     */
    private static boolean isAlwaysAllowed() {
        return true;
    }

    /**
     * True when the active account id is empty, or when a planogram tag is set. The active id is
     * the secondary one when isSecondaryAccount() holds, and the primary one otherwise. Example:
     * account id "A1" with an empty tag gives false, which keeps the planogram row visible and,
     * because an id is set, hides its skip button.
     */
    private static boolean isPlanogramDone() {
        return ((DeviceSettings.isSecondaryAccount()) ?
                DeviceSettings.getSecondaryAccountId().isEmpty() : DeviceSettings.getAccountId().isEmpty()) || !DeviceSettings.getPositionTag().isEmpty();
    }

    /**
     * Finds the current user's serial number through reflection: Process.myUserHandle first, then
     * UserManager.getSerialNumberForUser with that handle's class as the parameter type. Any
     * failure, including a missing user service, returns an empty string, and the caller appends
     * the result as it is.
     */
    private static String getUserSerialNumber() {
        Object userManager = TheApp.getInstance().getSystemService(Context.USER_SERVICE);
        if (null == userManager) {
            return "";
        }

        try {
            Log.w("UNDOC", "android.os.Process.myUserHandle");
            Method myUserHandle = android.os.Process.class.getMethod("myUserHandle");
            // getMethod throws rather than returning null, so these null tests only lead into the
            // same catch.
            if (null == myUserHandle) { throw new Exception(); }
            // myUserHandle is static, so invoke ignores the receiver argument passed here.
            Object userHandle = myUserHandle.invoke(android.os.Process.class);

            Log.w("UNDOC", "android.os.UserManager.getSerialNumberForUser");
            Method getSerialNumberForUser = userManager.getClass().
                    getMethod("getSerialNumberForUser", new Class[]{userHandle.getClass()});
            if (null == getSerialNumberForUser) { throw new Exception(); }
            // The cast unboxes the returned Long; a null result would throw and land in the catch,
            // giving "".
            long userSerial = (long) getSerialNumberForUser.invoke(userManager, new Object[]{userHandle});
            return String.valueOf(userSerial);
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Reports whether this app's ForegroundActivityService appears in the enabled accessibility
     * services. Devices whose model or device name match the listed patterns count as enabled
     * outright. For them the accessibility once flag is also set as a side effect, so the step
     * counts as skipped too.
     */
    public static boolean isAccessibilityServiceEnabled(Context pContext) {
        if(Build.MODEL != null && (Build.MODEL.startsWith("sdk_gpc_") || (Build.DEVICE.matches(".+_cheets|cheets_.+")))) {
            DeviceSettings.setAccessibilityOnce(true);
            return true;
        }

        // Package and class joined in the flattened component form used by the enabled-services
        // setting; the match below ignores case.
        String service = "net.pelrevex.display4" + "/net.pelrevex.display4.services.ForegroundActivityService";
        int accessibilityEnabled = 0;
        try {
            // If the setting is missing, the value stays 0 and the service counts as disabled.
            accessibilityEnabled = Settings.Secure.getInt(pContext.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        // The colon-separated list is scanned only when accessibility is switched on globally. For
        // example, "x/y:p/q" is split into "x/y" and "p/q", and each entry is compared with
        // service.
        if (accessibilityEnabled == 1) {
            TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
            String settingValue = Settings.Secure.getString(pContext.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null list, like a global value other than 1, falls through to false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessabilityService = mStringColonSplitter.next();
                    // The system keeps the short form ("package/.services.Name") of a service in
                    // the app's own package, so each entry is compared in its full form.
                    ComponentName entry = ComponentName.unflattenFromString(accessabilityService);

                    if (entry != null && entry.flattenToString().equalsIgnoreCase(service))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimizations. Any exception
     * is printed and reported as not exempt. The call exists from API 23, and most callers check
     * that level first.
     */
    public static boolean isBatteryOptimizationIgnored(Context context) {
        boolean ignored = false;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String packageName = context.getPackageName();
            ignored = powerManager.isIgnoringBatteryOptimizations(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ignored;
    }

    /**
     * True when at least one activity can handle intent with MATCH_DEFAULT_ONLY, which is the
     * condition startActivity needs to find a default target. It uses the application's
     * PackageManager.
     */
    private static boolean canResolveIntent(Intent intent) {
        return TheApp.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Scans every account AccountManager returns for the type "com.google", ignoring case. It
     * reads through the application instance, so context is not used. Any exception is printed and
     * gives false.
     */
    public static boolean hasGoogleAccount(Context context) {
        try {
            AccountManager accountManager = (AccountManager)TheApp.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
            Account [] accounts = accountManager.getAccounts();
            for (Account account : accounts) {
                if (account.type.equalsIgnoreCase("com.google")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares the availability result for GOOGLE_PLAY_SERVICES_VERSION_CODE with 18; only that exact
     * value gives true. Callers use it only to show a toast before carrying on.
     */
    private static boolean isGPlayServicesUpdating()
    {
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TheApp.getInstance(), GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 18);
    }

    /**
     * Returns false only below API 24 on the manufacturer named in the check, when the once flag
     * is not yet set and the system manager's protect screen resolves. It also returns false on an
     * exception. Every other device and case returns true, so the row shows only where that screen
     * can actually be opened.
     */
    private static boolean isHuaweiProtectionOk(Context context) {
        boolean protectionOk = false;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                Intent intent = new Intent();
                intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");

                // The empty branch leaves protectionOk false, meaning the step is still pending. A
                // set flag or an unresolvable screen makes it count as done.
                if (!DeviceSettings.isHuaweiModeOnce() && canResolveIntent(intent)) {

                } else {
                    protectionOk = true;
                }
            } else {
                protectionOk = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            protectionOk = false;
        }
        return protectionOk;
    }

    /**
     * True when either the GPS or the network provider is enabled. A missing LocationManager or
     * any other exception is printed and reads as disabled. Only provider switches are checked
     * here, not location permissions.
     */
    public static boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * In kiosk mode the retail-mode app is not required, so this returns true. Otherwise it probes
     * two package names with getPackageInfo, where not-found is expected and stays silent. It then
     * asks DeviceUtils about the same two names, and returns true on the first hit.
     */
    private static boolean isRetailModeInstalled(Context context) {
        if (isNotKioskMode()) {
            PackageManager pm = context.getPackageManager();

            try {
                // getPackageInfo throws NameNotFoundException for a missing package instead of
                // returning null, so the catch handles the "not installed" case.
                if (pm.getPackageInfo("net.pelrevex.rm", PackageManager.GET_META_DATA)!=null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (pm.getPackageInfo("com.rtfglobal.pelrevex.rm", PackageManager.GET_META_DATA)!=null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
            if(DeviceUtils.AppHelper.containsInstalledPackage(context, "net.pelrevex.rm")){
                return true;
            }
            if(DeviceUtils.AppHelper.containsInstalledPackage(context, "com.rtfglobal.pelrevex.rm")){
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Inverse of DeviceSettings.isRdmMode(). If reading the mode throws, it answers false, so an
     * error is treated as kiosk mode and isRetailModeInstalled skips the retail-mode requirement.
     */
    public static boolean isNotKioskMode() {
        boolean notKioskMode = true;

        try {
            boolean rdm = DeviceSettings.isRdmMode();
            notKioskMode = !rdm;
        } catch (Exception e) {
            e.printStackTrace();
            notKioskMode = false;
        }
        return notKioskMode;
    }

    /**
     * Decides whether every setup requirement is met, either by live system state or by its saved
     * once flag. It splits on RDM mode; both branches share the API 23+ overlay, write-settings,
     * battery, device-specific and personal-info checks, an accessibility and usage section, and
     * the API 30+ all-files and background-location checks. Only the non-RDM branch also needs the
     * runtime permissions, device admin, retail mode and the protect screen. Any exception makes
     * the result false, and with includeLocation false the check can also write flags.
     */
    public static boolean isSetupComplete(Context context, boolean includeLocation) {
        // this is a duplication
        boolean rdm = DeviceSettings.isRdmMode();
        if (rdm) {
            boolean complete = false;

            try {
                final int apiLevel = Build.VERSION.SDK_INT;
                // From here each check can only clear complete, so all of them run and their order
                // does not change the result.
                complete = true;
                if (apiLevel >= Build.VERSION_CODES.M) {
                    // Overlay counts as done when granted, when PrefsManager lists the model as
                    // blocked, or after two or more attempts. For example, tapping the overlay
                    // button twice makes the attempt count 2, which passes this test even without
                    // the permission.
                    if (!(Settings.canDrawOverlays(context) || PrefsManager.getInstance().isBlockedModel(Build.MODEL) || DeviceSettings.getOverlayAttempts() >= 2)) complete = false;
                    // Write-settings has no skip flag, so on API 23 and later it must really be
                    // granted.
                    if (!Settings.System.canWrite(context)) complete = false;
                    // Battery passes when the app is exempt or after the skip was confirmed.
                    if (!(isBatteryOptimizationIgnored(context)||DeviceSettings.isBatteryOnce())) complete = false;
                    // The three device-specific rows and personal info are plain "asked" flags.
                    // run() sets the device-specific ones on any other manufacturer, so there only
                    // personal info can block here.
                    if (!DeviceSettings.isXiaomiAutostartAsked()) complete = false;
                    if (!DeviceSettings.isXiaomiBatterySaverAsked()) complete = false;
                    if (!DeviceSettings.isXiaomiOtherAsked()) complete = false;
                    if (!DeviceSettings.isPersonalInfoAsked()) complete = false;
                }

                // With includeLocation true, each step is judged on live state with its once flag
                // as fallback; finishSetupIfComplete always uses this form.
                if (includeLocation) {
                    // Accessibility passes when the service is enabled or its skip was confirmed,
                    // because isAlwaysAllowed() is always true.
                    if (!(isAccessibilityServiceEnabled(context) || (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce()))) complete = false;
                    // Usage stats passes when access is granted. It also passes when skipped, but
                    // only while accessibility is itself enabled or skipped, which matches the
                    // gate in onButtonUsageStatsSkip.
                    if (!(hasUsageStatsAccess(context) || ((isAccessibilityServiceEnabled(context) || (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce())) && DeviceSettings.isUsageStatsOnce()))) complete = false;
                    // Planogram step: passes when there is no active account id or a tag exists,
                    // as isPlanogramDone reports. It also passes on a secondary account with an
                    // empty secondary id.
                    if (!(isPlanogramDone() || (DeviceSettings.isSecondaryAccount() && DeviceSettings.getSecondaryAccountId().isEmpty()))) complete = false;
                    // Google account passes when an account exists, when skipped, or once
                    // setupComplete is true. finishSetupIfComplete sets the flag first, so on that
                    // path this always passes.
                    if (!(hasGoogleAccount(context) || DeviceSettings.isGplayOnce() || setupComplete)) complete = false;
                    // Location services passes when a provider is on or the step was skipped.
                    if (!(isLocationEnabled(context) || DeviceSettings.isLocationServicesOnce())) complete = false;
                    // Play services passes when available, or when skipped while the active
                    // account id is empty. With an account id set the skip alone is not enough,
                    // which is also why onResume removes that skip button in that case.
                    if (!(isPlayServicesReady() || (DeviceSettings.isGooglePlayServicesOnce() && ((DeviceSettings.isSecondaryAccount()) ?
                            DeviceSettings.getSecondaryAccountId().isEmpty() : DeviceSettings.getAccountId().isEmpty())))) complete = false;
                } else {
                    // includeLocation false path. When not every flag is already set, a device
                    // with any previous setup, enrolment or sync count is treated as set up
                    // before, and every flag is set at once, including setupComplete. This check
                    // therefore writes to DeviceSettings.
                    if (DeviceSettings.isAccessibilityOnce() &&
                            DeviceSettings.isUsageStatsOnce() &&
                            DeviceSettings.isAdminAsked() &&
                            DeviceSettings.isBatteryOnce() &&
                            DeviceSettings.isGplayOnce() &&
                            setupComplete &&
                            DeviceSettings.isLocationServicesOnce() &&
                            DeviceSettings.isGooglePlayServicesOnce() &&
                            DeviceSettings.isXiaomiOtherAsked() &&
                            DeviceSettings.isXiaomiBatterySaverAsked() &&
                            DeviceSettings.isXiaomiAutostartAsked() &&
                            DeviceSettings.isPersonalInfoAsked()
                    ) {
                        // do nothing
                    } else {
                        // Example: a previous sync count of 1 with the accessibility flag still
                        // false sets all twelve answers to true. The accessibility and usage
                        // checks below then pass through their flags.
                        if (DeviceSettings.getPreviousSetupCount() > 0 ||
                                DeviceSettings.getPreviousEnrolmentCount() > 0 ||
                                DeviceSettings.getPreviousSyncCount() > 0) {
                            DeviceSettings.setAccessibilityOnce(true);
                            DeviceSettings.setUsageStatsOnce(true);
                            DeviceSettings.setAdminAsked(true);
                            DeviceSettings.setBatteryOnce(true);
                            setupComplete = true;
                            DeviceSettings.setGplayOnce(true);
                            DeviceSettings.setLocationServicesOnce(true);
                            DeviceSettings.setGooglePlayServicesOnce(true);
                            DeviceSettings.setXiaomiOtherAsked(true);
                            DeviceSettings.setXiaomiAutostartAsked(true);
                            DeviceSettings.setXiaomiBatterySaverAsked(true);
                            DeviceSettings.setPersonalInfoAsked(true);
                        }
                    }
                    // Only accessibility and usage stats are checked on this path, each with its
                    // flag as fallback; the account, location and Play services steps are not
                    // considered.
                    if (!(isAccessibilityServiceEnabled(context) || DeviceSettings.isAccessibilityOnce())) complete = false;
                    if (!(hasUsageStatsAccess(context) || DeviceSettings.isUsageStatsOnce())) complete = false;
                }

                // On API 30 and later, all-files access is required unless its skip was confirmed;
                // lower levels never check it.
                if (apiLevel >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager() && !DeviceSettings.isManageAllFilesOnce()) complete = false;

                // Background location on API 30 and later: a missing permission fails the check
                // unless the once flag is set. The log line prints the inverse of that flag.
                if (apiLevel >= Build.VERSION_CODES.R) {
                    AppLog.info("!ConfigCache.getLocationBackgroundOnce() " + (DeviceSettings.getLocationBackgroundOnce()?"false":"true"));
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && !DeviceSettings.getLocationBackgroundOnce()) {
                        complete = false;
                    }
                }

            } catch (Exception e) {
                // Any exception from the checks above means incomplete. In this branch the error
                // is also sent to AppLog.
                e.printStackTrace();
                AppLog.error(e);
                complete = false;
            }
            return complete;
        } else {
            // Non-RDM branch: the same structure, plus the runtime permissions, device admin,
            // retail mode and protect-screen checks.
            boolean complete = false;

            try {
                final int apiLevel = Build.VERSION.SDK_INT;
                complete = true;
                if (apiLevel >= Build.VERSION_CODES.M) {
                    if (!(Settings.canDrawOverlays(context) || PrefsManager.getInstance().isBlockedModel(Build.MODEL) || DeviceSettings.getOverlayAttempts() >= 2)) complete = false;
                    if (!Settings.System.canWrite(context)) complete = false;
                    // These are the dangerous permissions onButtonContacts requests together; each
                    // must be granted, and none has a skip flag.
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) complete = false;
                    // External storage read and write are required only below API 30; from API 30
                    // the all-files check further down applies instead.
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && (apiLevel < Build.VERSION_CODES.R)) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && (apiLevel < Build.VERSION_CODES.R)) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) complete = false;
                    // The notification permission only counts from Android 13 (TIRAMISU) on.
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && (apiLevel >= Build.VERSION_CODES.TIRAMISU)) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) complete = false;
                    if (PermissionCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) complete = false;
                    if (!(isBatteryOptimizationIgnored(context)||DeviceSettings.isBatteryOnce())) complete = false;
                    if (!DeviceSettings.isXiaomiAutostartAsked()) complete = false;
                    if (!DeviceSettings.isXiaomiBatterySaverAsked()) complete = false;
                    if (!DeviceSettings.isXiaomiOtherAsked()) complete = false;
                    if (!DeviceSettings.isPersonalInfoAsked()) complete = false;
                }


                // Same live-state-or-flag tests as the RDM branch, step for step.
                if (includeLocation) {
                    if (!(isAccessibilityServiceEnabled(context) || (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce()))) complete = false;
                    if (!(hasUsageStatsAccess(context) || ((isAccessibilityServiceEnabled(context) || (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce())) && DeviceSettings.isUsageStatsOnce()))) complete = false;
                    if (!(isPlanogramDone() || (DeviceSettings.isSecondaryAccount() && DeviceSettings.getSecondaryAccountId().isEmpty()))) complete = false;
                    if (!(hasGoogleAccount(context) || DeviceSettings.isGplayOnce() || setupComplete)) complete = false;
                    if (!(isLocationEnabled(context) || DeviceSettings.isLocationServicesOnce())) complete = false;
					if (!(isPlayServicesReady() || (DeviceSettings.isGooglePlayServicesOnce() && ((DeviceSettings.isSecondaryAccount()) ?
							DeviceSettings.getSecondaryAccountId().isEmpty() : DeviceSettings.getAccountId().isEmpty())))) complete = false;
                } else {
                    // Same previous-count path as the RDM branch: if any earlier setup, enrolment
                    // or sync is recorded, every flag is set here too.
                    if (DeviceSettings.isAccessibilityOnce() &&
                            DeviceSettings.isUsageStatsOnce() &&
                            DeviceSettings.isAdminAsked() &&
                            DeviceSettings.isBatteryOnce() &&
                            DeviceSettings.isGplayOnce() &&
                            setupComplete &&
                            DeviceSettings.isLocationServicesOnce() &&
                            DeviceSettings.isGooglePlayServicesOnce() &&
                            DeviceSettings.isXiaomiOtherAsked() &&
                            DeviceSettings.isXiaomiBatterySaverAsked() &&
                            DeviceSettings.isXiaomiAutostartAsked() &&
                            DeviceSettings.isPersonalInfoAsked()
					) {
                        // do nothing
                    } else {
                        if (DeviceSettings.getPreviousSetupCount() > 0 ||
                                DeviceSettings.getPreviousEnrolmentCount() > 0 ||
                                DeviceSettings.getPreviousSyncCount() > 0) {
                            DeviceSettings.setAccessibilityOnce(true);
                            DeviceSettings.setUsageStatsOnce(true);
                            DeviceSettings.setAdminAsked(true);
                            DeviceSettings.setBatteryOnce(true);
                            setupComplete = true;
                            DeviceSettings.setGplayOnce(true);
                            DeviceSettings.setLocationServicesOnce(true);
                            DeviceSettings.setGooglePlayServicesOnce(true);
                            DeviceSettings.setXiaomiOtherAsked(true);
                            DeviceSettings.setXiaomiAutostartAsked(true);
                            DeviceSettings.setXiaomiBatterySaverAsked(true);
                            DeviceSettings.setPersonalInfoAsked(true);
                        }
                    }
                    if (!(isAccessibilityServiceEnabled(context) || DeviceSettings.isAccessibilityOnce())) complete = false;
                    if (!(hasUsageStatsAccess(context) || DeviceSettings.isUsageStatsOnce())) complete = false;
                }

                // Device admin passes when active or when its skip was confirmed.
                if(!(AdminModeReceiver.isAdminActive(context) || DeviceSettings.isAdminAsked())) complete = false;
                // Retail mode passes when installed, when kiosk mode makes it unnecessary, or when
                // skipped.
                if(!(isRetailModeInstalled(context) || DeviceSettings.isRetailModeAsked())) complete = false;
                // The protect-screen step passes when that check holds or its once flag is set.
                if(!(isHuaweiProtectionOk(context) || DeviceSettings.isHuaweiModeOnce())) complete = false;
                if(apiLevel >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager() && !DeviceSettings.isManageAllFilesOnce()) complete = false;

                // Same API 30+ background-location rule as the RDM branch, without the log line.
                if(apiLevel >= Build.VERSION_CODES.R && PackageManager.PERMISSION_GRANTED != PermissionCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) && !DeviceSettings.getLocationBackgroundOnce()) {
                    complete = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Unlike the RDM branch, the error here is only printed, not sent to AppLog.
                complete = false;
            }
            return complete;
        }
    }

    /**
     * Checks the get_usage_stats app-op for this app's uid and package. Only MODE_ALLOWED counts,
     * so MODE_DEFAULT, MODE_IGNORED or any exception all mean no access.
     */
    public static boolean hasUsageStatsAccess(Context context) {
        boolean hasStats = false;
        try {
            hasStats = ((AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE)).
                    checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName()) ==
                    AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasStats;
    }

    /* customizations */

    // a hidden tap gesture in the screen corners opens the PIN dialog
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The gesture is tracked only when DeviceSettings enables it. Every event still reaches
        // super at the end, so the gesture never consumes touches.
        if (DeviceSettings.isPinGestureEnabled()) {
            final long nowTime = System.currentTimeMillis();

            // While repeated taps are being counted, each new press records its position. The
            // following lift is then measured against the point where that same finger went down.
            if (pinDialog==null && ev.getActionMasked()==MotionEvent.ACTION_DOWN && tapCount>0) {
                tapX = (int)ev.getRawX();
                tapY = (int)ev.getRawY();
            } else if (pinDialog==null && MotionEvent.ACTION_UP==ev.getActionMasked()) {
                View rootview = this.getWindow().getDecorView();

                int [] coords = new int[2];
                // Screen position and size of the window's decor view, used to place the right and
                // bottom edges in raw screen coordinates.
                rootview.getLocationOnScreen(coords);

                int rootX = coords[0];
                int rootY = coords[1];
                int rootW = rootview.getWidth();
                int rootH = rootview.getHeight();

                // the left and top edges are measured from the screen origin
                int topLeftX = 0;
                int topLeftY = 0;

                // The right and bottom edges add the view's screen offset, while the left and top
                // zones start at 0. Example: a 1080 x 1920 view at 0,0 puts the right edge at x
                // 1080 and the bottom edge at y 1920.
                int topRightX = rootX + rootW;
                int topRightY = 0;

                int bottomLeftX = 0;
                int bottomLeftY = rootY + rootH;

                int bottomRightX = rootX + rootW;
                int bottomRightY = rootY + rootH;

                int touchX = (int)ev.getRawX();
                int touchY = (int)ev.getRawY();

                // Each corner zone spans 33% of the width and of the height. For 1080 x 1920 that
                // is 356 by 633 pixels: top-left covers x 0 to 356 and y 0 to 633, and
                // bottom-right covers x 724 to 1080 and y 1287 to 1920.
                int topLeftOffsetX = (int)(rootview.getWidth()*0.33);
                int topLeftOffsetY = (int)(rootview.getHeight()*0.33);

                int topRightOffsetX = (int)(rootview.getWidth()*0.33);
                int topRightOffsetY = (int)(rootview.getHeight()*0.33);

                int bottomLeftOffsetX = (int)(rootview.getWidth()*0.33);
                int bottomLeftOffsetY = (int)(rootview.getHeight()*0.33);

                int bottomRightOffsetX = (int)(rootview.getWidth()*0.33);
                int bottomRightOffsetY = (int)(rootview.getHeight()*0.33);

                // Squared tap tolerance: 3% of the height, squared, compared against a squared
                // distance so no square root is needed. For a height of 1920, 57.6 squared is
                // 3317.76, truncated to 3317, a radius of about 57 pixels.
                int tapRadiusSquared = (int)(rootview.getHeight()*0.03*(rootview.getHeight()*0.03));

                // Top-left starts the corner sequence, either on a first tap or within 1500 ms of
                // the previous step while at stage 0. Any other case resets all gesture state.
                if (touchX <= topLeftOffsetX && touchX >= topLeftX &&
                        touchY <= topLeftOffsetY && touchY >= topLeftY) {
                    // top/left
                    if (tapGestureStage == 0 && (lastTapTime == 0 || (nowTime - lastTapTime < 1500))) {
                        tapGestureStage = 1;
                        lastTapTime = nowTime;
                    } else {
                        tapGestureStage = 0;
                        tapCount = 0;
                        lastTapTime = 0;
                    }
                } else if (touchX >= (topRightX - topRightOffsetX) && touchX <= topRightX &&
                        touchY <= topRightOffsetY && touchY >= topRightY) {
                    // top/right
                    if (tapGestureStage == 1 && (nowTime - lastTapTime < 1500)) {
                        tapGestureStage = 2;
                        lastTapTime = nowTime;
                    } else {
                        tapGestureStage = 0;
                        tapCount = 0;
                        lastTapTime = 0;
                    }
                } else if (touchX >= (bottomRightX - bottomRightOffsetX) && touchX <= bottomRightX &&
                        touchY >= (bottomRightY - bottomRightOffsetY) && touchY <= bottomRightY) {
                    // bottom/right
                    if (tapGestureStage == 2 && (nowTime - lastTapTime < 1500)) {
                        tapGestureStage = 3;
                        lastTapTime = nowTime;
                    } else if (tapGestureStage == 0 && !(tapCount==0 || (nowTime - lastTapTime < 700))) {
                        tapGestureStage = 0;
                        tapCount = 0;
                        lastTapTime = 0;
                    } else if (tapGestureStage == 0) {
                        // The first tap stores its lift point. Each later tap counts only if the
                        // movement from its press, saved on ACTION_DOWN above, to its lift stays
                        // within tapRadiusSquared. Example: a lift 30 px right and 40 px below its
                        // press gives 900 + 1600 = 2500, which is under 3317, so it counts.
                        if (tapCount==0) {
                            tapX = touchX;
                            tapY = touchY;
                            tapCount++;
                            lastTapTime = nowTime;
                        } else {
                            if ( (touchX - tapX) * (touchX - tapX) +
                                    (touchY - tapY) * (touchY - tapY) < tapRadiusSquared) {
                                tapCount++;
                                lastTapTime = nowTime;
                            } else {
                                tapGestureStage = 0;
                                tapCount = 0;
                                lastTapTime = 0;
                            }
                        }
                    } else {
                        // A bottom-right tap at stage 1 or 3, or a third corner that came too
                        // late, breaks the sequence.
                        tapGestureStage = 0;
                        tapCount = 0;
                        lastTapTime = 0;
                    }
                } else if (touchX <= bottomLeftOffsetX && touchX >= bottomLeftX &&
                        touchY >= (bottomLeftY - bottomLeftOffsetY) && touchY <= bottomLeftY) {
                    // bottom/left
                    if (tapGestureStage == 3 && (nowTime - lastTapTime < 1500)) {
                        // Bottom-left within 1500 ms of the bottom-right step completes the corner
                        // sequence.
                        tapGestureStage = 4;
                        lastTapTime = nowTime;
                    } else {
                        tapGestureStage = 0;
                        tapCount = 0;
                        lastTapTime = 0;
                    }
                } else {
                    // A lift outside all four zones resets both gestures.
                    tapGestureStage = 0;
                    tapCount = 0;
                    lastTapTime = 0;
                }
                // Either the four corners in order or five bottom-right taps (the first stored
                // plus four counted) open the PIN prompt. All gesture state is cleared first, so
                // the next gesture starts fresh even when no dialog appears.
                if (tapGestureStage==4 || tapCount>=5) {
                    tapGestureStage = 0;
                    tapCount = 0;
                    lastTapTime = 0;

                    // The prompt is only built while StateMachineService reports ready; otherwise
                    // the completed gesture has no effect.
                    if (StateMachineService.isReady()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                        final EditText pinInput = new EditText(this);
                        // Numeric password input masks the typed digits.
                        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        builder.setView(pinInput);

                        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

                            // OK button: a matching PIN sends a PinEnterSuccess alert and disarms
                            // the state machine, or moves the task to the back if the state
                            // machine is no longer ready. A wrong PIN shows a centred toast, and
                            // the dialog is dismissed in both cases.
                            public void onClick(DialogInterface pDialog, int pWhich) {
                                try {
                                    if (DeviceSettings.getPin().equals(pinInput.getText().toString())) {
                                        final long nowTime = System.currentTimeMillis();
                                        HttpUtil.sendAlert(nowTime, "PinEnterSuccess");

                                        if (StateMachineService.isReady()) {
                                            StateMachineService.setArmed(false);
                                        } else {
                                            moveTaskToBack(true);
                                        }
                                    } else {
                                        Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        ts.setGravity(Gravity.CENTER, 0, 0);
                                        ts.show();
                                    }
                                    pDialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface pDialog, int pWhich) {
                                try {
                                    pDialog.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        pinDialog = builder.create();
                        pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Clearing the field re-enables the gesture and stops run() from
                                // timing out a dialog that has already closed.
                                pinDialog = null;
                                pinDialogShownAt = 0;
                            }
                        });
                        pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface arg0) {
                                // A synthetic press and release at the field's origin make it take
                                // focus as soon as the dialog is visible, just as a real tap
                                // would.
                                pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                                pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                            }
                        });
                        pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Every key event restarts the 20-second timeout in run(), so the
                                // dialog stays open while the user is typing.
                                pinDialogShownAt = System.currentTimeMillis();

                                try {
                                    // Digit key releases from the top row or the numpad trigger an
                                    // automatic check once the entry is at least as long as the
                                    // stored PIN. Example: with "1234" stored, the check runs on
                                    // the fourth digit, and the dialog closes whether or not it
                                    // matched.
                                    if (event.getAction() == KeyEvent.ACTION_UP && ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                                            (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))) {
                                        String storedPin = DeviceSettings.getPin();
                                        String enteredPin = pinInput.getText().toString();
                                        if (enteredPin.length() >= storedPin.length()) {
                                            if (storedPin.equals(enteredPin)) {
                                                final long nowTime = System.currentTimeMillis();
                                                HttpUtil.sendAlert(nowTime, "PinEnterSuccess");

                                                if (StateMachineService.isReady()) {
                                                    StateMachineService.setArmed(false);
                                                } else {
                                                    moveTaskToBack(true);
                                                }
                                            } else {
                                                Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                                ts.setGravity(Gravity.CENTER, 0, 0);
                                                ts.show();
                                            }
                                            dialog.dismiss();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Returning false lets the key continue to the dialog's views as
                                // usual.
                                return false;
                            }
                        });
                        // Touching outside does not close the dialog; the buttons, the automatic
                        // check and run()'s timeout still do.
                        pinDialog.setCanceledOnTouchOutside(false);
                        // Starts the 20-second window that run() checks.
                        pinDialogShownAt = nowTime;
                        pinDialog.show();
                    }
                }

            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /* permission handling */

    public void installAdminClicked(View v) {
    }

    /**
     * Re-checks the one requirement tied to each request code when its screen returns, and hides
     * that row if the requirement is met. resultCode is not used because every check reads live
     * state. run() repeats all of these checks, so anything not caught here shows up within about
     * two seconds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1001 is the code onButtonOverlay uses.
            case 1001:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(this)) {
                        overlayLayout.setVisibility(View.GONE);
                    }
                }
                break;
            // 1002 is the code onButtonWriteSettings uses.
            case 1002:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        writeSettingsLayout.setVisibility(View.GONE);
                    }
                }
                break;
            // 1014 is the code onButtonContacts passes with its permission batch. The row hides
            // only when the whole set is granted; storage counts as granted on API 30 and later,
            // and notifications below Android 13.
            case 1014:
                if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                            if (PermissionCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                                if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                    if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                        if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                            if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                                if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                                    if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                                                        if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                                                            if (PermissionCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                                                contactsLayout.setVisibility(View.GONE);
                                                            }
                }
                break;
            // 1005 returns from accessibility settings. Hiding the row also reveals the
            // usage-stats skip, which otherwise appears only when accessibility was skipped.
            case 1005:
                if (isAccessibilityServiceEnabled(this)) {
                    accessibilityLayout.setVisibility(View.GONE);
                    usageStatsSkipButton.setVisibility(View.VISIBLE);
                } else {
                    if (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce()) {
                        usageStatsSkipButton.setVisibility(View.VISIBLE);
                    } else {
                        usageStatsSkipButton.setVisibility(View.GONE);
                    }
                }
                break;
            // 1008 returns from usage-access settings or from the general settings fallback.
            case 1008:
                if (hasUsageStatsAccess(this)) {
                    usageStatsLayout.setVisibility(View.GONE);
                }
                break;
            // 1006 returns from the device admin enable screen.
            case 1006:
                if (AdminModeReceiver.isAdminActive(this)) {
                    adminLayout.setVisibility(View.GONE);
                }
                break;
            // 1015 returns from either battery optimization screen.
            case 1015:
                if (isBatteryOptimizationIgnored(this)) {
                    batteryLayout.setVisibility(View.GONE);
                }
                break;
            // 1017 returns from GPTagActivity, after which isPlanogramDone is re-read.
            case 1017:
                if (isPlanogramDone()) {
                    gPlanogramLayout.setVisibility(View.GONE);
                }
                break;
            // 1016: the Google account row hides once an account exists.
            case 1016:
                if (hasGoogleAccount(this)) {
                    gPlayLayout.setVisibility(View.GONE);
                }
                break;
            case 1018:
                // 1018: coming back from date settings turns the date/time check off and hides the
                // row, whatever the user changed.
                DeviceSettings.setDateTimeCheck(false);
                dateTimeLayout.setVisibility(View.GONE);
                break;
            case 1019:
                // 1019: the Play services row hides once services are available.
                if (isPlayServicesReady()) {
                    gPlayServicesLayout.setVisibility(View.GONE);
                }
                break;
            // 1009 returns from the store page opened by onButtonRetailMode.
            case 1009:
                if (isRetailModeInstalled(this)) {
                    retailModeLayout.setVisibility(View.GONE);
                }
                break;
            // 1010: the protect-screen row hides once its check holds.
            case 1010:
                if(isHuaweiProtectionOk(this)){
                    huaweiModeLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Opens accessibility settings under request 1005 and counts the attempt. While the state
     * machine is ready, a correct PIN is required first and also disarms it; otherwise the screen
     * opens at once. Nothing happens if the service is already enabled.
     */
    public void onButtonAccessibility(View v) {
        if(!isAccessibilityServiceEnabled(this)){
            if (StateMachineService.isReady()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                final EditText pinInput = new EditText(this);
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setView(pinInput);

                builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            if (DeviceSettings.getPin().equals(pinInput.getText().toString())) {
                                if (StateMachineService.isReady()) {
                                    StateMachineService.setArmed(false);
                                }
                                // The attempt count rises only when the settings screen is
                                // actually requested, never on a wrong PIN.
                                DeviceSettings.setAccessibilityAttempts(DeviceSettings.getAccessibilityAttempts()+1);
                                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                startActivityForResult(intent, 1005);
                            } else {
                                Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                ts.setGravity(Gravity.CENTER, 0, 0);
                                ts.show();
                            }
                            pDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            pDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Kept in the shared field so run() can time it out and the corner gesture stays
                // off while it is open.
                pinDialog = builder.create();
                pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pinDialog = null;
                        pinDialogShownAt = 0;
                    }
                });
                pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface arg0) {
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                });
                // Same automatic check as the gesture dialog: once enough digits are typed, a
                // match opens the settings screen and a mismatch shows the toast.
                pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        pinDialogShownAt = System.currentTimeMillis();

                        try {
                            if (event.getAction() == KeyEvent.ACTION_UP && ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                                    (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))) {
                                String storedPin = DeviceSettings.getPin();
                                String enteredPin = pinInput.getText().toString();
                                if (enteredPin.length() >= storedPin.length()) {
                                    if (storedPin.equals(enteredPin)) {
                                        if (StateMachineService.isReady()) {
                                            StateMachineService.setArmed(false);
                                        }
                                        DeviceSettings.setAccessibilityAttempts(DeviceSettings.getAccessibilityAttempts()+1);
                                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                        startActivityForResult(intent, 1005);
                                    } else {
                                        Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        ts.setGravity(Gravity.CENTER, 0, 0);
                                        ts.show();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return false;
                    }
                });
                pinDialog.setCanceledOnTouchOutside(false);
                pinDialogShownAt = System.currentTimeMillis();
                pinDialog.show();
            } else {
                // Without a ready state machine, no PIN is asked.
                DeviceSettings.setAccessibilityAttempts(DeviceSettings.getAccessibilityAttempts()+1);
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivityForResult(intent, 1005);
            }
        }
    }

    /**
     * After a warning dialog, records the skip, hides the row, shows the usage-stats skip that
     * depends on it, and tries to finish setup. Cancel leaves everything unchanged.
     */
    public void onButtonAccessibilitySkip(View v)  {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setAccessibilityOnce(true);
                    accessibilityLayout.setVisibility(View.GONE);
                    // Usage stats can be skipped only once accessibility is enabled or skipped, so
                    // its skip button becomes available here.
                    usageStatsSkipButton.setVisibility(View.VISIBLE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Requests device admin through AdminModeReceiver's enable intent under request 1006, behind
     * the PIN while the state machine is ready. Nothing happens if admin is already active.
     */
    public void onButtonAdmin(View v) {
        if (!AdminModeReceiver.isAdminActive(this)) {
            if (StateMachineService.isReady()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                final EditText pinInput = new EditText(this);
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setView(pinInput);

                builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            if (DeviceSettings.getPin().equals(pinInput.getText().toString())) {
                                if (StateMachineService.isReady()) {
                                    StateMachineService.setArmed(false);
                                }
                                Intent intent = AdminModeReceiver.getEnableIntent(SetupWizActivity.this);
                                startActivityForResult(intent, 1006);
                            } else {
                                Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                ts.setGravity(Gravity.CENTER, 0, 0);
                                ts.show();
                            }
                            pDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            pDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                pinDialog = builder.create();
                pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pinDialog = null;
                        pinDialogShownAt = 0;
                    }
                });
                pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface arg0) {
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                });
                // Automatic digit check, the same as in the other PIN dialogs, ending in the admin
                // request on a match.
                pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        pinDialogShownAt = System.currentTimeMillis();

                        try {
                            if (event.getAction() == KeyEvent.ACTION_UP && ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                                    (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))) {
                                String storedPin = DeviceSettings.getPin();
                                String enteredPin = pinInput.getText().toString();
                                if (enteredPin.length() >= storedPin.length()) {
                                    if (storedPin.equals(enteredPin)) {
                                        if (StateMachineService.isReady()) {
                                            StateMachineService.setArmed(false);
                                        }
                                        Intent intent = AdminModeReceiver.getEnableIntent(SetupWizActivity.this);
                                        startActivityForResult(intent, 1006);
                                    } else {
                                        Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        ts.setGravity(Gravity.CENTER, 0, 0);
                                        ts.show();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                pinDialog.setCanceledOnTouchOutside(false);
                pinDialogShownAt = System.currentTimeMillis();
                pinDialog.show();
            } else {
                Intent intent = AdminModeReceiver.getEnableIntent(SetupWizActivity.this);
                startActivityForResult(intent, 1006);
            }
        }
    }

    /**
     * A confirmed skip sets the admin-asked flag, which both isSetupComplete and the row checks
     * accept in place of an active admin.
     */
    public void onButtonAdminSkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setAdminAsked(true);
                    adminLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Chooses the battery screen by state. Above API 23, an app not yet exempt gets the direct
     * request for its own package, while an exempt app, or API 23 and lower, gets the general
     * optimization list. The result returns as 1015, and a failure to start is printed and
     * ignored.
     */
    public void onButtonBattery(View v) {
        try {
            Intent intent;
            // Only API 24 and up take this branch; API 23 goes to the list screen below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                intent = new Intent();
                String packageName = getPackageName();

                PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                } else {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The request action carries a package: URI that names this app.
                    intent.setData(Uri.parse("package:" + packageName));
                }
            } else {
                intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }

            startActivityForResult(intent, 1015);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A confirmed skip sets the battery flag, which the completion test accepts in place of the
     * exemption.
     */
    public void onButtonBatterySkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setBatteryOnce(true);
                    batteryLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onButtonCalendar(View v) {
    }

    public void onButtonCamera(View v) {
    }

    /**
     * When any of the checked permissions is missing, requests the whole batch with code 1014. The
     * list has nine fixed entries, plus both storage permissions below API 30 and notifications
     * from Android 13. For example, API 29 gives 11 entries and API 33 gives 10.
     */
    public void onButtonContacts(View v) {
        if (PermissionCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
            (PermissionCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
            PermissionCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
            (PermissionCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        ) {
            try {
                String[] permissionsList = new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                };
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // appendItem returns a new array each time, so its result has to be
                    // reassigned.
                    permissionsList = appendItem(appendItem(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionsList = appendItem(permissionsList, Manifest.permission.POST_NOTIFICATIONS);
                }

                PermissionRequests.requestPermissions(this, permissionsList, 1014);
                // If notifications are still not granted when this line runs on Android 13 or
                // later, a low-importance channel with a fixed id is created.
                if (PermissionCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel("net.pelrevex.display4.setup", "Channel Setup", NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens date settings under 1018; its return always turns the date/time check off.
     */
    public void onButtonDateTime(View v)  {
        try {
            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 1018);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A confirmed skip turns the date/time check off. onResume and run() hide this row on every
     * pass regardless.
     */
    public void onButtonDateTimeSkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setDateTimeCheck(false);
                    dateTimeLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Starts GPTagActivity under request 1017, and isPlanogramDone is checked again when it
     * returns.
     */
    public void onButtonGPlanogram(View v) {
        try {
            startActivityForResult(new Intent(this, GPTagActivity.class), 1017);			} catch (Exception e) { e.printStackTrace(); }
    }

    public void onButtonGPlanogramSkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // google play
    public void onButtonGPlay(View v) {
        // The toast only informs the user; the account flow below still starts.
        if (isGPlayServicesUpdating()) {
            Toast.makeText(this, net.pelrevex.displaypro.R.string.setup_gplayservices_updating, Toast.LENGTH_SHORT).show();
        }

        try {
            if (StateMachineService.isReady()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                final EditText pinInput = new EditText(this);
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setView(pinInput);

                builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            if (DeviceSettings.getPin().equals(pinInput.getText().toString())) {
                                if (StateMachineService.isReady()) {
                                    StateMachineService.setArmed(false);
                                }

                                // Starts the system add-account flow for Google accounts, with
                                // this activity launching its screens. The callback is empty, so a
                                // new account is noticed only when hasGoogleAccount turns true in
                                // run() or onResume.
                                Bundle loginAccountOptions = new Bundle();
                                AccountManager accountManager = (AccountManager) TheApp.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
                                accountManager.addAccount("com.google",
                                        null,
                                        null,
                                        loginAccountOptions, SetupWizActivity.this, new AccountManagerCallback<Bundle>() {

                                            @Override
                                            public void run(AccountManagerFuture<Bundle> future) {
                                            }
                                        }, null);
                            } else {
                                Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                ts.setGravity(Gravity.CENTER, 0, 0);
                                ts.show();
                            }
                            pDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            pDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                pinDialog = builder.create();
                pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pinDialog = null;
                        pinDialogShownAt = 0;
                    }
                });
                pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface arg0) {
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                });
                pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        pinDialogShownAt = System.currentTimeMillis();

                        try {
                            if (event.getAction() == KeyEvent.ACTION_UP && ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                                    (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))) {
                                String storedPin = DeviceSettings.getPin();
                                String enteredPin = pinInput.getText().toString();
                                if (enteredPin.length() >= storedPin.length()) {
                                    if (storedPin.equals(enteredPin)) {
                                        if (StateMachineService.isReady()) {
                                            StateMachineService.setArmed(false);
                                        }

                                        Bundle loginAccountOptions = new Bundle();
                                        AccountManager accountManager = (AccountManager) TheApp.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
                                        accountManager.addAccount("com.google",
                                                null,
                                                null,
                                                loginAccountOptions, SetupWizActivity.this, new AccountManagerCallback<Bundle>() {
                                                    @Override
                                                    public void run(AccountManagerFuture<Bundle> future) {
                                                    }
                                                }, null);
                                    } else {
                                        Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        ts.setGravity(Gravity.CENTER, 0, 0);
                                        ts.show();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                pinDialog.setCanceledOnTouchOutside(false);
                pinDialogShownAt = System.currentTimeMillis();
                pinDialog.show();
            } else {
                // On the path without a PIN, foreground watching in StateMachineService is
                // switched off first.
                StateMachineService.setForegroundWatch(false);

                Bundle loginAccountOptions = new Bundle();
                AccountManager accountManager = (AccountManager) TheApp.getInstance().getSystemService(Context.ACCOUNT_SERVICE);
                accountManager.addAccount("com.google",
                        null,
                        null,
                        loginAccountOptions, this, new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                            }
                        }, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks GoogleApiAvailability to make Play services available when they are not, behind the PIN
     * while the state machine is ready. The periodic isPlayServicesReady check detects when this
     * has succeeded.
     */
    public void onButtonGPlayServices(View v) {
        if (isGPlayServicesUpdating()) {
            Toast.makeText(this, net.pelrevex.displaypro.R.string.setup_gplayservices_updating, Toast.LENGTH_SHORT).show();
        }

        if (!isPlayServicesReady()) {
            if (StateMachineService.isReady()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                final EditText pinInput = new EditText(this);
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setView(pinInput);

                builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            if (DeviceSettings.getPin().equals(pinInput.getText().toString())) {
                                if (StateMachineService.isReady()) {
                                    StateMachineService.setArmed(false);
                                }

                                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(SetupWizActivity.this);
                            } else {
                                Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                ts.setGravity(Gravity.CENTER, 0, 0);
                                ts.show();
                            }
                            pDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            pDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                pinDialog = builder.create();
                pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pinDialog = null;
                        pinDialogShownAt = 0;
                    }
                });
                pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface arg0) {
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                });
                pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        pinDialogShownAt = System.currentTimeMillis();

                        try {
                            if (event.getAction() == KeyEvent.ACTION_UP && ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                                    (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))) {
                                String storedPin = DeviceSettings.getPin();
                                String enteredPin = pinInput.getText().toString();
                                if (enteredPin.length() >= storedPin.length()) {
                                    if (storedPin.equals(enteredPin)) {
                                        if (StateMachineService.isReady()) {
                                            StateMachineService.setArmed(false);
                                        }

                                        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(SetupWizActivity.this);
                                    } else {
                                        Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        ts.setGravity(Gravity.CENTER, 0, 0);
                                        ts.show();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                pinDialog.setCanceledOnTouchOutside(false);
                pinDialogShownAt = System.currentTimeMillis();
                pinDialog.show();
            } else {
                // The path without a PIN switches off both the foreground watch and the Play
                // services watch first.
                StateMachineService.setForegroundWatch(false);
                StateMachineService.setPlayServicesWatch(false);

                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
            }
        }
    }

    /**
     * Shows a two-button dialog. Accepting dismisses it and opens a fixed web address with
     * ACTION_VIEW through the dialog's context; declining just closes it.
     */
    public void onButtonGPlayServicesSideload(View v) {
        try {
            AlertDialog forgotten = new AlertDialog.Builder(this).create();

            forgotten.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
            forgotten.setMessage(getString(net.pelrevex.displaypro.R.string.enrolment_forgotten_text));
            forgotten.setButton(AlertDialog.BUTTON_NEGATIVE, getString(net.pelrevex.displaypro.R.string.enrolment_forgotten_decline), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // forgotten is captured from the enclosing method, which Java allows
                        // because it is effectively final.
                        forgotten.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            forgotten.setButton(AlertDialog.BUTTON_POSITIVE, getString(net.pelrevex.displaypro.R.string.enrolment_forgotten_accept), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        forgotten.dismiss();

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/apps"));
                        forgotten.getContext().startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            forgotten.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A confirmed skip sets the Play services flag, but the completion test and onResume honour it
     * only while the active account id is empty.
     */
    public void onButtonGPlayServicesSkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setGooglePlayServicesOnce(true);
                    gPlayServicesLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A confirmed skip sets both the static setupComplete and the Google account flag; either one
     * satisfies the account step.
     */
    public void onButtonGPlaySkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    setupComplete = true;
                    DeviceSettings.setGplayOnce(true);
                    gPlayLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // huawei mode functions
    public void onButtonHuaweiMode(View v) {
        // Starts the system manager's protect screen with an "am start" shell command for the
        // current user's serial number. The flag is set as soon as exec returns, whether or not
        // the screen opened, so the step then counts as done.
        try{
            String command = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user ";
            String serialNumber = getUserSerialNumber();
            command += serialNumber;
            // exec starts the process without waiting, and its output and exit code are not read.
            java.lang.Runtime.getRuntime().exec(command);
            DeviceSettings.setHuaweiModeOnce(true);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A confirmed skip sets the same flag the action button sets.
     */
    public void onButtonHuaweiModeSkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setHuaweiModeOnce(true);
                    huaweiModeLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // retail mode functions
    public void onButtonRetailMode(View v) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(Build.MANUFACTURER.equalsIgnoreCase("Huawei")?"https://appgallery.cloud.huawei.com/marketshare/app/YOUR_APPGALLERY_APP_ID?locale=en_GB&source=appshare&subsource=YOUR_APPGALLERY_APP_ID":"market://details?id=com.rtfglobal.pelrevex.rm"));
            startActivityForResult(browserIntent, 1009);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog as the Play services sideload, but it opens a different fixed web address.
     */
    public void onButtonRetailModeSideload(View v) {
        try {
            AlertDialog forgotten = new AlertDialog.Builder(this).create();

            forgotten.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
            forgotten.setMessage(getString(net.pelrevex.displaypro.R.string.enrolment_forgotten_text));
            forgotten.setButton(AlertDialog.BUTTON_NEGATIVE, getString(net.pelrevex.displaypro.R.string.enrolment_forgotten_decline), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        forgotten.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            forgotten.setButton(AlertDialog.BUTTON_POSITIVE, getString(net.pelrevex.displaypro.R.string.enrolment_forgotten_accept), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        forgotten.dismiss();

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://retail-qr.example/rm-v2"));
                        forgotten.getContext().startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            forgotten.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A confirmed skip sets the retail-mode flag, which the completion test and the row checks
     * accept instead of an installed app.
     */
    public void onButtonRetailModeSkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setRetailModeAsked(true);
                    retailModeLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void onButtonPhoneState(View v) {
    }

    public void onButtonSDCard(View v) {
    }

    /**
     * Opens usage-access settings under 1008, or general settings if that screen cannot be
     * started, behind the PIN while the state machine is ready. Nothing happens when access is
     * already granted.
     */
    public void onButtonUsageStats(View v) {
        if (!hasUsageStatsAccess(this)) {
            if (StateMachineService.isReady()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                final EditText pinInput = new EditText(this);
                pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                builder.setView(pinInput);

                builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            if (DeviceSettings.getPin().equals(pinInput.getText().toString())) {
                                if (StateMachineService.isReady()) {
                                    StateMachineService.setArmed(false);
                                }
                                Intent intent;
                                // startActivityForResult throws when no activity handles the
                                // action. The fallback to general settings still gives a way to
                                // grant access, and a second failure is ignored.
                                try {
                                    intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                    startActivityForResult(intent, 1008);
                                } catch (Exception e) {
                                    try {
                                        intent = new Intent(Settings.ACTION_SETTINGS);
                                        startActivityForResult(intent, 1008);
                                    } catch (Exception e2) {
                                    }
                                }
                            } else {
                                Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                ts.setGravity(Gravity.CENTER, 0, 0);
                                ts.show();
                            }
                            pDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface pDialog, int pWhich) {
                        try {
                            pDialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                pinDialog = builder.create();
                pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pinDialog = null;
                        pinDialogShownAt = 0;
                    }
                });
                pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface arg0) {
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                        pinInput.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                    }
                });
                pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        pinDialogShownAt = System.currentTimeMillis();

                        try {
                            if (event.getAction() == KeyEvent.ACTION_UP && ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                                    (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9))) {
                                String storedPin = DeviceSettings.getPin();
                                String enteredPin = pinInput.getText().toString();
                                if (enteredPin.length() >= storedPin.length()) {
                                    if (storedPin.equals(enteredPin)) {
                                        if (StateMachineService.isReady()) {
                                            StateMachineService.setArmed(false);
                                        }
                                        Intent intent;
                                        try {
                                            intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                            startActivityForResult(intent, 1008);
                                        } catch (Exception e) {
                                            try {
                                                intent = new Intent(Settings.ACTION_SETTINGS);
                                                startActivityForResult(intent, 1008);
                                            } catch (Exception e2) {
                                            }
                                        }
                                    } else {
                                        Toast ts = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        ts.setGravity(Gravity.CENTER, 0, 0);
                                        ts.show();
                                    }
                                    dialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                pinDialog.setCanceledOnTouchOutside(false);
                pinDialogShownAt = System.currentTimeMillis();
                pinDialog.show();
            } else {
                Intent intent;
                try {
                    intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivityForResult(intent, 1008);
                } catch (Exception e) {
                    try {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, 1008);
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    /**
     * The skip is offered only once accessibility is enabled or skipped; otherwise the tap does
     * nothing, matching the usage rule in isSetupComplete.
     */
    public void onButtonUsageStatsSkip(View v) {
        if (isAccessibilityServiceEnabled(this) || (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
            builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

            builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    try {
                        DeviceSettings.setUsageStatsOnce(true);
                        usageStatsLayout.setVisibility(View.GONE);
                        finishSetupIfComplete();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface pDialog, int pWhich) {
                    try {
                        pDialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    // overlay
    public void onButtonOverlay(View v) {
        // The attempt is counted before anything else, so even a tap below API 23 or with the
        // permission already granted raises it. Two attempts make the overlay skip visible and
        // satisfy the completion test.
        DeviceSettings.setOverlayAttempts(DeviceSettings.getOverlayAttempts()+1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // The package: URI opens the overlay page for this app directly, and the result
                // returns as 1001.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1001);
            }
        }
    }

    /**
     * Hides the row without setting any flag. Completion relies on the attempt count or the
     * blocked-model list, which are also the conditions that make this button visible.
     */
    public void onButtonOverlaySkip(View v) {
        try {
            overlayLayout.setVisibility(View.GONE);
            finishSetupIfComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // write system settings
    public void onButtonWriteSettings(View v) {
        // On API 23 and later, opens this app's modify-system-settings page under 1002 when
        // writing is not yet allowed. This step has no skip, so it must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 1002);
            }
        }
    }

    public void onButtonLocation(View v) {
    }

    // location services
    public void onButtonLocationServices(View v) {
        try {
            // Chains the builder's enableAutoManage, addApi and build calls, passing this activity
            // and LocationServices.API, then hands the result and this activity to
            // MainActivity.requestLocationSettings. Any exception is only printed.
            MainActivity.requestLocationSettings(new GoogleApiClient.Builder(this).enableAutoManage(this, this).addApi(LocationServices.API).build(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A confirmed skip sets the location-services flag, which is accepted in place of an enabled
     * provider.
     */
    public void onButtonLocationServicesSkip(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(net.pelrevex.displaypro.R.string.setup_skip_warn_title);
        builder.setMessage(getString(net.pelrevex.displaypro.R.string.setup_skip_warn_text));

        builder.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    DeviceSettings.setLocationServicesOnce(true);
                    locationServicesLayout.setVisibility(View.GONE);
                    finishSetupIfComplete();
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface pDialog, int pWhich) {
                try {
                    pDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // xiaomi autostart
    public void onButtonXiaomiAutostart(View v) {
        // Sets the asked flag and hides the row before opening the security center's autostart
        // screen, so the step counts as done whether or not that screen exists. The catch repeats
        // both steps for the case where an earlier line threw.
        try {
            DeviceSettings.setXiaomiAutostartAsked(true);
            xiaomiAutostartLayout.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            intent.putExtra("package_name", getPackageName());
            intent.putExtra("package_label", getText(net.pelrevex.displaypro.R.string.app_name));
            startActivity(intent);
        } catch (Exception e) {
            DeviceSettings.setXiaomiAutostartAsked(true);
            xiaomiAutostartLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Marks the step without calling finishSetupIfComplete; the next run() tick does that.
     */
    public void onButtonXiaomiAutostartSkip(View v) {
        DeviceSettings.setXiaomiAutostartAsked(true);
        xiaomiAutostartLayout.setVisibility(View.GONE);
    }

    // xiaomi battery saver
    public void onButtonXiaomiBatterySaver(View v) {
        // Same pattern as the autostart step, but it targets the power keeper's hidden-apps
        // screen.
        try {
            DeviceSettings.setXiaomiBatterySaverAsked(true);
            xiaomiBatterySaverLayout.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
            intent.putExtra("package_name", getPackageName());
            intent.putExtra("package_label", getText(net.pelrevex.displaypro.R.string.app_name));
            startActivity(intent);
        } catch (Exception e) {
            DeviceSettings.setXiaomiBatterySaverAsked(true);
            xiaomiBatterySaverLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other two device-specific skips, this one tries to finish setup immediately.
     */
    public void onButtonXiaomiBatterySaverSkip(View v) {
        try {
            DeviceSettings.setXiaomiBatterySaverAsked(true);
            xiaomiBatterySaverLayout.setVisibility(View.GONE);
            finishSetupIfComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // xiaomi other
    public void onButtonXiaomiOther(View v) {
        // Opens the per-app permission editor as a new task; the flag and row are handled as in
        // the autostart step.
        try {
            DeviceSettings.setXiaomiOtherAsked(true);
            xiaomiOtherLayout.setVisibility(View.GONE);

            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            DeviceSettings.setXiaomiOtherAsked(true);
            xiaomiOtherLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    public void onButtonXiaomiOtherSkip(View v) {
        DeviceSettings.setXiaomiOtherAsked(true);
        xiaomiOtherLayout.setVisibility(View.GONE);
    }

    /**
     * Opens this app's all-files access page. No result is expected and failures are silently
     * dropped, so onResume and run() pick up the grant.
     */
    public void onButtonManafeFiles(View v) {
        try {
            Intent intent;
            intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        } catch (Exception e) {}
    }

    // personal info
    public void onPersonalInfoAgree(View v) {
        // Records agreement as the personal-info flag, which both completion branches require on
        // API 23 and later, then checks setup again.
        try {
            DeviceSettings.setPersonalInfoAsked(true);
            personalInfoLayout.setVisibility(View.GONE);
            finishSetupIfComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Skips without a confirmation dialog: sets the all-files flag accepted by the API 30+ check,
     * hides the row and checks setup again.
     */
    public void onButtonllManageAllFilesSkip(View v) {
        try {
            DeviceSettings.setManageAllFilesOnce(true);
            manageAllFilesLayout.setVisibility(View.GONE);
            finishSetupIfComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* activity handling */

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Every configuration change is passed to the base class's handleConfigurationChange with this
        // class and false.
        super.onConfigurationChanged(configuration);
        handleConfigurationChange(configuration, this, SetupWizActivity.class, false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Even when the connection fails, the location row is hidden if a provider is already on.
        if (isLocationEnabled(this)) {
            locationServicesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds the checklist views, makes sure MainActivity.handler exists for the polling loop,
        // and starts the RDM connections. Row visibility is not set here; onResume does that.
        super.onCreate(savedInstanceState);

        // Each new instance is allowed to start MainActivity once.
        this.launchedMain = false;

        // Must come before setContentView, because window features are fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(net.pelrevex.displaypro.R.layout.activity_setupwiz);

        adminLayout             = findViewById(net.pelrevex.displaypro.R.id.llAdmin);
        huaweiModeLayout        = findViewById(net.pelrevex.displaypro.R.id.llHuaweiMode);
        retailModeLayout        = findViewById(net.pelrevex.displaypro.R.id.llRetailMode);
        accessibilityLayout     = findViewById(net.pelrevex.displaypro.R.id.llAccessibility);
        usageStatsLayout        = findViewById(net.pelrevex.displaypro.R.id.llUsageStats);
        manageAllFilesLayout    = findViewById(net.pelrevex.displaypro.R.id.llManageAllFiles);
        batteryLayout           = findViewById(net.pelrevex.displaypro.R.id.llBattery);
        xiaomiBatterySaverLayout = findViewById(net.pelrevex.displaypro.R.id.llXiaomiBatterySaver);
        gPlanogramLayout        = findViewById(net.pelrevex.displaypro.R.id.llGPlanogram);
        gPlayLayout             = findViewById(net.pelrevex.displaypro.R.id.llGPlay);
        dateTimeLayout          = findViewById(net.pelrevex.displaypro.R.id.llDateTime);
        overlayLayout           = findViewById(net.pelrevex.displaypro.R.id.llOverlay);
        writeSettingsLayout     = findViewById(net.pelrevex.displaypro.R.id.llWriteSettings);
        contactsLayout          = findViewById(net.pelrevex.displaypro.R.id.llContacts);
        locationServicesLayout  = findViewById(net.pelrevex.displaypro.R.id.llLocationServices);
        gPlayServicesLayout     = findViewById(net.pelrevex.displaypro.R.id.llGPlayServices);
        xiaomiAutostartLayout    = findViewById(net.pelrevex.displaypro.R.id.llXiaomiAutostart);
        xiaomiOtherLayout        = findViewById(net.pelrevex.displaypro.R.id.llXiaomiOther);
        personalInfoLayout      = findViewById(net.pelrevex.displaypro.R.id.llPersonalInfo);

        accessibilitySkipButton  = findViewById(net.pelrevex.displaypro.R.id.buttonAccessibilitySkip);
        usageStatsSkipButton     = findViewById(net.pelrevex.displaypro.R.id.buttonUsageStatsSkip);
        gPlayServicesSkipButton  = findViewById(net.pelrevex.displaypro.R.id.buttonGPlayServicesSkip);
        gPlanogramSkipButton	= findViewById(net.pelrevex.displaypro.R.id.buttonGPlanogramSkip);
        retailModeButton		= findViewById(net.pelrevex.displaypro.R.id.buttonRetailMode);
        overlaySkipButton		= findViewById(net.pelrevex.displaypro.R.id.buttonOverlaySkip);

        // Huawei devices get their own retail mode button label
        if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Huawei")){
            // On those devices the retail-mode button is shown with an alternate label.
            retailModeButton.setVisibility(View.VISIBLE);
            retailModeButton.setText(net.pelrevex.displaypro.R.string.setup_retailmode_button_huawei);
        }

        // Created here on the main thread, so the Handler uses the main looper and run() updates
        // views on the UI thread.
        if(MainActivity.handler==null)
            MainActivity.handler = new Handler();

        // When both accessibility and usage stats were skipped but neither is actually granted,
        // both skip flags are cleared, so each new instance asks for these steps again.
        if(!isAccessibilityServiceEnabled(this) && !hasUsageStatsAccess(this) && DeviceSettings.isAccessibilityOnce() && DeviceSettings.isUsageStatsOnce()){
            DeviceSettings.setAccessibilityOnce(false);
            DeviceSettings.setUsageStatsOnce(false);
        }

        // The background-location row applies only from API 29; run() hides it once the permission
        // is granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) findViewById(net.pelrevex.displaypro.R.id.llLocationPermission).setVisibility(View.GONE);

        // In RDM mode, connects to the primary or the secondary RDM unless already connected.
        if (DeviceSettings.isRdmMode() && !StateMachineService.isRdmConnected()) {
            if (DeviceSettings.isRdmV2()) {
                StateMachineService.connectPrimaryRdm();
            }
            else {
                StateMachineService.connectSecondaryRdm();
            }
        }
        // Outside RDM mode, a background thread looks for either companion package, sends its
        // service a WAKEUP action, and then connects to the matching RDM. The package lookups and
        // service start run off the main thread.
        if(!DeviceSettings.isRdmMode()) {
            new Thread (new Runnable() {
                @Override
                public void run() {
                    try {
                        if(DeviceUtils.AppHelper.isPackageInstalled(TheApp.getInstance(), "net.pelrevex.rdm")){
                            try
                            {
                                Intent intent = new Intent();
                                intent.setAction("net.pelrevex.rdm.WAKEUP");
                                intent.setComponent(new ComponentName("net.pelrevex.rdm","net.pelrevex.rdm.MainService"));

                                // From API 26 the service is started with startForegroundService,
                                // and with startService below that.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    TheApp.getInstance().startForegroundService(intent);
                                } else {
                                    TheApp.getInstance().startService(intent);
                                }
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            // The connect call runs even if starting the service failed.
                            StateMachineService.connectPrimaryRdm();
                        }
                        else if(DeviceUtils.AppHelper.isPackageInstalled(TheApp.getInstance(), "com.rtfglobal.pelrevex.rdm")){
                            try
                            {
                                Intent intent = new Intent();
                                intent.setAction("com.rtfglobal.pelrevex.rdm.WAKEUP");
                                intent.setComponent(new ComponentName("com.rtfglobal.pelrevex.rdm","com.rtfglobal.pelrevex.rdm.MainService"));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    TheApp.getInstance().startForegroundService(intent);
                                } else {
                                    TheApp.getInstance().startService(intent);
                                }
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            StateMachineService.connectSecondaryRdm();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

        try {
            // Notifies TheApp; any exception is printed and creation carries on.
            TheApp.getInstance().onSetupWizardCreated();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onLocationInfoAgree(View v)
    {
        // On API 29 and later, requests background location through the base class's
        // requestLocationPermission when it is not granted; run() hides the row once it is.
        if(PermissionCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestLocationPermission();
        }
    }

    @Override
    protected void onPause() {
        // Stops run() from queuing itself again and records that the next onResume follows another
        // screen. A tick that is already queued still runs once.
        this.wasPaused = true;
        this.resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Sets every row from live state and once flags, finishes setup when returning from
        // another screen, and starts the polling loop one second later. Most of these checks are
        // repeated by run() every two seconds.
        super.onResume();
        try {
            // Logs the screen to TheApp's analytics only when Play services are available; any
            // failure is only printed.
            if (TheApp.getInstance().isPlayServicesAvailable()) {
                TheApp.getInstance().getAnalytics().setCurrentScreen(this, "SetupWizard", this.getClass().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int apiLevel = Build.VERSION.SDK_INT;
        // check statuses for each requirement
        if (hasUsageStatsAccess(this)) {
            usageStatsLayout.setVisibility(View.GONE);
        }

        // Below API 30 the all-files row never applies, so it is hidden outright.
        if (apiLevel < Build.VERSION_CODES.R || Environment.isExternalStorageManager() || DeviceSettings.isManageAllFilesOnce()) {
            manageAllFilesLayout.setVisibility(View.GONE);
        }

        // Battery optimization exists from API 23, so earlier devices simply hide the row.
        if (apiLevel >= Build.VERSION_CODES.M) {
            if (isBatteryOptimizationIgnored(this)) {
                batteryLayout.setVisibility(View.GONE);
            }
        }
        else {
            batteryLayout.setVisibility(View.GONE);
        }

        if (apiLevel >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                overlayLayout.setVisibility(View.GONE);
            }
            if (Settings.System.canWrite(this)) {
                writeSettingsLayout.setVisibility(View.GONE);
            }
            // contacts is a combination of other stuff too
            if ((PermissionCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    && ((PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (apiLevel >= Build.VERSION_CODES.R))
                    && ((PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (apiLevel >= Build.VERSION_CODES.R))
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                    && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                    && ((PermissionCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) || (apiLevel < Build.VERSION_CODES.TIRAMISU))
            ) {
                // Hidden only when the whole batch that onButtonContacts requests is granted.
                contactsLayout.setVisibility(View.GONE);
            }
        }
        // below API 23 these options don't apply, so just hide them
        else {
            overlayLayout.setVisibility(View.GONE);
            writeSettingsLayout.setVisibility(View.GONE);
            contactsLayout.setVisibility(View.GONE);
        }

        // An enabled service hides its row and reveals the usage-stats skip. Otherwise the
        // accessibility skip is always offered, since isAlwaysAllowed() is true, and the
        // usage-stats skip appears only after accessibility was skipped.
        if (isAccessibilityServiceEnabled(this)) {
            accessibilityLayout.setVisibility(View.GONE);
            usageStatsSkipButton.setVisibility(View.VISIBLE);
        }
        else {
            if (isAlwaysAllowed()){
                accessibilitySkipButton.setVisibility(View.VISIBLE);
            } else {
                accessibilitySkipButton.setVisibility(View.GONE);
            }
            if (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce()){
                usageStatsSkipButton.setVisibility(View.VISIBLE);
            } else {
                usageStatsSkipButton.setVisibility(View.GONE);
            }
        }

        // The planogram row hides when isPlanogramDone holds. Otherwise, when an account id is
        // set, its skip button is removed, so a tag must be entered.
        if (isPlanogramDone()) {
            gPlanogramLayout.setVisibility(View.GONE);
        }
        else if ((DeviceSettings.isSecondaryAccount()) ?
                !DeviceSettings.getSecondaryAccountId().isEmpty() : !DeviceSettings.getAccountId().isEmpty()) {
            gPlanogramSkipButton.setVisibility(View.GONE);
        }

        // The Google account row hides when an account exists, when its skip flag is set, or once
        // setupComplete is true.
        if (hasGoogleAccount(this) || DeviceSettings.isGplayOnce() || setupComplete) {
            gPlayLayout.setVisibility(View.GONE);
        }

        // The date/time row is always hidden here and in run(), whatever the date/time check
        // setting is.
        dateTimeLayout.setVisibility(View.GONE);

        // The Play services row hides when services are available, or when skipped with no active
        // account id. When an account id is set and services are unavailable, the skip button is
        // removed instead.
        if (isPlayServicesReady() || (DeviceSettings.isGooglePlayServicesOnce()
                && ((DeviceSettings.isSecondaryAccount()) ?
                DeviceSettings.getSecondaryAccountId().isEmpty() : DeviceSettings.getAccountId().isEmpty()))) {
            gPlayServicesLayout.setVisibility(View.GONE);
        }
        else if ((DeviceSettings.isSecondaryAccount()) ?
                !DeviceSettings.getSecondaryAccountId().isEmpty() : !DeviceSettings.getAccountId().isEmpty()) {
            gPlayServicesSkipButton.setVisibility(View.GONE);
        }

        if (isLocationEnabled(this) || DeviceSettings.isLocationServicesOnce()) {
            locationServicesLayout.setVisibility(View.GONE);
        }

        if (DeviceSettings.isAdminAsked() || AdminModeReceiver.isAdminActive(this)) {
            adminLayout.setVisibility(View.GONE);
        }

        if (DeviceSettings.isRetailModeAsked() || isRetailModeInstalled(this)) {
            retailModeLayout.setVisibility(View.GONE);
        }

        if (DeviceSettings.isHuaweiModeOnce() || isHuaweiProtectionOk(this)) {
            huaweiModeLayout.setVisibility(View.GONE);
        }

        // The overlay skip appears only for blocked models or after two overlay attempts, the same
        // conditions isSetupComplete accepts.
        if (PrefsManager.getInstance().isBlockedModel(Build.MODEL) || DeviceSettings.getOverlayAttempts() >= 2) {
            overlaySkipButton.setVisibility(View.VISIBLE);
        } else {
            overlaySkipButton.setVisibility(View.GONE);
        }

        // Only when returning from another screen; on the first resume after onCreate, the first
        // run() tick handles completion.
        if (wasPaused) {
            wasPaused = false;

            finishSetupIfComplete();
        }

        // Removing any pending tick first keeps a single tick queued, so repeated resumes do not
        // stack several loops.
        MainActivity.handler.removeCallbacks(this);
        MainActivity.handler.postDelayed(this, 1000);
        this.resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * One tick of the polling loop on MainActivity.handler. It times out a stale PIN dialog,
     * re-checks the rows as onResume does, handles the manufacturer-specific, personal-info and
     * background-location rows, and calls finishSetupIfComplete, which may start MainActivity and
     * finish. It queues itself again after 2000 ms only while the activity is resumed.
     */
    @Override
    public void run() {

        try {
            // dismiss the dialog automatically after a while
            if (pinDialog != null && System.currentTimeMillis() - pinDialogShownAt > 20000) {
                try {
                    if (pinDialog.isShowing()) {
                        pinDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int apiLevel = Build.VERSION.SDK_INT;
            // check statuses for each requirement
            if (hasUsageStatsAccess(this)) {
                usageStatsLayout.setVisibility(View.GONE);
            }

            // Unlike onResume, this only hides the all-files row on API 30 and later; the
            // lower-level case is left to onResume.
            if (apiLevel >= Build.VERSION_CODES.R && (Environment.isExternalStorageManager() || DeviceSettings.isManageAllFilesOnce())) {
                manageAllFilesLayout.setVisibility(View.GONE);
            }

            if (apiLevel >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    overlayLayout.setVisibility(View.GONE);
                }
                if (Settings.System.canWrite(this)) {
                    writeSettingsLayout.setVisibility(View.GONE);
                }
                // contacts is a combination of other stuff too
                if ((PermissionCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                        && ((PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (apiLevel >= Build.VERSION_CODES.R))
                        && ((PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) || (apiLevel >= Build.VERSION_CODES.R))
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                        && (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                        && ((PermissionCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) || (apiLevel < Build.VERSION_CODES.TIRAMISU))
                ) {
                    contactsLayout.setVisibility(View.GONE);
                }
                // Battery is re-checked here only on API 23 and later; onResume already hides the
                // row below that.
                if (isBatteryOptimizationIgnored(this)) {
                    batteryLayout.setVisibility(View.GONE);
                }
            }

            if (isAccessibilityServiceEnabled(this)) {
                accessibilityLayout.setVisibility(View.GONE);
                usageStatsSkipButton.setVisibility(View.VISIBLE);
            }
            else {
                if (isAlwaysAllowed()){
                    accessibilitySkipButton.setVisibility(View.VISIBLE);
                } else {
                    accessibilitySkipButton.setVisibility(View.GONE);
                }
                if (isAlwaysAllowed() && DeviceSettings.isAccessibilityOnce()){
                    usageStatsSkipButton.setVisibility(View.VISIBLE);
                } else {
                    usageStatsSkipButton.setVisibility(View.GONE);
                }
            }

            if (isPlanogramDone()) {
                gPlanogramLayout.setVisibility(View.GONE);
            }
            else if ((DeviceSettings.isSecondaryAccount()) ?
                    !DeviceSettings.getSecondaryAccountId().isEmpty() : !DeviceSettings.getAccountId().isEmpty()) {
                gPlanogramSkipButton.setVisibility(View.GONE);
            }

            if (hasGoogleAccount(this) || DeviceSettings.isGplayOnce() || setupComplete) {
                gPlayLayout.setVisibility(View.GONE);
            }

            dateTimeLayout.setVisibility(View.GONE);

            if (isPlayServicesReady() || (DeviceSettings.isGooglePlayServicesOnce()
                    && ((DeviceSettings.isSecondaryAccount()) ?
                    DeviceSettings.getSecondaryAccountId().isEmpty() : DeviceSettings.getAccountId().isEmpty()))) {
                gPlayServicesLayout.setVisibility(View.GONE);
            }
            else if ((DeviceSettings.isSecondaryAccount()) ?
                    !DeviceSettings.getSecondaryAccountId().isEmpty() : !DeviceSettings.getAccountId().isEmpty()) {
                gPlayServicesSkipButton.setVisibility(View.GONE);
            }

            if (isLocationEnabled(this) || DeviceSettings.isLocationServicesOnce()) {
                locationServicesLayout.setVisibility(View.GONE);
            }

            if (DeviceSettings.isAdminAsked() || AdminModeReceiver.isAdminActive(this)) {
                adminLayout.setVisibility(View.GONE);
            }

            if (DeviceSettings.isRetailModeAsked() || isRetailModeInstalled(this)) {
                retailModeLayout.setVisibility(View.GONE);
            }

            if (DeviceSettings.isHuaweiModeOnce() || isHuaweiProtectionOk(this)) {
                huaweiModeLayout.setVisibility(View.GONE);
            }

            // manufacturer specific steps
            if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")){
                // On the matched manufacturer, every tick marks the Google account and Play
                // services steps done, hides both rows and sets setupComplete.
                setupComplete = true;
                DeviceSettings.setGplayOnce(true);
                gPlayLayout.setVisibility(View.GONE);
                DeviceSettings.setGooglePlayServicesOnce(true);
                gPlayServicesLayout.setVisibility(View.GONE);
            }

            // Each device-specific row is hidden and its flag set when the manufacturer differs or
            // the step was already asked. Setting the flags on other devices is what lets
            // isSetupComplete pass its asked checks there.
            if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || DeviceSettings.isXiaomiAutostartAsked()) {
                xiaomiAutostartLayout.setVisibility(View.GONE);
                DeviceSettings.setXiaomiAutostartAsked(true);
            }
            if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || DeviceSettings.isXiaomiBatterySaverAsked()) {
                xiaomiBatterySaverLayout.setVisibility(View.GONE);
                DeviceSettings.setXiaomiBatterySaverAsked(true);
            }
            if (!Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || DeviceSettings.isXiaomiOtherAsked()) {
                xiaomiOtherLayout.setVisibility(View.GONE);
                DeviceSettings.setXiaomiOtherAsked(true);
            }

            // personal info
            if (DeviceSettings.isPersonalInfoAsked()){
                // Hidden once agreed; until then the row stays and the completion test fails on
                // API 23 and later.
                personalInfoLayout.setVisibility(View.GONE);
            }

            // The background-location row hides once the permission is granted on API 29 and
            // later; the once flag that isSetupComplete also accepts is not read here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PackageManager.PERMISSION_GRANTED == PermissionCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                findViewById(net.pelrevex.displaypro.R.id.llLocationPermission).setVisibility(View.GONE);
            }

            // Checked on every tick, so granting the last requirement in a system screen completes
            // setup within about two seconds without a button press.
            finishSetupIfComplete();

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Queues again only while resumed; onPause clears resumed, which ends the loop after this
        // tick.
        if (this.resumed) {
            MainActivity.handler.removeCallbacks(this);
            MainActivity.handler.postDelayed(this, 2000);
        }
    }

    public void skipAdminClicked(View v) {
    }
}
