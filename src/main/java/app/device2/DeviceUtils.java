/*
 * Gathers device and app helpers for an Android app: timestamp formatting, a server check that may
 * open the setup wizard, launching apps and activities, installed-package queries, screen size,
 * app version and a stable device identifier. checkProvisioning runs on its own worker thread and
 * may mark the device model as provisionable in DeviceSettings. Unless an earlier step throws, it
 * then calls launchSetupWizard, which reads that flag. getDeviceHash builds on getDeviceId and
 * stores its SHA-256 result as the uid in DeviceSettings, so later calls reuse the stored value.
 * The only static state is the cached screen size in AppHelper.
 */
package app.device2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.WindowManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.pelrevex.display4.activities.SetupWizActivity;
import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.DeviceSettings;
import app.logging.PrefsManager;

public final class DeviceUtils {

    /**
     * Formats epoch milliseconds as day-month-year with a 24-hour clock. The Calendar takes the
     * default time zone, so the same instant can print differently on devices set to different
     * zones.
     */
    public static String formatTimestamp(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        return DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString(); //$NON-NLS-1$
    }

    public static final class SetupHelper {

        /**
         * Returns at once; the network request, the parsing and any wizard launch all happen later
         * on the new thread.
         */
        public static void checkProvisioning() {
            try {
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONObject param = new JSONObject();
                            // The request body is a JSON object holding only the scid, sent as the
                            // bytes of its string form.
                            param.put("scid", DeviceSettings.getScid());
                            String resp = HttpUtil.post(PrefsManager
                                    .getInstance().buildRandomUrl(
                                            "acme/api/?_op=get_provisioned"),//$NON-NLS-1$
                                    param.toString().getBytes());
                            // A response that is not JSON, or lacks SUCCESS or MODELS, throws into
                            // the catch below, and the wizard step is then skipped.
                            JSONObject json = new JSONObject(resp);
                            boolean success = json.getBoolean("SUCCESS");
                            if (success) {
                                JSONArray models = json.getJSONArray("MODELS");
                                for (int i = 0; i < models.length(); i++) {
                                    // Matching ignores case, so a listed model "abc-1" matches a
                                    // device reporting "ABC-1". A match only ever sets the flag to
                                    // true; this loop never clears it.
                                    if (Build.MODEL.equalsIgnoreCase(models.getString(i))) {
                                        DeviceSettings.setScModelProvisionable(true);
                                    }
                                }
                            }
                            // Runs whether SUCCESS was true or false. It must come after the flag
                            // is set, because launchSetupWizard decides by reading it.
                            launchSetupWizard();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Converts binary (byte array) data to a text (hexadecimal) format
         * 
         * @param data the data to be converted
         * @return the hex string, or 'null' if data is null
         */
        public static String toHexString(byte[] data) {
            // Hex digits are uppercase and each byte gives exactly two characters, e.g. {0x0F,
            // (byte)0xA0} gives "0FA0". An empty array gives "".
            if (data == null)
                return null;
            StringBuilder sb = new StringBuilder(data.length * 2);
            String hex = "0123456789ABCDEF"; //$NON-NLS-1$
            for (byte b : data) {
                // Masking with 0xF0 before the shift drops the sign-extended bits, so a negative
                // byte still yields an index from 0 to 15.
                int d = (b & 0xF0) >> 4;
                sb.append(hex.charAt(d));
                d = b & 0x0F;
                sb.append(hex.charAt(d));
            }
            return sb.toString();
        }

        /**
         * Opens the wizard only when the model is not provisionable and the terms have already
         * been asked. In every other case it does nothing.
         */
        public static void launchSetupWizard() {
            if (!DeviceSettings.isScModelProvisionable()) {
                if (!DeviceSettings.isTermsAsked())
                    return;
                Intent intent = new Intent();
                intent.setClass(TheApp.getContext(), SetupWizActivity.class);
                // NEW_TASK is needed because the application context is not an Activity.
                // CLEAR_TASK removes whatever activities the new task already held.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The provision-asked flag is stored before the activity starts, so it is already
                // set even if startActivity then throws.
                DeviceSettings.setProvisionAsked(true);
                TheApp.getContext().startActivity(intent);
            }
        }

        /**
         * Replaces every character before the first dash with '*', e.g. "AB12-x-y" becomes
         * "****-x-y". A string with no dash comes back unchanged, and a null input throws.
         */
        public static String maskBeforeDash(String inpStr) {
            int dashPos = inpStr.indexOf('-');
            if (dashPos == -1)
                return inpStr;
            String outStr = "";
            for (int i = 0; i < dashPos; i++) {
                outStr = outStr + "*";
            }
            outStr += inpStr.substring(dashPos);
            return outStr;
        }

        /**
         * An interrupt ends the sleep early; the exception is printed and the method returns
         * normally, so callers cannot tell the full time did not pass.
         */
        public static void sleep(long time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static final class AppHelper {

        /**
         * Filled on the first getScreenSize call and never reset during the process.
         */
        private static Point cachedScreenSize;

        /**
         * Sends a MAIN/HOME intent, which brings up the launcher. Failures are printed, not
         * thrown.
         */
        public static void goHome(Context context) {
            try {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns false when the package has no launch intent, because the null intent throws
         * inside the try, and also when starting the activity fails.
         */
        public static boolean launchApp(String packageName,
                Context context) {
            try {
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                // REORDER_TO_FRONT brings an existing instance of the launch activity forward
                // instead of starting a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * An empty or null activity name is resolved from the package's launch intent. If that
         * also fails, the intent names only the package and ACTION_MAIN, and the system chooses a
         * matching activity.
         */
        public static boolean launchActivity(String packageName,
                String activityName, Context context) {
            try {
                if (activityName == null || activityName.isEmpty()) {
                    activityName = getLaunchActivityName(packageName);
                }
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Set component if not null
                if (activityName != null && !activityName.isEmpty()) {
                    // setClassName expects the full class name, as returned by
                    // getLaunchActivityName.
                    intent.setClassName(packageName, activityName);
                }
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Passing UNSPECIFIED removes any fixed orientation, so the system chooses the orientation
         * again.
         */
        public static void unlockOrientation(Activity activity) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * Returns "" when the package is not installed or has no launch activity, because the
         * resulting null dereference is caught.
         */
        public static String getLaunchActivityName(String packageName) {
            String activityName = ""; //$NON-NLS-1$
            try {
                PackageManager pm = TheApp.getContext().getPackageManager();
                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                ComponentName cn = launchIntent.getComponent();
                activityName = cn.getClassName();
            } catch (Exception e) {
            }
            return activityName;
        }

        /**
         * Returns the stored uid if one exists. Otherwise it hashes getDeviceId's result, stores
         * the hash and returns it. The result is null when no device id can be found, since
         * getDeviceId returns "" on failure.
         */
        public static String getDeviceHash() {
            String hash = DeviceSettings.getUid();
            if (!hash.isEmpty())
                return hash;

            String deviceId = AppHelper.getDeviceId(TheApp.getContext());
            if (deviceId == null || deviceId.isEmpty()) {
                return null;
            }

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
                // Uses the platform default charset; since the id holds only digits, letters and a
                // few symbols, this gives the same bytes on common charsets.
                digest.update(deviceId.getBytes());
                byte[] digestBytes = digest.digest();
                StringBuffer buf = new StringBuffer(digestBytes.length * 2); // two
                                                                             // characters
                                                                             // are
                                                                             // needed
                                                                             // to
                                                                             // store
                                                                             // a
                                                                             // one
                                                                             // byte
                                                                             // number
                String hex = "0123456789ABCDEF"; //$NON-NLS-1$
                for (int i = 0; i < digestBytes.length; ++i) {
                    // Masking with 0xFF makes the byte unsigned, so d ranges 0..255 and the two
                    // indexes below stay within 0..15. A SHA-256 digest of 32 bytes becomes 64 hex
                    // characters.
                    int d = digestBytes[i] & 0xFF;
                    buf.append(hex.charAt(d >>> 4));
                    buf.append(hex.charAt(d & 0xf));
                }

                hash = buf.toString();
                // Once stored, this value takes priority on every later call, even if the inputs
                // to getDeviceId change.
                DeviceSettings.setUid(hash);
                return hash;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The context is used only on the first call. Later calls return the same Point object, so
         * a caller that changes its fields changes the cache, and a later change in display size
         * is not seen.
         */
        public static Point getScreenSize(Context context) {
            if (cachedScreenSize == null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                cachedScreenSize = new Point();
                cachedScreenSize.x = display.getWidth();
                cachedScreenSize.y = display.getHeight();
            }
            return cachedScreenSize;
        }

        /**
         * Gives versionName and versionCode together, e.g. "1.2 (34)". Returns "" if the package
         * info cannot be read.
         */
        public static String getAppVersion(Context context) {
            try {
                PackageInfo pInfo;
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName + " (" + pInfo.versionCode //$NON-NLS-1$
                        + ")"; //$NON-NLS-1$
                return version;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Picks the first usable source: a Wi-Fi MAC on the rdm path, then an IMEI on API 23 to
         * 28, then a MAC below API 23. If none works, it falls back to ANDROID_ID. IMEI and
         * ANDROID_ID values are turned into 12 base-41 characters. Returns "" if every source
         * fails.
         */
        public static String getDeviceId(Context context) {
            if (DeviceSettings.isRdm() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On this path a non-null MAC with any length other than 12 after cleaning is
                // neither returned nor replaced; control drops to the ANDROID_ID fallback.
                String mac = StateMachineService.getWifiMacAddress();
                if (mac != null) {
                    mac = mac.replace(":", "").toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // A null MAC still enters, so an IMEI can stand in for it. A 12-character MAC can
                // also be replaced by the IMEI form on API 28 and below.
                if (mac == null || mac.length() == 12) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                        try {
                            // try to use IMEI - convert it into 12 digit base-41
                            // number
                            TelephonyManager tm = ((TelephonyManager) TheApp.getContext().getSystemService(
                                    Context.TELEPHONY_SERVICE));
                            String imei = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The IMEI is read from the phone only while none is stored. Once
                                // one is saved, later calls use the stored value and skip the
                                // telephony query.
                                if (DeviceSettings.getImei1().isEmpty()) {
                                    imei = tm.getImei(0);
                                    if (imei != null && !imei.isEmpty()) {
                                        DeviceSettings.setImei1IfUnset(imei);
                                    }
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (DeviceSettings.getImei1().isEmpty()) {
                                    imei = tm.getDeviceId(0);
                                    if (imei != null && !imei.isEmpty()) {
                                        DeviceSettings.setImei1IfUnset(imei);
                                    }
                                }
                            } else {
                                if (DeviceSettings.getImei1().isEmpty()) {
                                    imei = tm.getDeviceId();
                                    if (imei != null && !imei.isEmpty()) {
                                        DeviceSettings.setImei1IfUnset(imei);
                                    }
                                }
                            }
                            if (!DeviceSettings.getImei1().isEmpty()) {
                                // Left-padding with sixteen zeros and keeping the last 16
                                // characters gives a fixed width. For example, a 15-digit IMEI
                                // "123456789012345" becomes "0123456789012345".
                                imei = "0000000000000000" + DeviceSettings.getImei1();
                                int imeiLen = imei.length();
                                // get max 16 chars
                                if (imeiLen > 16) {
                                    imei = imei.substring(imeiLen - 16);
                                    imeiLen = 16;
                                }
                                if (imeiLen > 0) {
                                    // The IMEI is parsed as a decimal integer; a non-digit
                                    // character throws and is silently caught, leaving mac as it
                                    // was.
                                    BigInteger biImei = new BigInteger(imei, 10);
                                    BigInteger radix = new BigInteger("41"); //$NON-NLS-1$
                                    StringBuilder str41 = new StringBuilder(12);
                                    String szChars41 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-[]#"; //$NON-NLS-1$
                                    // Produces exactly 12 base-41 digits, least significant first,
                                    // using the 41-character alphabet above. 41^12 is about
                                    // 2.26e19, more than any 16-digit decimal, so no digits are
                                    // lost. For example, 42 gives remainders 1 then 1, so after
                                    // reversal the result is "000000000011".
                                    for (int i = 0; i < 12; i++) {
                                        BigInteger[] res = biImei.divideAndRemainder(radix);
                                        biImei = res[0];
                                        str41.append(szChars41.charAt(res[1].intValue()));
                                    }
                                    // The reversal puts the most significant digit first. On the
                                    // rdm path the result replaces the MAC.
                                    mac = str41.reverse().toString();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // A null here means no MAC was found and no IMEI was stored; control then
                    // falls to the ANDROID_ID conversion.
                    if (mac != null)
                        return mac;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API23+
                // Off the rdm path, the IMEI is tried only on API 23 to 28. Newer releases go
                // straight to the ANDROID_ID fallback.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    try {
                        // try to use IMEI - convert it into 12 digit base-41
                        // number
                        TelephonyManager tm = ((TelephonyManager) TheApp.getContext().getSystemService(
                                Context.TELEPHONY_SERVICE));
                        String imei = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (DeviceSettings.getImei1().isEmpty()) {
                                imei = tm.getImei(0);
                                if (imei != null && !imei.isEmpty()) {
                                    DeviceSettings.setImei1IfUnset(imei);
                                }
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (DeviceSettings.getImei1().isEmpty()) {
                                imei = tm.getDeviceId(0);
                                if (imei != null && !imei.isEmpty()) {
                                    DeviceSettings.setImei1IfUnset(imei);
                                }
                            }
                        } else {
                            if (DeviceSettings.getImei1().isEmpty()) {
                                imei = tm.getDeviceId();
                                if (imei != null && !imei.isEmpty()) {
                                    DeviceSettings.setImei1IfUnset(imei);
                                }
                            }
                        }
                        if (!DeviceSettings.getImei1().isEmpty()) {
                            imei = "0000000000000000" + DeviceSettings.getImei1();
                            int imeiLen = imei.length();
                            // get max 16 chars
                            if (imeiLen > 16) {
                                imei = imei.substring(imeiLen - 16);
                                imeiLen = 16;
                            }
                            if (imeiLen > 0) {
                                BigInteger biImei = new BigInteger(imei, 10);
                                BigInteger radix = new BigInteger("41"); //$NON-NLS-1$
                                StringBuilder str41 = new StringBuilder(12);
                                String szChars41 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-[]#"; //$NON-NLS-1$
                                for (int i = 0; i < 12; i++) {
                                    BigInteger[] res = biImei.divideAndRemainder(radix);
                                    biImei = res[0];
                                    str41.append(szChars41.charAt(res[1].intValue()));
                                }
                                // Unlike the rdm path, the IMEI form is returned at once here.
                                return str41.reverse().toString();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            } else { // below API23
                // Below API 23 the Wi-Fi MAC is used directly. A MAC that is not 12 characters
                // after removing colons falls through to ANDROID_ID.
                try {
                    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = manager.getConnectionInfo();
                    String mac = info.getMacAddress().replace(":", "").toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$

                    if (mac.length() == 12) {
                        return mac;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached when the source chosen above returned nothing.
            try {
                // convert ANDROID_ID from hex into 12 digit base-41 number
                // (zero-padded first)
                String androidId = "0000000000000000" + Settings.Secure.getString(context.getContentResolver(), //$NON-NLS-1$
                        Settings.Secure.ANDROID_ID);

                // After padding the length is at least 16, so the trim always leaves exactly 16
                // characters and the byte array below holds 8 bytes.
                int androidIdLen = androidId.length();
                // get max 16 chars
                if (androidIdLen > 16) {
                    androidId = androidId.substring(androidIdLen - 16);
                    androidIdLen = 16;
                }
                if (androidIdLen > 0) {
                    byte[] data = new byte[androidIdLen / 2];
                    for (int i = 0; i < androidIdLen; i += 2) {
                        // Each pair of hex characters becomes one byte. For example, "a1" gives
                        // (10 << 4) + 1 = 161.
                        data[i / 2] = (byte) ((Character.digit(androidId.charAt(i), 16) << 4)
                                + Character.digit(androidId.charAt(i + 1), 16));
                    }
                    // Signum 1 reads the bytes as an unsigned number. Sixteen hex characters are
                    // at most 2^64, about 1.84e19, which still fits in 12 base-41 digits.
                    BigInteger biAndroidId = new BigInteger(1, data);
                    BigInteger radix = new BigInteger("41"); //$NON-NLS-1$
                    StringBuilder str41 = new StringBuilder(12);
                    String szChars41 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+-[]#"; //$NON-NLS-1$
                    // Same encoding as for the IMEI. For example, 161 = 3 × 41 + 38; index 38 in
                    // the alphabet is '[', so the result is ten zeros followed by "3[".
                    for (int i = 0; i < 12; i++) {
                        BigInteger[] res = biAndroidId.divideAndRemainder(radix);
                        biAndroidId = res[0];
                        str41.append(szChars41.charAt(res[1].intValue()));
                    }
                    return str41.reverse().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ""; //$NON-NLS-1$
        }

        /**
         * getPackageInfo throws when the package is unknown; that exception is swallowed, so the
         * result is false.
         */
        public static boolean isPackageInstalled(Context context, String packageName) {

            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                if (info != null)
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

        public static boolean containsInstalledPackage(Context context, String packageName) {
            try {
                // Scans the package list the PackageManager returns and compares exact,
                // case-sensitive names. Any failure while listing gives false.
                List<PackageInfo> installedApps = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo packageInfo : installedApps) {
                    if (packageInfo.packageName.equals(packageName)) {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
            return false;
        }
    }
}
