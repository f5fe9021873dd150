/*
 * Broadcast receiver that, under the same condition as NetworkReceiver, forwards the intent to
 * WakeUpListenerService, and always logs a warning.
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

public class UserPresentReceiver extends WakeUpReceiverBase {

	@Override
    public void onReceive(Context context, Intent intent) {
		if (!DeviceSettings.isRdm() &&
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
			// setComponent changes the incoming intent itself and returns it, so its action and
			// extras reach the service unchanged.
			Intent poller = intent.setComponent(new ComponentName(context.getPackageName(),
					WakeUpListenerService.class.getName()));
			startService(context, poller);
		}
		Log.w("pelrevex","UserPresentReceiver.onReceive");
    }
}
