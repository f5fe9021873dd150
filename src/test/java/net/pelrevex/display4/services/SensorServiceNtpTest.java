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
        try {
            // each try waits 5 s plus a random 0..59 s; the shortest wait keeps the test short
            Field random = SensorService.class.getDeclaredField("ntpRandom");
            random.setAccessible(true);
            random.set(null, new Random() {
                @Override
                public int nextInt() {
                    return 0;
                }
            });
            Method sync = SensorService.class.getDeclaredMethod("syncNtpTime");
            sync.setAccessible(true);
            DeviceSettings.setTimeOffset(-1);
            // this device's clock (Robolectric's, which stands still here) against the machine's
            long before = Instant.now().toEpochMilli() - System.currentTimeMillis();
            sync.invoke(null);
            for (int i = 0; i < 400 && DeviceSettings.getTimeOffset() == -1; i++) Thread.sleep(100);

            long after = Instant.now().toEpochMilli() - System.currentTimeMillis();
            long offset = DeviceSettings.getTimeOffset();
            assertTrue(before + " <= " + offset + " <= " + after, before <= offset && offset <= after);
            assertEquals(offset, TheApp.timeOffset);
            assertEquals(3, Files.readAllLines(new File(folder.getRoot(), "received/ntp.jsonl").toPath()).size());
        } finally {
            state.destroy();
            ntp.stop();
        }
    }
}
