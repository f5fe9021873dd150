package net.pelrevex.display4.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Simple NTP client (RFC 4330): one 48-byte request over UDP port 123, then the clock offset
 * between the server and this device from the four timestamps of the exchange.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_MODE_BROADCAST = 5;
    private static final int NTP_VERSION = 3;

    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /** Seconds from 1 Jan 1900 (NTP era 0) to 1 Jan 1970. */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long clockOffset;

    /**
     * Sends one request to host and waits at most timeout ms for the answer. Returns true when a
     * valid answer came back; getClockOffset then gives the server clock minus the local clock.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // LI = 0, VN = 3, Mode = 3 (client)
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            // T1: our transmit time, which the server echoes as the originate time
            long requestTime = System.currentTimeMillis();
            long requestTicks = System.nanoTime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            byte[] sent = Arrays.copyOfRange(buffer, TRANSMIT_TIME_OFFSET, TRANSMIT_TIME_OFFSET + 8);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            // T4: our receive time, taken on the monotonic clock so a clock step in between does
            // not falsify it
            long responseTicks = System.nanoTime();
            long responseTime = requestTime + (responseTicks - requestTicks) / 1000000L;

            if (response.getLength() < NTP_PACKET_SIZE) {
                return false;
            }
            int leap = (buffer[0] >> 6) & 0x3;
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // answers that RFC 4330 section 5 says to discard
            if (leap == 3 || (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
                    || stratum < 1 || stratum > 15 || transmitTime == 0
                    || !Arrays.equals(sent, Arrays.copyOfRange(buffer, ORIGINATE_TIME_OFFSET, ORIGINATE_TIME_OFFSET + 8))) {
                return false;
            }

            // t = ((T2 - T1) + (T3 - T4)) / 2; T2, T3 are the server's receive and transmit times
            clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** Server clock minus local clock in ms, from the last successful requestTime. */
    public long getClockOffset() {
        return clockOffset;
    }

    private static long read32(byte[] buffer, int offset) {
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }

    /** NTP timestamp (seconds since 1900 and a 32-bit fraction) at offset, in ms since 1970. */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        if (seconds == 0 && fraction == 0) {
            return 0;
        }
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);
        long fraction = (milliseconds << 32) / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) (fraction);
    }
}
