/*
 * Checks that the ping service, once started, reports the interface and gateway of the first
 * default route in /proc/net/route, by reading that file itself and comparing. The service writes
 * its findings to static fields from its own thread, so the test polls them for up to 5 s.
 */
package net.pelrevex.display4.services;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TCPPingServiceTest {

    /** The service only reads the route table; nothing is sent to the gateway. */
    @Test
    public void findsTheDefaultRouteInTheRouteTable() throws Exception {
        // what the table says: the first default route (destination 0) with its interface and
        // its gateway, written as little-endian hex
        String iface = null;
        InetAddress gateway = null;
        for (String line : Files.readAllLines(Paths.get("/proc/net/route"))) {
            String[] f = line.trim().split("\\s+");
            // A default route row has destination all zeros and an 8-hex-digit gateway; the header
            // row fails the first test because its second column is "Destination".
            if (f.length > 3 && f[1].matches("0+") && f[2].matches("[0-9A-Fa-f]{8}")) {
                byte[] b = new byte[4];
                // The hex is little-endian, so it is read backwards: "0101A8C0" gives C0 A8 01 01,
                // which is 192.168.1.1.
                for (int i = 0; i < 4; i++) b[3 - i] = (byte) Integer.parseInt(f[2].substring(2 * i, 2 * i + 2), 16);
                iface = f[0];
                gateway = InetAddress.getByAddress(b);
                break;
            }
        }

        // A value the service never writes, so the poll below can tell when the service has run
        // its lookup.
        TCPPingService.gatewayInterface = "unset";
        ServiceController<TCPPingService> controller = Robolectric.buildService(TCPPingService.class).create().startCommand(0, 1);
        try {
            long until = System.currentTimeMillis() + 5000;
            while ("unset".equals(TCPPingService.gatewayInterface) && System.currentTimeMillis() < until) Thread.sleep(20);
            // Both expected values stay null when the table has no default route.
            assertEquals(iface, TCPPingService.gatewayInterface);
            assertEquals(gateway, TCPPingService.gatewayAddress);
            // The ICMP check is enabled exactly when a gateway was found.
            assertEquals(gateway != null, StateMachineService.isIcmpCheckEnabled());
        } finally {
            controller.destroy();
        }
    }
}
