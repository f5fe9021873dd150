package net.pelrevex.display4.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.services.StateMachineService;

/**
 * Starts the app after the device booted: MainActivity with "reboot", which starts the background
 * services of a set-up device and closes again. MainActivity disables this receiver when the other
 * package takes over.
 */
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }
        try {
            Intent start = new Intent(context, MainActivity.class);
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start.putExtra("reboot", true);
            context.startActivity(start);
        } catch (Exception e) {
            // Without leave to start a screen from the background, at least the state machine runs.
            e.printStackTrace();
            StateMachineService.launchForeground();
        }
    }
}
