/*
 * Shows the settings that provision a device with a device-owner admin app in two forms: a QR code
 * holding JSON text, and an NFC push message holding Java properties text. Both carry largely the
 * same settings with the device's assigned ecode filled in. The NFC form also adds an NFC flag and
 * blank second-slot keys. onCreate draws the QR code on a worker thread. onResume registers this
 * activity as the NDEF push callback and starts a loop on the shared MainActivity.handler, which
 * calls run() every second to show either the NFC-on or the NFC-off panel. Any pause stops that
 * loop and finishes the activity.
 */
package net.pelrevex.display4.activities;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.QRCodeWriter;

import app.base.BaseActivity;

import app.device.DeviceSettings;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.displaypro.R;

public class ProvisionActivity extends BaseActivity implements NfcAdapter.CreateNdefMessageCallback, Runnable {

    LinearLayout nfcLayout, nfcOffLayout;
    /**
     * Set in onResume and used by onPause to disable foreground dispatch; stays null on devices
     * without NFC hardware.
     */
    NfcAdapter nfcAdapter;


     // NFC

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        // The NFC stack calls this when a push is about to be sent. It returns one MIME record
        // whose body is the properties text, or null if building fails, in which case nothing is
        // pushed.
        try {
            Properties provisioning = new Properties();
            provisioning.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, "com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver");
            provisioning.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM, "fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM");
            provisioning.put(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, "https://downloads.example/rdm4-v1");
            // Every value goes in as a string because the whole set is written out as properties
            // text.
            provisioning.put(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, "true");

            // Second properties set that becomes the admin extras. Keys are grouped by the
            // suffixes 1 and 2, and the second group is written with empty values so its keys are
            // present but blank.
            Properties adminExtras = new Properties();
            adminExtras.put("enable_apps","1");
            adminExtras.put("NFC","1");
            adminExtras.put("package1","net.pelrevex.display4");
            adminExtras.put("url1","https://downloads.example/dm4-v1");
            adminExtras.put("checksum1","fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM");
            adminExtras.put("activity1","net.pelrevex.display4.activities.IconActivity");
            adminExtras.put("service1","net.pelrevex.display4.services.StateMachineService");
            adminExtras.put("package2","");
            adminExtras.put("url2","");
            adminExtras.put("checksum2","");
            adminExtras.put("activity2","");
            adminExtras.put("service2","");
            // Properties rejects null values, so a null ecode throws here and the method returns
            // null.
            adminExtras.put("ecode", DeviceSettings.getAssignECode());
            adminExtras.put("eposition","");

            StringWriter sw = new StringWriter();
            // The extras are stored first and then nested as one properties-format string under
            // the admin-extras key, not as separate top-level entries.
            adminExtras.store(sw, "Admin extras bundle");

            provisioning.put(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, sw.toString());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Properties.store writes ISO 8859-1 text, with the given comment and a timestamp
            // comment line ahead of the entries.
            provisioning.store(outputStream, "NFC provisioning sample");
            byte[] bytes = outputStream.toByteArray();
            // Logs the whole payload, ecode included, at warning level.
            Log.w("NDEFMSG", new String(bytes));
            // This MIME type is the one the platform's managed-provisioning setup reads from an
            // NFC tag or push.
            NdefRecord mimeRecord = NdefRecord.createMime("application/com.android.managedprovisioning", bytes);
            return new NdefMessage((new NdefRecord[]{mimeRecord}));
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Opens MainActivity without calling super; starting it pauses this activity, and onPause then
     * finishes it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, ProvisionActivity.class, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_provision);
        nfcLayout = findViewById(R.id.llNFC);
        nfcOffLayout = findViewById(R.id.llNFCOff);

        // When the shared handler is created here, onCreate is on the main thread, so it is bound
        // to the main looper; run() needs that because it changes views.
        if (MainActivity.handler == null) MainActivity.handler = new Handler();


        final ImageView imageView = findViewById(R.id.imQRCode);
        // Encoding and pixel filling run off the main thread, and only setImageBitmap is posted
        // back to the UI thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {

                Bitmap bitmap = null;
                BitMatrix result;

                try {
                    // The ecode is read once and spliced in through %s; a null value is printed as
                    // the text null.
                    String ecode = DeviceSettings.getAssignECode();
                    QRCodeWriter qrCodeWriter = new QRCodeWriter();
                    Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
                    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                    // The JSON mirrors the NFC extras, but with SKIP_ENCRYPTION as a boolean and
                    // the admin extras as a nested object. A 500 by 500 image is requested.
                    result = qrCodeWriter.encode(String.format("{\"android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME\":\"com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver\",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION\":\"https://downloads.example/rdm4-v1\",\"android.app.extra.PROVISIONING_SKIP_ENCRYPTION\":true,\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{\"enable_apps\":\"1\",\"package1\":\"net.pelrevex.display4\",\"url1\":\"https://downloads.example/dm4-v1\",\"checksum1\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\",\"activity1\":\"net.pelrevex.display4.activities.IconActivity\",\"service1\":\"net.pelrevex.display4.services.StateMachineService\",\"ecode\":\"%s\",\"eposition\":\"\"}}", ecode), BarcodeFormat.QR_CODE, 500, 500, hints);
                    // The size is read back from the matrix rather than assumed to be 500, because
                    // the writer can return a larger matrix when the code needs more modules.
                    int width = result.getWidth();
                    int height = result.getHeight();
                    // RGB_565 takes two bytes per pixel, which is enough for pure black and white;
                    // at 500 by 500 that is about 500,000 bytes.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                    // Each matrix bit becomes one pixel, set as black and clear as white, so a 500
                    // by 500 matrix means 250,000 setPixel calls.
                    for (int x = 0; x < width; x ++){
                        for (int y = 0; y < height; y ++){
                            bitmap.setPixel(x, y, result.get(x,y) ? Color.BLACK : Color.WHITE);
                        }
                    }

                    final Bitmap qrBitmap = bitmap;
                    // the bitmap is handed to the UI thread and must not be recycled from here on
                    bitmap = null;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(qrBitmap);
                        }
                    });
                }catch (Exception ex){
                    ex.printStackTrace();
                    // Frees a bitmap that was created but failed while being filled; errors from
                    // recycle itself are ignored.
                    if (bitmap != null){
                        try{
                            bitmap.recycle();
                        }catch (Exception ex2){}
                    }
                }
            }

        });

        thread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Stops the NFC status loop; the handler outlives this activity, so a pending post would
        // otherwise keep running run() for a finished instance.
        MainActivity.handler.removeCallbacks(this);
        try {
            if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
        }catch (Exception ex){ex.printStackTrace();}

        // Finishing on every pause keeps this screen out of the back stack, so it is rebuilt from
        // scratch the next time it opens.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics
        try{
            // Screen tracking runs only when the services check passes, and any failure is logged
            // and ignored.
            if (TheApp.getInstance().isPlayServicesAvailable()){
                TheApp.getInstance().getAnalytics().setCurrentScreen(ProvisionActivity.this,
                        "Provision",
                        ProvisionActivity.this.getClass().getName());
            }
        }catch (Exception ex){ex.printStackTrace();}

        // NFC listener
        try{
            // The first status update runs after 100 ms, and run() then reposts itself every
            // second. Removing first keeps a single chain when onResume runs again.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                MainActivity.handler.removeCallbacks(this);
                MainActivity.handler.postDelayed(this, 100);
            }
            else{
                // Without NFC hardware neither panel is shown and no loop starts.
                findViewById(R.id.llNFC).setVisibility(View.GONE);
                findViewById(R.id.llNFCOff).setVisibility(View.GONE);
            }
        }catch (Exception ex){ex.printStackTrace();}

        try{
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null){
                // Registers createNdefMessage for this activity, and the adapter is kept for
                // onPause.
                nfcAdapter.setNdefPushMessageCallback(this, this);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Each pass fetches the adapter again, so turning NFC on or off shows within about a second.
     * Errors still reach the repost below, so the loop runs until onPause removes it.
     */
    @Override
    public void run() {
        try{
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null && nfcAdapter.isEnabled()){
                findViewById(R.id.llNFC).setVisibility(View.VISIBLE);
                findViewById(R.id.llNFCOff).setVisibility(View.GONE);
            }
            else{
                findViewById(R.id.llNFC).setVisibility(View.GONE);
                findViewById(R.id.llNFCOff).setVisibility(View.VISIBLE);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        MainActivity.handler.removeCallbacks(this);
        MainActivity.handler.postDelayed(this, 1000);
    }
}
