package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.base.BaseActivity;
import app.device.DeviceSettings;
import app.device2.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import net.pelrevex.display4.core.TheApp;

import request.PermissionRequests;
import app.compat.PermissionCompat;

/**
 * Screen that shows the terms and background-location prompt, and also holds a polled state
 * machine that connects to a BLE device, authenticates with an MD5 challenge and uploads a 400x300
 * two-bit image in 57-byte chunks.
 */
public class TermsActivity extends BaseActivity {

    /**
     * Callbacks on the Bluetooth binder thread only assign the next state, and the worker loop in
     * onCreate acts on it. The *_REQUESTING, *_INITIATED and *_READING states are waits that the
     * loop skips until a callback moves them on.
     */
    enum ESL_STATES {
        STATE_INITIALIZE,
        STATE_CONNECTING,
        STATE_CONNECTED,

        STATE_SERVICES_DISCOVERING,
        STATE_SERVICES_DISCOVERED,

        STATE_MTU_REQUESTING,
        STATE_MTU_REQUESTED,

        STATE_SYS_ID_READING,
        STATE_SYS_ID_READ,

        STATE_NOTIF_REQUESTING,
        STATE_NOTIF_REQUESTED,

        STATE_AUTH_INITIATING,
        STATE_AUTH_INITIATED,
        STATE_AUTH_POOL,

        STATE_AUTH2_INITIATING,
        STATE_AUTH2_INITIATED,

        STATE_DOWNLOAD_INITIATING,
        STATE_DOWNLOAD_INITIATED,
        STATE_DOWNLOAD_POOL,

        STATE_CLOSE,
        STATE_TERMINATE,
        STATE_ERROR
    }

    /**
     * Size of one write to the write characteristic. It has a 3-byte header (flag plus 16-bit
     * offset), which leaves 57 bytes of data per chunk. The MTU of 66 requested later leaves room
     * for 60 bytes plus the 3-byte ATT write header.
     */
    final int packetSize = 60;

    final byte phase1Code = 0x01;
    final byte phase2Code = 0x02;

    final byte asciiTypeCode = 0x04;

    final byte zeroCode = 0x00;


    final byte writeRequestCode = 0x01;
    final byte writeNoResponseCode = 0x02;

    final byte chunkFlagCode = 0x03; // 00000011

    final byte notifyEnableCode = 0x01;
    final byte indicateEnableCode = 0x02;

    final byte pollIntervalCode = 0x08;

    final byte authMagicByte1 = (byte) 0xA9;
    final byte authMagicByte2 = (byte) 0xB1;

    final byte lengthCode = 0x04;
    final byte endCode = 0x00;

    final int ackUnknownCode = 0x0103;
    final int ackScreenSizeErrCode = 0x0121; // DEV_ERR_ACK_SCREEN_SIZE_ERR
    final int ackDataLenErrCode = 0x0122; // DEV_ERR_ACK_DATA_LEN_ERR

    /**
     * One entry, 30000, equals the frame built by loadDitheredImage: 400 x 300 pixels at 2 bits
     * each, so 120000 bits or 30000 bytes.
     */
    final int frameSizes[] = {4736, 9472, 15000, 30000, 2756, 5512};

    /**
     * The vendor service at 0xFEA0 carries two characteristics. Commands are written to 0xFEA1,
     * and responses are read or notified on 0xFEA2.
     */
    final UUID serviceUuid = UUID.fromString("0000fea0-0000-1000-8000-00805f9b34fb");
    final UUID responseCharUuid = UUID.fromString("0000fea2-0000-1000-8000-00805f9b34fb");
    final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    final UUID writeCharUuid = UUID.fromString("0000fea1-0000-1000-8000-00805f9b34fb");

    /**
     * The standard Device Information service and its System ID characteristic. Its 6-byte value
     * seeds both authentication hashes.
     */
    final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    final UUID systemIdCharUuid = UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb");

    private AlertDialog dialog;

    private BluetoothGatt gatt;

    /**
     * Eight ASCII '0' characters, not zero bytes. They are appended as the last 8 bytes of every
     * 20-byte hash input.
     */
    private final byte padBytes[] = "00000000".getBytes();

