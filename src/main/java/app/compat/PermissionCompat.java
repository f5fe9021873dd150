package app.compat;

import android.content.Context;
import android.os.Process;

/**
 * Whether this app holds a permission: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
 */
public class PermissionCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
