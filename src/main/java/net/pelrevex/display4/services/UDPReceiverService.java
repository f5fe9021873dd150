/*
 * Listens on UDP port 22333 for type-length-value datagrams from peers and applies the values
 * addressed to this device. onStartCommand may take wake, Wi-Fi and multicast locks, binds the
 * socket and starts run(). After a 10 s delay, run() receives datagrams, drops those from
 * addresses listed in UDPBroadcastService.localAddresses, and passes the rest to TlvCodec.parse
 * with the static handler. The handler keeps one DeviceLink per sender in DeviceRegistry and, when
 * that link's MAC address matches this device's identifier, records channel, volume, brightness
 * and name. onDestroy closes the socket to end the thread, then releases the locks.
 */
package net.pelrevex.display4.services;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import app.device.DeviceLink;
import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import app.device.TlvCodec;

import net.pelrevex.display4.activities.SetupWizActivity;

import app.device2.DeviceUtils;

public class UDPReceiverService extends Service implements Runnable
{

    private static Thread receiverThread = null;

    private static DatagramSocket socket = null;

    private static volatile boolean running = false;

    private static PowerManager.WakeLock wakeLock = null;

    private static WifiManager.WifiLock wifiLock = null;

    private static WifiManager.MulticastLock multicastLock = null;

    /**
     * Cached identifier, refreshed from DeviceSettings by the handler whenever it is empty or
     * differs.
     */
    private static String scid = "";

    static String setPeerName(String name)
    {
        peerName = name; return name;
    }

    /**
     * These static fields hold the last applied values, which the handler compares against to
     * ignore unchanged packets.
     */
    private static int channel = 0;

    private static int volume = 0;

    private static int brightness = 0;

    private static String peerName = "";

    private static void notifyPeerChanged()
    {
    }

