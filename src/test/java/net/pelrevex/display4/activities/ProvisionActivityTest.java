/*
 * Tests the provisioning screen's two outputs: a QR image and an NFC message. Each must carry the
 * device-owner provisioning request with the e-code that the setup stores. The QR is read back
 * with the ZXing decoder and parsed as JSON. The NFC message is handed to the platform's
 * DevicePolicyManager, so both checks read the payload the way a reader would.
 */
package net.pelrevex.display4.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.os.PersistableBundle;
import android.widget.ImageView;

import app.device.DeviceSettings;
import app.device.PreferenceStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.TimeUnit;

import net.pelrevex.displaypro.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The provisioning screen: its QR and its NFC message carry the device-owner payload with this display's e-code. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionActivityTest {

    private Application app;

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.clearAll(app);
        // Each test expects this exact e-code back in the admin extras.
        DeviceSettings.setAssignECode("AB12CD34EF56");
    }

    @Test
    public void qrCodeHoldsThePayloadWithTheAssignedEcode() throws Exception {
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        ImageView qr = activity.findViewById(R.id.imQRCode);
        // The QR image may appear after a delay. The loop waits in real time and advances the main
        // looper in 50 ms steps, up to 100 rounds or about five seconds, until the ImageView has a
        // drawable.
        for (int i = 0; i < 100 && qr.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // The pixels are copied out of the bitmap so that ZXing can binarize them and decode the
        // text of the QR.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // The decoded text must be a JSON object keyed by the DevicePolicyManager provisioning
        // extras.
        JSONObject payload = new JSONObject(text);
        assertTrue(payload.getBoolean(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION));
        JSONObject extras = payload.getJSONObject(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("AB12CD34EF56", extras.getString("ecode"));
        // package1 in the admin extras must name this app's own package.
        assertEquals(app.getPackageName(), extras.getString("package1"));
    }

    @Test
    public void nfcMessageReadsAsTheSameProvisioningRequest() {
        ProvisionActivity activity = Robolectric.buildActivity(ProvisionActivity.class).setup().get();
        Intent tap = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new android.nfc.NdefMessage[] {activity.createNdefMessage(null)});
        // the platform's own reading of an NFC provisioning message
        Intent request = ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).createProvisioningIntentFromNfcIntent(tap);
        // A null request here would mean the platform did not accept the message as a provisioning
        // request.
        assertNotNull(request);
        assertEquals("com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver",
                request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, android.content.ComponentName.class).flattenToString());
        assertTrue(request.getBooleanExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, false));
        // The admin extras come back as a PersistableBundle, and the e-code must survive that
        // conversion.
        PersistableBundle extras = request.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class);
        assertEquals("AB12CD34EF56", extras.getString("ecode"));
    }
}
