/*
 * Runs a background thread that repeatedly works out which app is in front and reacts according to
 * the device's lock settings. Each pass of guardLoop calls enforceAppPolicy. That method takes the
 * package and class recorded by ForegroundActivityService while that service is connected.
 * Otherwise it falls back to recent usage statistics, the first running process on old Android
 * versions, or the player activity's own flag. Matches against semicolon-separated rules lead to
 * relaunching the player, opening AppGuardActivity, or speaking a short notice. onStartCommand
 * sets up the shared static state and starts the thread, onDestroy stops it, and wakeGuard cuts a
 * sleep short.
 */
package net.pelrevex.display4.services;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import app.device.DeviceSettings;

import net.pelrevex.display4.activities.AppGuardActivity;
import net.pelrevex.display4.activities.MediaPlayerActivity;
import net.pelrevex.display4.core.TheApp;

public class AppGuardService extends Service {

    /**
     * Set by onStartCommand and cleared by onDestroy. The loop checks it at the top of each pass
     * and after every interrupted sleep, which is how an interrupt ends the thread instead of only
     * shortening a sleep.
     */
    private static volatile boolean running = false;

    /**
     * The single guard thread. It is null before the first start and again after stopGuardThread,
     * so wakeGuard touches it only while running is true.
     */
    private static volatile Thread guardThread = null;
    /**
     * Fetched in onStartCommand and read by enforceAppPolicy on the guard thread.
     */
    private static ActivityManager activityManager = null;
    private static UsageStatsManager usageStatsManager = null;

    /**
     * Becomes true only after the engine's init callback reports success and the language is set,
     * so nothing is spoken through an engine that is still starting.
     */
    private static volatile boolean ttsReady = false;
    private static volatile TextToSpeech tts = null;
    /**
     * Package for which the notice was last spoken. A repeat of the same package, compared
     * ignoring case, is not announced again.
     */
    private static String lastSpokenPackage = null;

