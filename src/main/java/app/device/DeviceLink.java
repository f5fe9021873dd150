/*
 * Tracks the state of one network device and keeps a background connection to it. Decoded
 * type-length-value packets arrive through onPacket, which fills the descriptive fields and
 * refreshes lastSeenTime. start launches two threads that share this object's volatile fields. The
 * connect thread opens a TCP socket on a port chosen by role, then either polls the device or
 * reads its clock. The ping thread probes reachability while the link looks stale. The stale
 * checks compare lastSeenTime, lastAckTime and lastPingTime against timeouts and latch their flags
 * until the matching touch method or onPacket clears them.
 */
package app.device;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

/**
 * Holds the network connection details for a device (if online and discovered)
 */
public class DeviceLink implements TlvCodec.TlvCallback {
    /**
     * Used by the ping, ack and status stale checks when long timeouts are off and boosted is
     * false.
     */
    protected final long fallbackTimeoutMs = 4000;
    /**
     * Set by every packet that onPacket recognises. Its starting value of zero makes every status
     * check report stale until the first packet, because now minus zero exceeds any timeout.
     */
    protected volatile long lastSeenTime = 0;
    /**
     * Set by touchAck, which the connect thread calls after a valid poll response or a successful
     * clock read.
     */
    protected volatile long lastAckTime = 0;
    /**
     * Set by touchPing when the ping thread's reachability probe succeeds.
     */
    protected volatile long lastPingTime = 0;
    /**
     * Each of these three flags latches. An is*Stale or isFullyStale call sets it, and only the
     * matching touch method or onPacket clears it.
     */
    protected volatile boolean statusStale = false;
    protected volatile boolean pingStale = false;
    protected volatile boolean ackStale = false;
    /**
     * May start null. onPacket fills it only while it is null, and copyFrom may replace it. The
     * connect thread idles while it is null.
     */
    protected volatile InetAddress address = null;
    protected volatile byte powerState = 0;
    /**
     * Read by the connect thread only when it opens a socket, where it picks both the port and the
     * protocol branch.
     */
    protected volatile byte role = 0;
    protected volatile  byte[] macBytes = null;
    protected volatile int locationVersion = 0;
    protected volatile int channel = 0;
    protected volatile int volume = 0;
    protected volatile int brightness = 0;
    /**
     * Starts true, so the 10000 ms short timeout applies instead of the 4000 ms fallback until a
     * flags packet says otherwise.
     */
    protected volatile boolean boosted = true;
    protected volatile boolean hidden = false;
    protected volatile boolean standby = false;
    protected volatile boolean enabled = false;
    protected volatile boolean muted = true;
    protected volatile boolean pinned = false;
    protected volatile String name = "";
    protected volatile String serialNumber = "";
    protected volatile String model = "";
    protected volatile String firmwareVersion = "n/a";
    protected volatile String hardwareVersion = "n/a";
    /**
     * Used under long timeouts by isStatusStale and isFullyStale.
     */
    protected final long stateTimeoutMs = 15000;
    /**
     * isStatusExpired uses this in normal mode and reconnectTimeoutMs under long timeouts.
     */
    protected final long idleTimeoutMs = 1200;
    protected final long reconnectTimeoutMs = 11000;
    /**
     * Used by isLinkStale in normal mode; longTimeoutMs replaces it under long timeouts.
     */
    protected final long staleTimeoutMs = 1400;
    protected final long longTimeoutMs = 12000;
    protected final long shortTimeoutMs = 10000;
    /**
     * Used by isPingStale and isAckStale under long timeouts.
     */
    protected final long ackTimeoutMs = 15000;
    /**
     * isFullyStale requires the newest of the three timestamps to be older than this, 30000 ms.
     */
    protected final long maxIdleMs = 1000 * 30;
    /**
     * stop clears this flag and pingRunning. Each loop sees the change at its next check, after
     * its current sleep or blocking call.
     */
    protected volatile boolean connectRunning = true;
    /**
     * Set by copyFrom when the address changes. The connect thread consumes it to drop its current
     * socket.
     */
    protected volatile boolean reconnectPending = false;
    protected volatile boolean pingRunning = true;
    /**
     * copyFrom replaces these two objects by reference, so an object here may be shared with
     * another link.
     */
    protected DeviceInfo deviceInfo = new DeviceInfo();
    protected PeerStatus peerStatus = new PeerStatus();
    /**
     * start creates a thread only while its field is null, so repeated start calls launch each
     * thread at most once.
     */
    protected Thread connectThread = null;
    protected Thread pingThread = null;

