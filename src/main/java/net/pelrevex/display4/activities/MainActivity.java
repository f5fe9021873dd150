/*
 * Status screen of the display app. onCreate reads intent extras and stored settings, then either
 * sends the user to a stop, setup, provisioning-card or enrolment screen and finishes, or starts
 * the background services and shows the data-bound status dashboard. While the activity is
 * resumed, a static handler reruns refreshTask every second. Each run rebuilds the status rows,
 * dismisses a PIN dialog left idle for 20 s, and shows or hides a provisioning QR code that a
 * worker thread draws. A hidden tap gesture, the admin button and the menu open PIN dialogs that
 * share pinDialog and its timestamp. A manual sync runs on a worker thread that polls the static
 * sync flags, while the UI thread owns the progress dialog passed between them in an
 * AtomicReference.
 */
package net.pelrevex.display4.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import com.google.zxing.common.BitMatrix;
import app.base.LifecycleActivity;
import com.google.android.gms.common.ConnectionResult;
import app.device.DeviceRegistry;
import app.device.DeviceSettings;
import app.ui.display.DeviceInfoBinding;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import app.log.AppLog;
import app.logging.PrefsManager;
import app.monitor.AuxiliarInfoSync;
import app.monitor.SystemStatusViewModel;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.android.gms.common.api.ResultCallback;
import app.device2.DeviceUtils;
import app.device2.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.data.CampaignMediaPreferencesV4;
import net.pelrevex.display4.data.CampaignPreferencesV4;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.receivers.BootUpReceiver;
import net.pelrevex.display4.services.AlarmService;
import net.pelrevex.display4.services.AppGuardService;
import net.pelrevex.display4.services.DownloadUploadService;
import net.pelrevex.display4.services.SensorService;
import net.pelrevex.display4.services.SettingsLoaderService;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.display4.services.TCPCommandService;
import net.pelrevex.display4.services.TCPPingService;
import net.pelrevex.display4.services.UDPBroadcastService;
import net.pelrevex.display4.services.UDPReceiverService;

/**
 * Implements the connection-failure listener because onCreate passes this activity to
 * GoogleApiClient.Builder.enableAutoManage as both owner and listener; onConnectionFailed does
 * nothing.
 */
