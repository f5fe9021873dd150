/*
 * Checks that the logger passes each level to its sink only while enabled and formats numbers the
 * same under any default locale. Each sink method records its level letter with the message, so
 * the expected list checks both the order and the level.
 */
package logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class LoggerTest {

    @Test
    public void writesToItsSinkOnlyWhileEnabledAndFormatsInEnglish() {
        List<String> lines = new ArrayList<>();
        Logger logger = new Logger(new LogSink() {
            public void verbose(String m) { lines.add("V " + m); }
            public void debug(String m) { lines.add("D " + m); }
            public void info(String m) { lines.add("I " + m); }
            public void warn(String m) { lines.add("W " + m); }
        });
        Locale before = Locale.getDefault();
        // Under the German locale %.1f would give 1,5, so the expected 1.5 shows that formatting
        // ignores the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            logger.info("dropped");
            logger.warnFormatted("dropped %d", 1);
            logger.setEnabled(true);
            logger.info("a");
            logger.debugFormatted("b %.1f", 1.5);
            logger.warnFormatted("c %s", "x");
            logger.verbose("d");
            logger.setEnabled(false);
            logger.debug("dropped");
        } finally {
            // Restores the default locale so that later tests in the same JVM are not affected.
            Locale.setDefault(before);
        }
        assertEquals(List.of("I a", "D b 1.5", "W c x", "V d"), lines);
    }
}
