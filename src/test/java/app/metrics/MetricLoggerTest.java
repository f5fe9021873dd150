/*
 * Checks the text rows that two metric loggers append to per-day files in the app's files
 * directory. The preference store is cleared and given a fixed scid, and the location, fixture and
 * position ids are set. Every row therefore ends with the same known columns. The battery row also
 * ends with the uptime, and each daily row with the registry's device and sensor counts. File
 * names are built from today's UTC date and the scid.
 */
package app.metrics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;

import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import app.device.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetricLoggerTest {

    @Test
    public void rowsGoToTodaysFileWithQuotedTextAndTheirExtraColumns() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        PreferenceStore.putString("SCID", "SCID00000001", app);
        DeviceSettings.setLocationId(7);
        DeviceSettings.setFixtureId(8);
        DeviceSettings.setPositionId(9);
        long now = System.currentTimeMillis();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // File names use the UTC day, so the expected name is formatted in UTC too; a local zone
        // could give a different day near midnight.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = day.format(new Date(now));

        BatteryChangeMetricLogger battery = new BatteryChangeMetricLogger();
        // The apostrophe shows the quoting rule: text is wrapped in single quotes and an inner
        // quote is doubled, giving 'Li-''ion'.
        battery.log(now, 55, 3900, 31, "Li-'ion", 2, 1);
        battery.flush();
        DailyMetricLogger daily = new DailyMetricLogger();
        daily.log(now, 4);
        daily.log(now, 5);
        // Both rows logged before this flush must reach the file in order, each on its own line.
        daily.flush();

        String sep = System.lineSeparator();
        String peers = DeviceRegistry.getInstance().getDeviceCount() + ", " + DeviceRegistry.getInstance().getSensorCount();
        // Relies on the uptime not advancing between the flush and this line, since the
        // Robolectric clock only moves when the test moves it.
        assertEquals("'SCID00000001', " + now + ", 55, 3900, 31, 'Li-''ion', 2, 1, 7, 8, 9, " + SystemClock.uptimeMillis() + sep,
                read(app, date + "-metrics-Db-SCID00000001.log"));
        assertEquals("'SCID00000001', " + now + ", 4, 7, 8, 9, " + peers + sep
                        + "'SCID00000001', " + now + ", 5, 7, 8, 9, " + peers + sep,
                read(app, date + "-metrics-Da-SCID00000001.log"));
    }

    private static String read(Application app, String name) throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }
}