    public DeviceLink(InetAddress address) {
        this.address = address;
    }

    /**
     * Each setup step has its own try block, so a failed option does not stop the connect attempt.
     * The method returns null if the socket cannot be created or does not connect within 5000 ms.
     * A socket that fails to connect is closed before the method returns.
     */
    private Socket openSocket(InetAddress targetAddress, int port) {
        Socket s = null;
        try {
            s = new Socket();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            // With linger on and a value of 1, close waits up to one second for unsent data.
            s.setSoLinger(true, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A blocking read on this socket throws after 5000 ms instead of hanging, so the
            // connect loop regains control.
            s.setSoTimeout(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SocketAddress socketAddress = new InetSocketAddress(targetAddress, port);
            s.connect(socketAddress, 5000);
        } catch (Exception e) {
            try {
                // The close result does not matter here because null is returned either way.
                s.close();
            } catch (Exception e1) {
            }
            return null;
        }

        return s;
    }

    private void closeSocket(Socket s) {
        try {
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking prevents sign
     * extension. For example, byte -1 gives (0xF0 >> 4) = 15 and 0x0F = 15, so the output is "FF".
     * Null input returns null.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((b & 0x0F)));
        }
        return sb.toString();
    }

    /**
     * The check avoids a volatile write when the flag is already clear.
     */
    public void touchPing() {
        lastPingTime = System.currentTimeMillis();
        if (pingStale) {
            pingStale = false;
        }
    }

    public void touchAck() {
        lastAckTime = System.currentTimeMillis();
        if (ackStale) {
            ackStale = false;
        }
    }

    /**
     * Only the loop flags change here. The threads are not interrupted, and the connect thread
     * closes its own socket after its loop ends.
     */
    public synchronized void stop() {
        connectRunning = false;
        pingRunning = false;
    }

    /**
     * The first branch whose type and exact length match wins. An unmatched type or length returns
     * early and leaves lastSeenTime unchanged. Integer and long fields are read big-endian, the
     * ByteBuffer default, so 4 bytes {0,0,1,0} give 256. Strings are built with the platform
     * default charset.
     */
    @Override
    public void onPacket(InetAddress sourceAddress, int messageType, int dataLen, byte[] data) {
        if ((messageType == 0x2001) && (dataLen == 1)) {
            powerState = data[0];
        } else if ((messageType == 0x2002) && (dataLen == 1)) {
            role = data[0];
        } else if ((messageType == 0x2003) && (dataLen > 0)) {
            // The address is set only while it is unknown. InetAddress.getByAddress accepts 4 or
            // 16 bytes; any other length throws, the exception is printed, and the address stays
            // null.
            if (this.address == null) {
                try {
                    this.address = InetAddress.getByAddress(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ((messageType == 0x200C) && (dataLen == 8)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.timestamp = buffer.getLong();
        } else if ((messageType == 0x200D) && (dataLen > 0)) {
            macBytes = data;
        } else if ((messageType == 0x2004) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag2004 = buffer.getInt();
        } else if ((messageType == 0x2005) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag2005 = buffer.getInt();
        } else if ((messageType == 0x2006) && (dataLen == 1)) {
            peerStatus.tag2006 = (data[0] != 0);
        } else if ((messageType == 0x2007) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag2007 = buffer.getInt();
        } else if ((messageType == 0x2008) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag2008 = buffer.getInt();
        } else if ((messageType == 0x2009) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag2009 = buffer.getInt();
        } else if ((messageType == 0x200A) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag200A = buffer.getInt();
        } else if ((messageType == 0x200B) && (dataLen > 0)) {
            peerStatus.tag200B = new String(data);

        } else if ((messageType == 0x200E) && (dataLen > 0)) {
            model = new String(data);
            peerStatus.model = model;
        } else if ((messageType == 0x200F) && (dataLen > 0)) {
            peerStatus.tag200F = new String(data);
        } else if ((messageType == 0x2010) && (dataLen == 8)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag2010 = buffer.getLong();
        } else if ((messageType == 0x2011) && (dataLen > 0)) {
            serialNumber = new String(data);
            peerStatus.serialNumber = serialNumber;
        } else if ((messageType == 0x2012) && (dataLen > 0)) {
            peerStatus.tag2012 = new String(data);
        } else if ((messageType == 0x2013) && (dataLen > 0)) {
            peerStatus.tag2013 = new String(data);
        } else if ((messageType == 0x2014) && (dataLen > 0)) {
            peerStatus.tag2014 = new String(data);
        } else if ((messageType == 0x2015) && (dataLen > 0)) {
            peerStatus.tag2015 = new String(data);
        } else if ((messageType == 0x2016) && (dataLen > 0)) {
            peerStatus.tag2016 = new String(data);
        } else if ((messageType == 0x201F) && (dataLen == 1)) {
            // Bit 0 is boosted, bit 1 hidden, bit 2 standby, bit 3 enabled, bit 4 muted and bit 5
            // pinned. For example, 0x19 = 16+8+1 sets boosted, enabled and muted and clears the
            // other three.
            boosted = ((data[0] & 0x1) == 0x1);
            hidden = ((data[0] & 0x2) == 0x2);
            standby = ((data[0] & 0x4) == 0x4);
            enabled = ((data[0] & 0x8) == 0x8);
            muted = ((data[0] & 0x10) == 0x10);
            pinned = ((data[0] & 0x20) == 0x20);
        } else if ((messageType == 0x2049) && (dataLen > 0)) {
            name = new String(data);
        } else if ((messageType == 0x2049) && (dataLen == 0)) {
            name = "";
        } else if ((messageType == 0x209B) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            locationVersion = buffer.getInt();
        } else if ((messageType == 0x2011) && (dataLen > 0)) {
            serialNumber = new String(data);
        } else if ((messageType == 0x200E) && (dataLen > 0)) {
            model = new String(data);
        } else if ((messageType == 0x2056) && (dataLen > 0)) {
            firmwareVersion = new String(data);
        } else if ((messageType == 0x2057) && (dataLen > 0)) {
            hardwareVersion = new String(data);
        } else if ((messageType == 0x2200) && (dataLen > 0)) {
            deviceInfo.tag2200 = new String(data);
        } else if ((messageType == 0x2201) && (dataLen == 3)) {
            // Three bytes are joined with dots, so {1,4,12} becomes "1.4.12".
            deviceInfo.version = data[0] + "." + data[1] + "." + data[2];
        } else if ((messageType == 0x2202) && (dataLen > 0)) {
            deviceInfo.tag2202 = new String(data);
        } else if ((messageType == 0x2203) && (dataLen == 8)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // This value and the float under 0x220A are read little-endian, unlike the other
            // numeric fields here.
            deviceInfo.tag2203 = buffer.order(ByteOrder.LITTLE_ENDIAN).getDouble();
        } else if ((messageType == 0x2204) && (dataLen > 0)) {
            deviceInfo.tag2204 = new String(data);
        } else if ((messageType == 0x2205) && (dataLen > 0)) {
            deviceInfo.tag2205 = new String(data);
        } else if ((messageType == 0x2206) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // Only the first byte is read, whatever the length.
            deviceInfo.tag2206 = buffer.get();
        } else if ((messageType == 0x2207) && (dataLen > 0)) {
            if (this.address == null) {
                try {
                    this.address = InetAddress.getByAddress(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ((messageType == 0x2208) && (dataLen > 0)) {
            macBytes = data;
        } else if ((messageType == 0x2209) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag2209 = buffer.get();
        } else if ((messageType == 0x220A) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag220A = buffer.order(ByteOrder.LITTLE_ENDIAN).getFloat();
        } else if ((messageType == 0x220B) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // Read big-endian from the first eight bytes.
            deviceInfo.tag220B = buffer.getDouble();
        } else if ((messageType == 0x220C) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag220C = buffer.getDouble();
        } else if ((messageType == 0x220D) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag220D = buffer.getDouble();
        } else if ((messageType == 0x220E) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag220E = buffer.getDouble();
        } else if ((messageType == 0x220F) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag220F = buffer.getDouble();
        } else if ((messageType == 0x2210) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag2210 = buffer.getDouble();
        } else if ((messageType == 0x2211) && (dataLen > 0)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            deviceInfo.tag2211 = buffer.getDouble();
        } else if ((messageType == 0x2212) && (dataLen > 0)) {
            deviceInfo.tag2212 = new String(data);
        } else if ((messageType == 0x2213) && (dataLen == 1)) {
            // Uses the same flag bitmask as 0x201F.
            boosted = ((data[0] & 0x1) == 0x1);
            hidden = ((data[0] & 0x2) == 0x2);
            standby = ((data[0] & 0x4) == 0x4);
            enabled = ((data[0] & 0x8) == 0x8);
            muted = ((data[0] & 0x10) == 0x10);
            pinned = ((data[0] & 0x20) == 0x20);
        } else if ((messageType == 0x204C) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            peerStatus.tag204C = buffer.getInt();
        } else if ((messageType == 0x20B5) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            channel = buffer.getInt();
        } else if ((messageType == 0x20B1) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            volume = buffer.getInt();
        } else if ((messageType == 0x20B2) && (dataLen == 4)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            brightness = buffer.getInt();
        } else if ((messageType == 0x20BC) && (dataLen == 0)) {
            // A request is recorded by storing the time in
            // StateMachineService.timeSyncRequestTime. The checks allow a clock that ran
            // backwards. For example, if getSyncInterval returns 30, the gap is 60000 ms, so a
            // second 0x20BC within a minute records nothing.
            if (StateMachineService.isTimeSyncAllowed()) {
                long now = System.currentTimeMillis();
                long controlTimeMs = DeviceSettings.getServerTime();
                if (
                    // only when the control time is unset, in the future or older than ten minutes
                    ((controlTimeMs == 0) || (now < controlTimeMs) || ((now - controlTimeMs) > (600 * 1000)))
                        &&
                    // and at most once per two sync intervals
                    ((lastTimeSyncMs == 0) || (now < lastTimeSyncMs) || ((now - lastTimeSyncMs) > (DeviceSettings.getSyncInterval() * 2000)))
                ) {
                    lastTimeSyncMs = now;
                    StateMachineService.timeSyncRequestTime = now;
                }
            }
        } else {
            return;
        }

        // Every matched branch reaches this point, including 0x20BC when no sync was recorded.
        statusStale = false;
        lastSeenTime = System.currentTimeMillis();
    }

    /**
     * Copies the discovery state of another link into this one. Timestamps, stale flags, channel,
     * volume and brightness are left untouched. deviceInfo and peerStatus end up as the same
     * objects as in other, not copies.
     */
    public synchronized void copyFrom(DeviceLink other) {
        powerState = other.powerState;

        role = other.role;
        macBytes = other.macBytes;

        // A changed address is adopted and reconnectPending is set, so the connect thread drops
        // the socket opened to the old address. An equal address keeps the socket. If other has no
        // address, this link's address becomes null too.
        if ((address != null) && (!address.equals(other.address))) {
            address = other.address;
            reconnectPending = true;
        } else if (address == null) {
            // When the first address is learned no socket exists yet, so no reconnect is flagged.
            address = other.address;
        }

        deviceInfo = other.deviceInfo;
        peerStatus = other.peerStatus;
        boosted = other.boosted;
        hidden = other.hidden;
        standby = other.standby;
        enabled = other.enabled;
        muted = other.muted;
        pinned = other.pinned;
        locationVersion = other.locationVersion;
        name = other.name;
        serialNumber = other.serialNumber;
        model = other.model;
        firmwareVersion = other.firmwareVersion;
        hardwareVersion = other.hardwareVersion;
    }

    public int getRole() {
        return role;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * The link is stale only when both status and ack are older than the timeout. For example,
     * with 1400 ms, status 1000 ms ago and ack 5000 ms ago gives false. The ping thread probes
     * while this returns true.
     */
    public boolean isLinkStale() {
        long now = System.currentTimeMillis();
        // if last status/ack time is later than now, treat the link as stale
        if ((now < lastSeenTime) && (now < lastAckTime)) {
            return true;
        }

        long timeout = staleTimeoutMs;
        if (TheApp.useLongTimeouts()) {
            timeout = longTimeoutMs;
        }

        return (((now - lastSeenTime) > timeout) && ((now - lastAckTime) > timeout));
    }

    public InetAddress getAddress() {
        return address;
    }

    public String getMacAddress() {
        // Both fields are read once into locals, so the null checks hold even if another thread
        // writes them meanwhile.
        byte[] bytes = macBytes;
        InetAddress addr = address;
        if (bytes != null) {
            if (bytes.length == 6) {
                return toHex(macBytes);
            } else {
                return new String(macBytes);
            }
        } else if (addr != null) {
            return (toHex(addr.getAddress()) + "FFFFFFFFFFFF").substring(0, 12);
        }

        return "000000000000";
    }

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public int getLocationVersion() {
        return locationVersion;
    }

    /**
     * The timeout is 15000 ms under long timeouts, 10000 ms if boosted and 4000 ms otherwise. For
     * example, when boosted with the last ping 10500 ms ago, the flag latches true and stays true
     * until touchPing.
     */
    public boolean isPingStale() {
        if (!pingStale) {
            long now = System.currentTimeMillis();
            // if last ping time is later than now, treat it as stale
            if (now >= lastPingTime) {
                long timeout;
                if (TheApp.useLongTimeouts()) {
                    timeout = ackTimeoutMs;
                } else if (boosted) {
                    timeout = shortTimeoutMs;
                } else {
                    timeout = fallbackTimeoutMs;
                }

                if ((now - lastPingTime) > timeout) {
                    pingStale = true;
                }
            } else {
                pingStale = true;
            }
        }
        return pingStale;
    }

    /**
     * Uses the same timeout choice as isPingStale but for lastAckTime, and touchAck clears the
     * latch.
     */
    public boolean isAckStale() {
        if (!ackStale) {
            long now = System.currentTimeMillis();
            // if last ack time is later than now, treat it as stale
            if (now >= lastAckTime) {
                long timeout;
                if (TheApp.useLongTimeouts()) {
                    timeout = ackTimeoutMs;
                } else if (boosted) {
                    timeout = shortTimeoutMs;
                } else {
                    timeout = fallbackTimeoutMs;
                }

                if ((now - lastAckTime) > timeout) {
                    ackStale = true;
                }
            } else {
                ackStale = true;
            }
        }
        return ackStale;
    }

    /**
     * Uses stateTimeoutMs under long timeouts and is cleared by onPacket, not by a touch method.
     */
    public boolean isStatusStale() {
        if (!statusStale) {
            long now = System.currentTimeMillis();
            // if last status time is later than now, treat it as stale
            if (now >= lastSeenTime) {
                long timeout;
                if (TheApp.useLongTimeouts()) {
                    timeout = stateTimeoutMs;
                } else if (boosted) {
                    timeout = shortTimeoutMs;
                } else {
                    timeout = fallbackTimeoutMs;
                }

                if ((now - lastSeenTime) > timeout) {
                    statusStale = true;
                }
            } else {
                statusStale = true;
            }
        }
        return statusStale;
    }

    /**
     * One timeout is used for all three timestamps and boosted is ignored. The latches are updated
     * as a side effect, then the newest timestamp must also be older than maxIdleMs. For example,
     * in normal mode with status 40 s, ack 35 s and ping 31 s ago, all three exceed 10 s and 31 s
     * exceeds 30 s, so the result is true. With ping 20 s ago, the result is false.
     */
    public boolean isFullyStale() {
        long now = System.currentTimeMillis();
        long timeout;
        if (TheApp.useLongTimeouts()) {
            timeout = stateTimeoutMs;
        } else {
            timeout = shortTimeoutMs;
        }

        if (!statusStale) {
            if ((now < lastSeenTime) || ((now - lastSeenTime) > timeout)) {
                statusStale = true;
            }
        }

        if (!ackStale) {
            if ((now < lastAckTime) || ((now - lastAckTime) > timeout)) {
                ackStale = true;
            }
        }

        if (!pingStale) {
            if ((now < lastPingTime) || ((now - lastPingTime) > timeout)) {
                pingStale = true;
            }
        }

        if (statusStale && ackStale && pingStale) {
            long earliest = Math.min(lastSeenTime, Math.min(lastAckTime, lastPingTime));
            long latest = Math.max(lastSeenTime, Math.max(lastAckTime, lastPingTime));
            // A clock earlier than any of the three timestamps also counts as fully stale.
            if ((now < earliest) || (now - latest) > maxIdleMs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing latches here. For example, in normal mode a status 1500 ms old exceeds 1200 ms, so
     * the result is true. The connect thread uses this in roles other than 1, 5 and 7 to decide
     * when to read the device clock.
     */
    public boolean isStatusExpired() {
        long now = System.currentTimeMillis();
        long timeout;
        if (TheApp.useLongTimeouts()) {
            timeout = reconnectTimeoutMs;
        } else {
            timeout = idleTimeoutMs;
        }
        return (now < lastSeenTime) || ((now - lastSeenTime) > timeout);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isBoosted() {
        return boosted;
    }

    public synchronized void start() {
        if (connectThread == null) {
            connectThread = new Thread(connectTask);
            connectThread.start();
        }

        if (pingThread == null) {
            pingThread = new Thread(pingTask);
            pingThread.start();
        }
    }

    /**
     * Each pass waits for an address, honours reconnectPending, then opens a socket if none is
     * open. Roles 1, 5 and 7 are polled every pass; other roles hold the socket until the status
     * expires. Every failure closes the socket and retries after one second, and an interrupt ends
     * the loop.
     */
    protected Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            // One reader is created for this thread and reused for every exchange.
            ResponseReader r = new ResponseReader();
            Map<String, String> props = new HashMap<>();
            Socket s = null;
            DataInputStream socketInputStream = null;
            InputStream is = null;
            OutputStream os = null;

            while (connectRunning) {
                if (address == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }

                if (reconnectPending) {
                    // The flag is cleared before the close, so a copyFrom arriving later sets it
                    // again for the next pass.
                    reconnectPending = false;
                    if (s != null) {
                        closeSocket(s);
                        s = null;
                    }
                }

                if (s == null) {
                    // the port depends on the device role
                    int port = 33322;
                    if (role == 6) {
                       port = 44422;
                    } else if ((role == 1) ||
                               (role == 5) ||
                               (role == 7)) {
                        port = 22333;
                    }

                    // Role is read only here, so a later role change takes effect only after the
                    // socket is closed for some other reason.
                    s = openSocket(address, port);

                    if (s == null) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    } else {
                        // The streams are fetched once per socket and reused on later passes.
                        try {
                            is = s.getInputStream();
                            os = s.getOutputStream();
                        } catch (Exception e) {
                        }

                        if ((is == null) || (os == null)) {
                            closeSocket(s);
                            s = null;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                break;
                            }
                            continue;
                        }
                    }
                }

                if ((role == 1) ||
                    (role == 5) ||
                    (role == 7)
                ) {
                    // expects status 0x20B0 and a length that is a multiple of 13
                    r.exchange(is, os, new byte[]{0x20, (byte) 0xaf, 0x00});
                    // For example, a length of 26, two 13-byte records, passes, while 20 closes
                    // the socket and retries after one second.
                    if ((r.getStatus() != 0x20B0) || (r.getLength() % 13 != 0)) {
                        closeSocket(s);
                        s = null;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }

                    touchAck();
                } else {
                    // Nothing is sent on this path. After the status expires, one 8-byte
                    // big-endian long is read from the socket. The socket is then closed and
                    // reopened on the next pass.
                    if (isStatusExpired()) {
                        try {
                            socketInputStream = new DataInputStream(is);
                        } catch (Exception e) {
                            socketInputStream = null;
                        }

                        if (socketInputStream != null) {
                            try {
                                long remoteNow = socketInputStream.readLong();
                                // Closing the DataInputStream wrapper also closes the socket's
                                // input stream.
                                socketInputStream.close();
                                // Holding the link's lock keeps this compare-and-raise from
                                // interleaving with copyFrom, which replaces peerStatus under the
                                // same lock. The timestamp only moves forward: with 1000 stored
                                // and 900 read, it stays 1000.
                                synchronized (DeviceLink.this) {
                                    if (peerStatus.timestamp < remoteNow) {
                                        peerStatus.timestamp = remoteNow;
                                    }
                                }
                                touchAck();
                            } catch (Exception e) {
                            }
                        }

                        if (socketInputStream != null) {
                            try {
                                socketInputStream.close();
                            } catch (Exception e) {
                            }
                            socketInputStream = null;
                        }

                        closeSocket(s);
                        s = null;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }

                try {
                    // In steady state the loop runs about once per second.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }

            // stop or an interrupt ends the loop; the connection still open is closed here
            if (s != null) {
                closeSocket(s);
            }
        }
    };

    public void clearName() {
        // The next 0x2049 packet sets the name again.
        name = "";
    }

    /**
     * Zero means no sync has been recorded. Only the 0x20BC branch of onPacket sets it.
     */
    protected volatile long lastTimeSyncMs = 0;

    // Lightweight heartbeat for detecting disconnection
    protected Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            // A successful probe updates only lastPingTime, not lastSeenTime or lastAckTime. So
            // isLinkStale stays true and probing repeats each second until a packet or an ack
            // arrives.
            while (pingRunning) {
                if ((address != null) && isLinkStale()) {
                    try {
                        // isReachable waits up to 2000 ms. Depending on privileges it uses ICMP
                        // echo or a TCP attempt to the echo port.
                        if (address.isReachable(2000)) {
                            touchPing();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    };
}
