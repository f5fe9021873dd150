package request;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.compat.PermissionCompat;

/**
 * Asks the user for runtime permissions; the answer arrives in the activity's
 * onRequestPermissionsResult with the given request code. Before Android 6 permissions are granted
 * at install, so the current grants are reported back at once.
 */
public class PermissionRequests {

    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] results = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    results[i] = PermissionCompat.checkSelfPermission(activity, permissions[i]);
                }
                activity.onRequestPermissionsResult(requestCode, permissions, results);
            }
        });
    }
}
