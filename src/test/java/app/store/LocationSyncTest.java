package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import backend.BackendServer;

import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesLocation;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void treeIsTakenFromTheAnswerAndSentBackWithItsVersions() throws Exception {
        BackendServer.copyExample(folder.getRoot());
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            LocationSync sync = new LocationSync("h1", 0);
            assertTrue(sync.sendLocations());
            PreferencesLocation location = sync.getLocations().get(7);
            assertEquals("Main Street store", location.name);
            assertEquals(3, location.version);
            PreferencesFixture fixture = location.fixtures.get(21);
            assertEquals("FX21ABCDEF", fixture.code);
            assertEquals("Right", fixture.displays.get(2).name);

            // the same versions again: the server has nothing new
            assertFalse(sync.sendLocations());
            List<JSONObject> got = backend.received("manager-location10");
            assertEquals(0, got.get(0).getJSONObject("BODY").getJSONArray("LOCATION").length());
            JSONObject sent = got.get(1).getJSONObject("BODY").getJSONArray("LOCATION").getJSONObject(0);
            assertEquals(7, sent.getInt("ID"));
            assertEquals(3, sent.getInt("VER"));
            assertEquals(2, sent.getJSONArray("FIXTURE").getJSONObject(0).getJSONArray("DISPLAY").length());
            assertEquals(0, got.get(1).getJSONObject("ANSWER").getInt("UPDATE"));
        } finally {
            backend.stop();
        }
    }
}
