// Stand-in for the NTP pool servers (how it answers: the class comment below).
package backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the NTP pool servers that SensorService asks for the time (their names are mapped
 * to 127.0.0.1 in stubs/backend/hosts): answers each client request on 127.0.0.1:123 with this
 * machine's clock, as a stratum 1 server (RFC 4330). Each request is kept as a line of
 * received/ntp.jsonl under the back end's folder.
 */
public class NtpResponder implements Runnable {

    public static final int PORT = 123;
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private final DatagramSocket socket;
    private final File log;

    private NtpResponder(DatagramSocket socket, File dir) {
        this.socket = socket;
        this.log = new File(new File(dir, "received"), "ntp.jsonl");
    }

    public static NtpResponder start(File dir) throws Exception {
        new File(dir, "received").mkdirs();
        NtpResponder responder = new NtpResponder(new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT)), dir);
        Thread thread = new Thread(responder, "NtpResponder");
        thread.setDaemon(true);
        thread.start();
        return responder;
    }

    public void stop() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                long received = BackendServer.now();
                // only client requests (mode 3) of full length get an answer
                if (packet.getLength() < 48 || (buffer[0] & 0x7) != 3) {
                    continue;
                }
                int version = (buffer[0] >> 3) & 0x7;
                byte[] answer = new byte[48];
                answer[0] = (byte) ((version << 3) | 4);
                answer[1] = 1;
                answer[2] = buffer[2];
                answer[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(StandardCharsets.US_ASCII), 0, answer, 12, 4);
                writeTime(answer, 16, received);
                // the originate time is the client's transmit time, echoed
                System.arraycopy(buffer, 40, answer, 24, 8);
                writeTime(answer, 32, received);
                writeTime(answer, 40, BackendServer.now());
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                JSONObject record = new JSONObject();
                record.put("TIME", received);
                record.put("FROM", packet.getSocketAddress().toString());
                record.put("VERSION", version);
                synchronized (this) {
                    try (OutputStream out = new FileOutputStream(log, true)) {
                        out.write((record + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    // NTP time: seconds since 1900 and a 32-bit fraction
    private static void writeTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
