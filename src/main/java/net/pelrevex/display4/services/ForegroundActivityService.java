/*
 * An accessibility service that records the package and class of each window that comes to the
 * front and publishes them through static fields for AppGuardService. While the state machine is
 * active, it also reacts to some windows at once. It closes system dialogs during player use or
 * locks, sends back or home for windows matching configured or fixed vendor rules, and otherwise
 * wakes the guard thread. Its connect and interrupt callbacks set the connected flag, which tells
 * the guard whether these values can be used. Connecting also starts the state machine service
 * when setup allows it.
 */
package net.pelrevex.display4.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.device.DeviceSettings;

import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;

public class ForegroundActivityService extends AccessibilityService {

    /**
     * Written by the accessibility callbacks and read from the guard thread; volatile makes each
     * write visible there. An empty string means unknown.
     */
    private static volatile String currentPackage = "";
    private static volatile String currentClassName = "";

    /**
     * Becomes true on the first connection after setup is completed and is never reset in this
     * class.
     */
    public static volatile boolean initialized = false;
    /**
     * True from onServiceConnected until onInterrupt; while false, AppGuardService ignores the
     * recorded window.
     */
    public static volatile boolean connected = false;
    public static volatile ACCSB state = ACCSB.IDLE;

    public enum ACCSB {
        IDLE,
        ERROR,
        READY,
        STOPPED,

        RUNTIME_PERMISSIONS,
        BATTERY,
        OVERLAY,
        WRITE_SETTINGS,
        USAGE_STATS,
        USAGE_STATS_2,
        DEVICE_ADMINISTRATOR,

        LOCATION_SERVICE,

        RM_INSTALL,
        RM_INSTALL_2,
        RM_INSTALL_3,
        RM_INSTALL_4,
        RM_INSTALL_5,
        RM_INSTALL_6,

        RM_HUAWEI_1,
        RM_HUAWEI_2,
        RM_HUAWEI_3,

        RM_HUAWEI_4,
        RM_HUAWEI_4_1,
        RM_HUAWEI_4_2,

        RM_HUAWEI_5,
        RM_HUAWEI_6,
        RM_HUAWEI_7,
        RM_HUAWEI_8,
        RM_HUAWEI_9,
        RM_HUAWEI_10,
        RM_HUAWEI_11,
        RM_HUAWEI_12,
        RM_HUAWEI_13
    }

    public static String getCurrentClassName() {
        return currentClassName;
    }

    public static String getCurrentPackage() {
        return currentPackage;
    }

    /**
     * Clears only when packageName is still current, so a newer window recorded in between is not lost.
     */
    public static void clearCurrentPackage(String packageName) {
        if (currentPackage.equals(packageName))
            currentPackage = "";
    }

    public ForegroundActivityService()
    {

    }

    /**
     * Only window-state changes are handled, and a null package or class is stored as empty.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        try {

            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (event.getPackageName() == null)
                    currentPackage = "";
                else
                    currentPackage = event.getPackageName().toString();

                if (event.getClassName() == null)
                    currentClassName = "";
                else
                    currentClassName = event.getClassName().toString();

                // For system UI or the framework package, a close-system-dialogs broadcast is
                // sent. This happens only while the state machine is active and the player is
                // shown or a player or display lock is set.
                if (currentPackage.equals("com.android.systemui") || currentPackage.equals("android")) {

                    if (StateMachineService.isActive() && (MediaPlayerActivity.active || StateMachineService.isPlayerLocked() || StateMachineService.isDisplayLocked())) {

                        Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        TheApp.getContext().sendBroadcast(closeDialog);

                    }


                } else {

                    // Checked in order, and only the first match acts: the configured back rule,
                    // the configured home rule, a Samsung settings dialog, and the Huawei retail
                    // demo unless nomedia is set. Each action stamps lastActionTime, which keeps
                    // AppGuardService's hold check from firing for 2 s, and clears the recorded
                    // window.
                    if (StateMachineService.isActive() && AppGuardService.matchesRule(currentPackage, currentClassName, DeviceSettings.getAglActionBack())) {
                        MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        currentPackage = "";
                        currentClassName = "";
                    } else if (StateMachineService.isActive() && AppGuardService.matchesRule(currentPackage, currentClassName, DeviceSettings.getAglActionHome())) {
                        MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        currentPackage = "";
                        currentClassName = "";
                    } else if (StateMachineService.isActive() && Build.MANUFACTURER.equalsIgnoreCase("samsung") && AppGuardService.matchesRule(currentPackage, currentClassName, "com.android.settings/android.app.Dialog")) {
                        MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        currentPackage = "";
                        currentClassName = "";
                    } else if (StateMachineService.isActive() && (!DeviceSettings.isNomedia()) && Build.MANUFACTURER.equalsIgnoreCase("huawei") && AppGuardService.matchesRule(currentPackage, currentClassName, "com.huawei.retaildemo")) {
                        MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        currentPackage = "";
                        currentClassName = "";
                    } else {

                        // Any other window reports a screensaver if one is detected, then wakes
                        // the guard for an immediate check.
                        if (currentPackage.startsWith("com.android.dreams") && StateMachineService.isActive())
                            StateMachineService.onScreensaverDetected();

                        AppGuardService.wakeGuard();

                    }
                }

            }

        }
        catch (Exception e)
        {
            // On failure the recorded window is reset to unknown, so the guard falls back to its
            // other sources.
            currentPackage = "";
            currentClassName = "";
            e.printStackTrace();
        }

        try {
            // The event is recycled after handling, even when handling threw.
            event.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onInterrupt() {

        Log.e("ACCSB", "onInterrupt");

        // Clearing this makes enforceAppPolicy stop reading the recorded window and use its
        // fallbacks.
        connected = false;

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        Log.e("ACCSB", "onServiceConnected");

        connected = true;

        try {
            if (!initialized) {
                if (DeviceSettings.isSetupCompleted())
                    initialized = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The state machine is started if it is not running and setup is completed or a location
        // is configured; from API 26 this goes through startForegroundService.
        if ((DeviceSettings.isSetupCompleted() || DeviceSettings.isLocationConfigured()) && !(StateMachineService.isRunning())) {
            if (Build.VERSION.SDK_INT < 26)
                startService(new Intent(this, StateMachineService.class));
            else
                startForegroundService(new Intent(this, StateMachineService.class));
        }

    }

}
