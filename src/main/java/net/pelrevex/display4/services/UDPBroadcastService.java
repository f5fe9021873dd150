/*
 * Periodically broadcasts a UDP status datagram describing this device on each interface address
 * that has a broadcast address. onStartCommand opens a sending socket, caches build and package
 * strings as UTF-8 byte arrays, and starts a thread on run(). After a 10 s delay, run() loops and
 * each round decides whether recent backend and statistics calls let it skip the broadcast.
 * broadcast() derives the identifier once, stamps each usable local address in localAddresses, and
 * calls sendPacket. sendPacket serialises every field as a type-length-value element, wraps them
 * in one outer 0x1001 element and sends it to port 22333.
 */
package net.pelrevex.display4.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.device.DeviceSettings;
import app.device.TlvCodec;

import net.pelrevex.display4.core.TheApp;

import app.device2.DeviceUtils;

/**
 * The class is both the Android service and its own thread body. Most state is static, so it is
 * shared across instances; UDPReceiverService reads localAddresses.
 */
public class UDPBroadcastService extends Service implements Runnable
{

    /**
     * Created in onStartCommand; onDestroy interrupts it, joins it and then clears it.
     */
    private static Thread broadcastThread = null;

    private static WifiManager wifiManager = null;

    /**
     * If creation in onStartCommand fails, this stays null. The send in sendPacket then throws
     * inside its own try, where the exception is caught and printed.
     */
    private static DatagramSocket socket = null;

    /**
     * Instance state filled lazily by broadcast(). While it is null, each round retries the
     * derivation.
     */
    private byte[] ident = null;

    /**
     * These stay empty until onStartCommand fills them, so packets sent before that carry
     * zero-length elements for these fields.
     */
    private static byte[] model = new byte[] { };

    private static byte[] release = new byte[] { };

    private static byte[] manufacturer = new byte[] { };

    private static byte[] product = new byte[] { };

    private static byte[] osName = new byte[] { };

    private static byte[] osVersion = new byte[] { };

    private static byte[] versionCode = new byte[] { };

    private static byte[] versionName = new byte[] { };

    private static byte[] cpuAbi = new byte[] { };

    private static byte[] cpuAbi2 = new byte[] { };

