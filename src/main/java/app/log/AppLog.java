package app.log;

import android.util.Log;

import java.util.Locale;

/**
 * The app's diagnostic log, written through android.util.Log under one tag. The message methods
 * take a format string; with no arguments the message is logged as given.
 */
public class AppLog {

    private static final String TAG = "pelrevex";

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(Locale.US, fmt, args);
        } catch (Exception e) {
            return fmt;
        }
    }

    public static void log(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void logException(Throwable t) {
        Log.w(TAG, Log.getStackTraceString(t));
    }
}
