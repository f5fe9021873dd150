/*
 * Tests that the command service acknowledges each command arriving over a loopback TCP
 * connection, applies it to StateMachineService and DeviceSettings, and drops commands from
 * senders it does not accept. The serve helper runs the service behind TlvCodec.readAndDispatch on
 * a background thread. The tests first register fake managers in the DeviceRegistry by parsing
 * encoded records into a DeviceLink, then either talk over a socket through send and assertAck or
 * call handleCommand directly. The registry singleton, the state machine and the settings are
 * static state shared by all tests, so tearDown closes both sockets and clears the registry after
 * each one.
 */
package net.pelrevex.display4.services;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceLink;
import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import app.device.TlvCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TCPCommandServiceTest {

    /**
     * Robolectric builds the service without calling its create or start callbacks; the tests use
     * only its command handling.
     */
    private final TCPCommandService service = Robolectric.buildService(TCPCommandService.class).get();
    private ServerSocket server;
    private Socket client;
    /**
     * Type and value of the last reply read by send, written by its callback; replyValue keeps the
     * previous reply if none arrives.
     */
    private int replyType;
    private byte[] replyValue;

    /**
     * Serves the service's commands on a loopback port the way its client handler does: one record
     * read and dispatched, the reply flushed, until the peer closes or stays silent for 5 s.
     */
    public static ServerSocket serve(final TlvCodec.CommandHandler handler, int port) throws IOException {
        // Bound to loopback only with a backlog of 5; port 0 picks a free port, which callers read
        // back through getLocalPort.
        final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                // Connections are served one at a time, each until an IOException ends the inner
                // loop: the peer closing, the 5 s read timeout (SocketTimeoutException), or the
                // server socket closing in tearDown, after which accept also throws and isClosed
                // ends the outer loop.
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    InputStream in = new BufferedInputStream(s.getInputStream());
                    OutputStream out = new BufferedOutputStream(s.getOutputStream());
                    while (true) {
                        TlvCodec.readAndDispatch(s.getInetAddress(), in, out, 0, handler);
                        // The output is buffered, so without this flush the reply would stay in
                        // the buffer and the client's readResponse would wait until its own
                        // timeout.
                        out.flush();
                    }
                } catch (IOException e) {
                    // closed by either side
                }
            }
        });
        // A daemon thread, so a loop still blocked in accept does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @After
    public void tearDown() throws IOException {
        // The client is closed before the server so the serving thread leaves its read loop;
        // resetting the registry keeps managers registered here out of the next test.
        if (client != null) client.close();
        if (server != null) server.close();
        Registry.reset();
    }

    /** A manager (role 5) heard at that address, as UDPReceiverService registers it; its link is not run. */
    private static void manager(InetAddress address, String id, byte[]... more) throws Exception {
        DeviceLink link = new DeviceLink(address);
        // The records a manager would announce: 0x2002 with role 5, 0x200D with the UTF-8 id, then
        // any extra records in order; with no extras concat(more) is empty and adds nothing.
        byte[] records = concat(TlvCodec.encode(0x2002, new byte[]{5}), TlvCodec.encode(0x200D, id.getBytes("UTF-8")), concat(more));
        // Parsing feeds the records to the link as if they had been received from that address, so
        // the registered link carries the role and id.
        TlvCodec.parse(address, records, records.length, 0, link);
        DeviceRegistry.getInstance().register(address, link);
        link.stop();
    }

    private void send(int type, byte... value) throws IOException {
        // Writes exactly one encoded record, then blocks until one response record is read; the
        // client's 5 s timeout turns a missing reply into a SocketTimeoutException.
        client.getOutputStream().write(TlvCodec.encode(type, value));
        TlvCodec.readResponse(null, client.getInputStream(), 0, (from, t, len, v) -> {
            replyType = t;
            replyValue = v;
        });
    }

    /**
     * An acknowledgement is a record with an empty value whose type here is one above the
     * command's, for example 0x2017 answered with 0x2018.
     */
    private void assertAck(int ack, int type, byte... value) throws IOException {
        send(type, value);
        assertEquals(ack, replyType);
        assertEquals(0, replyValue.length);
    }

    @Test
    public void eachCommandIsAcknowledgedAndUnknownOnesGetNoAnswer() throws Exception {
        // Registering a manager at the loopback address makes the test client, which connects from
        // that address, a known manager.
        manager(InetAddress.getLoopbackAddress(), "MANAGER00001");
        server = serve(service, 0);
        client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        client.setSoTimeout(5000);

        assertAck(0x2018, 0x2017, (byte) 1);
        assertTrue(StateMachineService.isArmed());
        assertAck(0x201E, 0x201D, (byte) 1);
        assertTrue(StateMachineService.isSoundOn() && StateMachineService.isSirenEnabled());
        assertAck(0x201A, 0x2019, (byte) 1);
        assertFalse(StateMachineService.isSirenEnabled());
        assertAck(0x201C, 0x201B, (byte) 0);
        assertFalse(StateMachineService.isEmailSend());

        // Three 4-byte big-endian numbers: 0,0,0,7 is location 7, 0,0,0,8 is fixture 8, and
        // 0,0,1,9 is 1 * 256 + 9 = 265, the position.
        assertAck(0x202D, 0x202C, (byte) 0, (byte) 0, (byte) 0, (byte) 7, (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 0, (byte) 0, (byte) 1, (byte) 9);
        assertEquals(7, DeviceSettings.getLocationId());
        assertEquals(8, DeviceSettings.getFixtureId());
        assertEquals(265, DeviceSettings.getPositionId());
        // Command 0x207E carries only the location id, 0,0,0,5 giving 5.
        assertAck(0x207F, 0x207E, (byte) 0, (byte) 0, (byte) 0, (byte) 5);
        assertEquals(5, DeviceSettings.getLocationId());
        assertAck(0x2042, 0x2041, "Store 1".getBytes("UTF-8"));
        assertAck(0x2044, 0x2043, "Shelf".getBytes("UTF-8"));
        // 200 bytes take the 0x81 n length form
        String longName = String.join("", Collections.nCopies(20, "Position-"));
        // "Position-" is 9 bytes, so the name is 20 * 9 = 180 bytes long.
        assertAck(0x2046, 0x2045, longName.getBytes("UTF-8"));
        assertEquals("Store 1|Shelf|" + longName, DeviceSettings.getLocationName() + "|" + DeviceSettings.getFixtureName() + "|" + DeviceSettings.getPositionName());
        assertAck(0x2048, 0x2047, "KEY-1".getBytes("UTF-8"));
        assertEquals("KEY-1", DeviceSettings.getLocationKey());

        // an unknown command is dropped: the next reply on the connection belongs to the next command
        client.getOutputStream().write(TlvCodec.encode(0x2099, new byte[]{1}));
        // If the unknown 0x2099 had been answered, that reply would be read here instead of 0x2021
        // and the next assertion would fail.
        send(0x2020);
        assertEquals(0x2021, replyType);
        // The status reply is a UTF-8 JSON object reflecting the flags set by the commands above.
        JSONObject status = new JSONObject(new String(replyValue, "UTF-8"));
        assertTrue(status.getBoolean("isArmed") && status.getBoolean("armedMode") && status.getBoolean("soundOn")
                && status.getBoolean("sirenSoundEnabled") && !status.getBoolean("emailSend"));
        // The SMS flag is not set by any command in this test, so it is compared with the state
        // machine's current value instead of a fixed one.
        assertEquals(StateMachineService.isSmsSend(), status.getBoolean("smsSend"));
        assertEquals(1, status.getInt("alarmMode"));

        // The device flag is set first so that the next assertion shows 0x204A cleared it, besides
        // disarming the state machine.
        DeviceSettings.setArm(true);
        assertAck(0x204B, 0x204A);
        assertFalse(StateMachineService.isArmed());
        assertFalse(DeviceSettings.isArm());

        send(0x20AF);
        assertEquals(0x20B0, replyType);
        // The reply holds 13 bytes for each device in the registry.
        assertEquals(13 * DeviceRegistry.getInstance().getDeviceCount(), replyValue.length);
    }

    /** The manager lock arms, locks and sends its alert (caught here by a loopback proxy; nothing leaves). */
    @Test
    public void managerLockSendsItsAlert() throws Exception {
        // The default selector is kept so the finally block can restore it; otherwise later tests
        // would still be routed to the closed proxy socket.
        ProxySelector before = ProxySelector.getDefault();
        // A loopback socket acting as an HTTP proxy; its 10 s accept timeout makes a missing alert
        // attempt fail the test instead of hanging it.
        try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(10000);
            // Every URI is routed to the proxy, so an HTTPS request first sends a CONNECT line to
            // this socket and goes no further.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
            // The test starts disarmed so that locking with value 1 is a change of state.
            StateMachineService.setArmed(false);
            manager(InetAddress.getLoopbackAddress(), "MANAGER00001");
            // handleCommand is called directly with sender, command type, value length and value;
            // the result is the reply bytes, here the 0x2023 acknowledgement.
            assertArrayEquals(TlvCodec.ack(0x2023), service.handleCommand(InetAddress.getLoopbackAddress(), 0x2022, 1, new byte[]{1}));
            assertTrue(StateMachineService.isArmed() && StateMachineService.isDisplayLocked());
            assertAlertTried(proxy);
            // Value 0 unlocks and disarms, and the alert is sent again for that change.
            assertArrayEquals(TlvCodec.ack(0x2023), service.handleCommand(InetAddress.getLoopbackAddress(), 0x2022, 1, new byte[]{0}));
            assertFalse(StateMachineService.isArmed() || StateMachineService.isDisplayLocked());
            assertAlertTried(proxy);
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    // The alert is tried six times; each attempt asks the proxy for a tunnel to the back end.
    private static void assertAlertTried(ServerSocket proxy) throws IOException {
        for (int attempt = 0; attempt < 6; attempt++) {
            // Each attempt's connection is read for its first line and then closed without a
            // reply, so the tunnel is never opened.
            try (Socket s = proxy.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // A CONNECT request line reads "CONNECT host:443 HTTP/1.1", so ":443 " with its
                // trailing space matches the port of an HTTPS target; the line is also the failure
                // message.
                assertTrue(line, line.startsWith("CONNECT ") && line.contains(":443 "));
            }
        }
    }

    /** While a manager of this location reports an older location version, its commands are dropped. */
    @Test
    public void commandsFromAnOutdatedManagerAreDropped() throws Exception {
        InetAddress manager = InetAddress.getByAddress(new byte[]{127, 0, 0, 2});
        Registry.reset();
        // This manager announces location key KEY-1 (0x2049) and location version 1 (0x209B, four
        // bytes big-endian).
        manager(manager, "MANAGER00001", TlvCodec.encode(0x2049, "KEY-1".getBytes("UTF-8")), TlvCodec.encode(0x209B, new byte[]{0, 0, 0, 1}));
        // A manager that announces no location key, used to show that only managers of this
        // location are checked.
        manager(InetAddress.getLoopbackAddress(), "MANAGER00002");
        DeviceSettings.setLocationKey("KEY-1");
        // The device holds version 2 of location KEY-1, so the manager's version 1 is older.
        DeviceSettings.setLocationVer(2);
        try {
            // An empty reply means the command was dropped with no answer.
            assertEquals(0, service.handleCommand(manager, 0x2017, 1, new byte[]{1}).length);
            // The manager without a location key is answered even while the other one is outdated.
            assertArrayEquals(TlvCodec.ack(0x2018), service.handleCommand(InetAddress.getLoopbackAddress(), 0x2017, 1, new byte[]{1}));
            DeviceSettings.setLocationVer(1);
            // Once the device's version equals the manager's, the same command is acknowledged.
            assertArrayEquals(TlvCodec.ack(0x2018), service.handleCommand(manager, 0x2017, 1, new byte[]{1}));
        } finally {
            // The settings version and the registry are restored even when an assertion fails,
            // since both are shared with the other tests.
            DeviceSettings.setLocationVer(0);
            Registry.reset();
        }
    }

    /** Only a manager heard on the network changes the device; anyone may ask for its status. */
    @Test
    public void commandsFromAnUnknownSenderAreDropped() throws Exception {
        // With an empty registry, no sender is a known manager.
        Registry.reset();
        StateMachineService.setArmed(true);
        // Disarm (0x204A) from an unknown sender gets an empty reply and leaves the device armed.
        assertEquals(0, service.handleCommand(InetAddress.getLoopbackAddress(), 0x204A, 0, new byte[0]).length);
        assertTrue(StateMachineService.isArmed());
        // The reply starts with the record type in two bytes, so byte 1 is the low byte 0x21 of
        // the status answer type 0x2021.
        assertEquals(0x21, service.handleCommand(InetAddress.getLoopbackAddress(), 0x2020, 0, new byte[0])[1]);
    }

    /** Gives the next test a registry of its own. */
    private static class Registry extends DeviceRegistry {
        static void reset() {
            // DeviceRegistry's instance field is reachable here only through a subclass, since it
            // lives in another package; nulling it drops the registry built so far.
            instance = null;
        }
    }

    /**
     * Joins the parts in order; with no parts the result is an empty array.
     */
    private static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
