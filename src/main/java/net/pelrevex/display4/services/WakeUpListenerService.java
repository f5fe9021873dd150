/*
 * Handles each intent a wake-up receiver starts it with. If the receiver could only start it as a
 * foreground service, it first posts a minimal notification. A new thread then does the work: once
 * setup is completed, it relaunches the state machine if it isn't running and starts the settings
 * loader and the transfer service. The thread hands the intent back to
 * WakeUpReceiverBase.completeWakefulIntent, which releases the receiver's wake lock, and then
 * stops the service for that start id.
 */
package net.pelrevex.display4.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.device.DeviceSettings;

import wakeup.WakeUpReceiverBase;

/**
 * Gets the battery, network and user-present broadcasts that the wake-up receivers forward. Once
 * the setup is done it brings the state machine back if it was stopped, and lets the sync and the
 * transfers check at once (a network that comes back ends their wait).
 */
public class WakeUpListenerService extends Service {

    private static final String CHANNEL_ID = "wakeup";
    private static final int NOTIFICATION_ID = 1002;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only intents sent through startForegroundService carry EXTRA_FOREGROUND, and those must
        // reach startForeground. From Android O on, that needs a notification channel, so the
        // channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && intent != null
                && intent.getBooleanExtra(WakeUpReceiverBase.EXTRA_FOREGROUND, false)) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(net.pelrevex.displaypro.R.string.app_name), NotificationManager.IMPORTANCE_MIN));
                startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(getString(net.pelrevex.displaypro.R.string.app_name))
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The checks and service starts run on their own thread, so onStartCommand returns at
        // once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DeviceSettings.isSetupCompleted()) {
                        if (!StateMachineService.isRunning()) {
                            StateMachineService.launchForeground();
                        }
                        startService(new Intent(WakeUpListenerService.this, SettingsLoaderService.class));
                        startService(new Intent(WakeUpListenerService.this, DownloadUploadService.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This sits in finally so the wake lock is released and the service stops even
                    // when a check throws. stopSelf(startId) keeps the service alive while a later
                    // start is still pending.
                    WakeUpReceiverBase.completeWakefulIntent(intent);
                    stopSelf(startId);
                }
            }
        }).start();

        // Not sticky, so a killed process does not have this service restarted without its intent.
        return START_NOT_STICKY;
    }
}
