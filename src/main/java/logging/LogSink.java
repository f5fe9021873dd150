/*
 * Declares the four log levels a sink must accept and supplies a default sink that sends each
 * level to the matching android.util.Log call. Callers can pass in another sink to send messages
 * elsewhere.
 */
package logging;

import android.util.Log;

/**
 * Where Logger's messages go; the default sink writes them to android.util.Log.
 */
public interface LogSink {

    void verbose(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    static LogSink getDefault() {
        return new LogSink() {
            // Every message from the default sink carries this single tag, so the device log can
            // be filtered on it alone.
            private static final String TAG = "pelrevex";

            @Override
            public void verbose(String message) {
                Log.v(TAG, message);
            }

            @Override
            public void debug(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void info(String message) {
                Log.i(TAG, message);
            }

            @Override
            public void warn(String message) {
                Log.w(TAG, message);
            }
        };
    }
}
