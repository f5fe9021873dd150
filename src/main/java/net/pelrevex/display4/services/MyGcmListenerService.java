/*
 * Handles Firebase Cloud Messaging pushes as signals to the device. A received message first
 * starts the state machine service if it is not running and scid is set, setup is completed or a
 * location is configured. The payload's "message" value then either requests a reboot or stamps a
 * vision request time. Any other value zeroes the stored times of the backend, statistics,
 * transfer and statistics-D calls. A new token causes the current token to be fetched and stored
 * as the registration id.
 */
package net.pelrevex.display4.services;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.device.DeviceSettings;

public class MyGcmListenerService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e("FCM", "Message received");

        try {
            if (!(StateMachineService.isRunning()) && (DeviceSettings.isScidSet() || DeviceSettings.isSetupCompleted() || DeviceSettings.isLocationConfigured())) {
                if (Build.VERSION.SDK_INT < 26)
                    startService(new Intent(this, StateMachineService.class));
                else
                    startForegroundService(new Intent(this, StateMachineService.class));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try {

            Map<String, String> data = null;

            if (message != null)
                data = message.getData();

            // "message" is compared ignoring case. REBOOT sets a flag and VISION records the
            // current time. Any other value, a missing key or no data at all resets the four call
            // times to 0.
            if ((data != null) && (data.containsKey("message")) && (data.get("message").equalsIgnoreCase("REBOOT")))
                StateMachineService.rebootRequested = true;
            else
                if ((data != null) && (data.containsKey("message")) && (data.get("message").equalsIgnoreCase("VISION")))
                    StateMachineService.visionRequestTime = System.currentTimeMillis();
                else {
                    DeviceSettings.setTimeBackendCall(0);
                    DeviceSettings.setTimeStatisticsCall(0);
                    DeviceSettings.setTimeDownUploadCall(0);
                    DeviceSettings.setTimeStatisticsDCall(0);
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // A failure while reading the payload, such as a present but null value, resets the
            // same four times as an unknown message.
            DeviceSettings.setTimeBackendCall(0);
            DeviceSettings.setTimeStatisticsCall(0);
            DeviceSettings.setTimeDownUploadCall(0);
            DeviceSettings.setTimeStatisticsDCall(0);
        }

    }

    @Override
    public void onNewToken(String token) {

        try {
            // The token argument is not used; the current token is fetched instead. Only a
            // successful fetch is stored, so a failed one leaves the saved id unchanged.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful())
                        return;

                    DeviceSettings.setGcmRegistrationId(task.getResult());
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