    /**
     * Scratch buffer reused by each sendPacket call, which resets it before writing the inner
     * fields and again before writing the outer wrapper.
     */
    private static ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);

    private static volatile boolean running = false;

    /**
     * Zero means no recent activity. recordActivity sets it, and run() clears it once it is over
     * one minute old or lies in the future.
     */
    private static volatile long lastActivity = 0;

    /**
     * run() reloads this from DeviceSettings.getBroadcastFrequency at the start of every round.
     */
    private int intervalMs = 10000;

    /**
     * Maps each local address that was broadcast from to the time it was last stamped. run()
     * evicts entries older than 10 s, and UDPReceiverService drops datagrams whose sender is still
     * listed.
     */
    public static ConcurrentHashMap<InetAddress, Long> localAddresses = new ConcurrentHashMap<InetAddress, Long>();

    private void broadcast() throws SocketException
    {
        // Once derivation succeeds, this block is skipped for the lifetime of the instance.
        if ( ident == null )
        {
            try
            {
                String scid = DeviceSettings.getScid();

                // Before Android 6 the id is a hex string and is sent as raw bytes
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
                {
                    // A length of 0 leaves ident null. An odd length makes charAt(pos + 1) throw,
                    // which the catch below turns into null.
                    int len = scid.length();

                    if ( len > 0 )
                    {
                        ident = new byte[len / 2];

                        for ( int pos = 0; pos < len; pos += 2 )
                        {
                            // Each pair of hex digits becomes one byte. For example, "0a1B" gives
                            // len 4 and ident {0x0a, 0x1b}.
                            ident[pos / 2] = (byte)((Character.digit(scid.charAt(pos), 16) << 4) + Character.digit(scid.charAt(pos + 1), 16));
                        }
                    }
                }
                else
                {
                    // From Android 6 on, the identifier's UTF-8 bytes are sent unchanged.
                    ident = scid.getBytes("UTF-8");
                }
            }
            catch ( Exception e )
            {
                ident = null;
            }

            // Before Android 6, a missing identifier makes the round send nothing; Wi-Fi is
            // switched on first if it is off. From Android 6 on, a null ident still broadcasts,
            // with a zero-length identifier element.
            if ( ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) && ( ident == null ) && ( wifiManager != null ) )
            {
                if ( !wifiManager.isWifiEnabled() )
                {
                    wifiManager.setWifiEnabled(true);

                    StateMachineService.setPolicyState(true);
                }

                return;
            }
        }

        // A null gateway interface means every interface qualifies; otherwise only the one whose
        // name matches ignoring case.
        String iface = TCPPingService.gatewayInterface;

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

        while ( ( interfaces != null ) && ( interfaces.hasMoreElements() ) )
        {
            NetworkInterface ni = interfaces.nextElement();

            String name = ni.getName();

            if ( ( name != null ) && ( ( iface == null ) || ( name.compareToIgnoreCase(iface) == 0 ) ) )
            {
                for ( InterfaceAddress ifaddr : ni.getInterfaceAddresses() )
                {
                    try
                    {
                        InetAddress addr = ifaddr.getAddress();

                        if ( addr.isLoopbackAddress() )
                        {
                            continue;
                        }

                        // getBroadcast returns null for IPv6 addresses and for interfaces without
                        // broadcast, so those addresses are skipped.
                        InetAddress broadcastAddr = ifaddr.getBroadcast();

                        if ( broadcastAddr == null )
                        {
                            continue;
                        }

                        // The address is stamped before sending, so UDPReceiverService can already
                        // ignore the echo of this packet.
                        localAddresses.put(addr, System.currentTimeMillis());

                        sendPacket(broadcastAddr, addr, ident);
                    }
                    catch ( Exception e )
                    {
                        // A failure on one address is only logged, and the remaining addresses are
                        // still tried.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Each element is a 2-byte big-endian type from DataOutputStream, a length written by
     * TlvCodec.writeLength, then the value bytes. The elements are written in a fixed order.
     */
    protected static void sendPacket(InetAddress addr, InetAddress local, byte[] ident) throws IOException
    {
        buffer.reset();

        DataOutputStream dos = new DataOutputStream(buffer);

        dos.writeShort(0x2001);

        TlvCodec.writeLength(dos, 1);

        dos.writeByte(0x01);

        dos.writeShort(0x2002);

        TlvCodec.writeLength(dos, 1);

        dos.writeByte(0x01);

        // This gives 4 bytes for an IPv4 address and 16 for IPv6, and the length field follows.
        byte[] localBytes = local.getAddress();

        dos.writeShort(0x2003);

        TlvCodec.writeLength(dos, localBytes.length);

        dos.write(localBytes);

        // Trenutno vrijeme i vrijeme rada sistema

        dos.writeShort(0x200c);

        TlvCodec.writeLength(dos, 8);

        dos.writeLong(System.currentTimeMillis());

        // Uptime excludes deep sleep and is independent of wall-clock changes, unlike the
        // timestamp written above.
        long uptime = SystemClock.uptimeMillis();

        dos.writeShort(0x2010);

        TlvCodec.writeLength(dos, 8);

        dos.writeLong(uptime);

        dos.writeShort(0x200d);

        // The identifier element is always present; a null ident only gives it length 0.
        if ( ident == null )
        {
            TlvCodec.writeLength(dos, 0);
        }
        else
        {
            TlvCodec.writeLength(dos, ident.length);

            dos.write(ident);
        }

        // Tekuci hardware (Android)

        dos.writeShort(0x200e);

        TlvCodec.writeLength(dos, model.length);

        dos.write(model);

        dos.writeShort(0x200f);

        TlvCodec.writeLength(dos, release.length);

        dos.write(release);

        dos.writeShort(0x2011);

        TlvCodec.writeLength(dos, manufacturer.length);

        dos.write(manufacturer);

        dos.writeShort(0x2014);

        TlvCodec.writeLength(dos, product.length);

        dos.write(product);

        dos.writeShort(0x2015);

        TlvCodec.writeLength(dos, osName.length);

        dos.write(osName);

        dos.writeShort(0x2016);

        TlvCodec.writeLength(dos, osVersion.length);

        dos.write(osVersion);

        String locationKey = DeviceSettings.getLocationKey();

        // Unlike the fields around it, this element is left out entirely when no location key is
        // set.
        if ( locationKey != null )
        {
            byte[] bytes = locationKey.getBytes("UTF-8");

            dos.writeShort(0x2049);

            TlvCodec.writeLength(dos, bytes.length);

            dos.write(bytes);
        }

        // Empty marker while there was recent activity

        if ( lastActivity > 0 )
        {
            dos.writeShort(0x20bc);

            TlvCodec.writeLength(dos, 0);
        }

        dos.writeShort(0x2056);

        TlvCodec.writeLength(dos, versionName.length);

        dos.write(versionName);

        dos.writeShort(0x2057);

        TlvCodec.writeLength(dos, versionCode.length);

        dos.write(versionCode);

        dos.writeShort(0x2012);

        TlvCodec.writeLength(dos, cpuAbi.length);

        dos.write(cpuAbi);

        dos.writeShort(0x2013);

        TlvCodec.writeLength(dos, cpuAbi2.length);

        dos.write(cpuAbi2);

        // These four helpers append elements whose values do not come from this device's live
        // state, except screen size and orientation.
        writeModeFlag(dos);

        writeStatusFlag(dos);

        writeScreenSize(dos);

        writeOrientation(dos);

        // Statusne zastavice na uredjaju
        // Modne statusne zastavice
        // Alarmne zastavice

        byte statusFlags = 0;

        statusFlags |= ( StateMachineService.isRestrictedMode() ? 0x02 : 0 );

        statusFlags |= ( StateMachineService.isPendingUpdate() ? 0x04 : 0 );

        // This default applies only to the restricted and pending bits, because it runs before the
        // other bits are added. For example, if neither is set and the device is ready, the byte
        // becomes 0x01 | 0x10 = 0x11.
        statusFlags = ( statusFlags == (byte)0 ? (byte)0x01 : statusFlags );

        statusFlags |= ( StateMachineService.isReady() ? 0x10 : 0 );

        statusFlags |= ( StateMachineService.isPaused() ? 0x08 : 0 );

        statusFlags |= ( StateMachineService.isSyncing() ? 0x20 : 0 );

        dos.writeShort(0x201f);

        TlvCodec.writeLength(dos, 1);

        dos.writeByte(statusFlags);

        byte modeFlags = (byte)0x00;

        modeFlags |= ( StateMachineService.isStopped() ? 0x02 : 0 );

        modeFlags |= ( StateMachineService.isPlayingMedia() ? 0x04 : 0 );

        // OR-ing a non-zero value with itself leaves it unchanged, so 0x01 is added only when
        // neither stopped nor playing is set. For example, stopped alone stays 0x02, and neither
        // set plus syncing gives 0x21.
        modeFlags |= ( modeFlags == (byte)0 ? (byte)0x01 : modeFlags );

        modeFlags |= ( StateMachineService.isReady() ? 0x10 : 0 );

        modeFlags |= ( StateMachineService.isPaused() ? 0x08 : 0 );

        modeFlags |= ( StateMachineService.isSyncing() ? 0x20 : 0 );

        dos.writeShort(0x20cb);

        TlvCodec.writeLength(dos, 1);

        dos.writeByte(modeFlags);

        // Alarm bits go into a 4-byte int. The bits used are 0x01 through 0x10 and 0x100.
        int alarmFlags = 0;

        alarmFlags |= ( AlarmService.wifiLost ? 0x0001 : 0x0000 );

        alarmFlags |= ( AlarmService.simRemoved ? 0x0002 : 0x0000 );

        alarmFlags |= ( AlarmService.powerRemoved ? 0x0004 : 0x0000 );

        alarmFlags |= ( AlarmService.headphonesRemoved ? 0x0008 : 0x0000);

        alarmFlags |= ( AlarmService.isAlarmTriggered() ? 0x0010 : 0x0000 );

        alarmFlags |= ( AlarmService.smartPowerRemoved ? 0x0100 : 0x0000 );

        dos.writeShort(0x2058);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(alarmFlags);

        // Battery level

        dos.writeShort(0x2004);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(SensorService.getBatteryLevel());

        dos.writeShort(0x2005);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(SensorService.getBatteryScale());

        dos.writeShort(0x2006);

        TlvCodec.writeLength(dos, 1);

        // writeBoolean writes a single byte, 1 or 0, which matches the declared length of 1.
        dos.writeBoolean(SensorService.isBatteryPresent());

        dos.writeShort(0x2007);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(SensorService.getBatteryStatus());

        // Trenutna temperatura baterije

        dos.writeShort(0x2009);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(SensorService.getBatteryTemperature());

        // Tekuci naponski nivo baterije

        dos.writeShort(0x200a);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(SensorService.getBatteryVoltage());

        dos.writeShort(0x2008);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(SensorService.getBatteryPlugged());

        // Tekuca tehnologija baterije

        byte[] tech = SensorService.getBatteryTechnology().getBytes("UTF-8");

        dos.writeShort(0x200b);

        TlvCodec.writeLength(dos, tech.length);

        dos.write(tech);

        dos.writeShort(0x204c);

        TlvCodec.writeLength(dos, 4);

        dos.writeInt(SensorService.getWifiRssi());

        dos.writeShort(0x20bd);

        // getBytes() without a charset uses the platform default, which on Android is UTF-8.
        TlvCodec.writeLength(dos, DeviceSettings.getFixtureName().getBytes().length);

        dos.write(DeviceSettings.getFixtureName().getBytes());

        dos.writeShort(0x20be);

        TlvCodec.writeLength(dos, DeviceSettings.getFixtureCode().getBytes().length);

        dos.write(DeviceSettings.getFixtureCode().getBytes());

        dos.writeShort(0x20bf);

        TlvCodec.writeLength(dos, DeviceSettings.getPositionName().getBytes().length);

        dos.write(DeviceSettings.getPositionName().getBytes());

        dos.writeShort(0x20ca);

        TlvCodec.writeLength(dos, DeviceSettings.getPositionCode().getBytes().length);

        dos.write(DeviceSettings.getPositionCode().getBytes());

        // Wrap everything written so far into one outer element

        byte[] payload = buffer.toByteArray();

        // The same stream is reused: after the reset it writes the outer header first, then the
        // inner bytes copied out above.
        buffer.reset();

        dos.writeShort(0x1001);

        TlvCodec.writeLength(dos, payload.length);

        dos.write(payload);

        // The datagram holds a 2-byte outer type, its length and the whole inner payload.
        byte[] packet = buffer.toByteArray();

        // Closing a ByteArrayOutputStream has no effect, so the static buffer remains usable for
        // the next call.
        dos.close();

        try
        {
            // This is the port UDPReceiverService binds.
            DatagramPacket datagram = new DatagramPacket(packet, packet.length, addr, 22333);

            socket.send(datagram);
        }
        catch ( Exception e )
        {
            // Send failures are only logged, so broadcast() carries on with the next address.
            e.printStackTrace();
        }
    }

    /**
     * For up to one minute afterwards, run() never skips a round, and each packet carries the
     * empty activity marker.
     */
    public static void recordActivity()
    {
        lastActivity = System.currentTimeMillis();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Clearing the flag first makes the loop end after the interrupt wakes its sleep. join
        // then waits for any round in progress.
        running = false;

        if ( broadcastThread != null )
        {
            try
            {
                broadcastThread.interrupt();

                broadcastThread.join();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

            broadcastThread = null;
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

            // Nulling the socket after closing it means a later onStartCommand creates a fresh
            // one.
            socket = null;
        }

        wifiManager = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // The running flag keeps repeated start commands from launching a second broadcast thread.
        if ( running )
        {
            return START_STICKY;
        }

        running = true;

        try
        {
            // If this fails, wifiManager stays null and broadcast() skips the step that enables
            // Wi-Fi.
            wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            socket = new DatagramSocket();

            socket.setBroadcast(true);

            // The timeout affects only receives; this socket is used solely for sending.
            socket.setSoTimeout(1000);
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        try
        {
            model = Build.MODEL.getBytes("UTF-8");

            release = Build.VERSION.RELEASE.getBytes("UTF-8");

            manufacturer = Build.MANUFACTURER.getBytes("UTF-8");

            product = Build.PRODUCT.getBytes("UTF-8");

            // System.getProperty can return null. The resulting exception stops filling at that
            // point, and later fields keep their earlier values.
            osName = System.getProperty("os.name").getBytes("UTF-8");

            osVersion = System.getProperty("os.version").getBytes("UTF-8");

            cpuAbi = Build.CPU_ABI.getBytes("UTF-8");

            cpuAbi2 = Build.CPU_ABI2.getBytes("UTF-8");

            PackageInfo packageInfo = TheApp.getInstance().getPackageManager().getPackageInfo(TheApp.getInstance().getPackageName(), 0);

            // The integer version code is sent as decimal text, for example 42 becomes "42".
            versionCode = String.format("%d", packageInfo.versionCode).getBytes("UTF-8");

            versionName = packageInfo.versionName.getBytes("UTF-8");
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        broadcastThread = new Thread(this);

        broadcastThread.start();

        return START_STICKY;
    }

    @Override
    public void run()
    {
        // The first round waits 10 s after start.
        DeviceUtils.SetupHelper.sleep(10000L);

        while ( running )
        {
            long now = System.currentTimeMillis();

            intervalMs = DeviceSettings.getBroadcastFrequency();

            // Activity is forgotten once it is over 60,000 ms old, or if the clock has moved back
            // past it.
            if ( ( lastActivity != 0 ) && ( ( lastActivity > now ) || ( now - lastActivity > ( 1 * 60 * 1000 ) ) ) )
            {
                lastActivity = 0;
            }

            // The broadcast is skipped only while backend and statistics calls are recent and there was no recent activity

            boolean suppress = TheApp.isEnabled() && !DeviceSettings.isDebugMode() && ( intervalMs >= 1000 );

            // Skipping is possible only when the app is enabled, debug mode is off and the
            // interval is at least 1000 ms. Each test below can only turn skipping off.
            if ( suppress && StateMachineService.isEnabled() )
            {
                // The window is the backend call frequency in minutes minus two minutes. For
                // example, a frequency of 5 gives 300,000 - 120,000 = 180,000 ms: a backend call 2
                // minutes ago keeps the skip, while one 4 minutes ago or a timestamp of 0 forces a
                // broadcast.
                suppress &= ( DeviceSettings.getTimeBackendCall() != 0 ) && ( ( now - DeviceSettings.getTimeBackendCall() ) <= ( ( DeviceSettings.getApiFreqWt() * 60 * 1000 ) - ( 2 * 60 * 1000 ) ) );
            }

            else if ( suppress )
            {
                suppress &= ( DeviceSettings.getTimeBackendCall() != 0 ) && ( ( now - DeviceSettings.getTimeBackendCall() ) <= ( ( DeviceSettings.getApiFreqOutWt() * 60 * 1000 ) - ( 2 * 60 * 1000 ) ) );
            }

            if ( suppress )
            {
                // The statistics window is 24 hours minus 2 minutes, that is 86,280,000 ms; a
                // timestamp of 0 also forces a broadcast.
                suppress &= ( DeviceSettings.getTimeStatisticsCall() != 0 ) && ( ( now - DeviceSettings.getTimeStatisticsCall() ) <= ( ( ( 24 * 60 * 60 ) - 120 ) * 1000 ) );
            }

            if ( suppress && ( lastActivity > 0 ) )
            {
                suppress = false;
            }

            if ( !suppress )
            {
                try
                {
                    broadcast();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }

            // the addresses were just stamped by broadcast(), after the earlier now
            now = System.currentTimeMillis();

            // ConcurrentHashMap iteration tolerates removal during the loop. Entries older than
            // 10,000 ms, or stamped in the future, are evicted.
            for ( Map.Entry<InetAddress, Long> entry : localAddresses.entrySet() )
            {
                if ( ( now < entry.getValue() ) || ( now - entry.getValue() > 10000 ) )
                {
                    localAddresses.remove(entry.getKey());
                }
            }

            try
            {
                // An interval under 1000 ms is used as is. Otherwise the full interval applies
                // only while the app is enabled; when it is disabled, the loop polls every second.
                if ( intervalMs < 1000 )
                {
                    Thread.sleep(intervalMs);
                }
                else
                {
                    Thread.sleep(TheApp.isEnabled() ? intervalMs : 1000);
                }
            }
            catch ( InterruptedException e )
            {
                // Nista
            }
        }
    }

    /**
     * For example, a 1920 by 1080 screen is sent as "1920x1080". Locale.US keeps the digits ASCII.
     */
    private static void writeScreenSize(DataOutputStream dos) throws IOException
    {
        Point size = DeviceUtils.AppHelper.getScreenSize(TheApp.getInstance());

        int width = size.x;
        int height = size.y;

        byte[] bytes = String.format(Locale.US, "%dx%d", width, height).getBytes("UTF-8");

        dos.writeShort(0x206f);

        TlvCodec.writeLength(dos, bytes.length);

        dos.write(bytes);
    }

    private static void writeStatusFlag(DataOutputStream dos) throws IOException
    {
        dos.writeShort(0x206e);

        TlvCodec.writeLength(dos, 1);

        // This element always carries the value 0x01.
        dos.writeByte( 0x01 | 0x00 );
    }

    private static void writeModeFlag(DataOutputStream dos) throws IOException
    {
        dos.writeShort(0x206d);

        TlvCodec.writeLength(dos, 1);

        // This element always carries the value 0x02.
        dos.writeByte( 0x02 );
    }

    private static void writeOrientation(DataOutputStream dos) throws IOException
    {
        dos.writeShort(0x2079);

        TlvCodec.writeLength(dos, 1);

        // Portrait is sent as 0x02. Any other orientation, including undefined, is sent as 0x01.
        dos.writeByte(TheApp.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0x02 : 0x01);
    }

}
