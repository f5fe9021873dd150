package net.pelrevex.display4.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Random;

import app.device.DeviceSettings;
import backend.NtpResponder;

import net.pelrevex.display4.core.TheApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceNtpTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ntpSyncStoresTheMeanOffsetOfThreeAnswers() throws Exception {
        NtpResponder ntp = NtpResponder.start(folder.getRoot());
        ServiceController<StateMachineService> state = Robolectric.buildService(StateMachineService.class).create();
        Field random = SensorService.class.getDeclaredField("ntpRandom");
        random.setAccessible(true);
        Field count = SensorService.class.getDeclaredField("ntpCount");
        count.setAccessible(true);
        try {
            // each try waits 5 s plus (random % 60) s, the next sync 1800 + (random % 300) ticks:
            // 60 gives the shortest wait and a next sync 1860 ticks later
            random.set(null, new Random() {
                @Override
                public int nextInt() {
                    return 60;
                }
            });
            Method sync = SensorService.class.getDeclaredMethod("syncNtpTime");
            sync.setAccessible(true);
            // this device's clock (Robolectric's, which stands still here) against the machine's
            long before = Instant.now().toEpochMilli() - System.currentTimeMillis();
            DeviceSettings.setTimeOffset(before - 60000);
            sync.invoke(null);
            // the sync thread ends by setting the countdown to the next one
            for (int i = 0; i < 400 && count.getInt(null) == 0; i++) Thread.sleep(100);

            long after = Instant.now().toEpochMilli() - System.currentTimeMillis();
            long offset = DeviceSettings.getTimeOffset();
            // give or take what NTP can't resolve: whole milliseconds and an uneven round trip
            assertTrue(before + " <= " + offset + " <= " + after, before - 100 <= offset && offset <= after + 100);
            assertEquals(offset, TheApp.timeOffset);
            assertEquals(3, Files.readAllLines(new File(folder.getRoot(), "received/ntp.jsonl").toPath()).size());

            // the next sync waits its turn (about half an hour of ticks on the first server)
            int ticks = count.getInt(null);
            assertEquals(1860, ticks);
            sync.invoke(null);
            assertEquals(ticks - 1, count.getInt(null));
        } finally {
            random.set(null, new Random());
            count.setInt(null, 0);
            state.destroy();
            ntp.stop();
        }
    }
}
