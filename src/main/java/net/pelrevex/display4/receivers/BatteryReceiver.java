/*
 * Broadcast receiver that retargets the received intent at WakeUpListenerService and starts it
 * through the base class's startService. It logs a warning on every broadcast.
 */
package net.pelrevex.display4.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import wakeup.WakeUpReceiverBase;

import app.device.DeviceSettings;

import net.pelrevex.display4.services.WakeUpListenerService;

public class BatteryReceiver extends WakeUpReceiverBase {

	@Override
    public void onReceive(Context context, Intent intent) {
		// Forwarding is skipped only when isRdm() is true and the device runs Android O or newer;
		// every other combination starts the service.
		if (!DeviceSettings.isRdm() ||
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
			Intent poller = intent.setComponent(new ComponentName(context.getPackageName(),
					WakeUpListenerService.class.getName()));
			startService(context, poller);
		}
    	Log.w("pelrevex","BatteryReceiver.onReceive");
    }
}
