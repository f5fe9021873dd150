package app.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import app.compat.PermissionCompat;
import request.PermissionRequests;

/**
 * Base of the app's screens. It sets no content view, so a screen may still call
 * requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends Activity {

    /**
     * Called from a screen's onConfigurationChanged with the screen and its class. Orientation and
     * size changes are laid out by the views themselves; with always, the screen's class is started
     * again and this one ends.
     */
    public void handleConfigurationChange(Configuration newConfig, Activity activity, Class<?> cls, boolean always) {
        if (always) {
            Intent intent = new Intent(activity, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public void requestLocationPermission() {
        try {
            // Background location is requested only after fine location is held, otherwise fine
            // location is asked for first.
            if (PermissionCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                PermissionRequests.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 1020);
            } else {
                PermissionRequests.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1020);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1020 is shared by the fine and background location requests. Once fine location is
        // granted, background location is asked for as a second step, only while it is still
        // denied.
        if (requestCode == 1020 && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && PermissionCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            PermissionRequests.requestPermissions(this, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, 1020);
        }
    }
}