public class MainActivity extends LifecycleActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so it outlives one activity instance. onCreate creates it only while it is null, on
     * the main thread, so refreshTask and refreshStatus run on the main looper.
     */
    public static  Handler     handler               = null;
    /**
     * Cached PopupMenu, built on first use by displayPopMenu and set back to null in onPause and
     * onDestroy so the next show builds it again with a fresh anchor view.
     */
    private static PopupMenu   popupMenu;
    /**
     * Last menu passed to onCreateOptionsMenu. The debug handlers use it with popupMenu to keep
     * the title of item index 1 the same in both menus.
     */
    private static Menu        optionsMenu;
    /**
     * Set true in onResume and false in onPause. refreshTask reposts itself only while it is true,
     * and onPause also removes any run already queued.
     */
    private static volatile boolean refreshing = false;

    /**
     * Start time of a manual sync, polled by the worker in runEnrolment. That wait ends early only
     * when this value is zero or less, and otherwise after 3 minutes.
     */
    public static volatile long syncStartedAt = 0;
    /**
     * Read by runEnrolment once its wait ends: true shows the sync-done message, false shows the
     * retry error dialog.
     */
    public static volatile boolean syncFinished = false;
    /**
     * Shared static formatter. refreshStatus resets its time zone before each use, and it is only
     * used from refreshStatus on the main thread.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Fetched from the application context once in onCreate. Until then getIpAddress returns an
     * empty string and the IP row shows 0.0.0.0.
     */
    private static volatile WifiManager wifiManager = null;

    /**
     * Package-visible so QrBitmapShower can reach the QR views from the UI thread.
     */
    DeviceInfoBinding binding = null;
    private SystemStatusViewModel viewModel;

    /**
     * Value of the "rdm" extra. Only "1" and "2" trigger the RDM setup in onCreate, and "1" also
     * makes onCreate finish right after the service check in the RDM branch.
     */
    private String              rdmMode           = null;

    /**
     * Reused for every status row by clearing it with setLength(0). onCreate creates it just
     * before its first refreshStatus call, and refreshStatus needs it to exist.
     */
    private StringBuilder statusBuilder;
    /**
     * Lets the activity survive exactly one onPause while the location-settings dialog covers it.
     * onPause clears it and finishes on the next pause.
     */
    private boolean             pendingLocation   = false;
    /**
     * Marks a sync started by onCreate for an enrolled device with no initial sync yet.
     * runEnrolment then records the initial sync as done whatever the outcome, including when not
     * connected.
     */
    private boolean             syncOnStart       = false;

    /**
     * Only one PIN dialog is tracked at a time. While it is non-null, dispatchTouchEvent skips the
     * unlock gesture and refreshStatus times it out. Every dismiss listener sets it back to null.
     */
    private AlertDialog         pinDialog;
    /**
     * Start of the 20 s idle window for pinDialog. Each key event in a PIN dialog moves it to the
     * current time, so the timeout counts from the last key.
     */
    private long                pinDialogOpenedAt = 0;

    /**
     * Unlock-gesture state. tapStage counts corners reached (0 to 4), tapCount counts same-spot
     * taps in the bottom-right third, tapX and tapY anchor those taps, and tapTime is the time of
     * the last accepted tap (0 means none).
     */
    private int     tapStage  = 0;
    private int     tapCount  = 0;
    private int     tapX      = 0;
    private int     tapY      = 0;
    private long    tapTime   = 0;

    // refreshes the status rows every second while the activity is resumed
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Exceptions are printed and swallowed so that one failed refresh does not stop the
            // once-a-second loop.
            try{
                refreshStatus();
            }catch (Exception e){
                e.printStackTrace();
            }
            // The repost comes after the refresh, so a slow refresh pushes the next one back
            // instead of stacking runs.
            if(refreshing){
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Runs on a worker thread started from onCreate. It fills a fixed provisioning JSON template
     * with the EID and position id, encodes it as a 500 x 500 QR matrix with medium error
     * correction, paints it into a bitmap and posts QrBitmapShower, which makes the QR layout
     * visible and shows it.
     */
    private void loadQrCode(){

        Bitmap bmpQrCode = null;
        try{

            String jsonStr = "";
            String EID = DeviceSettings.getEid();

            // A 10-character EID is passed through EnrolmentActivity.encodeEid with the account
            // key before going into the payload. EIDs of any other length are used as they are.
            if(EID.length() == 10){
                EID = EnrolmentActivity.encodeEid(DeviceSettings.getAccountKey(), EID);
            }

            // Provisioning payload. "%s" receives the EID and "%d" the e-position id, so
            // getPositionId must return an integral type or String.format throws.
            jsonStr = "{" +
                    "\"android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME\":\"com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver\"" +
                    ",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\"" +
                    ",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION\":\"https://provisioning.example/rdm4-v1\"" +
                    ",\"android.app.extra.PROVISIONING_SKIP_ENCRYPTION\":true" +
                    ",\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{" +
                    "\"enable_apps\":\"1\"" +
                    ",\"package1\":\"net.smartcircle.display4\"" +
                    ",\"url1\":\"https://provisioning.example/dm4-v1\"" +
                    ",\"checksum1\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\"" +
                    ",\"activity1\":\"net.pelrevex.display4.activities.IconActivity\"" +
                    ",\"service1\":\"net.pelrevex.display4.services.StateMachineService\"" +
                    ",\"ecode\":\"%s\"" +
                    ",\"eposition\":\"%d\"" +
                    "}" +
                    "}";



            String EID_EPOSITION = String.format(jsonStr, EID, DeviceSettings.getPositionId());

            QRCodeWriter writer = new QRCodeWriter();
            HashMap<EncodeHintType, Object> hints = new HashMap< >();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            // The requested 500 x 500 is what is asked for; the loop below uses the width and
            // height read back from the matrix.
            BitMatrix bitMatrix = writer.encode(EID_EPOSITION, BarcodeFormat.QR_CODE, 500, 500, hints);
            final int WIDTH      = bitMatrix.getWidth();
            final int HEIGHT     = bitMatrix.getHeight();

            // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888 and is enough for pure
            // black and white. A 500 x 500 code takes 500,000 bytes instead of 1,000,000.
            final Bitmap qrBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
            bmpQrCode = qrBitmap;
            for (int x = 0; x < WIDTH; x++) {
                for (int y = 0; y < HEIGHT; y++) {
                    // Set modules become opaque black and the rest opaque white. The matrix is
                    // indexed the same way as the bitmap, x first.
                    bmpQrCode.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            // Cleared once the bitmap is fully drawn. The catch block then recycles only a partly
            // built bitmap and never the finished one handed to the UI thread.
            bmpQrCode = null;

            // View changes must happen on the UI thread, so the finished bitmap goes through
            // runOnUiThread.
            runOnUiThread(new QrBitmapShower(this, qrBitmap));


        }catch (Exception e){
            e.printStackTrace();
            if(bmpQrCode != null){
                try{bmpQrCode.recycle();}catch (Exception e1){}
            }
        }


    }

    /**
     * OK-button handler of the admin-enable PIN dialog, opened by onDeviceAdminClick during a
     * campaign. The text must equal the stored PIN exactly: "1234" against "01234" fails. On a
     * match it stops the campaign, then starts the enable intent from AdminModeReceiver.
     */
    private void confirmPinForAdminMode(EditText pinInputField,
                                        DialogInterface dialog,
                                        int which) {
        try {

            String devicePinCode = DeviceSettings.getPin();
            String userPinCode = pinInputField.getText().toString();

            if (devicePinCode.equals(userPinCode)){

                if(StateMachineService.isCampaignActive()){
                    StateMachineService.setCampaignActive(false);
                }
                // The campaign is already stopped here, so the activity opened by the enable
                // intent is not competing with an active campaign.
                startActivity(AdminModeReceiver.getEnableIntent(MainActivity.this));

            }else{
                Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                // Centred both horizontally and vertically.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            // The dialog closes on both a match and a mismatch. That fires onPinDialogDismissed,
            // which clears pinDialog so the unlock gesture works again.
            dialog.dismiss();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancel-button handler. Dialog.cancel also dismisses, so the dismiss listener still resets
     * pinDialog.
     */
    private static void cancelPinDialog(DialogInterface dialog, int which) {
        try{
           dialog.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismiss listener of the admin-enable dialog. It clears the shared dialog state so that
     * refreshStatus stops timing it and dispatchTouchEvent accepts the gesture again.
     */
    private void onPinDialogDismissed(DialogInterface dialog) {
        pinDialog = null;
        pinDialogOpenedAt = 0;
    }

    /**
     * Show listener. It sends a synthetic press and release at the field's own origin as if the
     * user touched it, so the PIN field takes the touch without the user tapping it.
     */
    private static void simulateTapOnPinField(EditText pinInputField,
                                              DialogInterface dialog) {
        MotionEvent touchDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchDown);
        MotionEvent touchUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchUp);
    }

    /**
     * Key listener that submits without the OK button. It acts only on the key-up of a digit key
     * from the top row or the numpad. It compares once the typed text is at least as long as the
     * stored PIN. With PIN "1234", "123" waits, "1234" enables admin mode and "1235" shows the
     * error; both of those dismiss the dialog.
     */
    private boolean onAdminPinKey(EditText pinInputField,
                                  DialogInterface dialog,
                                  int keyCode,
                                  KeyEvent keyEvent) {
        // Refreshed on every key event, even non-digits, so that active typing keeps the 20 s
        // timeout in refreshStatus from closing the dialog.
        pinDialogOpenedAt = System.currentTimeMillis();
        try{

            // On key-up the digit from the matching key-down is already in the field, so the text
            // read below includes it.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

                if((keyEvent.getKeyCode() >= KeyEvent.KEYCODE_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_9)
                        || (keyEvent.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9)){

                    String devicePinCode = DeviceSettings.getPin();
                    String userPinCode   = pinInputField.getText().toString();

                    if (userPinCode.length() >= devicePinCode.length()){

                        if (devicePinCode.equals(userPinCode)){

                            if(StateMachineService.isCampaignActive()){
                                StateMachineService.setCampaignActive(false);
                            }
                            startActivity(AdminModeReceiver.getEnableIntent(MainActivity.this));

                        }else{
                            Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        dialog.dismiss();

                    }
                }
            }
            // Returns false in every case, so the key event is never consumed and normal dialog
            // handling continues.
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * OK-button handler of the admin-clear PIN dialog. It works like confirmPinForAdminMode, but a
     * matching PIN turns admin mode off through AdminModeReceiver.deactivate after stopping the
     * campaign.
     */
    private void confirmPinForAdminClear(EditText pinInputField,
                                         DialogInterface dialog,
                                         int which) {
        try {

            String devicePinCode = DeviceSettings.getPin();
            String userPinCode = pinInputField.getText().toString();

            if (devicePinCode.equals(userPinCode)){

                if(StateMachineService.isCampaignActive()){
                    StateMachineService.setCampaignActive(false);
                }
                AdminModeReceiver.deactivate(MainActivity.this);

            }else{
                Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            dialog.dismiss();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancel-button handler of the admin-clear dialog. The cancel also runs
     * onClearPinDialogDismissed.
     */
    private static void cancelClearPinDialog(DialogInterface dialog, int which) {
        try{
            dialog.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismiss listener of the admin-clear dialog. It resets pinDialog and its timestamp.
     */
    private void onClearPinDialogDismissed(DialogInterface dialog) {
        pinDialog = null;
        pinDialogOpenedAt = 0;
    }

    /**
     * Show listener of the admin-clear dialog. It sends the same synthetic press and release to
     * the PIN field.
     */
    private static void simulateTapOnClearPinField(EditText pinInputField,
                                                   DialogInterface dialog) {
        MotionEvent touchDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchDown);
        MotionEvent touchUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchUp);
    }

    /**
     * Auto-submit key listener of the admin-clear dialog. It uses the same digit-only key-up rule
     * and the same length-then-match check as onAdminPinKey, but a match calls
     * AdminModeReceiver.deactivate.
     */
    private boolean onClearAdminPinKey(EditText pinInputField,
                                       DialogInterface dialog,
                                       int keyCode,
                                       KeyEvent keyEvent) {
        pinDialogOpenedAt = System.currentTimeMillis();
        try{

            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

                if((keyEvent.getKeyCode() >= KeyEvent.KEYCODE_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_9)
                        || (keyEvent.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9)){

                    String devicePinCode = DeviceSettings.getPin();
                    String userPinCode   = pinInputField.getText().toString();

                    if (userPinCode.length() >= devicePinCode.length()){

                        if (devicePinCode.equals(userPinCode)){

                            if(StateMachineService.isCampaignActive()){
                                StateMachineService.setCampaignActive(false);
                            }
                            AdminModeReceiver.deactivate(MainActivity.this);

                        }else{
                            Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        dialog.dismiss();

                    }
                }
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Auto-submit key listener of the debug PIN dialog. A match flips the debug flag and updates
     * the title of the tapped menu item and of item index 1 in both cached menus. Unlike the admin
     * and exit listeners, it has no try block around the check.
     */
    private boolean onDebugPinKey(EditText pinInputField,
                                  MenuItem debugMenuItem,
                                  DialogInterface dialog,
                                  int keyCode,
                                  KeyEvent keyEvent) {
        pinDialogOpenedAt = System.currentTimeMillis();
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

            if((keyEvent.getKeyCode() >= KeyEvent.KEYCODE_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_9)
                    || (keyEvent.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9)){

                String devicePinCode = DeviceSettings.getPin();
                String userPinCode   = pinInputField.getText().toString();

                if (userPinCode.length() >= devicePinCode.length()){

                    if (devicePinCode.equals(userPinCode)){

                        // Turning debug off also sets debugSince to 0. Turning it on stores the
                        // current time before the flag is set, so a reader that sees debug on also
                        // finds its start time.
                        if(DeviceSettings.isDebug()){
                            DeviceSettings.setDebug(false);
                            DeviceSettings.setDebugSince(0);
                            try{
                                debugMenuItem.setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_ON);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }else{
                            DeviceSettings.setDebugSince(System.currentTimeMillis());
                            DeviceSettings.setDebug(true);
                            try{
                                debugMenuItem.setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_OFF);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        // Item index 1 of each menu is taken to be the debug item. Each copy gets
                        // the new title unless it is the very item passed in, which already has
                        // it.
                        try{
                            if(popupMenu != null){
                                final MenuItem pmi = popupMenu.getMenu().getItem(1);
                                if(pmi != debugMenuItem){
                                    pmi.setTitle(debugMenuItem.getTitle());
                                }
                            }
                            if(optionsMenu != null){
                                final MenuItem omi = optionsMenu.getItem(1);
                                if(omi != debugMenuItem){
                                    omi.setTitle(debugMenuItem.getTitle());
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }



                    }else{
                        Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    dialog.dismiss();

                }
            }
        }
        return false;
    }

    /**
     * Negative button of the help dialog. It dismisses the captured dialog, not the interface
     * passed in.
     */
    private static void dismissHelpDialog(AlertDialog dialog,
                                          DialogInterface d,
                                          int option) {
        dialog.dismiss();
    }

    /**
     * Positive button of the help dialog. It dismisses the dialog, then opens the support page
     * with a VIEW intent started from the dialog's context.
     */
    private static void openSupportFromHelp(AlertDialog dialog,
                                            DialogInterface d,
                                            int option) {
        dialog.dismiss();
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://help.vendor.example"));
        dialog.getContext().startActivity(intent);
    }

    /**
     * OK-button handler of the debug PIN dialog. It applies the same exact-match rule, debug flip
     * and two-menu title sync as onDebugPinKey, and dismisses the dialog either way.
     */
    private void confirmPinForDebugToggle(EditText pinInputField,
                                          MenuItem debugMenuItem,
                                          DialogInterface dialog,
                                          int which) {
        String devicePinCode = DeviceSettings.getPin();
        String userPinCode   = pinInputField.getText().toString();

        if (devicePinCode.equals(userPinCode)){

            if(DeviceSettings.isDebug()){
                DeviceSettings.setDebug(false);
                DeviceSettings.setDebugSince(0);
                try{
                    debugMenuItem.setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_ON);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                DeviceSettings.setDebugSince(System.currentTimeMillis());
                DeviceSettings.setDebug(true);
                try{
                    debugMenuItem.setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_OFF);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            try{
                if(popupMenu != null){
                    final MenuItem pmi = popupMenu.getMenu().getItem(1);
                    if(pmi != debugMenuItem){
                        pmi.setTitle(debugMenuItem.getTitle());
                    }
                }
                if(optionsMenu != null){
                    final MenuItem omi = optionsMenu.getItem(1);
                    if(omi != debugMenuItem){
                        omi.setTitle(debugMenuItem.getTitle());
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        dialog.dismiss();

    }

    /**
     * Cancel button of the debug dialog. Cancelling also runs onDebugPinDialogDismissed.
     */
    private static void cancelDebugPinDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onDebugPinDialogDismissed(DialogInterface dialog) {
        pinDialog = null;
        pinDialogOpenedAt = 0;
    }

    private static void simulateTapOnDebugPinField(EditText pinInputField,
                                                   DialogInterface dialog) {
        MotionEvent touchDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchDown);
        MotionEvent touchUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchUp);
    }

    /**
     * Asks Play services whether the location settings meet a request with priority 100, a 30 s
     * interval and a 5 s fastest interval. setAlwaysShow asks for the settings dialog to be shown
     * when changes are needed. Only status code 6 starts the resolution flow, with request code 1;
     * its result reaches onActivityResult, which ignores it.
     */
    public static void requestLocationSettings(GoogleApiClient googleApiClient, Activity activity) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(100);
        locationRequest.setInterval(30000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        locationSettingsRequestBuilder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, locationSettingsRequestBuilder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(
                    LocationSettingsResult result) {
                Status status = result.getStatus();
                result.getLocationSettingsStates();
                if (status.getStatusCode() == 6) {
                    try {
                        status.startResolutionForResult(activity, 1);
                    }catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }

    /**
     * Rebuilds every status row from the stored settings and service state, once a second through
     * refreshTask and once directly from onCreate. It may instead send the user to the setup
     * wizard and finish. Each row is built in statusBuilder and written to its own binding text
     * view. It ends by showing or hiding the provisioning QR block.
     */
    private void refreshStatus() {

        // A PIN dialog with no key event for over 20,000 ms is closed. Opened at 10:00:00 with no
        // typing, it is dismissed on the first refresh after 10:00:20.
        if(pinDialog != null){
            if(System.currentTimeMillis() - pinDialogOpenedAt > 20000){
                try{
                    if(pinDialog.isShowing()){
                        pinDialog.dismiss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // The setup check runs only while no campaign is active. If setup is not complete, the
        // wizard starts as a new cleared task and the refresh returns before touching any row.
        if (!StateMachineService.isCampaignActive()) {

            if(!SetupWizActivity.isSetupComplete(MainActivity.this, true)){

                Intent setupIntent = new Intent(MainActivity.this, SetupWizActivity.class);
                setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(setupIntent);
                finish();

                return;

            }

        }

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Location_key));
        statusBuilder.append(": ");
        statusBuilder.append(DeviceSettings.getLocationKey());
        statusBuilder.append(" (");
        // A name that is null or empty after maskBeforeDash shows the enrol prompt in brackets,
        // for example "Location key: K1 (enrol text)".
        String locationName = DeviceUtils.SetupHelper.maskBeforeDash(DeviceSettings.getLocationName());
        if(locationName == null || locationName.isEmpty()){
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.main_enrol));
        }else{
            statusBuilder.append(locationName);
        }
        statusBuilder.append(")");
        binding.row0FirstText.setText(statusBuilder.toString());

        String fixtureName = DeviceSettings.getFixtureName();
        String positionName = DeviceSettings.getPositionName();
        String fixtureKey = DeviceSettings.getFixtureCode();
        String positionKey = DeviceSettings.getPositionCode();
        String epositionName = "";
        // The e-position name is read only for an enrolled device. Otherwise it stays empty and
        // the trailing ", name" part is left off.
        if(DeviceSettings.isEnrolled()){
            epositionName = DeviceSettings.getEpositionName();
        }

        statusBuilder.setLength(0);
        // Each empty field falls back to the not-applicable string. A fixture "Shelf" with key
        // "F1" and no position gives "Shelf (F1), n/a (n/a)" if not-applicable reads "n/a". The
        // four getters must return non-null strings, since length() is called on each.
        if(fixtureName.length() > 0){
            statusBuilder.append(fixtureName);
        }else{
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_NotApplicable));
        }
        statusBuilder.append(" (");
        if(fixtureKey.length() > 0){
            statusBuilder.append(fixtureKey);
        }else{
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_NotApplicable));
        }
        statusBuilder.append("), ");
        if(positionName.length() > 0){
            statusBuilder.append(positionName);
        }else{
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_NotApplicable));
        }
        statusBuilder.append(" (");
        if(positionKey.length() > 0){
            statusBuilder.append(positionKey);
        }else{
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_NotApplicable));
        }
        statusBuilder.append(")");
        if(!epositionName.isEmpty()){
            statusBuilder.append(", "+epositionName);
        }
        binding.row0SecondText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(Build.MANUFACTURER);
        statusBuilder.append(" (");
        statusBuilder.append(Build.MODEL);
        statusBuilder.append(")");
        binding.row1FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_SCID));
        statusBuilder.append(": ");
        String cpuSerialNumber = DeviceSettings.getScid();
        // A null or empty SCID, or twelve zeros, shows as not applicable.
        if(cpuSerialNumber == null || cpuSerialNumber.isEmpty() || "000000000000".equals(cpuSerialNumber)) {
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_NotApplicable));
        }else{
            statusBuilder.append(cpuSerialNumber);
        }

        // The SKU part is added only when the position SKU is non-empty.
        if(!DeviceSettings.getPositionSku().isEmpty()){
            statusBuilder.append(", SKU: ");
            statusBuilder.append(DeviceSettings.getPositionSku());
        }

        binding.row2FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_App_version));
        statusBuilder.append(": ");
        PackageInfo pinfo = null;
        // If the package info lookup fails, the version is left blank and the row goes straight on
        // to the uptime.
        try{
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        if(pinfo != null){
            statusBuilder.append(pinfo.versionName);
        }
        statusBuilder.append(", Uptime: ");
        // Each larger unit is printed only once it, or a larger one, is non-zero. 93,784 s gives
        // d=1 with 7,384 left, h=2 with 184 left, m=3 with 4 left, so "1d 2h 3m 4s". 3,600 s gives
        // "1h 0m 0s", and 59 s gives "59s".
        long uptimeSeconds = TheApp.getElapsedTime() / 1000;
        final long d = (uptimeSeconds / 86400);
        if(d > 0){
            uptimeSeconds = uptimeSeconds % 86400;
            statusBuilder.append(d);
            statusBuilder.append("d ");
        }
        final long h = (uptimeSeconds / 3600);
        if(d > 0 || h > 0){
            uptimeSeconds = uptimeSeconds % 3600;
            statusBuilder.append(h);
            statusBuilder.append("h ");
        }
        final long m = (uptimeSeconds / 60);
        if(d > 0 || h > 0 || m > 0){
            uptimeSeconds = uptimeSeconds % 60;
            statusBuilder.append(m);
            statusBuilder.append("m ");
        }
        final long s = (uptimeSeconds);
        statusBuilder.append(s);
        statusBuilder.append("s");

        binding.row2SecondText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_SSID));
        statusBuilder.append(": ");
        String ssid = "";
        // Access-point state 13 shows the SSID as "<hotspot>". Otherwise the SSID comes from
        // SensorService, and null or empty shows as not applicable.
        if(SensorService.getWifiApState() == 13){
            ssid = "<hotspot>";
        }else{
            ssid = SensorService.getWifiSsid();
        }
        if(ssid == null || ssid.isEmpty()) {
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_NotApplicable));
        }else{
            statusBuilder.append(ssid);
        }
        binding.row3FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_IP));
        statusBuilder.append(": ");
        // An empty address, such as before wifiManager is set, shows as 0.0.0.0.
        String ipAddress = getIpAddress();
        if(ipAddress == null || ipAddress.isEmpty()){
            statusBuilder.append("0.0.0.0");
        }else{
            statusBuilder.append(ipAddress);
        }
        binding.row3SecondText.setText(statusBuilder.toString());

        long lastSyncTime = DeviceSettings.getTimeBackendCall();
        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Next_sync));
        statusBuilder.append(": ");
        // With no sync yet the next sync shows as now. Otherwise it is the last sync plus 3 min in
        // debug mode or 10 min otherwise; for example, 12:00 shows as 12:10.
        // TheApp makes UTC the default zone, so the time is put in the device's own zone.
        dateFormat.setTimeZone(TheApp.getTimeZone());
        if(lastSyncTime <= 0){
            statusBuilder.append(dateFormat.format(new Date()));
        }else{
            statusBuilder.append(dateFormat.format(new Date(lastSyncTime+(DeviceSettings.isDebug() ? (3*60*1000) : (10*60*1000)))));
        }
        binding.row4FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Downloads_in_progress));
        statusBuilder.append(": ");
        // An empty summary means no listed media is waiting, and the done string is shown instead.
        String downloads = describeCampaigns();
        if(downloads.isEmpty()){
            statusBuilder.append(getString(net.pelrevex.displaypro.R.string.main_done));
        }else{
            statusBuilder.append(downloads);
        }
        binding.row4SecondText.setText(statusBuilder.toString());

        // Both ids are unboxed by the comparisons below, so the getters must return non-null
        // values. Zero or negative ids show as not applicable.
        Integer currentCampaignId = StateMachineService.getCurrentCampaignId();
        Integer defaultCampaignId = StateMachineService.getDefaultCampaignId();

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Current_campaign_ID));
        statusBuilder.append(": ");
        statusBuilder.append(currentCampaignId <= 0 ? getString(net.pelrevex.displaypro.R.string.ui_NotApplicable) : currentCampaignId.toString());
        binding.row5FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Default_campaign_ID));
        statusBuilder.append(": ");
        statusBuilder.append(defaultCampaignId <= 0 ? getString(net.pelrevex.displaypro.R.string.ui_NotApplicable) : defaultCampaignId.toString());
        binding.row5SecondText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Mode));
        statusBuilder.append(": ");
        // Maps the app variant code to a mode label. Any code outside 2 to 8 shows "n/a".
        switch (SettingsLoaderService.getAppVariantCode()){
            case 3:
                statusBuilder.append("Provisioned with QR");
                break;
            case 5:
                statusBuilder.append("Provisioned with QR + RM");
                break;
            case 6:
                statusBuilder.append("Provisioned with NFC");
                break;
            case 7:
                statusBuilder.append("Provisioned with NFC + RM");
                break;
            case 2:
                statusBuilder.append("Basic");
                break;
            case 4:
                statusBuilder.append("Basic + RM");
                break;
            case 8:
                statusBuilder.append("OEM");
                break;
            default:
                statusBuilder.append("n/a");
                break;
        }
        binding.row6FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.Manager_config_man));
        statusBuilder.append(": ");
        if(DeviceSettings.isConfigManMode()){
            statusBuilder.append(DeviceSettings.getConfigVerD());
            statusBuilder.append("<sup>*</sup>");
            statusBuilder.append("/");
            statusBuilder.append(DeviceSettings.getConfigVerDn());
        }else{
            statusBuilder.append(DeviceSettings.getConfigVerD());
            statusBuilder.append("/");
            statusBuilder.append(DeviceSettings.getConfigVerDn());
            statusBuilder.append("<sup>*</sup>");
        }
        statusBuilder.append("/");
        statusBuilder.append(DeviceSettings.getConfigVerDds());
        binding.row6SecondText.setText(Html.fromHtml(statusBuilder.toString()));

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_AdminMode));
        statusBuilder.append(": ");
        // Admin state is queried from AdminModeReceiver on every refresh, so the row follows
        // changes made outside this screen.
        statusBuilder.append(getString(AdminModeReceiver.isAdminActive(MainActivity.this) ? net.pelrevex.displaypro.R.string.ui_AdminModeOn : net.pelrevex.displaypro.R.string.ui_AdminModeOff));
        binding.row7FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Debug));
        statusBuilder.append(": ");
        statusBuilder.append(getString(DeviceSettings.isDebug() ? net.pelrevex.displaypro.R.string.ui_On : net.pelrevex.displaypro.R.string.ui_Off));
        binding.row7SecondText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Displays_around));
        statusBuilder.append(": ");
        // Displays around are shown as device count / special count from the shared registry,
        // managers around as its sensor count.
        statusBuilder.append(DeviceRegistry.getInstance().getDeviceCount());
        statusBuilder.append("/");
        statusBuilder.append(DeviceRegistry.getInstance().getSpecialCount());
        binding.row8FirstText.setText(statusBuilder.toString());

        statusBuilder.setLength(0);
        statusBuilder.append(getString(net.pelrevex.displaypro.R.string.ui_Managers_around));
        statusBuilder.append(": ");
        statusBuilder.append(DeviceRegistry.getInstance().getSensorCount());
        binding.row8SecondText.setText(statusBuilder.toString());

        // The swap QR code is shown only when the setting is on, no campaign is active, the device
        // is enrolled and the EID is non-empty. Otherwise the layout is hidden.
        if(DeviceSettings.isShowSwapQr() && !StateMachineService.isCampaignActive() && DeviceSettings.isEnrolled() && !DeviceSettings.getEid().isEmpty()){

            // Since this runs every second, a new drawing thread starts only when the layout
            // changes from GONE to VISIBLE. A code that stays visible is not regenerated.
            if(binding.qrCodeLayout.getVisibility() == View.GONE){
                binding.qrCodeLayout.setVisibility(View.VISIBLE);
                // Builds the same payload and bitmap as loadQrCode, but this layout was already
                // made visible on the UI thread before the thread started.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bmpQrCode = null;
                        try{

                            String EID = DeviceSettings.getEid();
                            if(EID.length() == 10){
                                EID = EnrolmentActivity.encodeEid(DeviceSettings.getAccountKey(), EID);
                            }

                            String strNewJson = "{" +
                                    "\"android.app.extra.PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME\":\"com.rtfglobal.pelrevex.rdm/com.rtfglobal.pelrevex.rdm.AdminModeReceiver\"" +
                                    ",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_SIGNATURE_CHECKSUM\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\"" +
                                    ",\"android.app.extra.PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION\":\"https://provisioning.example/rdm4-v1\"" +
                                    ",\"android.app.extra.PROVISIONING_SKIP_ENCRYPTION\":true" +
                                    ",\"android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE\":{" +
                                    "\"enable_apps\":\"1\"" +
                                    ",\"package1\":\"net.smartcircle.display4\"" +
                                    ",\"url1\":\"https://provisioning.example/dm4-v1\"" +
                                    ",\"checksum1\":\"fAZxYMSTdM_u9gQfTqZ7cBNPH9Wy-4y02d7XqNfIYjM\"" +
                                    ",\"activity1\":\"net.pelrevex.display4.activities.IconActivity\"" +
                                    ",\"service1\":\"net.pelrevex.display4.services.StateMachineService\"" +
                                    ",\"ecode\":\"%s\"" +
                                    ",\"eposition\":\"%d\"" +
                                    "}" +
                                    "}";

                            String EID_EPOSITION = String.format(strNewJson, EID, DeviceSettings.getPositionId());

                            QRCodeWriter writer = new QRCodeWriter();
                            HashMap<EncodeHintType, Object> hints = new HashMap< >();
                            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                            BitMatrix bitMatrix = writer.encode(EID_EPOSITION, BarcodeFormat.QR_CODE, 500, 500, hints);
                            final int WIDTH      = bitMatrix.getWidth();
                            final int HEIGHT     = bitMatrix.getHeight();

                            final Bitmap qrBitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.RGB_565);
                            bmpQrCode = qrBitmap;
                            for (int x = 0; x < WIDTH; x++) {
                                for (int y = 0; y < HEIGHT; y++) {
                                    qrBitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                                }
                            }
                            // Cleared once fully drawn, so the catch below recycles only an
                            // unfinished bitmap.
                            bmpQrCode = null;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // By the time the bitmap is ready, a later refresh may have
                                    // hidden the layout. In that case the bitmap is recycled
                                    // instead of shown.
                                    if(binding.qrCodeLayout.getVisibility() == View.VISIBLE){
                                        binding.qrCodeImage.setImageBitmap(qrBitmap);
                                    }else{
                                        qrBitmap.recycle();
                                    }
                                }
                            });

                        }catch (Exception e){

                            e.printStackTrace();
                            if(bmpQrCode != null){
                                try{bmpQrCode.recycle();}catch (Exception e2){e2.printStackTrace();}
                            }

                        }
                    }
                }).start();
            }

        }else{

            // Visibility is set only when it actually changes. A later GONE-to-VISIBLE change then
            // starts one fresh drawing thread.
            if(binding.qrCodeLayout.getVisibility() != View.GONE){
                binding.qrCodeLayout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Summarises campaign media still waiting for download from the stored campaign and media
     * maps. A campaign with no media entry counts toward the total but is not named. Downloaded,
     * failed or skipped media count toward neither. Media still waiting counts toward both and is
     * named. Returns an empty string when no media is waiting, even if the total is non-zero.
     */
    private static String describeCampaigns(){

        int total = 0;
        int pending = 0;
        final StringBuilder sb = new StringBuilder();
        final ConcurrentHashMap<Integer, CampaignPreferencesV4> campaigns = PrefsManager.getInstance().getCampaignV4(TheApp.getInstance());
        final ConcurrentHashMap<Integer, CampaignMediaPreferencesV4> campaignMedia = PrefsManager.getInstance().getCampaignMediaV4(TheApp.getInstance());
        if (campaigns != null && campaignMedia != null) {
            final Iterator<Map.Entry<Integer, CampaignPreferencesV4>> it = campaigns.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<Integer, CampaignPreferencesV4> next = it.next();
                final CampaignPreferencesV4 campaign = next.getValue();
                // ConcurrentHashMap.get throws on a null key, so each campaign's media id must be
                // non-null here.
                final CampaignMediaPreferencesV4 media = campaignMedia.get(campaign.getMediaId());
                if (media == null) {
                    total++;
                } else if (media.getDownloaded() || media.getFailed()|| media.isSkipped()) {
                    // pass
                } else {
                    pending++;
                    total++;
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(media.getName());
                }
            }
        }

        if(sb.length() == 0) return "";

        // The prefix is built by inserting at index 0 in reverse order. With pending 1, total 2
        // and the name "promo": " (promo", "2 (promo", " of 2 (promo", "1 of 2 (promo", then "1 of
        // 2 (promo)".
        return sb.insert(0, " (").insert(0, total).insert(0, " of ").insert(0, pending).append(")").toString();

    }

    /**
     * WifiManager reports the IPv4 address as an int with the first octet in the low byte, so the
     * octets are taken from the lowest byte up. 0x0101A8C0 gives 192.168.1.1. With no connection
     * info or no manager, it returns an empty string.
     */
    private static String getIpAddress() {
        int ip = 0;String ipString = "";
        if(wifiManager != null){
            if(wifiManager.getConnectionInfo() != null){
                ip = wifiManager.getConnectionInfo().getIpAddress();
                ipString = String.format("%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));
            }
        }
        return ipString;
    }

    private void startBackgroundServices(){

        try{
            // state machine service
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                // From Android O the state machine service is started with startForegroundService,
                // which requires the service to call startForeground soon after it starts.
                startService(new Intent(MainActivity.this, StateMachineService.class));
            }else{
                startForegroundService(new Intent(MainActivity.this, StateMachineService.class));
            }
            // settings loader service
            startService(new Intent(MainActivity.this, SettingsLoaderService.class));
            // udp receiver service
            startService(new Intent(MainActivity.this, UDPReceiverService.class));
            // udp broadcast service
            startService(new Intent(MainActivity.this, UDPBroadcastService.class));
            // The ping reply service is started only below Android Q. The other services start at
            // every version.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                // ping reply service
                startService(new Intent(MainActivity.this, TCPPingService.class));
            }
            // tcp command service
            startService(new Intent(MainActivity.this, TCPCommandService.class));
            // download/upload service
            startService(new Intent(MainActivity.this, DownloadUploadService.class));
            // sensor service
            startService(new Intent(MainActivity.this, SensorService.class));
            // app guard service
            startService(new Intent(MainActivity.this, AppGuardService.class));
            // alarm service
            startService(new Intent(MainActivity.this, AlarmService.class));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * OK-button handler of the exit PIN dialog opened by the unlock gesture. A match sends a
     * "PinEnterSuccess" alert. It then stops the campaign if one is active, and otherwise moves
     * the whole task to the back. A mismatch shows the centred error toast. The dialog is
     * dismissed either way.
     */
    private void confirmPinForExit(EditText pinInputField,
                                   DialogInterface dialog,
                                   int which) {
        try {

            String devicePinCode = DeviceSettings.getPin();
            String userPinCode = pinInputField.getText().toString();

            if (devicePinCode.equals(userPinCode)){

                HttpUtil.sendAlert(System.currentTimeMillis(), "PinEnterSuccess");

                if(StateMachineService.isCampaignActive()) {
                    StateMachineService.setCampaignActive(false);
                }else{
                    moveTaskToBack(true);
                }

            }else{
                Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            dialog.dismiss();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cancel button of the exit dialog. Cancelling also runs onExitPinDialogDismissed.
     */
    private static void cancelExitPinDialog(DialogInterface dialog, int which) {
        try{
            dialog.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismiss listener of the exit dialog. It resets the shared dialog state so the gesture can be
     * started again.
     */
    private void onExitPinDialogDismissed(DialogInterface dialog) {
        pinDialog = null;
        pinDialogOpenedAt = 0;
    }

    /**
     * Show listener of the exit dialog. It sends the synthetic press and release to the PIN field.
     */
    private static void simulateTapOnExitPinField(EditText pinInputField,
                                                  DialogInterface dialog) {
        MotionEvent touchDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchDown);
        MotionEvent touchUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        pinInputField.dispatchTouchEvent(touchUp);
    }

    /**
     * Auto-submit key listener of the exit dialog. It uses the same digit key-up and
     * length-then-match rule as the other PIN key listeners, and a match does what
     * confirmPinForExit does.
     */
    private boolean onExitPinKey(EditText pinInputField,
                                 DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent keyEvent) {
        pinDialogOpenedAt = System.currentTimeMillis();
        try{

            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

                if((keyEvent.getKeyCode() >= KeyEvent.KEYCODE_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_9)
                        || (keyEvent.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && keyEvent.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9)){

                    String devicePinCode = DeviceSettings.getPin();
                    String userPinCode   = pinInputField.getText().toString();

                    if (userPinCode.length() >= devicePinCode.length()){

                        if (devicePinCode.equals(userPinCode)){

                            HttpUtil.sendAlert(System.currentTimeMillis(), "PinEnterSuccess");

                            if(StateMachineService.isCampaignActive()) {
                                StateMachineService.setCampaignActive(false);
                            }else{
                                moveTaskToBack(true);
                            }

                        }else{
                            Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        dialog.dismiss();

                    }
                }
            }
            return false;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the UI thread and stores the new progress dialog in dRef for the worker's later
     * callbacks. It cannot be cancelled, so only hideEnrolmentProgress or an error dialog closes
     * it.
     */
    private void showEnrolmentProgress(final AtomicReference<ProgressDialog> dRef){

        dRef.set(ProgressDialog.show(MainActivity.this, getString(net.pelrevex.displaypro.R.string.main_status), getString(net.pelrevex.displaypro.R.string.enrolment_progress_text)));
        dRef.get().setCancelable(false);

    }

    /**
     * Button handler that does nothing itself. AlertDialog buttons dismiss their dialog after the
     * handler returns.
     */
    private static void ignoreEnrolmentErrorClick(DialogInterface dialog,
                                                  int which) { }

    /**
     * Shown when the state machine reports no connection. It closes the progress dialog, then
     * shows an error alert with one button.
     */
    private void showEnrolmentError(final AtomicReference<ProgressDialog> dRef){

        try{
            if(dRef.get().isShowing()){
                dRef.get().dismiss();
            }
            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
            dialog.setTitle(getString(net.pelrevex.displaypro.R.string.main_status));
            dialog.setMessage(getString(net.pelrevex.displaypro.R.string.enrolment_error_code3));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(net.pelrevex.displaypro.R.string.enrolment_error_btn), (d,i) -> {ignoreEnrolmentErrorClick(d,i);});
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Closes the progress dialog on success. It dismisses only a dialog still showing, so repeated
     * calls do no harm.
     */
    private static void hideEnrolmentProgress(final AtomicReference<ProgressDialog> dRef){

        try{
            if(dRef.get().isShowing()){
                dRef.get().dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static void ignoreEnrolmentRetryClick(DialogInterface dialog,
                                                  int which) { }

    /**
     * Shown when the 3-minute wait ends without syncFinished being set. The text and button are
     * the same as the other enrolment errors.
     */
    private void showEnrolmentRetryError(final AtomicReference<ProgressDialog> dRef){

        try{
            if(dRef.get().isShowing()){
                dRef.get().dismiss();
            }
            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
            dialog.setTitle(getString(net.pelrevex.displaypro.R.string.main_status));
            dialog.setMessage(getString(net.pelrevex.displaypro.R.string.enrolment_error_code3));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(net.pelrevex.displaypro.R.string.enrolment_error_btn), (d,i) -> {ignoreEnrolmentRetryClick(d,i);});
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static void ignoreEnrolmentFallbackClick(DialogInterface dialog,
                                                     int which) { }

    /**
     * Shown when runEnrolment throws. It closes the progress dialog and shows the same error
     * alert.
     */
    private void showEnrolmentFallbackError(final AtomicReference<ProgressDialog> dRef){

        try{
            if(dRef.get().isShowing()){
                dRef.get().dismiss();
            }
            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
            dialog.setTitle(getString(net.pelrevex.displaypro.R.string.main_status));
            dialog.setMessage(getString(net.pelrevex.displaypro.R.string.enrolment_error_code3));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(net.pelrevex.displaypro.R.string.enrolment_error_btn), (d,i) -> {ignoreEnrolmentFallbackClick(d,i);});
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Runs on a worker thread started by onCallAPIs. If connected, it marks a sync as started,
     * zeroes the four stored call times, then sleeps in 2 s steps until syncStartedAt drops to
     * zero or below or 3 minutes pass. It then reports success or the retry error. Every UI change
     * is posted to the UI thread, and dRef carries the progress dialog.
     */
    private void runEnrolment(final AtomicReference<ProgressDialog> dRef){

        try{

            if(StateMachineService.isConnected()){

                MainActivity.syncFinished = false;
                MainActivity.syncStartedAt = System.currentTimeMillis();

                // With the backend call time at 0, the next-sync row in refreshStatus shows the
                // current time until a new time is stored.
                DeviceSettings.setTimeBackendCall(0);
                DeviceSettings.setTimeDownUploadCall(0);
                DeviceSettings.setTimeStatisticsDCall(0);
                DeviceSettings.setTimeStatisticsCall(0);

                // Pauses 2 s before the first check of the wait condition.
                DeviceUtils.SetupHelper.sleep(2000);

                // wait up to 3 minutes for the sync to finish
                while(true){

                    // At most 3 × 60 × 1000 = 180,000 ms after the start, checked every 2 s, so
                    // about 90 checks at most.
                    if(MainActivity.syncStartedAt > 0 && System.currentTimeMillis() - MainActivity.syncStartedAt < (3*60*1000)){
                        DeviceUtils.SetupHelper.sleep(2000);
                    }else{
                        break;
                    }

                }

                // The initial sync is recorded as done whatever the outcome, so onCreate does not
                // start it again on the next launch.
                if(syncOnStart){
                    DeviceSettings.setInitialSyncDone(true);
                }

                if(syncFinished){

                    MainActivity.this.runOnUiThread(() -> {hideEnrolmentProgress(dRef);});
                    // The success message goes through StateMachineService.showMessage directly
                    // from this worker thread. Only the dialog dismissal is posted to the UI
                    // thread.
                    StateMachineService.showMessage(getString(net.pelrevex.displaypro.R.string.main_sync_done));

                }else{

                    runOnUiThread(() -> {showEnrolmentRetryError(dRef);});

                }

            }else{

                if(syncOnStart){
                    DeviceSettings.setInitialSyncDone(true);
                }

                runOnUiThread(() -> {showEnrolmentError(dRef);});

            }

        }catch (Exception e){
            e.printStackTrace();
            MainActivity.this.runOnUiThread(() -> {showEnrolmentFallbackError(dRef);});
        }

    }

    /**
     * Run 500 ms after a complete status arrives. It sets the view model's ready flag to false.
     */
    private void applyPendingViewState() {
        viewModel.setReady(false);
    }

    /**
     * LiveData observer of the auxiliary info. It acts only when the status and its armed,
     * assigned and debug-mode fields are all non-null. It then posts applyPendingViewState on a
     * handler tied to the main thread, where observers run.
     */
    private void onStatusChanged(AuxiliarInfoSync systemStatus) {
        if(
            !(systemStatus == null
                || systemStatus.getArmed() == null
                || systemStatus.getAssigned() == null
                || systemStatus.getDebugMode() == null)
        ){
            // Apply view state after a very small delay
            new Handler().postDelayed(
                    this::applyPendingViewState,
                    500
            );
        }
    }

    /**
     * Watches every touch before normal dispatch. It tracks the unlock gesture only while no PIN
     * dialog is open, and opens the exit PIN dialog when the gesture completes during a campaign.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {

        final long ts = System.currentTimeMillis();
        if(pinDialog == null) {

            // Unlock gesture: tap the top-left, top-right, bottom-right and
            // bottom-left thirds of the screen in turn, each within 1.5 s of
            // the previous tap, or tap 5 times quickly on the same spot in
            // the bottom-right third.
            if (pinDialog == null) {
                // The anchor set on a press is only a starting point: the release of the first
                // counted tap replaces it with the release position.
                if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Only a press before a tap-count sequence sets the anchor; the later taps of
                    // the sequence must then land within the radius of that spot.
                    if(tapCount == 0){
                        // Raw coordinates are screen-based, the same space as the decor view
                        // location read on release.
                        tapX = (int) me.getRawX();
                        tapY = (int) me.getRawY();
                    }
                } else if(MotionEvent.ACTION_UP == me.getActionMasked()) {

                    // Zones are worked out on each release from the decor view's current size and
                    // screen position, so rotation and resizing are picked up.
                    final View decorView = getWindow().getDecorView();
                    final int[] loc = new int[2];
                    decorView.getLocationOnScreen(loc);
                    final int viewLeft = loc[0];
                    final int viewTop = loc[1];
                    final int viewRight = viewLeft + decorView.getWidth();
                    final int viewBottom = viewTop + decorView.getHeight();

                    final int x = (int) me.getRawX();
                    final int y = (int) me.getRawY();

                    // Each zone spans 33% of the width and height, with int truncation. On a 1920
                    // × 1080 window at the origin, top-left is x ≤ 633 and y ≤ 356, right is x ≥
                    // 1287 and bottom is y ≥ 724.
                    final int oneThirdHorizontal = (int) (decorView.getWidth() * 0.33);
                    final int oneThirdVertical = (int) (decorView.getHeight() * 0.33);
                    // The same-spot radius is 3% of the height, compared squared to avoid a square
                    // root. A height of 1080 gives 32.4 px, and (int)(32.4 × 32.4) = 1049.
                    final int tapRadiusSquared = (int) ((decorView.getHeight() * 0.03) * (decorView.getHeight() * 0.03));

                    // Any tap that does not move the sequence on sets this flag, and all gesture
                    // state resets below.
                    boolean protocolBroken = false;
                    if ((x <= oneThirdHorizontal && x >= 0)
                            && (y <= oneThirdVertical && y >= 0)) {
                        // LT/TL
                        if (tapStage == 0) {
                            // The first corner is accepted when no earlier tap is timed, or when
                            // the last accepted tap was under 1.5 s ago.
                            if (tapTime == 0 || (ts - tapTime < 1500)) {
                                tapStage = 1;
                                tapTime = ts;
                            } else {
                                protocolBroken = true;
                            }
                        } else {
                            protocolBroken = true;
                        }
                    } else if ((x >= viewRight - oneThirdHorizontal && x <= viewRight)
                            && (y <= oneThirdVertical && y >= 0)) {
                        // RT/TR
                        if (tapStage == 1 && (ts - tapTime < 1500)) {
                            // Each later corner needs the previous stage and less than 1,500 ms
                            // since the last accepted tap. Taps at 0, 1.2 s, 2.4 s and 3.6 s
                            // complete the sequence, while a 1.6 s gap resets it.
                            tapStage = 2;
                            tapTime = ts;
                        } else {
                            protocolBroken = true;
                        }
                    } else if ((x >= viewRight - oneThirdHorizontal && x <= viewRight)
                            && (y >= viewBottom - oneThirdVertical && y <= viewBottom)) {
                        // RB/BR
                        if (tapStage == 2 && (ts - tapTime < 1500)) {
                            // A bottom-right tap at stage 2 moves to stage 3. Any other
                            // bottom-right tap is tried as part of the same-spot count.
                            tapStage = 3;
                            tapTime = ts;
                        } else {
                            // Same-spot taps need stage 0 and either no count yet or less than 700
                            // ms since the last one. The first counted tap sets the anchor and
                            // time, and each later one must land inside the radius.
                            if (tapStage == 0 && (tapCount == 0 || (ts - tapTime < 700))) {
                                if (tapCount == 0) {
                                    tapCount++;
                                    tapX = x;
                                    tapY = y;
                                    tapTime = ts;
                                } else if ((x - tapX) * (x - tapX) + (y - tapY) * (y - tapY) < tapRadiusSquared) {
                                    tapCount++;
                                    tapTime = ts;
                                } else {
                                    protocolBroken = true;
                                }
                            } else {
                                protocolBroken = true;
                            }
                        }
                    } else if ((x <= oneThirdHorizontal && x >= 0)
                            && (y >= viewBottom - oneThirdVertical && y <= viewBottom)) {
                        // LB/BL
                        if (tapStage == 3 && (ts - tapTime < 1500)) {
                            // Reaching stage 4 completes the corner sequence.
                            tapStage = 4;
                            tapTime = ts;
                        } else {
                            protocolBroken = true;
                        }
                    } else {
                        // A release outside all four corner zones, such as the middle of the
                        // screen, breaks any sequence in progress.
                        protocolBroken = true;
                    }

                    // Resetting tapTime to 0 lets the next top-left tap start a new sequence with
                    // no time limit.
                    if (protocolBroken) {
                        tapStage = 0;
                        tapCount = 0;
                        tapTime = 0;
                    }
                    // The gesture state resets whether or not a dialog follows, so with no active
                    // campaign a finished gesture just starts over.
                    if (tapStage == 4 || tapCount >= 5) {
                        tapStage = 0;
                        tapCount = 0;
                        tapTime = 0;

                        // display PIN prompt
                        if(StateMachineService.isCampaignActive()){

                            // Built and shown only during an active campaign. The exit dialog's
                            // OK, cancel, dismiss, show and key listeners all share the userPIN
                            // field.
                            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                            alert.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                            final EditText userPIN = new EditText(this);
                            // The numeric password input type gives a digit keypad and hides the
                            // typed PIN.
                            userPIN.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            alert.setView(userPIN);

                            alert.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK),  (a,b) -> { confirmPinForExit(userPIN, a, b);});
                            alert.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), (a,b) -> { cancelExitPinDialog(a, b);});

                            pinDialog = alert.create();
                            pinDialog.setOnDismissListener(this::onExitPinDialogDismissed);
                            pinDialog.setOnShowListener(dialog -> simulateTapOnExitPinField(userPIN, dialog));
                            pinDialog.setOnKeyListener((dialog, keyCode, keyEvent) -> onExitPinKey(userPIN, dialog, keyCode, keyEvent));
                            // Touches outside do not close it, so it closes only through its
                            // buttons, a PIN check, back/cancel, or the 20 s timeout in
                            // refreshStatus.
                            pinDialog.setCanceledOnTouchOutside(false);

                            pinDialogOpenedAt = ts;
                            pinDialog.show();
                        }
                    }
                }
            }
        }

        // Every touch, including gesture taps, is still passed on to the normal dispatch.
        return super.dispatchTouchEvent(me);
    }


    /**
     * Shows the overflow-style popup anchored to the tapped view. The menu is inflated once per
     * cached instance, with item index 1 titled for turning debug off when debug is on. Item
     * clicks go through onOptionsItemSelected, the same path as the options menu.
     */
    public void displayPopMenu(View v) {

        if (popupMenu == null) {

            popupMenu = new PopupMenu(this, v);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            menuInflater.inflate(net.pelrevex.displaypro.R.menu.menu_main, popupMenu.getMenu());

            if(DeviceSettings.isDebug()){
                popupMenu.getMenu().getItem(1).setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_OFF);
            }

            popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);

        }

        // Visibility is worked out again on every show. The prepare-for-sale item appears only
        // when the view model's config-assigned value is exactly TRUE and its armed value exactly
        // FALSE; null values hide it.
        final MenuItem pfsm = popupMenu.getMenu().findItem(net.pelrevex.displaypro.R.id.ui_prepare_for_sale);
        if(pfsm != null){
            // prepare for sale is available only if the config is assigned and the device is not armed
            pfsm.setVisible(
                    Boolean.TRUE.equals(viewModel.getConfigAssigned().getValue())
                    && Boolean.FALSE.equals(viewModel.getArmed().getValue())
            );
        }

        popupMenu.show();

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, MainActivity.class, false);
    }

    /**
     * Stops the refresh loop. The activity is finished on every pause except the single one
     * allowed while the location-settings prompt is pending.
     */
    @Override
    protected void onPause() {

        super.onPause();
        refreshing = false;

        popupMenu = null;

        try{
            // Removing the queued run makes the refresh stop right away, not after one more run.
            handler.removeCallbacks(refreshTask);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(pendingLocation){
            pendingLocation = false;
        }else{
            finish();
        }

    }

    /**
     * Restarts the refresh loop, with its first run 1 s after resuming, and records the screen
     * view when analytics is on.
     */
    @Override
    protected void onResume() {

        super.onResume();

        try{
            if(TheApp.getInstance().isAnalyticsEnabled()){
                TheApp.getInstance().getAnalytics().setCurrentScreen(this, "Main", getClass().getName());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            refreshing = true;
            handler.postDelayed(refreshTask, 1000);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Results, including the location-settings resolution started with request code 1, are
     * received here and ignored.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) { }

    /**
     * Starts a manual sync, used by the upload-logs menu item and by onCreate. When called on the
     * UI thread, runOnUiThread runs the progress dialog at once, so dRef is set before the worker
     * thread starts.
     */
    public void onCallAPIs(View view) {

        final AtomicReference<ProgressDialog> dRef = new AtomicReference<ProgressDialog>();

        MainActivity.this.runOnUiThread(() -> {showEnrolmentProgress(dRef);});

        new Thread(() -> {runEnrolment(dRef);}).start();

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }

    /**
     * Resets the sensor activity timers and the campaign state before marking the campaign active,
     * so the campaign starts from cleared state.
     */
    public void startCampaign(){
        AppLog.debug("Starting campaing");
        SensorService.resetActivityTimers();
        StateMachineService.resetCampaign();
        StateMachineService.setCampaignActive(true);
    }

    /**
     * Click handler of the enrolment card. It opens the enrolment screen in this task.
     */
    private void openEnrolmentFromCard(View v){
        startActivity(new Intent(this, EnrolmentActivity.class));
    }

    /**
     * Click handler of the enrolment button. It opens the same enrolment screen.
     */
    private void openEnrolmentFromButton(View v){
        startActivity(new Intent(this, EnrolmentActivity.class));
    }

    /**
     * Click handler of the crash button. It throws an uncaught RuntimeException on the UI thread,
     * which ends the app process.
     */
    private static void triggerTestCrash(View v) {

        throw new RuntimeException("This is a crash");

    }

    /**
     * Binds the layout and view model, then chooses a route. If the checked package is installed
     * while the device is neither in RDM mode nor enrolled, it shows the stop screen. Otherwise it
     * applies the RDM extras and setup flags and may forward to the provisioning card, setup
     * wizard or enrolment screen. A set-up device starts the services and shows the dashboard,
     * returning without finishing. Every other path ends at the final finish().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        binding = DataBindingUtil.setContentView(MainActivity.this, net.pelrevex.displaypro.R.layout.activity_main);
        binding.setLifecycleOwner(this);

        binding.setActivity(this);

        viewModel = new ViewModelProvider(this).get(
                SystemStatusViewModel.class
        );

        binding.setViewModel(viewModel);

        // watch the auxiliary info
        viewModel.getAuxInfo().observe(
                MainActivity.this,
                this::onStatusChanged
        );

        // Starts the media player's poll loop once per process, 500 ms from now, if no handler
        // exists for it yet.
        if(MediaPlayerActivity.handler == null){
            MediaPlayerActivity.handler = new Handler();
            MediaPlayerActivity.handler.postDelayed(MediaPlayerActivity.pollTask, 500);
        }
        if(handler == null){
            handler = new Handler();
        }

        if(
            DeviceUtils.AppHelper.isPackageInstalled(this, "com.rtfglobal.pelrevex.xp")
            && !DeviceSettings.isRdmMode()
            && !DeviceSettings.isEnrolled()
        ) {

            try {
                // Disables the boot receiver without killing the app, so the app is not launched
                // at boot while the stop screen applies.
                final ComponentName receiver = new ComponentName(this, BootUpReceiver.class);
                final PackageManager pm = getPackageManager();
                pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final Intent stopIntent = new Intent(MainActivity.this, StopActivity.class);
            stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(stopIntent);

            StateMachineService.setCampaignActive(false);

        }else{

            boolean reboot = false;
            final Intent callingIntent = getIntent();

            String ecode = callingIntent.getStringExtra("ecode");
            String eposition = callingIntent.getStringExtra("eposition");

            try{

                // The "rdm" extra is read inside the try so that a failure while reading or
                // applying the extras is printed and onCreate goes on.
                rdmMode = callingIntent.getStringExtra("rdm");

                if(rdmMode != null && (rdmMode.equals("1") || rdmMode.equals("2"))){

                    if(callingIntent.getStringExtra("rdmv2") != null && (rdmMode.equals("1") || rdmMode.equals("2"))){
                        DeviceSettings.setRdmV2(true);
                    }

                    if(ecode != null && !ecode.isEmpty()){
                        DeviceSettings.setEcode(ecode);
                    }else{
                        DeviceSettings.setEcode("");
                    }

                    if(eposition != null && !eposition.isEmpty()){
                        DeviceSettings.setEPosition(eposition);
                    }else{
                        DeviceSettings.setEPosition("");
                    }

                    // An RDM launch marks setup and provisioning as pending, turns on RDM, auto
                    // start, wizard, kiosk and managed-device flags, and turns off manual start.
                    DeviceSettings.setSetupPending(true);
                    DeviceSettings.setRdm(true);
                    DeviceSettings.setAutoStart(true);
                    DeviceSettings.setShowWizard(true);
                    DeviceSettings.setProvisioningPending(true);
                    DeviceSettings.setKiosk(true);
                    DeviceSettings.setManualStart(false);
                    DeviceSettings.setManagedDevice(true);

                    // The state machine is launched only if it is not running, as a foreground
                    // start or a plain launch depending on the stored setting.
                    if(!StateMachineService.isRunning()){
                        if(DeviceSettings.isForegroundStart()){
                            StateMachineService.launchForeground();
                        }else{
                            StateMachineService.launch();
                        }
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // re-run setup if wizard flag is cleared
            if(!DeviceSettings.isSetupCompleted()){
                // An incomplete setup marks setup, provisioning and first run as pending. It opens
                // the provisioning card screen if one is required, and otherwise the wizard with
                // its show flag set.
                DeviceSettings.setSetupPending(true);
                DeviceSettings.setProvisioningPending(true);
                DeviceSettings.setFirstRun(true);
                final Intent intent = new Intent();
                if(DeviceSettings.isProvisionCardRequired()){
                    intent.setClass(MainActivity.this, ProvisionCardActivity.class);
                }else{
                    intent.setClass(MainActivity.this, SetupWizActivity.class);
                    DeviceSettings.setShowWizard(true);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            // A required provisioning card always ends onCreate here, even if the wizard was
            // started just above.
            if(DeviceSettings.isProvisionCardRequired()){

                final Intent intent = new Intent(MainActivity.this, ProvisionCardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

                return;

            }


            // store the e-position from the intent if it differs
            if(!TextUtils.isEmpty(eposition) && !DeviceSettings.isEnrolled() && !StateMachineService.isCampaignActive() && !Objects.equals(DeviceSettings.getEPosition(), eposition)){
                DeviceSettings.setEPosition(eposition);
            }
            // store the e-code from the intent if it differs
            if(!TextUtils.isEmpty(ecode) && !DeviceSettings.isEnrolled() && !StateMachineService.isCampaignActive() && !Objects.equals(DeviceSettings.getEcode(), ecode)){
                DeviceSettings.setEcode(ecode);
            }

            // In RDM mode the state machine is launched if it is not running. Then, in order:
            // "rdm" = "1" finishes, an incomplete setup opens the wizard, and a stored e-code on
            // an unenrolled device with no campaign opens enrolment. Each of these finishes and
            // returns.
            if(DeviceSettings.isRdmMode()){

                if(!StateMachineService.isRunning()){
                    StateMachineService.launch();
                }

                if(rdmMode != null && rdmMode.equals("1")){
                    finish();
                    return;
                }

                if(!SetupWizActivity.isSetupComplete(MainActivity.this, true)){
                    final Intent setupIntent = new Intent(MainActivity.this, SetupWizActivity.class);
                    setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(setupIntent);
                    finish();
                    return;
                }

                // if an e-code is stored but the device is not enrolled yet
                if(!DeviceSettings.getEcode().isEmpty()&& !DeviceSettings.isEnrolled() && !StateMachineService.isCampaignActive()){
                    final Intent enrolmentIntent = new Intent(this, EnrolmentActivity.class);
                    enrolmentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The "clear" extra set to true is passed to the enrolment screen on this
                    // path.
                    enrolmentIntent.putExtra("clear", true);
                    startActivity(enrolmentIntent);
                    finish();
                    return;
                }

            }

            try{
                // The "reboot" extra defaults to false when absent.
                reboot = callingIntent.getBooleanExtra("reboot", false);
            }catch (Exception e){
                e.printStackTrace();
            }

            // The dashboard path runs for a reboot launch of an enrolled device, or when the setup
            // check with false passes. Otherwise the wizard is opened and the activity finishes.
            if((reboot && DeviceSettings.isEnrolled()) || SetupWizActivity.isSetupComplete(MainActivity.this, false)) {

                // Services start before any early return below, so a reboot launch or a
                // notification resume still starts them.
                startBackgroundServices();

                // A "restore" launch shows the ongoing notification. Any other launch counts
                // notification taps and may resume playback instead of showing this screen.
                if (callingIntent.getBooleanExtra("restore", false)) {
                    StateMachineService.showNotification(getString(net.pelrevex.displaypro.R.string.notification_main_text), false);
                } else {
                    boolean fromNotification = callingIntent.getBooleanExtra("notification", false);
                    if(fromNotification){
                        PrefsManager.getInstance().getDailyCounters().notificationLaunches++;
                    }
                    // Playback resumes only if a campaign is active, the launch came from the
                    // notification, resuming from notifications is enabled and the sensor state is
                    // non-zero.
                    if (StateMachineService.isCampaignActive() && fromNotification && DeviceSettings.isResumeFromNotification() && SensorService.getSensorState() != 0) {
                        StateMachineService.resumePlayback();
                        finish();
                        return;
                    }
                }

                try{TheApp.getInstance().onMainStarted();}catch (Exception e){e.printStackTrace();}

                try {

                    // A reboot launch only needed the services started, so it finishes before any
                    // UI is set up.
                    if(reboot){
                        finish();
                        return;
                    }

                    // The stricter setup check, with true, can still send the user to the wizard
                    // at this point.
                    if (!SetupWizActivity.isSetupComplete(MainActivity.this, true)) {
                        final Intent setupIntent = new Intent(MainActivity.this, SetupWizActivity.class);
                        setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(setupIntent);
                        finish();
                        return;
                    }

                    PrefsManager.getInstance().getDailyCounters().mainScreenShows++;

                    // Dismisses the keyguard, turns the screen on, keeps it on and shows this
                    // screen over the lock screen.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                    if(wifiManager == null){
                        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    }

                    // Fills the active banner with the same mode label that refreshStatus uses. An
                    // unknown code gets an empty suffix.
                    switch (SettingsLoaderService.getAppVariantCode()){
                        case 3:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active, " (Provisioned with QR)"));
                            break;
                        case 5:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active,   " (Provisioned with QR + RM)"));
                            break;
                        case 6:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active,   " (Provisioned with NFC)"));
                            break;
                        case 7:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active,   " (Provisioned with NFC + RM)"));
                            break;
                        case 2:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active,   " (Basic)"));
                            break;
                        case 4:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active,   " (Basic + RM)"));
                            break;
                        case 8:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active,   " (OEM)"));
                            break;
                        default:
                            binding.activeText.setText(getString(net.pelrevex.displaypro.R.string.rdm_active, ""));
                            break;
                    }

                    String buildString = "n/a";
                    try{
                        buildString = "Kiosk Player 4 ("+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+")";
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    binding.buildText.setText(buildString);
                    binding.brandModelText.setText(Build.MANUFACTURER + " (" + Build.MODEL + ")");

                    // open e-code window
                    binding.enrollLayout.setOnClickListener(this::openEnrolmentFromCard);
                    // The card and the button both open enrolment, and the crash button is wired
                    // to triggerTestCrash.
                    binding.enrollButtonLayout.setOnClickListener(this::openEnrolmentFromButton);
                    binding.crashButtonLayout.setOnClickListener(MainActivity::triggerTestCrash);

                    // Uses the same conditions as the QR block in refreshStatus. Here loadQrCode
                    // draws on a worker thread and makes the layout visible itself.
                    if(DeviceSettings.isShowSwapQr() && !StateMachineService.isCampaignActive() && DeviceSettings.isEnrolled() && !DeviceSettings.getEid().isEmpty()) {
                        new Thread(() -> {loadQrCode();}).start();
                    } else {
                        if(binding.qrCodeLayout.getVisibility() != View.GONE) {
                            binding.qrCodeLayout.setVisibility(View.GONE);
                        }
                    }

                    // A scheduled enroll changes the title text and sets the title bar to black.
                    if(DeviceSettings.isScheduledEnroll()){
                        binding.titleText.setText(getString(net.pelrevex.displaypro.R.string.ui_PelreVex_XP)+" (scheduled enroll)");
                        binding.titleBarLayout.setBackgroundColor(Color.parseColor("#000000"));
                    }

                    // Must come before refreshStatus, which writes every row through this builder.
                    statusBuilder = new StringBuilder(512);

                    refreshStatus();

                    // An enrolled device with no initial sync and no active campaign starts the
                    // sync at once. The location prompt below is then skipped on this launch.
                    if( DeviceSettings.isEnrolled() && !DeviceSettings.isInitialSyncDone() && !StateMachineService.isCampaignActive() ){

                        syncOnStart = true;
                        onCallAPIs(null);

                    }else{

                        // From Android O_MR1, when location is off, the settings prompt is
                        // requested with an auto-managed Play services client. pendingLocation
                        // lets the activity survive the pause the prompt causes. A failure while
                        // building the client clears it again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

                            if(!SetupWizActivity.isLocationEnabled(this)){

                                pendingLocation = true;

                                // ask the user to turn on the location settings
                                try{
                                    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                                    GoogleApiClient googleApiClient = builder.enableAutoManage(this, this).addApi(LocationServices.API).build();
                                    MainActivity.requestLocationSettings(googleApiClient, this);
                                }catch (Exception e){
                                    pendingLocation = false;
                                    e.printStackTrace();
                                }

                            } else {
                                pendingLocation = false;
                            }

                        } else {
                            pendingLocation = false;
                        }

                    }

                } catch (final Exception e) {

                    e.printStackTrace();

                }

                // Returns without finishing, so this is the only path that leaves the dashboard on
                // screen.
                return;

            }else{

                // The device is not set up, so the wizard starts as a new cleared task.
                final Intent intent = new Intent();
                intent.setClass(MainActivity.this, SetupWizActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

            }

        }

        // Reached after the stop-screen path and the wizard path.
        finish();

    }

    /**
     * The static popup holds this activity as its context, so it is dropped before destruction.
     */
    @Override
    protected void onDestroy() {
        popupMenu = null;
        super.onDestroy();
    }

    /**
     * Admin-mode button, active only outside RDM mode. With no campaign it enables or disables
     * admin mode at once. During a campaign it first asks for the PIN in a dialog that uses the
     * shared pinDialog state.
     */
    public void onDeviceAdminClick(final View view) {

        if (!DeviceSettings.isRdmMode()) {

            // check if admin mode is on
            if (!AdminModeReceiver.isAdminActive(getApplicationContext())) {

                // With admin mode off, it is enabled directly when no campaign is running, and
                // otherwise after confirmPinForAdminMode or onAdminPinKey checks the PIN.
                if(!StateMachineService.isCampaignActive()) {

                    // run device admin component
                    startActivity(AdminModeReceiver.getEnableIntent(MainActivity.this));

                }else{

                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                    final EditText userPIN = new EditText(this);
                    userPIN.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    alert.setView(userPIN);

                    alert.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK),  (d,i) -> { confirmPinForAdminMode(userPIN, d, i);});
                    alert.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), (d,i) -> { cancelPinDialog(d, i);});

                    pinDialog = alert.create();
                    pinDialog.setOnDismissListener(this::onPinDialogDismissed);
                    pinDialog.setOnShowListener(dialog -> simulateTapOnPinField(userPIN, dialog));
                    pinDialog.setOnKeyListener((dialog, keyCode, keyEvent) -> onAdminPinKey(userPIN, dialog, keyCode, keyEvent));
                    pinDialog.setCanceledOnTouchOutside(false);

                    pinDialogOpenedAt = System.currentTimeMillis();
                    pinDialog.show();

                }

            } else {

                // With admin mode on, it is deactivated directly when no campaign is running, and
                // otherwise after the admin-clear dialog checks the PIN.
                if(!StateMachineService.isCampaignActive()) {

                    AdminModeReceiver.deactivate(MainActivity.this);

                }else{

                    final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                    final EditText userPIN = new EditText(this);
                    userPIN.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    alert.setView(userPIN);

                    alert.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK),  (d,i) -> {confirmPinForAdminClear(userPIN, d, i);});
                    alert.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), (d,i) -> {cancelClearPinDialog(d, i);});

                    pinDialog = alert.create();
                    pinDialog.setOnDismissListener(this::onClearPinDialogDismissed);
                    pinDialog.setOnShowListener(dialog -> simulateTapOnClearPinField(userPIN, dialog));
                    pinDialog.setOnKeyListener((dialog, keyCode, keyEvent) -> onClearAdminPinKey(userPIN, dialog, keyCode, keyEvent));
                    pinDialog.setCanceledOnTouchOutside(false);

                    pinDialogOpenedAt = System.currentTimeMillis();
                    pinDialog.show();

                }

            }

        }

    }

    /**
     * Inflates the menu only into an empty menu, so a menu that already has items is not filled
     * twice. It keeps a reference for title syncing and sets item index 1 to the debug-off title
     * when debug is on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(menu.size() == 0){
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(net.pelrevex.displaypro.R.menu.menu_main, menu);
        }

        optionsMenu = menu;

        if(DeviceSettings.isDebug()){
            optionsMenu.getItem(1).setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_OFF);
        }

        return true;

    }

    /**
     * Handles clicks from both the options menu and the popup. Prepare for sale is handled before
     * the switch. The debug toggle and exit to launcher need the PIN only during an active
     * campaign, and ids not listed go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != net.pelrevex.displaypro.R.id.ui_prepare_for_sale) {
            switch (itemId) {

                case net.pelrevex.displaypro.R.id.id_upload_logs: {
                    // Upload logs runs the same manual sync as the onCreate initial sync, with its
                    // progress dialog.
                    onCallAPIs(null);
                    return true;
                }

                case net.pelrevex.displaypro.R.id.id_set_debug: {

                        // During a campaign the toggle waits for the PIN in the debug dialog.
                        // Otherwise the flag flips at once, with the same debugSince handling and
                        // title sync.
                        if(StateMachineService.isCampaignActive()) {

                            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                            alert.setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN));

                            final EditText userPIN = new EditText(this);
                            userPIN.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                            alert.setView(userPIN);

                            alert.setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), (a, b) -> {confirmPinForDebugToggle(userPIN, item, a, b);});
                            alert.setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), (a, b) -> {cancelDebugPinDialog(a, b);});

                            pinDialog = alert.create();
                            pinDialog.setOnDismissListener(this::onDebugPinDialogDismissed);
                            pinDialog.setOnShowListener(dialog -> simulateTapOnDebugPinField(userPIN, dialog));
                            pinDialog.setOnKeyListener((dialog, keyCode, keyEvent) -> onDebugPinKey(userPIN, item, dialog, keyCode, keyEvent));
                            pinDialog.setCanceledOnTouchOutside(false);

                            pinDialogOpenedAt = System.currentTimeMillis();
                            pinDialog.show();

                        }else{

                            if(DeviceSettings.isDebug()){
                                DeviceSettings.setDebug(false);
                                DeviceSettings.setDebugSince(0);
                                item.setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_ON);
                            }else{
                                DeviceSettings.setDebugSince(System.currentTimeMillis());
                                DeviceSettings.setDebug(true);
                                item.setTitle(net.pelrevex.displaypro.R.string.ui_Set_debug_to_OFF);
                            }

                            if(popupMenu != null){
                                final MenuItem pmi = popupMenu.getMenu().getItem(1);
                                if(pmi != item){
                                    pmi.setTitle(item.getTitle());
                                }
                            }
                            if(optionsMenu != null){
                                final MenuItem omi = optionsMenu.getItem(1);
                                if(omi != item){
                                    omi.setTitle(item.getTitle());
                                }
                            }

                        }

                    return true;
                }

                case net.pelrevex.displaypro.R.id.id_exit_to_launcher: {
                    // During a campaign, leaving for the launcher needs the PIN, as the exit
                    // gesture does; a matching PIN reports success and goes home.
                    if(StateMachineService.isCampaignActive()) {
                        final EditText userPIN = new EditText(this);
                        userPIN.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        // This dialog is not stored in pinDialog. The 20 s timeout and the gesture
                        // block do not apply to it, and its cancel button has no handler.
                        new AlertDialog.Builder(this).setTitle(getString(net.pelrevex.displaypro.R.string.ui_Enter_PIN)).setView(userPIN)
                                .setNegativeButton(getString(net.pelrevex.displaypro.R.string.ui_Cancel), null)
                                .setPositiveButton(getString(net.pelrevex.displaypro.R.string.ui_OK), (a, b) -> {
                                    if (DeviceSettings.getPin().equals(userPIN.getText().toString())) {
                                        HttpUtil.sendAlert(System.currentTimeMillis(), "PinEnterSuccess");
                                        MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                                        DeviceUtils.AppHelper.goHome(TheApp.getInstance());
                                    } else {
                                        Toast toast = Toast.makeText(getApplicationContext(), getString(net.pelrevex.displaypro.R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }).show();
                        return true;
                    }
                    // With no campaign it goes home directly, after stamping the media player's
                    // last action time.
                    MediaPlayerActivity.lastActionTime = System.currentTimeMillis();
                    DeviceUtils.AppHelper.goHome(TheApp.getInstance());
                    return true;
                }

                case net.pelrevex.displaypro.R.id.id_help: {

                    final AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle(net.pelrevex.displaypro.R.string.menu_help_title);
                    dialog.setMessage(getString(net.pelrevex.displaypro.R.string.menu_help_message));
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(net.pelrevex.displaypro.R.string.menu_help_decline), (a, b) -> {dismissHelpDialog(dialog, a, b);});
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(net.pelrevex.displaypro.R.string.menu_help_accept), (a, b) -> {openSupportFromHelp(dialog, a, b);});
                    dialog.show();

                    return true;
                }

                case net.pelrevex.displaypro.R.id.id_tac: {

                    // Opens the privacy policy page in a browser through a VIEW intent.
                    final Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://www.partner.example/privacy-policy"));
                    startActivity(browserIntent);

                    return true;
                }

                default: {
                    return super.onOptionsItemSelected(item);
                }

            }
        } else {
            // Prepare for sale is checked by id before the switch and handled by prepareForSale.
            prepareForSale();
            return true;
        }
    }
}
