/*
 * Sends one request over a stream pair and keeps the reply's status, length and data that TlvCodec
 * hands to onPacket.
 */
package app.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class ResponseReader implements TlvCodec.TlvCallback {

    private int status=0;
    private int length=0;
    private byte[] data=null;
    private int port = 22333;

    public ResponseReader() {
    }

    @Override
    public void onPacket(InetAddress from, int status, int length, byte[] data) {
        this.status = status;
        this.length = length;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public int getStatus() {
        return status;
    }

    // writes the request and reads the reply through onPacket
    public void exchange(InputStream is, OutputStream os, byte[] requestData) {
        // Reset first, so if onPacket is not called the getters return 0 instead of an earlier
        // reply's values.
        status=0;
        length=0;
        data=null;
        try {
            os.write(requestData);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A failed write is printed and the read still runs; errors from the read are dropped.
            TlvCodec.readResponse(null, is,0, this);
        } catch (Exception e) {
        }
    }

}