    /**
     * Fields below are volatile because the callback thread writes them and the worker thread
     * reads them.
     */
    private volatile ESL_STATES state;
    private volatile byte sysId[] = null;
    private final String payloadString =
            "02000000143A9814FF00F0FCF83F7FFE1F07E0C00F03E7E101F3808FzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGRHPzGrGJbHMzGqGQbHSzGqGcHWzGpGJdHMzGoGIdHOzGoGRdHPzGoGYdHTzGnGNfHzGnGJfHMzGmGIfHOzGmGQfHSsGEELrGRfHPpGCFaGCEcGUGNlGYfHTsGDCaGF9GC7G9FMkGgHWsGDCaGF9G87G9FMjGNhHnGQ70CE0CL98307030MA7TPMjGJcHNcHMmGE331CCF9DFBCU3399G27199FLjGKbHLGKbHLmGU93CDFBCFBCEFB399N673C9FBFjGIaHWbGbHOmGU93C9ISBCCF9399NU3C9FLjGIaHPbGRaHOmGU93C9XGBCEFB399JT3C9FLjGQaHObGIaHSmGU93CDFBG9CEFB399GU3C9FLjGRaHLbGJaHPmGU33CCF9G9CU339DGU39DFMjGRaHcGNaHPmGQ73CE0CODCI739CMUTC7MjGYHWdGYHTmGUcGCFdGLNMjGaHPdGRHWmGUcGEFdGLNkGaHSdGQHWmGUiGLkGNaHOdGIaHzGjGNaHLdGKaHzGjGJaHLdGJaHMzGiGJaHMdGJaHMzGiGKaHeGNaHLzGiGKaHeGNaHLzGiGKHWfGaHLzGiGIHTfGYHOzGiGIHTfGYHOzGiGIHPfGRHOpGB9rGQHPfGRHSmGFDaGB7GFBIGBBmGQHSfGQHSpG77GFBNGBBmGQHSfGQHSlGQC5C7O721C39NC19DmGQHSfGIHSlGEEDDBEEF76EDDBF9DDBDmGRHOfGIHPlGEF5D3ES74EDDBNDEBDmGRHOfGIHPlGEEDDBEG76EDDBNDDBDmGRHOfGIHPlGEEDDBEG76EDDBNDDBFmGRHLfGIHPlGVDDC7O771DDCIC3CBmGRHLfGIHPlGEFbGBFbGDFFBmGRHLfGKHPlGEFfGDFnGRHLfGKHPlGEFfGDFnGRHLfGKHPzGiGRHLfGKHTzGiGRHLfGKHTzGiGRHLfGKHTzGiGRHLfGKHTzGiGRHLfGKHPzGiGRHLfGKHPzGiGRHLfGKHPzGiGRHLfGIHPzGiGRHOfGIHPzGiGRHOfGIHPzGiGRHOfGIHPoGBFsGQHSfGIHSoGBFFBF7EFpGQHSfGQHSlGCA5BAFAA5BF16DpGQHSfGQHSlGDED7S9ADBEBADpGQHPfGRHSlGDED77DDADBFBEDpGIHPfGRHSlGE2FBBFA6DBC86FpGIHTfGYHOlGDFGNaGFBqGIHTfGYHOzGiGIHWfGaHLzGiGKaHfGaHLzGiGKaHeGNaHLzGiGJaHMdGJaHMzGiGJaHMdGKaHMzGiGNaHLdGIaHzGjGNaHOdGQaHzGkGaHSdGRHWzGkGaHPdGYHWzGkGYHTdGaHTzGkGYaHcGNaHTzGkGRaHMbGJaHPzGkGQaHObGIaHSzGkGIaHSbGRaHSzGkGIaHWbGbHOzGkGKbHLGJbHLzGkGJbHWGcHMmGF7BFNuGNhHzGmGgHWzGmGYfHTzGmGRfHPzGmGQfHSzGmGIfHOzGmGJfHLzGmGNfHzGoGeHWzGoGRdHPzGoGIdHOzGoGJdHMzGpGcHWzGqGRbHPzGqGJbHLzGrGYHTzGtGFDzGoGKTzGtGQWzGtGaRhGKzGjGC3FDhGIzGjG87iGIzGjG87iGKzGjG87aGJGCFGJaGXIzGjG87GK60OWGRSF1RYPzGiGC3GK400CHGHPIaYTzGiGRGKPH70MS83I1DYPzGiGQLKOYKMLC3ILIzGjGIPKL83JMGE3IMIzGjGJTKMC3JLGVIMIzGkGHKMC3JLGVIGIzGkGQKMC3JLQTIGIzGkGI78MC3JLYWIGIzGkGK78MC3JLHTIGIzGkGJ78MC3J3ESE3IGIzGkGJ78MC3J3EOE3IGIzGkGK78MC3J3EOVIGIzGjGBFK78MC3J3EOC3IGIzGjGSQKMC3J3ES83IGKMzGiGYWKMC3JLHTIGKTzGiGYTKMC3JLH21IGJTzGiGISdGRbGNPzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGdGKzHmHLfGKzHmHLfGKzHmHLfGKzHmHLfGKzHmHLzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGtGNzHdHOzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGuGSzGoGXcG9ESdGFBbGLzGeGE3cG9CMdGC1bGBFzGeGXcG3CcGZGSaGZ9FzGjG3CcGZNLaGZDFzGjG7CcGZJMaGZCFzGbGJ81F233I3ESN701EPE41EWJGE40EWCFzGbGJHI33QBCUN701CTQZWKC7Q87WCFzGbGJ7C71XC7F9XN7CF9F1E3C7ZF9TaE3ZEFzGbGaJ73XCFaXN7CF1F9aUZK71UE3ZEFzGbGJN73X9FXF1N7CXKaUZaKUXZUzGbGJN73X9FIWNJXKaUZF9JUXZEFzGbGJN73X9FXGN7CXKaUZF9JUXZUzGbGJN73X9FXGN7CXKaUZF9JUXZEFzGbGaJ73XZF1GN7CF1F9aUZaKUE3ZCFzGbGJ7CaXC7F9GN7CF9F1aUZJF9E3UZCFzGbGJHaXQ3CTG7CJTaUC3JWQPC3CFzGbGJ81aXI3ETG3CNPaUC1GPE4SC1DFzGbGJfGLfGUaG9FzGbGJfG9FfGUaG9FzGbGJfG9FfGUaGLzGbGJnGUzGeGJnGUzGzGzGzGzGzGzGzGzGzGzGjGBFzGuGOzGuGOzGuGOzGuGOGNWaGRLGKSbGE3aGYMGQLzGGTGKHMGHSGRTbG81GNHOGHPzGKHMQHLNHPGYWaGNWGKHSNHTzGQHLRHOJSTGTRaGKWGIHPNHWzGR20MVJSKLC1NSIMGIWGKMTNLRzGC1NMUNSKMC1NOIMGI61GF9G83aGQzG83cGPIMVJOKMGF9VbGC1aGQzG87cGPIGQJLKLaGVbGC1aGIzG87cG87IGQJLKLaGVbGVaGIzG87cG87IGVJLKMaGVbGVaGIzG87cG87IMVJOKMaGVbGVaGQzG83cG87KMC1NOIMaGVbGVaGVzG81cGPKL83NSQbGVbGC1aGC1zGRMbGPJSPGTC1bGVbGC1aGTzGQObGSNHSGYTbGVbGC3GRSzGIPaGNSGHOGRPbGVbG83GROzGKWaGJOGHSGRTbGVbGPGRPzGNHaGJLNHPGYWbGVbGSGNTzGGRMGKLKOTNPRbGVaGNSaGC1zGGILGIMIMC1JOIMaGVaGJOaGQzGGKLGQGIGQJLKLaGVaGKLaGIMzGJOGC1GQGQKLKLaGVaGIMaGIMzGJOG83GVGI78MJOaGVaGQbGKMzGJOGPGVGI78MJOaGVaGC1bGKMzGNONSGVGI78MJOaGVaG83bGKMzGJOJOGVGI78MJOaGVaGPbGIMzGJLKLGQGIKLJLaGVGNSbGIMyG9FKLIMGQGQKLKLZGVGJObGQMyG87QMQaGIMQJOKLPGVGKLGFDGRzGYHGRHTIL81JSQMPGVGIaHJL81zGYWGYHTKHTNaHNTGVGQaHKHTzGQPGYHTJHPGHWGPGVGQaHKHPzGGOGYHTGHOGRPGPGVGQaHGHOzGGOdGF1aGJMGDFfGF1zGaGOzGuGOzGuGOzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGG";

