package wakeup;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Base of the wake-up receivers. startService keeps the CPU awake with a partial wake lock (one
 * minute at most) until the started service has handled the intent and hands it back through
 * completeWakefulIntent.
 */
public abstract class WakeUpReceiverBase extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "wakeup.wake_lock_id";
    /**
     * Set when the app was in the background (API 26+) and the service could only be started as a
     * foreground service; the service must then call startForeground.
     */
    public static final String EXTRA_FOREGROUND = "wakeup.foreground";

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private static int nextId = 1;

    public static ComponentName startService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int id = nextId++;
            if (nextId <= 0) {
                nextId = 1;
            }
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);

            ComponentName started;
            try {
                started = context.startService(intent);
            } catch (IllegalStateException e) {
                // A background app may not start a plain service from Android O on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    throw e;
                }
                intent.putExtra(EXTRA_FOREGROUND, true);
                started = context.startForegroundService(intent);
            }
            if (started == null) {
                return null;
            }

            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pelrevex:wakeup");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(60 * 1000L);
                wakeLocks.put(id, wakeLock);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return started;
        }
    }

    /**
     * Releases the wake lock taken for this intent; false when it had none or it was released.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent != null ? intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0) : 0;
        if (id == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLocks.remove(id);
            try {
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }
}
