package app.device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;

import net.pelrevex.display4.core.TLVException;

/**
 * The type-length-value format spoken between peers (UDP discovery and the TCP command port).
 * A record is a 2-byte big-endian type, a length field, then the value. The length field holds
 * 0..127 in a single byte; longer values write 0x81..0x84 followed by that many big-endian length
 * bytes (0x81 n, 0x82 hi lo, ...). A record's value may itself be a run of records (0x1001).
 * The int argument of the read methods is the nesting level of the records being read (0 for
 * the top level).
 */
public class TlvCodec {

    /** Receives one decoded record: source address, type, value length and a copy of the value. */
    public interface TlvCallback {
        void onPacket(InetAddress from, int type, int length, byte[] value);
    }

    /** Serves one command record and returns the raw reply bytes (empty for no reply). */
    public interface CommandHandler {
        byte[] handleCommand(InetAddress from, int type, int length, byte[] value);
    }

    private static byte[] lengthBytes(int len) {
        if (len < 0) {
            throw new IllegalArgumentException("negative length " + len);
        }
        if (len < 0x80) {
            return new byte[]{(byte) len};
        }
        int n = (len <= 0xFF) ? 1 : (len <= 0xFFFF) ? 2 : (len <= 0xFFFFFF) ? 3 : 4;
        byte[] out = new byte[n + 1];
        out[0] = (byte) (0x80 | n);
        for (int i = n; i >= 1; i--) {
            out[i] = (byte) len;
            len >>>= 8;
        }
        return out;
    }

    public static void writeLength(DataOutputStream out, int len) throws IOException {
        out.write(lengthBytes(len));
    }

    public static byte[] encode(int type, byte[] value) {
        byte[] len = lengthBytes(value.length);
        byte[] out = new byte[2 + len.length + value.length];
        out[0] = (byte) (type >> 8);
        out[1] = (byte) type;
        System.arraycopy(len, 0, out, 2, len.length);
        System.arraycopy(value, 0, out, 2 + len.length, value.length);
        return out;
    }

    /** An empty record of the given type, sent back to acknowledge a command. */
    public static byte[] ack(int type) {
        return encode(type, new byte[0]);
    }

    private static int readLength(DataInputStream in) throws IOException {
        int first = in.readUnsignedByte();
        if (first < 0x80) {
            return first;
        }
        int n = first & 0x7F;
        if (n < 1 || n > 4) {
            throw new IOException("bad TLV length form 0x" + Integer.toHexString(first));
        }
        int len = 0;
        for (int i = 0; i < n; i++) {
            len = (len << 8) | in.readUnsignedByte();
        }
        if (len < 0) {
            throw new IOException("bad TLV length " + len);
        }
        return len;
    }

    /**
     * Reads one record from the stream and hands it to the callback. A closed stream throws
     * EOFException and a read timeout throws SocketTimeoutException.
     */
    public static void readResponse(InetAddress from, InputStream in, int level, TlvCallback cb) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        int type = dis.readUnsignedShort();
        int len = readLength(dis);
        byte[] value = new byte[len];
        dis.readFully(value);
        cb.onPacket(from, type, len, value);
    }

    /**
     * Reads one command record, lets the handler serve it and writes the reply when there is one.
     * The caller flushes the output.
     */
    public static void readAndDispatch(InetAddress from, InputStream in, OutputStream out, int level,
                                       final CommandHandler handler) throws IOException {
        final byte[][] reply = new byte[1][];
        readResponse(from, in, level, new TlvCallback() {
            @Override
            public void onPacket(InetAddress from, int type, int length, byte[] value) {
                reply[0] = handler.handleCommand(from, type, length, value);
            }
        });
        if (reply[0] != null && reply[0].length > 0) {
            out.write(reply[0]);
        }
    }

    /**
     * Walks the records in buf[0..length) and hands each one, with a copy of its value, to the
     * callback. A record that runs past the end throws TLVException.
     */
    public static void parse(InetAddress from, byte[] buf, int length, int level, TlvCallback cb) throws TLVException {
        int pos = 0;
        while (pos < length) {
            if (pos + 3 > length) {
                throw new TLVException("truncated TLV header at " + pos + " (level " + level + ")");
            }
            int type = ((buf[pos] & 0xFF) << 8) | (buf[pos + 1] & 0xFF);
            int first = buf[pos + 2] & 0xFF;
            pos += 3;
            int len = first;
            if (first >= 0x80) {
                int n = first & 0x7F;
                if (n < 1 || n > 4 || pos + n > length) {
                    throw new TLVException("bad TLV length for type 0x" + Integer.toHexString(type) + " (level " + level + ")");
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (buf[pos++] & 0xFF);
                }
            }
            if (len < 0 || len > length - pos) {
                throw new TLVException("TLV type 0x" + Integer.toHexString(type) + " runs past the end (level " + level + ")");
            }
            cb.onPacket(from, type, len, Arrays.copyOfRange(buf, pos, pos + len));
            pos += len;
        }
    }

    /**
     * Delivers the records nested in a container value (buf[0..length)) to the callback, in
     * order and before returning, so a link knows its id and role once this returns.
     */
    public static void deliver(InetAddress from, byte[] buf, int length, int level, TlvCallback cb) throws TLVException {
        parse(from, buf, length, level, cb);
    }
}
