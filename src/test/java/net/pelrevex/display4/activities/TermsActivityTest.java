package net.pelrevex.display4.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import app.device.DeviceSettings;
import app.device.PreferenceStore;
import backend.BackendServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.displaypro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/** The first-run terms: agree, disagree, close, the companion redirect, the location prompt and the label upload. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
    }

    private TermsActivity open() {
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View button(TermsActivity activity, int row, int index) {
        return ((android.view.ViewGroup) activity.findViewById(row)).getChildAt(index);
    }

    @Test
    public void agreeLeadsToSetupAndDisagreeLeaves() {
        TermsActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.buttons_two).getVisibility());

        button(activity, R.id.buttons_one, 1).performClick();

        assertTrue(DeviceSettings.isTermsAsked());
        assertTrue(DeviceSettings.isProvisionAsked());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupWizActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());

        TermsActivity again = open();
        button(again, R.id.buttons_one, 0).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void laterVisitOnlyClosesToTheStatusScreen() {
        DeviceSettings.setTermsAsked(true);
        TermsActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.buttons_one).getVisibility());

        button(activity, R.id.buttons_two, 0).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void provisionableModelAgreesIntoTheProvisioningCard() throws Exception {
        Files.write(folder.getRoot().toPath().resolve("provisioned-models.txt"), Build.MODEL.getBytes());
        BackendServer backend = BackendServer.start(folder.getRoot());
        try {
            TermsActivity activity = open();
            backend.await("get_provisioned", 1);
            for (int i = 0; i < 100 && !DeviceSettings.isScModelProvisionable(); i++) Thread.sleep(50);

            button(activity, R.id.buttons_one, 1).performClick();

            assertEquals(ProvisionCardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(DeviceSettings.isProvisionAsked());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void companionPackageSkipsTheTerms() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.rtfglobal.pelrevex.rdm";
        shadowOf(app.getPackageManager()).installPackage(companion);

        TermsActivity activity = open();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("rdm"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundLocationPromptAsksOrIsRefusedOnce() {
        TermsActivity activity = open();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(DeviceSettings.isLocationBackgroundOnce());
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static final UUID SERVICE = UUID.fromString("0000fea0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString("0000fea1-0000-1000-8000-00805f9b34fb");
    private static final UUID RESPONSE = UUID.fromString("0000fea2-0000-1000-8000-00805f9b34fb");
    private static final byte[] SYS_ID = {1, 2, 3, 4, 5, 6};
    private static final byte[] CHALLENGE = {9, 8, 7, 6};

    private static byte[] md5(byte[] challenge) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(SYS_ID);
        md5.update(new byte[] {(byte) 0xA9, (byte) 0xB1});
        md5.update(challenge);
        return md5.digest("00000000".getBytes());
    }

    /** The label: answers as the device over the characteristics, with its replies arriving later, as over the air. */
    private static class Label extends BluetoothGattCallback {
        final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        final BluetoothGattCharacteristic response =
                new BluetoothGattCharacteristic(RESPONSE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattCallback app;
        volatile BluetoothGatt gatt;
        volatile boolean authenticated;

        void later(Runnable delivery) {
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
                } else if ((w[0] & 0xF0) == 0x40) {
                    int offset = ((w[1] & 0xFF) << 8) | (w[2] & 0xFF);
                    assertEquals(frame.size(), offset);
                    frame.write(w, 3, w.length - 3);
                    boolean last = (w[0] & 3) >= 2;
                    response.setValue(new byte[] {0x40, (byte) (frame.size() >> 8), (byte) frame.size(), 0, 0, 0, (byte) (last ? 0 : 4)});
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            later(() -> app.onCharacteristicWrite(gatt, c, status));
        }
    }

    @Test
    public void labelWorkerUploadsTheFrameOfTheTwoAssetsAfterAuthenticating() throws Exception {
        Label label = new Label();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:5E:00:53:01");
        CompletableFuture<TermsActivity> opened = new CompletableFuture<>();
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            // only this screen's worker reaches the label (one of an earlier test's screen may still be connecting)
            if (shadow.getGattCallback() != opened.join().gattCallback) return;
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
            shadow.setGattCallback(label);
        });

        opened.complete(open());
        for (int i = 0; i < 600 && (label.gatt == null || !shadowOf(label.gatt).isClosed()); i++) {
            Thread.sleep(50);
        }
        label.air.shutdown();

        assertTrue(label.authenticated);
        assertTrue(shadowOf(label.gatt).isClosed());
        // the frame: the second asset marks red where it is red (the first, all white, lights the rest), 2 bits a pixel
        Bitmap mask = BitmapFactory.decodeStream(app.getAssets().open("ESL400x300FreedomRED3.2.png"));
        byte[] frame = new byte[30000];
        for (int p = 0; p < 120000; p++) {
            boolean red = Color.red(mask.getPixel(p % 400, p / 400)) > 0;
            frame[p / 4] |= (red ? 2 : 1) << (6 - 2 * (p % 4));
        }
        assertArrayEquals(TheApp.getInstance().encodeData(10, frame).getBytes(), label.frame.toByteArray());
    }
}
