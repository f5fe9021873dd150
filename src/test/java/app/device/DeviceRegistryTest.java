/*
 * Robolectric tests of DeviceRegistry, fed with announce packets built here and parsed by TlvCodec
 * into UDPReceiverService's handler. They check that peers are counted per role, keyed by address
 * and followed when they move. They also check that peers are polled by their links, listed by
 * TCPCommandService, and dropped by the state machine's tick once silent. A further test times how
 * quickly UDPReceiverService shuts down its receiver.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.display4.services.TCPCommandService;
import net.pelrevex.display4.services.TCPCommandServiceTest;
import net.pelrevex.display4.services.UDPReceiverService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistryTest {

    private ServerSocket server;

    @Before
    public void freshRegistry() {
        // The singleton is static. Nulling it makes getInstance build an empty registry, so no
        // peers carry over from an earlier test.
        DeviceRegistry.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
        // Stops every link's threads so none keeps polling after the test.
        for (DeviceLink link : DeviceRegistry.getInstance().byAddress.values()) link.stop();
        DeviceRegistry.instance = null;
    }

    /**
     * Wraps five records in one 0x1001 record. The assertions read role, id, model and name back
     * from them, and the flags byte is passed through as given.
     */
    private static byte[] announce(int role, String id, String name, int flags) throws Exception {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        records.write(TlvCodec.encode(0x2002, new byte[]{(byte) role}));
        records.write(TlvCodec.encode(0x200D, id.getBytes("UTF-8")));
        records.write(TlvCodec.encode(0x200E, "Model X".getBytes("UTF-8")));
        records.write(TlvCodec.encode(0x2049, name.getBytes("UTF-8")));
        records.write(TlvCodec.encode(0x201F, new byte[]{(byte) flags}));
        return TlvCodec.encode(0x1001, records.toByteArray());
    }

    private static void receive(String from, byte[] packet) throws Exception {
        // Parses the packet as if it came from the given address, starting at offset 0 and using
        // its full length.
        TlvCodec.parse(InetAddress.getByName(from), packet, packet.length, 0, UDPReceiverService.handler);
    }

    @Test
    public void peersAreRegisteredByRolePolledAndDroppedOnceExpired() throws Exception {
        TCPCommandService commands = Robolectric.buildService(TCPCommandService.class).get();
        // A real command server on port 22333 for the display's link to poll. It is closed in
        // tearDown.
        server = TCPCommandServiceTest.serve(commands, 22333);
        DeviceRegistry registry = DeviceRegistry.getInstance();

        receive("127.0.0.1", announce(1, "DISPLAY00001", "KEY-1", 0x10));
        receive("127.0.0.2", announce(5, "MANAGER00001", "KEY-1", 0x01));
        receive("127.0.0.3", announce(8, "SPECIAL00001", "", 0x01));
        // Roles 1, 5 and 8 land in the device, sensor and special counts, one each. The repeated
        // display updates its single entry and takes the new name KEY-2.
        receive("127.0.0.1", announce(1, "DISPLAY00001", "KEY-2", 0x10)); // the same display again
        assertEquals(1, registry.getDeviceCount());
        assertEquals(1, registry.getSensorCount());
        assertEquals(1, registry.getSpecialCount());

        DeviceLink display = registry.getByAddress(InetAddress.getByName("127.0.0.1"));
        assertEquals(1, display.getRole());
        assertEquals("DISPLAY00001", display.getMacAddress());
        assertEquals("KEY-2", display.getName());
        assertEquals("Model X", display.model);

        // the display's link polls our command port with 20 AF 00 and takes the 0x20B0 list as its ack
        long until = System.currentTimeMillis() + 5000;
        while (display.lastAckTime == 0 && System.currentTimeMillis() < until) Thread.sleep(50);
        // The loop above waits in 50 ms steps, for at most 5 s, until the first ack. A freshly
        // acked link must not count as stale.
        assertFalse(display.isAckStale());
        // one 13-byte entry: the id, then ping stale (2; no ping was needed yet) and "muted" (8, its 0x10 bit)
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // Expected reply: bytes 20 B0, a length byte of 13, the 12-byte id, then one status byte
        // of 2 | 8 = 10.
        list.write(new byte[]{0x20, (byte) 0xB0, 13});
        list.write("DISPLAY00001".getBytes("UTF-8"));
        list.write(2 | 8);
        // Asked from an address that is no peer, with command 0x20AF and an empty payload.
        assertArrayEquals(list.toByteArray(), commands.handleCommand(InetAddress.getByName("127.0.0.9"), 0x20AF, 0, new byte[0]));

        // a manager that moves to another address keeps its one running link, now under the new address
        DeviceLink manager = registry.getByAddress(InetAddress.getByName("127.0.0.2"));
        receive("127.0.0.4", announce(5, "MANAGER00001", "KEY-1", 0x01));
        // == checks that it is the same object, so no second link was made.
        assertTrue(manager == registry.getByAddress(InetAddress.getByName("127.0.0.4")));
        assertEquals(InetAddress.getByName("127.0.0.4"), manager.getAddress());
        assertTrue(manager.connectRunning && manager.pingRunning);
        assertEquals(3, registry.byAddress.size());

        // the state machine's tick drops peers gone silent for 30 s; while a manager is around the app is busy
        ServiceController<StateMachineService> stateMachine = Robolectric.buildService(StateMachineService.class).create();
        try {
            // Advancing the main looper by one second lets the state machine's tick run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Not enabled while a manager is registered.
            assertFalse(TheApp.isEnabled());
            for (DeviceLink link : registry.byAddress.values()) {
                link.stop();
                link.connectThread.join(10000);
                link.pingThread.join(10000);
                // The threads are stopped and joined first so they cannot refresh these times. 40
                // s back is past the 30 s silence limit.
                link.lastSeenTime = link.lastAckTime = link.lastPingTime = System.currentTimeMillis() - 40000;
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(0, registry.getDeviceCount() + registry.getSensorCount() + registry.getSpecialCount());
            assertTrue(registry.byAddress.isEmpty());
            // With the manager dropped, the app is enabled again.
            assertTrue(TheApp.isEnabled());
        } finally {
            stateMachine.destroy();
        }
    }

    /** Stopping the receiver ends its thread at once, also while it waits for a packet. */
    @Test
    public void theReceiverStopsAtOnceWhileItWaitsForAPacket() throws Exception {
        // Creating and starting the service with flags 0 and start id 1 brings up its receiver
        // thread, which the field read below reaches by reflection.
        ServiceController<UDPReceiverService> receiver = Robolectric.buildService(UDPReceiverService.class).create().startCommand(0, 1);
        java.lang.reflect.Field thread = UDPReceiverService.class.getDeclaredField("receiverThread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).interrupt(); // instead of its first 10 s wait
        // Half a second for the interrupted thread to reach its blocking wait for a packet.
        Thread.sleep(500);
        long before = System.nanoTime();
        receiver.destroy();
        long ms = (System.nanoTime() - before) / 1000000;
        // Allows 3 s. The elapsed ms appear in the failure message.
        assertTrue(ms + " ms", ms < 3000);
    }

    @Test
    public void displayThatMovesIsFoundUnderItsNewAddressOnly() throws Exception {
        DeviceRegistry registry = DeviceRegistry.getInstance();
        receive("127.0.0.1", announce(1, "DISPLAY00001", "KEY-1", 0x10));
        DeviceLink display = registry.getByAddress(InetAddress.getByName("127.0.0.1"));
        receive("127.0.0.5", announce(1, "DISPLAY00001", "KEY-1", 0x10));
        // The link keeps its identity when announced from 127.0.0.5.
        assertTrue(display == registry.getByAddress(InetAddress.getByName("127.0.0.5")));
        // Only one key, so the first address no longer finds the display.
        assertEquals(1, registry.byAddress.size());
    }
}
