/*
 * Broadcast receiver that may retarget the incoming intent at WakeUpListenerService and start it
 * via the base class, then always logs a warning.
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

public class NetworkReceiver extends WakeUpReceiverBase {

	@Override
    public void onReceive(Context context, Intent intent) {
		// Forwards only when isRdm() is false and the SDK is below O. In any other case the
		// broadcast is only logged.
		if (!DeviceSettings.isRdm() &&
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
	    	Intent poller = intent.setComponent(new ComponentName(context.getPackageName(),
		            WakeUpListenerService.class.getName()));
			startService(context, poller);
		}
    	Log.w("pelrevex","NetworkReceiver.onReceive");
    }
}