    public static final TlvCodec.TlvCallback handler = new TlvCodec.TlvCallback()
    {

        @Override
        public void onPacket(InetAddress addr, int type, int len, byte[] data)
        {
            try
            {
                // Only a non-empty outer 0x1001 element is processed. A 0x1002 element only marks
                // the registry updated, and every other type is ignored.
                if ( ( type != 0x1001 ) || ( len <= 0 ) || ( data == null ) )
                {
                    if ( type == 0x1002 )
                    {
                        DeviceRegistry.getInstance().markUpdated();
                    }

                    return;
                }

                DeviceLink link = DeviceRegistry.getInstance().getByAddress(addr);

                // For a new sender, the data is delivered to the fresh link before the link is
                // registered under its address.
                if ( link == null )
                {
                    link = new DeviceLink(addr);

                    DeviceRegistry.getInstance().deliverTlv(addr, data, len, link);

                    DeviceRegistry.getInstance().register(addr, link);
                }
                else
                {
                    // A known link has its name cleared before delivery, so an earlier name is not
                    // compared below unless this delivery sets it again.
                    link.clearName();

                    DeviceRegistry.getInstance().deliverTlv(addr, data, len, link);
                }

                String currentScid = DeviceSettings.getScid();

                if ( ( scid == null ) || ( scid.isEmpty() ) || ( !currentScid.equals(scid) ) )
                {
                    scid = currentScid;
                }

                // Only packets addressed to this device are applied
                if ( !scid.equalsIgnoreCase(link.getMacAddress()) )
                {
                    return;
                }

                int newChannel = link.getChannel();
                int newVolume = link.getVolume();
                int newBrightness = link.getBrightness();

                String name = link.getName();

                // An identical packet is ignored only when a location is configured or the name is
                // empty. With a non-empty name and no location configured, every identical packet
                // is applied again.
                if ( name.equals(peerName) && ( channel == newChannel ) && ( volume == newVolume ) && ( brightness == newBrightness ) )
                {
                    if ( DeviceSettings.isLocationConfigured() || name.isEmpty() )
                    {
                        return;
                    }
                }

                channel = newChannel;

                volume = newVolume;

                brightness = newBrightness;

                setPeerName(name);

                if ( !name.isEmpty() )
                {
                    notifyPeerChanged();
                }
                else
                {
                    // An empty peer name clears all four fixture and position settings, which
                    // UDPBroadcastService then sends as zero-length elements.
                    DeviceSettings.setFixtureCode("");

                    DeviceSettings.setFixtureName("");

                    DeviceSettings.setPositionCode("");

                    DeviceSettings.setPositionName("");
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        running = false;

        if ( receiverThread != null )
        {
            try
            {
                receiverThread.interrupt();

                // a blocked receive ends only when its socket is closed (closed again below)
                if ( socket != null )
                {
                    socket.close();
                }

                receiverThread.join();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            receiverThread = null;
        }

        if ( socket != null )
        {
            try
            {
                socket.close();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            socket = null;
        }

        // The lock objects are released but kept, so a later onStartCommand reuses them and
        // reacquires any that are not held.
        if ( multicastLock != null )
        {
            try
            {
                multicastLock.release();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        if ( wifiLock != null )
        {
            try
            {
                wifiLock.release();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        if ( wakeLock != null )
        {
            try
            {
                wakeLock.release();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // This guard tests the thread rather than running; onDestroy nulls the thread, which lets
        // a later start create a new one.
        if ( receiverThread != null )
        {
            return START_STICKY;
        }

        running = true;

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);

        PowerManager pm = (PowerManager)getSystemService(Service.POWER_SERVICE);

        // Locks are taken only before Android 6, or when battery optimisation is ignored for this
        // app.
        if ( ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) || SetupWizActivity.isBatteryOptimizationIgnored(this) )
        {
            try
            {
                if ( wakeLock == null )
                {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "example_displayds_wakelock");
                }

                if ( !wakeLock.isHeld() )
                {
                    wakeLock.acquire();
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                if ( wifiLock == null )
                {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "example_displayds_lock");
                }

                if ( !wifiLock.isHeld() )
                {
                    wifiLock.acquire();
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            try
            {
                if ( multicastLock == null )
                {
                    multicastLock = wifiManager.createMulticastLock("example_displayds_multicast");
                }

                if ( !multicastLock.isHeld() )
                {
                    multicastLock.acquire();
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }

        try
        {
            // If binding fails, socket stays null. run() then fails on every receive and tries to
            // rebind after 15 failures.
            socket = new DatagramSocket(22333);

            socket.setBroadcast(true);

            socket.setReuseAddress(true);

            // With no traffic, each receive times out after 10 s and counts as a failure. The
            // sixteenth timeout, about 160 s in, triggers a rebind.
            socket.setSoTimeout(10000);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            receiverThread = new Thread(this);

            receiverThread.start();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    @Override
    public void run()
    {
        int failures = 0;

        // Datagrams longer than 1024 bytes are truncated to this buffer.
        byte[] data = new byte[1024];

        DatagramPacket datagram = new DatagramPacket(data, data.length);

        DeviceUtils.SetupHelper.sleep(10000L);

        while ( running )
        {
            try
            {
                // receive shrinks the packet length to the last datagram, so it is restored before
                // every call.
                datagram.setLength(data.length);

                socket.receive(datagram);

                failures = 0;
            }
            catch ( Exception e )
            {
                // After repeated failures the socket is bound again
                if ( ++failures > 15 )
                {
                    try
                    {
                        socket.close();
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }

                    try
                    {
                        socket = new DatagramSocket(22333);

                        socket.setBroadcast(true);

                        socket.setReuseAddress(true);

                        socket.setSoTimeout(10000);
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }

                    failures = 0;
                }
                else if ( failures % 3 == 0 )
                {
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch ( InterruptedException ex )
                    {
                    }
                }

                continue;
            }

            try
            {
                // Skip packets sent by this device itself
                if ( UDPBroadcastService.localAddresses.containsKey(datagram.getAddress()) )
                {
                    continue;
                }

                try
                {
                    // Only the received length is parsed, starting at offset 0, and a parse error
                    // affects only this datagram.
                    TlvCodec.parse(datagram.getAddress(), datagram.getData(), datagram.getLength(), 0, handler);
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            catch ( Exception e )
            {
                // Counts as one failed receive
                failures = 1;
            }
        }
    }

}
