/*
 * Checks the announce datagram that UDPBroadcastService sends: one 0x1001 record whose value holds
 * the device's records in a fixed order. Before sending, the test sets the location key, records
 * activity and feeds a charging battery intent to SensorService, so several records have known
 * values. It then parses the outer record, checks that its length takes the two-byte form, parses
 * the inner records and checks the role, address, id, location key, mode and status flags and
 * battery status. The service is started through Robolectric and destroyed in the finally block.
 */
package net.pelrevex.display4.services;

import android.content.Intent;
import android.os.BatteryManager;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.device.DeviceSettings;
import app.device.TlvCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UDPBroadcastServiceTest {

    @Test
    public void theAnnounceIsOneContainerOfTheDeviceRecords() throws Exception {
        // The service's own loop may only pick the loopback interface, which has no broadcast
        // address, so no broadcast reaches a real interface; the packet is sent to 127.0.0.1 below.
        TCPPingService.gatewayInterface = "lo";
        ServiceController<UDPBroadcastService> controller = Robolectric.buildService(UDPBroadcastService.class).create().startCommand(0, 1);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Bound on loopback at the port the announce is expected on; the 5 s timeout makes a
        // missing packet fail the test instead of hanging it.
        try (DatagramSocket peer = new DatagramSocket(22333, loopback)) {
            peer.setSoTimeout(5000);
            DeviceSettings.setLocationKey("KEY-1");
            UDPBroadcastService.recordActivity();
            // The battery receiver is called directly with a charging intent so that the 0x2007
            // record has a known status.
            SensorService.batteryReceiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
            UDPBroadcastService.sendPacket(loopback, loopback, "DISPLAY00001".getBytes("UTF-8"));

            DatagramPacket datagram = new DatagramPacket(new byte[1024], 1024);
            peer.receive(datagram);
            List<Integer> outer = new ArrayList<>();
            ByteArrayOutputStream container = new ByteArrayOutputStream();
            // The outer parse collects every top-level type and joins their values, so a second
            // top-level record would show up in outer and in the joined bytes.
            TlvCodec.parse(datagram.getAddress(), datagram.getData(), datagram.getLength(), 0, (from, type, len, value) -> {
                outer.add(type);
                container.write(value, 0, len);
            });
            assertEquals(Arrays.asList(0x1001), outer);
            byte[] records = container.toByteArray();
            // Byte 2 follows the two type bytes; 0x82 announces two length bytes after it, the
            // form a value over 255 bytes needs, where 0x81 takes one.
            assertEquals(0x82, datagram.getData()[2] & 0xFF); // more than 255 bytes of records

            List<Integer> types = new ArrayList<>();
            List<byte[]> values = new ArrayList<>();
            TlvCodec.parse(loopback, records, records.length, 1, (from, type, len, value) -> {
                types.add(type);
                values.add(value);
            });
            // The order is fixed, and the index lookups below rely on it: index 1 is 0x2002, 2 is
            // 0x2003, 5 is 0x200D, 12 is 0x2049, 18 is 0x206D and 19 is 0x206E.
            assertEquals(Arrays.asList(0x2001, 0x2002, 0x2003, 0x200C, 0x2010, 0x200D, 0x200E, 0x200F, 0x2011, 0x2014,
                    0x2015, 0x2016, 0x2049, 0x20BC, 0x2056, 0x2057, 0x2012, 0x2013, 0x206D, 0x206E, 0x206F, 0x2079, 0x201F, 0x20CB,
                    0x2058, 0x2004, 0x2005, 0x2006, 0x2007, 0x2009, 0x200A, 0x2008, 0x200B, 0x204C, 0x20BD, 0x20BE, 0x20BF,
                    0x20CA), types);
            assertArrayEquals(new byte[]{1}, values.get(1)); // role 1, a display
            assertArrayEquals(loopback.getAddress(), values.get(2));
            assertEquals("DISPLAY00001", new String(values.get(5), "UTF-8"));
            assertEquals("KEY-1", new String(values.get(12), "UTF-8"));
            assertArrayEquals(new byte[]{2}, values.get(18)); // the mode flag
            assertArrayEquals(new byte[]{1}, values.get(19)); // the status flag
            // The battery status is looked up by type and sent as four bytes with the status in
            // the lowest one.
            assertArrayEquals(new byte[]{0, 0, 0, BatteryManager.BATTERY_STATUS_CHARGING}, values.get(types.indexOf(0x2007)));
        } finally {
            // Destroying the service stops it even when an assertion fails.
            controller.destroy();
        }
    }
}
