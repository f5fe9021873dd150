/*
 * Checks how many times an alert is sent while the back-end server refuses requests. A counter
 * file in the temporary folder sets how many of the next requests are refused. With two refusals,
 * the alert is expected to succeed on the third try and carry its event type and time in the body.
 * With ten refusals, the total stops at nine requests: three from the first alert and six tries of
 * the second.
 */
package app.device2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void failNext(int count) throws Exception {
        // The fail directory must exist before the count file can be written into it.
        new File(folder.getRoot(), "fail").mkdirs();
        Files.write(new File(folder.getRoot(), "fail/clientalert").toPath(), String.valueOf(count).getBytes());
    }

    @Test
    public void alertIsTriedAgainWhileTheServerFailsAtMostSixTimes() throws Exception {
        failNext(2);
        HttpUtil.sendAlert(1000L, "PinEnterSuccess");
        List<JSONObject> got = backend.await("clientalert", 3);
        // Waits past the expected count so that any extra retry would be recorded and make the
        // size check fail.
        Thread.sleep(300);
        assertEquals(3, backend.received("clientalert").size());
        assertEquals(503, got.get(0).getInt("STATUS"));
        assertEquals(200, got.get(2).getInt("STATUS"));
        assertEquals("ok", got.get(2).getJSONObject("ANSWER").getString("status"));
        JSONObject body = got.get(2).getJSONObject("BODY");
        assertEquals("PinEnterSuccess", body.getString("EventType"));
        assertEquals(1000L, body.getLong("DateTimeEvent"));

        failNext(10);
        HttpUtil.sendAlert(2000L, "ManagerLock");
        // Nine counts all requests so far: three from the first alert plus six tries of the
        // second, none of which succeed.
        backend.await("clientalert", 9);
        Thread.sleep(300);
        assertEquals(9, backend.received("clientalert").size());
    }
}
