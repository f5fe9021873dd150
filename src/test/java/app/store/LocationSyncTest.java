/*
 * Covers the location tree sync from two sides. Hand-made builders produce the JSON: obj pairs
 * keys with values, device adds the common device fields, and location assembles a whole location
 * with a fixture, remote, controller, sensor pad and request log. One test parses such trees
 * directly and checks what is kept and what toJson sends back. The other two go through the
 * back-end server, seeded with the example files, and check the exchange and an answer that fails
 * to parse.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

import net.pelrevex.display4.manager.PreferencesFixture;
import net.pelrevex.display4.manager.PreferencesLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The location tree as the manager server sends it and as it goes back, and its exchange with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LocationSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes alternating keys and values; an odd count throws on the missing value, and a
     * non-string key fails the cast.
     */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * Every device gets ID, TAG, MANUFACTURER, MODEL, MAC, CODE and NAME built from its id, so id
     * 41 has MAC AA41 and id 51 has MODEL x51; extra pairs are put after these and can override
     * them.
     */
    private static JSONObject device(String id, Object... more) throws JSONException {
        JSONObject o = obj("ID", id, "TAG", "t" + id, "MANUFACTURER", "m", "MODEL", "x" + id, "MAC", "AA" + id,
                "CODE", "c" + id, "NAME", "n" + id);
        for (int i = 0; i < more.length; i += 2) o.put((String) more[i], more[i + 1]);
        return o;
    }

    private static JSONObject location(String id) throws JSONException {
        // One display of type 3 is tied to controller CTL1 and pad PAD1, and the DISPLAYDS entry
        // points back at it through DISPLAYID 21.
        JSONObject fixture = obj("ID", "11", "CODE", "F", "NAME", "front", "DISPLAY",
                new JSONArray().put(device("21", "TYPE", "3", "CTLSCID", "CTL1", "PADSCID", "PAD1")),
                "DISPLAYDS", new JSONArray().put(device("31", "DISPLAYID", "21")));
        // The fixture carries all nine config texts as "{}" and all nine config ids as "0"; as the
        // broken tree below shows, one missing key is enough to make a whole parse fail.
        for (String conf : new String[]{"MANAGER", "NOMANAGER", "STANDALONE", "MANAGER_IOS", "NOMANAGER_IOS",
                "MANAGER_BB", "NOMANAGER_BB", "MANAGER_WP", "NOMANAGER_WP"}) {
            fixture.put("C_" + conf, "{}");
        }
        for (String confId : new String[]{"MANAGER_ID", "NOMANAGER_ID", "STANDALONE_ID", "MANAGER_ID_IOS",
                "NOMANAGER_ID_IOS", "MANAGER_ID_BB", "NOMANAGER_ID_BB", "MANAGER_ID_WP", "NOMANAGER_ID_WP"}) {
            fixture.put("C_" + confId, "0");
        }
        // VER is 7 and the C_REMOTEDS text holds a non-ASCII character, which the test expects
        // kept as its UTF-8 bytes.
        return obj("ID", id, "KEY", "key" + id, "CODE", "L", "NAME", "store", "ADDRESS", "street", "ACCESS", "1",
                "VER", "7", "VERDATE", "2024-03-05 10:00:00",
                "C_REMOTEDS_ID", "4", "C_REMOTEDS", "conf é",
                "C_CONTROLLERMAN_ID", "0", "C_CONTROLLERMAN", "", "C_CONTROLLERNOMAN_ID", "0", "C_CONTROLLERNOMAN", "",
                "FIXTURE", new JSONArray().put(fixture),
                "REMOTEDS", new JSONArray().put(device("41", "C_REMOTEDSMAN_ID", "0", "C_REMOTEDSMAN", "",
                        "C_REMOTEDSNOMAN_ID", "0", "C_REMOTEDSNOMAN", "",
                        "DISPLAY", new JSONArray().put(device("22", "TYPE", "1")))),
                "CONTROLLER", new JSONArray().put(device("51", "C_CONTROLLERMAN_ID", "0", "C_CONTROLLERMAN", "",
                        "C_CONTROLLERNOMAN_ID", "0", "C_CONTROLLERNOMAN", "")),
                "SENSORPAD", new JSONArray().put(obj("ID", "61", "SCID", "PAD1", "CTLSCID", "CTL1",
                        "FIXTUREID", "11", "DISPLAYID", "21")),
                "REQUESTLOG", new JSONArray().put(obj("ID", "71", "MAC", "AA21", "FILENAME", "log.txt")));
    }

    @Test
    public void receivedTreeIsKeptAndSentBackByIds() throws JSONException {
        LocationSync sync = new LocationSync("hash", 0);
        assertTrue(sync.parseLocations(new JSONArray().put(location("0")).put(location("3"))));

        // parseLocations returns true even though only one of the two trees is kept: id 0 is left
        // out, and the map is keyed by location id, as get(3) shows.
        assertEquals(1, sync.getLocations().size());
        PreferencesLocation kept = sync.getLocations().get(3);
        assertEquals("key3", kept.key);
        // The VERDATE text is expected to come back as milliseconds in version_date.
        assertEquals(1709632800000L, kept.version_date);
        assertArrayEquals("conf é".getBytes(StandardCharsets.UTF_8), kept.conf_remoteds);
        // Request log entries are kept in a map keyed by their own id, 71 here.
        assertEquals("log.txt", kept.requestlog.get(71).filename);

        JSONObject sent = sync.toJson().getJSONObject(0);
        // PROTOCOL is not in the received tree, so toJson adds it, and VERCURR repeats the held
        // version, 7.
        assertEquals(1, sent.getInt("PROTOCOL"));
        assertEquals(3, sent.getInt("ID"));
        assertEquals(7, sent.getInt("VER"));
        assertEquals(7, sent.getInt("VERCURR"));
        JSONObject fixture = sent.getJSONArray("FIXTURE").getJSONObject(0);
        // Ids arrive as text, and org.json getInt reads numbers and numeric strings alike, so
        // these checks hold whichever form toJson writes.
        assertEquals(11, fixture.getInt("ID"));
        JSONObject display = fixture.getJSONArray("DISPLAY").getJSONObject(0);
        assertEquals(3, display.getInt("TYPE"));
        assertEquals("CTL1", display.getString("CTLSCID"));
        assertEquals("PAD1", display.getString("PADSCID"));
        assertEquals(21, fixture.getJSONArray("DISPLAYDS").getJSONObject(0).getInt("DISPLAYID"));
        JSONObject remote = sent.getJSONArray("REMOTEDS").getJSONObject(0);
        assertEquals("AA41", remote.getString("MAC"));
        // A remote's displays go back by id only, so display 22 shrinks to just its ID even though
        // it arrived with every device field.
        assertEquals("{\"ID\":22}", remote.getJSONArray("DISPLAY").getJSONObject(0).toString());
        assertEquals("x51", sent.getJSONArray("CONTROLLER").getJSONObject(0).getString("MODEL"));
        JSONObject pad = sent.getJSONArray("SENSORPAD").getJSONObject(0);
        assertEquals("PAD1", pad.getString("SCID"));
        assertEquals(11, pad.getInt("FIXTUREID"));

        // A tree that fails part way leaves the earlier one in place.
        JSONObject broken = location("5");
        // Without REQUESTLOG, the second tree fails after location 4 has already been read in the
        // same call.
        broken.remove("REQUESTLOG");
        assertFalse(sync.parseLocations(new JSONArray().put(location("4")).put(broken)));
        // assertSame shows the held map was not rebuilt: the object parsed before is still there,
        // and location 4 from the failed call did not get in.
        assertSame(kept, sync.getLocations().get(3));
        assertEquals(1, sync.getLocations().size());
    }

    @Test
    public void treeIsTakenFromTheAnswerAndSentBackWithItsVersions() throws Exception {
        // Writes the example data files into the folder before the start, so the server answers
        // with the example tree.
        BackendServer.copyExample(folder.getRoot());
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            LocationSync sync = new LocationSync("h1", 0);
            // Nothing is held yet, so the first request sends an empty LOCATION array; the true
            // return means the answer's tree was applied.
            assertTrue(sync.sendLocations());
            PreferencesLocation location = sync.getLocations().get(7);
            assertEquals("Main Street store", location.name);
            assertEquals(3, location.version);
            PreferencesFixture fixture = location.fixtures.get(21);
            assertEquals("FX21ABCDEF", fixture.code);
            assertEquals("Right", fixture.displays.get(2).name);

            // the same versions again: the server has nothing new
            assertFalse(sync.sendLocations());
            // Both requests are recorded in order: the first sent nothing, and the second sent
            // location 7 at version 3 with its two displays.
            List<JSONObject> got = backend.received("manager-location10");
            assertEquals(0, got.get(0).getJSONObject("BODY").getJSONArray("LOCATION").length());
            JSONObject sent = got.get(1).getJSONObject("BODY").getJSONArray("LOCATION").getJSONObject(0);
            assertEquals(7, sent.getInt("ID"));
            assertEquals(3, sent.getInt("VER"));
            assertEquals(2, sent.getJSONArray("FIXTURE").getJSONObject(0).getJSONArray("DISPLAY").length());
            // The second answer's UPDATE is 0, which matches the false return above.
            assertEquals(0, got.get(1).getJSONObject("ANSWER").getInt("UPDATE"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void answerWhoseTreeFailsToParseIsNotReportedAsApplied() throws Exception {
        BackendServer.copyExample(folder.getRoot());
        // Edits the copied locations file before the server starts, dropping REQUESTLOG from the
        // first location so that parsing the answer fails.
        File file = new File(folder.getRoot(), "locations.json");
        JSONObject tree = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        tree.getJSONArray("LOCATION").getJSONObject(0).remove("REQUESTLOG");
        Files.write(file.toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            LocationSync sync = new LocationSync("h1", 0);
            // The failed parse gives false and leaves the sync with no locations, since none were
            // held before.
            assertFalse(sync.sendLocations());
            assertTrue(sync.getLocations().isEmpty());
        } finally {
            backend.stop();
        }
    }
}