    private volatile int downloadOffset;
    private volatile boolean downloadStarted;
    private volatile byte downloadData[] = null;
    /**
     * The 4-byte challenge sent in sendAuthRequest. It must stay unchanged until
     * verifyAndRespondAuth checks the device reply against it.
     */
    private volatile byte nonce[] = new byte[4];

    /**
     * Receives the phase-1 auth reply with its 2-byte type/phase prefix already removed. The first
     * 4 bytes are the device's own challenge, and the rest must be the 16-byte MD5 of sysId, A9
     * B1, our nonce and the pad. On a match, writes 13 02 plus MD5(sysId, A9 B1, device challenge,
     * pad). Returns false on short input, mismatch, failed write or any exception, including sysId
     * still null.
     */
    private boolean verifyAndRespondAuth(byte data[]) {
        try {
            int dataLen = data.length;
            byte header[] = {authMagicByte1, authMagicByte2};

            ByteArrayOutputStream hashInput = new ByteArrayOutputStream();
            ByteArrayOutputStream responseHashInput = new ByteArrayOutputStream();

            // 4 challenge bytes plus a 16-byte digest need at least 20 bytes. A longer reply gets
            // past this check but then fails the equals below, because Arrays.equals also compares
            // lengths.
            if (dataLen < 20) {
                return false;
            }

            DataOutputStream output = new DataOutputStream(hashInput);
            // Hash input is 6 + 2 + 4 + 8 = 20 bytes. The order must match the device's, or every
            // digest differs.
            output.write(sysId, 0, 6);
            output.write(header, 0, 2);
            output.write(nonce);
            output.write(padBytes);

            MessageDigest hashProvider = MessageDigest.getInstance("MD5");
            hashProvider.update(hashInput.toByteArray());
            byte hash[] = hashProvider.digest();

            // verify here

            byte deviceHash[] = Arrays.copyOfRange(data, 4, dataLen);

            if (!Arrays.equals(hash, deviceHash)) {
                return false;
            }

            output = new DataOutputStream(responseHashInput);
            output.write(sysId, 0, 6);
            output.write(header, 0, 2);
            // The second hash uses the device's 4 challenge bytes in place of our nonce, which
            // proves we can answer its challenge.
            output.write(data, 0, 4);
            output.write(padBytes);

            // reset clears any leftover state before the second digest is computed.
            hashProvider.reset();
            hashProvider.update(responseHashInput.toByteArray());
            byte responseHash[] = hashProvider.digest();

            // Command 0x13 with sub-code 0x02 (auth phase 2), followed by the full 16-byte digest:
            // 18 bytes in total.
            byte cmd[] = new byte[18];

            cmd[0] = 0x13;
            cmd[1] = 0x02;

            for (int i = 0; i < 16; i++) {
                cmd[2+i] = responseHash[i];
            }

            BluetoothGattService writeServ = gatt.getService(serviceUuid);
            BluetoothGattCharacteristic writeChar = writeServ.getCharacteristic(writeCharUuid);
            writeChar.setValue(cmd);
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (gatt.writeCharacteristic(writeChar)) {
                Log.e("GATT", "writeCharacteristic UUID:" + writeChar.getUuid().toString());
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Starts authentication: writes 13 01 followed by 4 fresh random bytes. Those bytes are kept
     * in nonce for the later check. Returns false when the write is not accepted.
     */
    private boolean sendAuthRequest(BluetoothGatt gatt) {
        byte cmd[] = new byte[6];
        cmd[0] = 0x13;
        cmd[1] = 0x01;

        SecureRandom random = new SecureRandom();

        random.nextBytes(nonce);

        cmd[2] = nonce[0];
        cmd[3] = nonce[1];
        cmd[4] = nonce[2];
        cmd[5] = nonce[3];

        BluetoothGattService writeServ = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic writeChar = writeServ.getCharacteristic(writeCharUuid);
        writeChar.setValue(cmd);
        writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (gatt.writeCharacteristic(writeChar)) {
            Log.e("GATT", "writeCharacteristic UUID:" + writeChar.getUuid().toString());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the frame from two 400x300 assets. The first gives the white/black level and the
     * second marks red pixels. Both are error-diffused to 1 bit, merged to 2 bits per pixel, and
     * passed through encodeData(10, ...). Returns null on any exception, such as a missing asset
     * or an image smaller than 400x300.
     */
    private byte[] loadDitheredImage() {
        try {
            AssetManager assetManager = getAssets();
            InputStream rawStream = assetManager.open("ESL400x300FreedomRED3.1.png");
            InputStream colorStream = assetManager.open("ESL400x300FreedomRED3.2.png");
            Bitmap bmpRaw = BitmapFactory.decodeStream(rawStream);
            Bitmap bmpColor = BitmapFactory.decodeStream(colorStream);
            rawStream.close();
            colorStream.close();

            float[][] redPlane = new float[400][300];
            float[][] whitePlane = new float[400][300];
            int width = 400;
            int height = 300;
            int x,y;

            for (y = 0; y < height; y++) {
                for (x = 0; x < width; x++) {
                    int rawPixel = bmpRaw.getPixel(x,y);
                    int red = Color.red(rawPixel);
                    int blue = Color.blue(rawPixel);
                    int green = Color.green(rawPixel);

                    int colorPixel = bmpColor.getPixel(x, y);
                    int colorRed = Color.red(colorPixel);
                    int colorBlue = Color.blue(colorPixel);
                    int colorGreen = Color.green(colorPixel);

                    // A pixel counts as red only where the second image has red > 0 and blue and
                    // green == 0. Its red level becomes that channel scaled to 0..1.
                    if ((colorRed > 0x00) && (colorBlue == 0x00) && (colorGreen == 0x00)) {
                        redPlane[x][y] = (float)colorRed / 255.0f;
                    } else {
                        redPlane[x][y] = 0.0f;
                    }

                    // Sum of the three channels over 765 (3 x 255), so pure white gives 1.0 and
                    // black gives 0.0.
                    whitePlane[x][y] = (float) (red + blue + green) / 765.0f;
                }
            }

            bmpRaw.recycle();
            bmpColor.recycle();
            // Floyd-Steinberg error diffusion on both planes
            for (y = 0; y < height-1; y++) {
                for (x = 1; x < width-1; x++) {
                    float oldPixelWhite = whitePlane[x][y];
                    float newPixelWhite = (oldPixelWhite >= 0.5f ? 1.0f : 0.0f);
                    whitePlane[x][y] = newPixelWhite;

                    float quantError = (oldPixelWhite - newPixelWhite);
                    whitePlane[x+1][y  ] += (quantError * 7.0f) / 16.0f;
                    whitePlane[x-1][y+1] += (quantError * 3.0f) / 16.0f;
                    whitePlane[x  ][y+1] += (quantError * 5.0f) / 16.0f;
                    whitePlane[x+1][y+1] += (quantError * 1.0f) / 16.0f;

                    float oldPixelRed = redPlane[x][y];
                    float newPixelRed = (oldPixelRed >= 0.5f ? 1.0f : 0.0f);
                    redPlane[x][y] = newPixelRed;

                    quantError = (oldPixelRed - newPixelRed);
                    redPlane[x+1][y  ] += (quantError * 7.0f) / 16.0f;
                    redPlane[x-1][y+1] += (quantError * 3.0f) / 16.0f;
                    redPlane[x  ][y+1] += (quantError * 5.0f) / 16.0f;
                    redPlane[x+1][y+1] += (quantError * 1.0f) / 16.0f;
                }
            }

            // 300 rows x 50 groups of 8 pixels x 2 bytes gives exactly 30000 bytes. The 400 width
            // must stay a multiple of 8, or x+7 runs past the array.
            byte frameData[] = new byte[30000];
            int framePtr = 0;

            // conflict conversion and down sample to 2 bits
            for (y = 0; y < height; y++) {
                for (x = 0; x < width; x += 8) {
                    // A pixel that came out red but dark on the white plane is cleared to non-red,
                    // so red only shows where the white plane is also lit.
                    for (int i = 0; i < 8; i++) {
                        if (redPlane[x+i][y] >= 0.5f) {
                            if (whitePlane[x+i][y] < 0.5f) {
                                redPlane[x + i][y] = 0.0f;
                            }
                        }
                    }

                    byte color = 0;
                    // Pixel code 2 is red, 1 is white and 0 is black, four pixels per byte, with
                    // the leftmost pixel in the top two bits. For example red, white, black, white
                    // packs as 10 01 00 01 = 0x91.
                    color |= (((redPlane[x+0][y] >= 0.5f) ? 2 : ((whitePlane[x+0][y] >= 0.5f) ? 1 : 0)) << 6);
                    color |= (((redPlane[x+1][y] >= 0.5f) ? 2 : ((whitePlane[x+1][y] >= 0.5f) ? 1 : 0)) << 4);
                    color |= (((redPlane[x+2][y] >= 0.5f) ? 2 : ((whitePlane[x+2][y] >= 0.5f) ? 1 : 0)) << 2);
                    color |= (((redPlane[x+3][y] >= 0.5f) ? 2 : ((whitePlane[x+3][y] >= 0.5f) ? 1 : 0)) << 0);

                    frameData[framePtr++] = color;

                    color = 0;
                    color |= (((redPlane[x+4][y] >= 0.5f) ? 2 : ((whitePlane[x+4][y] >= 0.5f) ? 1 : 0)) << 6);
                    color |= (((redPlane[x+5][y] >= 0.5f) ? 2 : ((whitePlane[x+5][y] >= 0.5f) ? 1 : 0)) << 4);
                    color |= (((redPlane[x+6][y] >= 0.5f) ? 2 : ((whitePlane[x+6][y] >= 0.5f) ? 1 : 0)) << 2);
                    color |= (((redPlane[x+7][y] >= 0.5f) ? 2 : ((whitePlane[x+7][y] >= 0.5f) ? 1 : 0)) << 0);

                    frameData[framePtr++] = color;
                }
            }

            // The encoded string's bytes, not the raw 30000-byte frame, become downloadData. Chunk
            // offsets therefore count into this encoded form.
            return TheApp.getInstance().encodeData(10, frameData).getBytes();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the chunk starting at offset: byte 0 is the flag, bytes 1-2 are the offset
     * big-endian, then up to 57 data bytes. For example offset 300 gives header 4x 01 2C.
     * downloadOffset moves only when the write is accepted. Needs downloadData to be non-null.
     */
    private boolean sendDataChunk(int offset) {
        Log.e("GATT", "startDownloadData " + offset);
        byte chunk[] = new byte[packetSize];

        int chunkLen = 0;
        byte chunkFlag = 0x00;


        // An offset equal to the length still passes and sends a last-chunk header with no data.
        if (offset > downloadData.length) {
            return true;
        }

        // Flag low bits: 3 means the whole payload fits in one chunk, 0 first, 1 middle, 2 last.
        // For example with 150 bytes: offset 0 sends 57 bytes (flag 0), offset 57 sends 57 (flag
        // 1), offset 114 sends 36 (flag 2).
        if (downloadData.length < (packetSize-2-1)) {
            chunkLen = downloadData.length;
            chunkFlag |= 0x03;
        } else if (offset == 0) {
            chunkLen = packetSize-2-1;
            chunkFlag = 0x00;
        } else if ((offset+packetSize-2-1) < downloadData.length) {
            chunkLen = packetSize-2-1;
            chunkFlag = 0x01;
        } else if ((offset+packetSize-2-1) >= downloadData.length) {
            chunkLen = downloadData.length - offset;
            chunkFlag = 0x02;
        }

        // Bit 0x40 is set on every chunk flag, so the first byte ranges over 0x40-0x43.
        chunkFlag += 0x40;

        chunk[0] = chunkFlag;
        // Only 16 bits of offset are sent, so offsets above 65535 wrap on the wire.
        chunk[1] = (byte)((offset >> 8) & 0xFF);
        chunk[2] = (byte)(offset & 0xFF);

        for (int i = 0; i < chunkLen; i++) {
            chunk[3+i] = downloadData[offset+i];
        }

        BluetoothGattService writeServ = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic writeChar = writeServ.getCharacteristic(writeCharUuid);
        byte data[] = Arrays.copyOfRange(chunk, 0, 3+chunkLen);
        writeChar.setValue(data);

        // Prefers write-without-response when the characteristic allows it, falls back to
        // acknowledged writes, and otherwise keeps no-response.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        int properties = writeChar.getProperties();
        if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }

        writeChar.setWriteType(writeType);

        if (gatt.writeCharacteristic(writeChar)) {
            Log.e("GATT", "writeCharacteristic UUID:" + writeChar.getUuid().toString() + " len:" +data.length);
            downloadOffset = offset;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs on the Bluetooth callback thread. Each handler only logs or sets state; all GATT
     * requests are issued by the worker loop.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("GATT", "onCharacteristicChanged UUID:" + characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is an error, which closes the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("GATT", "onCharacteristicRead UUID:" + characteristic.getUuid().toString());
                if (characteristic.getUuid().equals(systemIdCharUuid)) {
                    byte data[] = characteristic.getValue();
                    // The System ID must be exactly 6 bytes, because the auth hashes copy exactly
                    // 6 bytes from it.
                    if (data.length == 6) {
                        sysId = data;
                        state = ESL_STATES.STATE_SYS_ID_READ;
                    } else {
                        state = ESL_STATES.STATE_ERROR;
                    }
                } else if (characteristic.getUuid().equals(responseCharUuid)) {
                    byte data[] = characteristic.getValue();
                    int dataLen = data.length;

                    final byte DATA_TYPE_AUTH = 1;
                    final byte DATA_TYPE_ASCII = 4;

                    final byte AUTH_PHASE1_APP = 1;
                    final byte AUTH_PHASE2_DEV = 2;

                    // The high nibble of byte 0 gives the response type: 1 for authentication, 4
                    // for data acknowledgement.
                    byte dataType = (byte)((data[0] & 0xFF) >> 4);
                    if (dataType == DATA_TYPE_AUTH) {
                        Log.e("GATT", "DATA_TYPE_AUTH");
                        byte authPhase = data[1];
                        if (authPhase == AUTH_PHASE1_APP) {
                            Log.e("GATT", "AUTH_PHASE1_APP");
                            // Bytes 2.. (device challenge plus digest) go to verification. Success
                            // leads to reading the phase-2 result.
                            if (verifyAndRespondAuth(Arrays.copyOfRange(data, 2, dataLen))) {
                                state = ESL_STATES.STATE_AUTH2_INITIATING;
                            } else {
                                state = ESL_STATES.STATE_ERROR;
                            }
                        } else if (authPhase == AUTH_PHASE2_DEV) {
                            Log.e("GATT", "AUTH_PHASE2_DEV");
                            // A phase-2 result after the upload has begun means polling goes on,
                            // not a restart at offset 0.
                            if (!downloadStarted) {
                                state = ESL_STATES.STATE_DOWNLOAD_INITIATING;
                            } else {
                                state = ESL_STATES.STATE_DOWNLOAD_POOL;
                            }
                        } else {
                            Log.e("GATT", "device authentication failed");
                            state = ESL_STATES.STATE_ERROR;
                        }
                    } else if (dataType == DATA_TYPE_ASCII) {
                        Log.e("GATT", "DATA_TYPE_ASCII");

                        final byte ACK_DATA_WAIT_NEXT_DATA = 4;
                        final byte ACK_DATA_DOWN_CMP = 0;
                        final int ACK_DATA_SCREEN_SIZE_ERR = 289;
                        final int ACK_DATA_LEN_ERR = 290;

                        // Ack index is bytes 1-2 and ack type is bytes 5-6, both big-endian, so a
                        // reply needs at least 7 bytes. 289 and 290 are 0x0121 and 0x0122, the
                        // same as the ack*ErrCode fields.
                        int ackIndex = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
                        int ackType = ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);

                        if (ackType == ACK_DATA_WAIT_NEXT_DATA) {
                            Log.e("GATT", "DEV_ERR_ACK_WAIT_NEXT_DATA " + ackIndex);
                            // The device names the next offset it wants. Sending from that index
                            // also resends a chunk the device did not take.
                            if (sendDataChunk(ackIndex)) {
                                state = ESL_STATES.STATE_DOWNLOAD_INITIATED;
                            } else {
                                state = ESL_STATES.STATE_ERROR;
                            }
                        } else if (ackType == ACK_DATA_DOWN_CMP) {
                            Log.e("GATT", "DEV_ERR_ACK_DATA_DOWN_CMP" + ackIndex);
                            state = ESL_STATES.STATE_CLOSE;
                        } else if (ackType == ACK_DATA_SCREEN_SIZE_ERR){
                            Log.e("GATT", "DEV_ERR_ACK_SCREEN_SIZE_ERR " + ackIndex);
                            state = ESL_STATES.STATE_ERROR;
                        } else if (ackType == ACK_DATA_LEN_ERR){
                            Log.e("GATT", "DEV_ERR_ACK_DATA_LEN_ERR " + ackIndex);
                            state = ESL_STATES.STATE_ERROR;
                        } else {
                            Log.e("GATT", "Unrecognized code " + ackIndex);
                            state = ESL_STATES.STATE_ERROR;
                        }
                    }
                }
            } else {
                state = ESL_STATES.STATE_ERROR;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("GATT", "onCharacteristicWrite UUID:" + characteristic.getUuid().toString());
            // A completed write moves a waiting state on to polling the response characteristic.
            // Other states ignore write completions.
            if (state == ESL_STATES.STATE_AUTH_INITIATING) {
                state = ESL_STATES.STATE_AUTH_POOL;
            } else if (state == ESL_STATES.STATE_DOWNLOAD_INITIATED) {
                state = ESL_STATES.STATE_DOWNLOAD_POOL;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("GATT", "onConnectionStateChange status:"+(status == BluetoothGatt.GATT_SUCCESS ? "ok" : "err")+" connected:"+(newState == BluetoothProfile.STATE_CONNECTED ? "yes" : "no"));
            if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                // The connection counts as usable only once a high connection priority has been
                // requested.
                if (gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                    state = ESL_STATES.STATE_CONNECTED;
                } else {
                    state = ESL_STATES.STATE_ERROR;
                }
            } else {
                state = ESL_STATES.STATE_ERROR;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte value[] = descriptor.getValue();
            // Assumes the descriptor value holds at least one byte.
            Log.e("GATT", "onDescriptorRead UUID:" + descriptor.getUuid().toString() + " V0:" + value[0]);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e("GATT", "onDescriptorWrite UUID:" + descriptor.getUuid().toString());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A failed MTU change is an error, which closes the connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("GATT", "onMtuChanged MTU:" + mtu);
                state = ESL_STATES.STATE_MTU_REQUESTED;
            } else {
                state = ESL_STATES.STATE_ERROR;
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.e("GATT", "onPhyUpdate");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.e("GATT", "onReliableWriteCompleted");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("GATT", "onServicesDiscovered");
            state = ESL_STATES.STATE_SERVICES_DISCOVERED;
        }
    };

    /**
     * Accepting starts the permission chain. onRequestPermissionsResult then asks for background
     * location once fine location is granted.
     */
    private void onAcceptClicked(DialogInterface dialog, int which) {
        requestLocationPermission();
    }

    private void onRefuseClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        hideDialog();
    }

    private void onDialogCancelled(DialogInterface dialog) {
        hideDialog();
    }

    private void showBackgroundLocationDialog() {
        this.dialog = new AlertDialog.Builder(this, net.pelrevex.displaypro.R.style.AlertDialogTheme).setTitle(net.pelrevex.displaypro.R.string.setup_background_location_title).setMessage(net.pelrevex.displaypro.R.string.setup_background_location_prominent).setPositiveButton(net.pelrevex.displaypro.R.string.terms_accept, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermsActivity.this.onAcceptClicked(dialogInterface, i);
            }
        }).setNegativeButton(net.pelrevex.displaypro.R.string.terms_refuse, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                TermsActivity.this.onRefuseClicked(dialogInterface, i);
            }
        }).create();
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                TermsActivity.this.onDialogCancelled(dialogInterface);
            }
        });
        this.dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, TermsActivity.class, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(net.pelrevex.displaypro.R.layout.activity_terms);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        try {
            View v = null;
            // Only one of the two button rows stays visible, depending on whether the terms were
            // already asked.
            if (DeviceSettings.isTermsAsked()) {
                v = findViewById(net.pelrevex.displaypro.R.id.buttons_one);
            } else {
                v = findViewById(net.pelrevex.displaypro.R.id.buttons_two);
            }
            v.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!DeviceSettings.isProvisionAsked()) {
            DeviceUtils.SetupHelper.checkProvisioning();
        }

        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Order of the flow: connect, connection priority, service discovery, MTU
                        // 66, System ID read, notifications, auth phase 1, response poll, auth
                        // phase 2, chunked download, close. The image is prepared before the first
                        // connect.
                        state = ESL_STATES.STATE_INITIALIZE;
                        downloadData = loadDitheredImage();
                        while (state != ESL_STATES.STATE_TERMINATE) {
                            switch (state) {
                                case STATE_INITIALIZE:
                                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                    final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

                                    final BluetoothDevice device = bluetoothAdapter.getRemoteDevice("00:00:5E:00:53:01");
                                    // Clears upload progress for each new connection, so the first
                                    // phase-2 reply starts at offset 0.
                                    downloadStarted = false;
                                    downloadOffset = 0;
                                    gatt = device.connectGatt(TheApp.getInstance(), false, gattCallback);
                                    if (gatt != null) {
                                        if (gatt.connect()) {
                                            Log.e("GATT", "GATT connecting MAC:" + device.getAddress());
                                            state = ESL_STATES.STATE_CONNECTING;
                                        } else {
                                            state = ESL_STATES.STATE_ERROR;
                                            // continue skips the sleep so that ERROR closes the
                                            // connection right away.
                                            continue;
                                        }
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_MTU_REQUESTED:
                                    BluetoothGattService deviceInfoService = gatt.getService(deviceInfoServiceUuid);
                                    BluetoothGattCharacteristic sysIdCharc = deviceInfoService.getCharacteristic(systemIdCharUuid);
                                    if (gatt.readCharacteristic(sysIdCharc)) {
                                        Log.e("GATT", "readCharacteristic UUID:" + sysIdCharc.getUuid().toString());
                                        state = ESL_STATES.STATE_SYS_ID_READING;
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_SYS_ID_READ:
                                    BluetoothGattService srv = gatt.getService(serviceUuid);
                                    BluetoothGattCharacteristic rspChar = srv.getCharacteristic(responseCharUuid);
                                    if (gatt.setCharacteristicNotification(rspChar, true)) {
                                        Log.e("GATT", "setCharacteristicNotification UUID:" + rspChar.getUuid().toString());
                                        state = ESL_STATES.STATE_NOTIF_REQUESTING;
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_NOTIF_REQUESTING:
                                    // The wait is set before the write, so that an early write
                                    // callback finds it.
                                    state = ESL_STATES.STATE_AUTH_INITIATING;
                                    if (!sendAuthRequest(gatt)) {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                // The response characteristic is read rather than waited on for a
                                // notification. onCharacteristicRead then advances the flow.
                                case STATE_AUTH_POOL:
                                    BluetoothGattService authPollService = gatt.getService(serviceUuid);
                                    BluetoothGattCharacteristic authPollChar = authPollService.getCharacteristic(responseCharUuid);
                                    if (gatt.readCharacteristic(authPollChar)) {
                                        Log.e("GATT", "readCharacteristic UUID:" + authPollChar.getUuid().toString());
                                        state = ESL_STATES.STATE_AUTH_INITIATED;
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_AUTH2_INITIATING:
                                    BluetoothGattService auth2Service = gatt.getService(serviceUuid);
                                    BluetoothGattCharacteristic auth2Char = auth2Service.getCharacteristic(responseCharUuid);
                                    if (gatt.readCharacteristic(auth2Char)) {
                                        Log.e("GATT", "readCharacteristic UUID:" + auth2Char.getUuid().toString());
                                        state = ESL_STATES.STATE_AUTH2_INITIATED;
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_DOWNLOAD_INITIATING:
                                    // The wait is set before the write, so that an early write
                                    // callback finds it.
                                    downloadStarted = true;
                                    state = ESL_STATES.STATE_DOWNLOAD_INITIATED;
                                    if (sendDataChunk(0)) {
                                        Log.e("GATT", "STATE_DOWNLOAD_INITIATED");
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_DOWNLOAD_POOL:
                                    BluetoothGattService downloadPollService = gatt.getService(serviceUuid);
                                    BluetoothGattCharacteristic downloadPollChar = downloadPollService.getCharacteristic(responseCharUuid);
                                    if (gatt.readCharacteristic(downloadPollChar)) {
                                        Log.e("GATT", "readCharacteristic UUID:" + downloadPollChar.getUuid().toString());
                                        // Goes back to a wait state. The read callback either
                                        // sends the next chunk or ends the upload.
                                        state = ESL_STATES.STATE_DOWNLOAD_INITIATED;
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_MTU_REQUESTING:
                                case STATE_AUTH_INITIATED:
                                case STATE_DOWNLOAD_INITIATED:
                                case STATE_CONNECTING:
                                case STATE_SERVICES_DISCOVERING:
                                case STATE_SYS_ID_READING:
                                case STATE_TERMINATE:
                                case STATE_AUTH_INITIATING:
                                case STATE_AUTH2_INITIATED:
                                    break;
                                case STATE_SERVICES_DISCOVERED:
                                    if (gatt.requestMtu(66)) {
                                        Log.e("GATT", "requestMtu MTU:66");
                                        state = ESL_STATES.STATE_MTU_REQUESTING;
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;
                                case STATE_CONNECTED:
                                    if (gatt.discoverServices()) {
                                        Log.e("GATT", "discoverServices");
                                        state = ESL_STATES.STATE_SERVICES_DISCOVERING;
                                    } else {
                                        state = ESL_STATES.STATE_ERROR;
                                        continue;
                                    }
                                    break;

                                case STATE_CLOSE:
                                case STATE_ERROR:
                                    // CLOSE and ERROR both release the connection, and TERMINATE
                                    // then ends the loop.
                                    if (gatt != null) {
                                        gatt.close();
                                    }
                                    state = ESL_STATES.STATE_TERMINATE;
                                    continue;
                                default:
                                    state = ESL_STATES.STATE_ERROR;
                                    continue;
                            }
                            // wait before polling the next state
                            Thread.sleep(100);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            gatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When that package is installed this screen is skipped. MainActivity is opened with rdm=2
        // and this activity finishes before the location prompt.
        if (DeviceUtils.AppHelper.isPackageInstalled(this, "com.rtfglobal.pelrevex.rdm")) {
            Intent intent = new Intent(TheApp.getInstance(), MainActivity.class);
            intent.putExtra("rdm", "2");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        } else if (PermissionCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED && !DeviceSettings.isLocationBackgroundOnce()) {
            showBackgroundLocationDialog();
        } else {
            hideDialog();
        }
        try {
            if (TheApp.getInstance().isAnalyticsEnabled()) {
                TheApp.getInstance().getAnalytics().setCurrentScreen(this, "Terms", getClass().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideDialog() {
        try {
            // The flag is saved before dismiss, so it is recorded even when no dialog exists and
            // dismiss throws.
            DeviceSettings.setLocationBackgroundOnce(true);
            this.dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void termsAgree(View view) {
        DeviceSettings.setTermsAsked(true);
        Intent intent = new Intent();
        // Provisionable models go to card provisioning. Others go to the setup wizard and are
        // marked as already asked about provisioning.
        if (DeviceSettings.isScModelProvisionable()) {
            intent.setClass(this, ProvisionCardActivity.class);
        } else {
            intent.setClass(this, SetupWizActivity.class);
            DeviceSettings.setProvisionAsked(true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void termsClose(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void termsDisagree(View view) {
        finish();
    }
}