    private static final Runnable guardLoop = new Runnable()
    {
        // Each pass either enforces the policy or idles for 10 s. After a pass where
        // enforceAppPolicy returned true, the next check follows in 500 ms. A false result,
        // meaning no foreground package was found, backs off to 10 s.
        @Override
        public void run() {

            while (true)
            {
                if (!running)
                    break;

                // Enforcement runs only while the state machine is active and at least one of
                // these is set. Interactive mode is included for the hold detection in
                // enforceAppPolicy. The other conditions repeat the lock test made there.
                if (
                    StateMachineService.isActive() &&
                   (StateMachineService.isInteractiveMode() ||
                    StateMachineService.isPlayerLocked() ||
                    StateMachineService.isDisplayLocked() ||
                    DeviceSettings.isAppGuardLockedSettings() ||
                    DeviceSettings.isAppGuardLockedGooglePlay() ||
                    !DeviceSettings.getAglApplications().isEmpty())
                   ) {
                    try {

                        if (enforceAppPolicy()) {
                            try {
                                // An interrupt from wakeGuard or stopGuardThread ends the sleep
                                // early. The loop then carries straight on unless running has been
                                // cleared.
                                Thread.sleep(500);
                            }
                            catch (InterruptedException e) {
                                if (!running)
                                    break;
                            }
                        }
                        else {
                            try {
                                Thread.sleep(10 * 1000);
                            }
                            catch (InterruptedException e) {
                                if (!running)
                                    break;
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        // An exception from one pass is printed, and the loop goes on to the next
                        // pass without sleeping.
                        e.printStackTrace();
                    }
                } else {
                    try {
                        Thread.sleep(10 * 1000);
                    }
                    catch (InterruptedException e) {
                        if (!running)
                            break;
                    }
                }


            }



        }
    };

    /**
     * Resolves the foreground package, then applies the rules in a fixed order; the first rule
     * that acts ends the pass. It returns false only when no package could be determined, and true
     * on every other path.
     */
    private static boolean enforceAppPolicy() {

        // Empty means unknown, and each fallback below runs only while the package is still empty.
        String foregroundPackageName = "";
        String foregroundClassName = "";
        // Only this source also yields a class name. After any fallback the class stays empty, so
        // "pkg/cls" rules cannot match, while "pkg/!cls" rules match on the package alone.
        if (ForegroundActivityService.connected) {
            foregroundPackageName = ForegroundActivityService.getCurrentPackage();
            foregroundClassName = ForegroundActivityService.getCurrentClassName();
        }

        if (foregroundPackageName.isEmpty()) {

            try {

                List<UsageStats> foregroundAppList = null;
                long currentTimeMillis = System.currentTimeMillis();

                // Queries daily usage buckets over the last 30,000 ms. If that list is empty and
                // the player is not active, the window widens to the last 24 hours.
                foregroundAppList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTimeMillis - 1000 * 30, currentTimeMillis);

                if (foregroundAppList != null) {

                    if ((foregroundAppList.size() <= 0) && (!MediaPlayerActivity.active))
                        foregroundAppList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTimeMillis - 1000 * 60 * 60 * 24, currentTimeMillis);

                    if (foregroundAppList.size() > 0) {

                        String lastForegroundPackageName = null;
                        Long lastForegroundAppTime = 0L;
                        // Keeps the entry with the latest last-used time. With A used at 1000 and
                        // B at 2500, B wins. Entries with a last-used time of 0 or less are never
                        // chosen, so the name can stay null and the package stays empty.
                        for (UsageStats usageStats : foregroundAppList)
                        {
                            if (usageStats.getLastTimeUsed() > lastForegroundAppTime) {
                                lastForegroundPackageName = usageStats.getPackageName();
                                lastForegroundAppTime = usageStats.getLastTimeUsed();
                            };
                        }

                        if (lastForegroundPackageName != null)
                            foregroundPackageName = lastForegroundPackageName;

                    }
                }

            } catch (Exception e)
            {
                // Any failure is printed and leaves the package empty for the fallbacks that
                // follow.
                e.printStackTrace();
            }

        };

        // Below API 23 the name of the first running process is taken as the foreground package.
        if ((Build.VERSION.SDK_INT < 23) && (foregroundPackageName.isEmpty()))
            foregroundPackageName = activityManager.getRunningAppProcesses().get(0).processName;

        // If no source identified an app but the player activity is active, the app's own package
        // is assumed.
        if (foregroundPackageName.isEmpty() && MediaPlayerActivity.active)
            foregroundPackageName = "net.pelrevex.display4";

        if (foregroundPackageName.isEmpty())
            return false;

        // Hold detection runs in interactive mode, with hold enabled and the player created. When
        // the launcher is in front and the state machine is not already on hold,
        // SensorService.onHoldActivity may be called.
        if (StateMachineService.isInteractiveMode() && StateMachineService.isHoldEnabled() && MediaPlayerActivity.created) {

            if (foregroundPackageName.equals(DeviceSettings.getLauncherPackage())) {

                long currentTimeMillis = System.currentTimeMillis();

                if (!StateMachineService.isOnHold()) {

                    // Fires only if the last pause check is unset, in the future, or under 1.5 s
                    // old, and the last action is unset, in the future, or more than 2 s old.
                    // Example: a pause check 800 ms ago and an action 5 s ago trigger it, and
                    // stamping lastActionTime blocks another trigger for 2 s.
                    if ((MediaPlayerActivity.lastPauseCheckTime == 0) ||
                            (currentTimeMillis < MediaPlayerActivity.lastPauseCheckTime) ||
                            ((currentTimeMillis - MediaPlayerActivity.lastPauseCheckTime) < 1500)) {

                        if ((MediaPlayerActivity.lastActionTime == 0) ||
                                (currentTimeMillis < MediaPlayerActivity.lastActionTime) ||
                                ((currentTimeMillis - MediaPlayerActivity.lastActionTime) > 2000)) {
                            MediaPlayerActivity.lastActionTime = currentTimeMillis;
                            SensorService.onHoldActivity();
                        }
                    }

                }

            }

        }

        // The guard rules apply only while one of these locks is set.
        if (StateMachineService.isPlayerLocked() ||
                StateMachineService.isDisplayLocked() ||
                DeviceSettings.isAppGuardLockedSettings() ||
                DeviceSettings.isAppGuardLockedGooglePlay() ||
                (!DeviceSettings.getAglApplications().isEmpty())
                ) {

            // while locked to the player, bring it back if another app came to the front
            if (StateMachineService.isPlayerLocked() || StateMachineService.isDisplayLocked()) {
                // While a lock is set and the player is not active, any app other than this one,
                // system UI or "android" causes the recorded package to be cleared. The player is
                // then relaunched through launchIfDue, and the next pass re-resolves the
                // foreground.
                if (!MediaPlayerActivity.active) {
                    if (foregroundPackageName.equals("net.pelrevex.display4") || foregroundPackageName.equals("com.android.systemui") || foregroundPackageName.equals("android"))
                        return true;

                    ForegroundActivityService.clearCurrentPackage(foregroundPackageName);
                    MediaPlayerActivity.launchIfDue();
                    return true;
                }
            }

            // A screensaver package, which starts with com.android.dreams, is reported to the
            // state machine and ends the pass.
            if (foregroundPackageName.startsWith("com.android.dreams")) {
                StateMachineService.onScreensaverDetected();
                return true;
            }

            // A match against the configured settings rule opens AppGuardActivity over a cleared
            // task after clearing the recorded package. The same response follows for every rule
            // below.
            if (DeviceSettings.isAppGuardLockedSettings()) {
                if (matchesRule(foregroundPackageName, foregroundClassName, DeviceSettings.getAglSettings())) {
                    ForegroundActivityService.clearCurrentPackage(foregroundPackageName);
                    Intent i = new Intent(TheApp.getContext(), AppGuardActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    TheApp.getContext().startActivity(i);
                    return true;
                }

                // manufacturer-specific system apps
                String manufacturer = Build.MANUFACTURER;
                // The manufacturer is compared ignoring case, and each of the two vendors gets a
                // fixed rule for its own system-manager apps.
                if (manufacturer.equalsIgnoreCase("huawei")) {
                    if (matchesRule(foregroundPackageName, foregroundClassName, "com.huawei.systemmanager")) {
                        ForegroundActivityService.clearCurrentPackage(foregroundPackageName);
                        Intent i = new Intent(TheApp.getContext(), AppGuardActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        TheApp.getContext().startActivity(i);
                        return true;
                    }
                } else if (manufacturer.equalsIgnoreCase("xiaomi")) {
                    if (matchesRule(foregroundPackageName, foregroundClassName, "com.miui.securitycenter;com.miui.cleanmaster")) {
                        ForegroundActivityService.clearCurrentPackage(foregroundPackageName);
                        Intent i = new Intent(TheApp.getContext(), AppGuardActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        TheApp.getContext().startActivity(i);
                        return true;
                    }
                }

            }

            // The Google Play rule is checked next, then the app list. A package matched by
            // several rules gets the response of the first one.
            if (DeviceSettings.isAppGuardLockedGooglePlay()) {
                if (matchesRule(foregroundPackageName, foregroundClassName, DeviceSettings.getAglGooglePlay())) {
                    ForegroundActivityService.clearCurrentPackage(foregroundPackageName);
                    Intent i = new Intent(TheApp.getContext(), AppGuardActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    TheApp.getContext().startActivity(i);
                    return true;
                }
            }

            if (!DeviceSettings.getAglApplications().isEmpty()) {
                if (matchesRule(foregroundPackageName, foregroundClassName, DeviceSettings.getAglApplications())) {
                    ForegroundActivityService.clearCurrentPackage(foregroundPackageName);
                    Intent i = new Intent(TheApp.getContext(), AppGuardActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    TheApp.getContext().startActivity(i);
                    return true;
                }
            }

            // With talkback on and TTS ready, "application changed" is spoken once per new
            // package, never for this app's own package. lastSpokenPackage is updated even for the
            // own package, so going A, then own, then A announces A twice.
            if (DeviceSettings.isTalkback() && ttsReady) {
                if ((lastSpokenPackage != null) && (lastSpokenPackage.equalsIgnoreCase(foregroundPackageName)))
                    return true;
                lastSpokenPackage = foregroundPackageName;
                if (!foregroundPackageName.equalsIgnoreCase("net.pelrevex.display4")) {
                    try {
                        tts.speak("application changed", TextToSpeech.QUEUE_FLUSH, null);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // No lock is set, so nothing is enforced, but true still keeps the 500 ms polling
            // rate.
            return true;
        }

        return true;
    }


    /**
     * Splits the rule on ";", skipping empty tokens, and returns true at the first matching entry.
     * All comparisons are exact and case-sensitive. Example: the rule "a.b;c.d/!e.F" matches
     * ("a.b", ""), ("c.d", "x.Y") and ("c.d", null), but not ("c.d", "e.F"). An exception, such as
     * from a null rule or package name, is printed and gives false.
     */
    public static boolean matchesRule(String packageName, String className, String rule) {
        try {
            StringTokenizer st = new StringTokenizer(rule, ";", false);
            while (st.hasMoreTokens()) {
                String entry = st.nextToken();

                int slashIndex = entry.indexOf('/');
                if (slashIndex == -1) {

                    // format: package name
                    if (packageName.equals(entry))
                        return true;

                } else {

                    // format: package name / class name (or !class name)
                    String entryPackage = entry.substring(0, slashIndex);
                    // Splits only at the first slash, so any later slash stays part of the class
                    // name.
                    String entryClass = entry.substring(slashIndex + 1);
                    if (entryClass.startsWith("!")) {
                        entryClass = entryClass.substring(1);
                        // format: package name / !class name
                        if (packageName.equals(entryPackage) && ((className == null) || className.isEmpty() || (!className.equals(entryClass))))
                            return true;
                    } else {
                        // format: package name / class name
                        if (packageName.equals(entryPackage) && (className != null) && className.equals(entryClass))
                            return true;
                    }

                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Called by the accessibility service on window changes, so the guard checks the new app
     * without waiting out its sleep. It does nothing while the service is not running.
     */
    public static void wakeGuard() {
        try {
            if (running)
                guardThread.interrupt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh thread around the shared guardLoop; onStartCommand calls it once per start.
     */
    private void startGuardThread() {

        try {

            guardThread = new Thread(guardLoop);
            guardThread.start();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The interrupt wakes a sleeping loop, which sees running false and exits. The join then waits
     * for it, so the thread has ended before onDestroy drops the other state. running must already
     * be false.
     */
    private void stopGuardThread() {

        try {
            guardThread.interrupt();
            guardThread.join();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        guardThread = null;
    }

    public AppGuardService()
    {

    }

    @Override
    public IBinder onBind(Intent i)
    {
        return null;
    }

    @Override
    public void onDestroy() {

        // Only an instance that is running releases the state; a later call just reaches
        // super.onDestroy.
        if (running) {
            running = false;

            stopGuardThread();
            activityManager = null;

            // the next start creates its own engine
            ttsReady = false;
            if (tts != null) {
                tts.shutdown();
                tts = null;
            }

        }
        super.onDestroy();
    }

    /**
     * A start command while the service is already running only returns START_STICKY, so repeated
     * starts create no second thread or engine.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        super.onStartCommand(i, flags, startId);

        if (!running) {
            running = true;

            activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);

            try
            {
                // The engine initializes asynchronously. Until onInit reports SUCCESS and US
                // English is set, ttsReady stays false and the guard stays silent.
                tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

                    @Override
                    public void onInit(int status) {

                        if(status == TextToSpeech.SUCCESS){

                            try {
                                tts.setLanguage(Locale.US);
                                ttsReady = true;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        }

                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The thread starts at once and does not wait for TTS.
            startGuardThread();
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

}
