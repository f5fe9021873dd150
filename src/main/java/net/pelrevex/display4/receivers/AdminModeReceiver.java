/*
 * Device admin component with static helpers to check, request and remove its own admin status. On
 * enablement it waits in the background for the app to become device owner, then starts
 * device-owner setup. DeviceSettings' initialized flag is shared state that onEnabled checks first
 * and sets only after setup returns.
 */
package net.pelrevex.display4.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.device.DeviceSettings;

import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

public class AdminModeReceiver extends DeviceAdminReceiver{

    /**
     * Returns false both when this component is not an active admin and when any exception is
     * thrown, so callers cannot tell the two cases apart.
     */
    public static boolean isAdminActive(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName who = new ComponentName(context, AdminModeReceiver.class);
            return devicePolicyManager.isAdminActive(who);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the intent for the system's add-device-admin screen, naming this component and
     * showing the adminmode_explanation text. It returns null if anything throws, so callers must
     * check the result before starting it.
     */
    public static Intent getEnableIntent(Context context) {
        try {
            ComponentName who = new ComponentName(context, AdminModeReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, who);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.adminmode_explanation));
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void deactivate(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName who = new ComponentName(context, AdminModeReceiver.class);
            devicePolicyManager.removeActiveAdmin(who);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CharSequence onDisableRequested(final Context context, Intent intent) {
        return super.onDisableRequested(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
    }

    @Override
    public void onEnabled(final Context context, Intent intent) {
        super.onEnabled(context, intent);
        // Polling runs on a new thread so that its sleeps, up to about 20 seconds in total, do not
        // block the receiver callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DeviceSettings.isInitialized())// already initialized
                        return;
	                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // wait up to 100 * 200 ms for the app to become device owner
                    for (int i = 0; i < 100; i++) {
                        if (devicePolicyManager.isDeviceOwnerApp(context.getPackageName())) {
	                        StateMachineService.onDeviceOwnerEnabled(context);
	                        // The flag is set only after setup returns. If onDeviceOwnerEnabled
	                        // throws, the outer catch prints the error and the flag stays unset,
	                        // so a later enablement tries setup again.
	                        DeviceSettings.setInitialized(true);
	                        return;
                        }
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            // An interrupted sleep ends the wait without running setup. If all 100
                            // checks fail, the thread also ends without setting the flag.
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
