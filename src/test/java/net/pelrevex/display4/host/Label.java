package net.pelrevex.display4.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the e-paper label that TermsActivity's label worker uploads its picture to over Bluetooth LE: a device
 * at an address, with the vendor service (commands written to 0xFEA1, answers read from 0xFEA2) and the System ID of
 * its device-information service. It authenticates both ways (MD5 over the System ID, A9 B1, a challenge and eight
 * '0's), takes the frame in chunks at the offsets it acks, and answers each request a little after it is made, as
 * over the air. Used by the host (-Dhost.label=ADDRESS) and TermsActivityTest.
 */
public class Label extends BluetoothGattCallback {

    private static final UUID SERVICE = UUID.fromString("0000fea0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000fea1-0000-1000-8000-00805f9b34fb");
    private static final UUID RESPONSE = UUID.fromString("0000fea2-0000-1000-8000-00805f9b34fb");
    private static final byte[] SYS_ID = {1, 2, 3, 4, 5, 6};
    private static final byte[] CHALLENGE = {9, 8, 7, 6};

    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "label");
        thread.setDaemon(true);
        return thread;
    });
    private final BluetoothGattCharacteristic response =
            new BluetoothGattCharacteristic(RESPONSE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private BluetoothGattCallback app;
    /** The picture received so far. */
    public final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /** The last connection that reached the label. */
    public volatile BluetoothGatt gatt;
    public volatile boolean authenticated;

    /** Makes a label present at that address; it answers the connections whose app callback {@code accepts} takes. */
    public static Label at(String address, Predicate<BluetoothGattCallback> accepts) {
        Label label = new Label();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            if (!accepts.test(shadow.getGattCallback())) return;
            BluetoothGattService service = new BluetoothGattService(SERVICE, 0);
            service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
            service.addCharacteristic(label.response);
            BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), 0);
            BluetoothGattCharacteristic sysId = new BluetoothGattCharacteristic(
                    UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
            sysId.setValue(SYS_ID);
            info.addCharacteristic(sysId);
            shadow.addDiscoverableService(service);
            shadow.addDiscoverableService(info);
            shadow.allowCharacteristicNotification(label.response);
            label.app = shadow.getGattCallback();
            label.gatt = gatt;
            label.authenticated = false;
            shadow.setGattCallback(label);
        });
        return label;
    }

    private static byte[] md5(byte[] challenge) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(SYS_ID);
        md5.update(new byte[] {(byte) 0xA9, (byte) 0xB1});
        md5.update(challenge);
        return md5.digest("00000000".getBytes());
    }

    private void later(Runnable delivery) {
        air.schedule(delivery, 40, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
        later(() -> app.onConnectionStateChange(gatt, status, state));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        later(() -> app.onServicesDiscovered(gatt, status));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        later(() -> app.onMtuChanged(gatt, mtu, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
        later(() -> app.onCharacteristicRead(gatt, c, value, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        byte[] w = c.getValue();
        try {
            if (w[0] == 0x13 && w[1] == 1) {
                byte[] reply = new byte[22];
                reply[0] = 0x10;
                reply[1] = 1;
                System.arraycopy(CHALLENGE, 0, reply, 2, 4);
                System.arraycopy(md5(Arrays.copyOfRange(w, 2, 6)), 0, reply, 6, 16);
                response.setValue(reply);
            } else if (w[0] == 0x13 && w[1] == 2) {
                authenticated = Arrays.equals(md5(CHALLENGE), Arrays.copyOfRange(w, 2, 18));
                response.setValue(new byte[] {0x10, (byte) (authenticated ? 2 : 3)});
                System.out.println("label: " + (authenticated ? "authenticated" : "authentication failed"));
            } else if ((w[0] & 0xF0) == 0x40) {
                // a chunk at the offset the label asked for is taken; any other is asked again from there
                int offset = ((w[1] & 0xFF) << 8) | (w[2] & 0xFF);
                if (offset == 0) frame.reset();
                boolean last = (w[0] & 3) >= 2 && offset == frame.size();
                if (offset == frame.size()) frame.write(w, 3, w.length - 3);
                response.setValue(new byte[] {0x40, (byte) (frame.size() >> 8), (byte) frame.size(), 0, 0, 0, (byte) (last ? 0 : 4)});
                if (last) System.out.println("label: picture of " + frame.size() + " bytes received");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        later(() -> app.onCharacteristicWrite(gatt, c, status));
    }
}
