/*
 * Routes leveled log messages to a LogSink and drops them all unless the logger is enabled. A
 * lazily created shared instance uses the default sink, while the public constructor accepts a
 * custom sink. The formatted variants call String.format only after the enabled check, so disabled
 * logging skips the formatting work.
 */
package logging;

import java.util.Locale;

public class Logger {

    /**
     * volatile lets the double-checked creation in getInstance hand a fully built Logger to other
     * threads.
     */
    private static volatile Logger instance = null;

    /**
     * Starts false, so nothing is logged until setEnabled(true) is called. The field is not
     * volatile, so a change made on one thread is not guaranteed to be seen at once by other
     * threads.
     */
    private boolean enabled = false;

    private final LogSink sink;

    private Logger() {
        this(null);
    }

    public Logger(LogSink sink) {
        // A null sink falls back to LogSink.getDefault(). The private constructor relies on this
        // to get its sink.
        this.sink = (sink == null) ? LogSink.getDefault() : sink;
    }

    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }

    public void verbose(String message) {
        if (this.enabled) {
            this.sink.verbose(message);
        }
    }

    public void verboseFormatted(String message, Object... params) {
        if (this.enabled) {
            // Locale.ENGLISH keeps numbers the same on every device locale; for example, %.1f of
            // 1.5 gives "1.5" rather than "1,5".
            this.sink.verbose(String.format(Locale.ENGLISH, message, params));
        }
    }

    public void debug(String message) {
        if (this.enabled) {
            this.sink.debug(message);
        }
    }

    public void debugFormatted(String message, Object... params) {
        if (this.enabled) {
            this.sink.debug(String.format(Locale.ENGLISH, message, params));
        }
    }

    public void info(String message) {
        if (this.enabled) {
            this.sink.info(message);
        }
    }

    public void infoFormatted(String message, Object... params) {
        if (this.enabled) {
            this.sink.info(String.format(Locale.ENGLISH, message, params));
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void warn(String message) {
        if (this.enabled) {
            this.sink.warn(message);
        }
    }

    public void warnFormatted(String message, Object... params) {
        if (this.enabled) {
            this.sink.warn(String.format(Locale.ENGLISH, message, params));
        }
    }
}
