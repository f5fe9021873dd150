/*
 * Asks for a PIN in a dialog each time the activity resumes. A correct PIN sends a success alert,
 * disarms StateMachineService when it is ready, and brings MainActivity to the front. Closing the
 * dialog in any way finishes the activity, and so does any pause. While currentInstance is set,
 * timeoutChecker runs every second on a static handler and closes the dialog after 20 seconds
 * without a key event. The static active flag is true from creation or resume until the next
 * pause, destroy or timeout.
 */
package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import app.base.BaseActivity;

import app.device.DeviceSettings;

import app.device2.HttpUtil;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

public class UnlockActivity extends BaseActivity {

    /**
     * Volatile, so a write here is seen by reads on other threads without locking.
     */
    public static volatile boolean active = false;
    private AlertDialog pinDialog = null;
    /**
     * Wall-clock ms of the last key event on the dialog; set to 0 on dismissal, which makes the
     * next check time out at once.
     */
    private long lastInteractionTime = 0;

    private static Handler handler;
    /**
     * Set at the end of onResume and cleared in onPause; timeoutChecker acts only while it is
     * non-null, so clearing it stops the loop.
     */
    private static UnlockActivity currentInstance;


    /**
     * Reads the instance through the static field, so a paused instance is never acted on.
     */
    private final Runnable timeoutChecker = new Runnable()
    {
        @Override
        public void run() {
            UnlockActivity instance = currentInstance;
            if (instance != null)
            {
                long now = System.currentTimeMillis();
                // Times out when more than 20000 ms have passed since the last key event, or when
                // the clock is now behind that time. For example, a last key at 1000 and now at
                // 21001 gives 20001, so the dialog closes.
                if ((now < instance.lastInteractionTime) ||
                            (now - instance.lastInteractionTime) > 20000)
                {
                    // Timeout occurred
                    active = false;
                    try
                    {
                        if (instance.pinDialog != null) {
                            // Dialog present - just close it
                            try {
                                Dialog dialog = instance.pinDialog;
                                // Cleared before dismissing so a later pass cannot dismiss it
                                // twice; the dismiss listener then finishes the activity.
                                instance.pinDialog = null;
                                if (dialog.isShowing()) dialog.dismiss();
                            }catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                        else
                        {
                            // Dialog absent - close activity
                            instance.finish();
                        }
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Re-check in 1 second
                handler.removeCallbacks(timeoutChecker);
                // Removing first leaves a single pending check, even when onResume has posted one
                // as well.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Close immediately if BACK pressed
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, UnlockActivity.class, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_unlock);
        // The handler is created only here, on the main thread, so timeoutChecker always runs
        // there and can touch the dialog.
        if (handler == null) handler = new Handler();

        active = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Every pause ends the session: the loop stops, the dialog closes and the activity
        // finishes.
        active = false;
        // Cleared before the dialog is dismissed, so its dismiss listener does not call finish
        // again and the timeout loop ends on its next pass.
        currentInstance = null;

        if (pinDialog != null)
        {
            try {
                if (pinDialog.isShowing()) pinDialog.dismiss();
            }catch (Exception ex){ex.printStackTrace();}
            pinDialog = null;
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Analytics
        try{
            if (TheApp.getInstance().isPlayServicesAvailable()){
                TheApp.getInstance().getAnalytics().setCurrentScreen(UnlockActivity.this,
                        "Unlock",
                        UnlockActivity.this.getClass().getName());
            }
        }catch (Exception ex){ex.printStackTrace();}



        active = true;

        // A new dialog is built on each resume, because onPause always throws away the previous
        // one.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ui_Enter_PIN));

        final EditText input = new EditText(this);
        // Shows a numeric keypad and hides the typed digits.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.ui_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    // A match and a mismatch both dismiss the dialog, and dismissing finishes the
                    // activity, so each dialog allows one attempt.
                    if (DeviceSettings.getPin().equals(input.getText().toString())) {
                        HttpUtil.sendAlert(System.currentTimeMillis(), "PinEnterSuccess");
                        if (StateMachineService.isReady()) StateMachineService.setArmed(false);
                        Intent intent = new Intent(UnlockActivity.this, MainActivity.class);
                        // REORDER_TO_FRONT brings an existing MainActivity forward instead of
                        // stacking a new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    dialog.dismiss();
                }catch (Exception ex){ex.printStackTrace();}
            }
        });
        builder.setNegativeButton(getString(R.string.ui_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {dialog.cancel();}catch (Exception ex){ex.printStackTrace();}
            }
        });

        pinDialog = builder.create();
        // Every way of closing lands here: OK, Cancel, a timeout, a full-length PIN, or a pause.
        pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dialog dismissed - automatically close activity
                pinDialog = null;
                // Zero makes any later timeout check fire at once.
                lastInteractionTime = 0;
                if (currentInstance != null) currentInstance.finish();
            }
        });
        // Runs once the dialog is showing, so the synthetic tap reaches a field that is already
        // laid out.
        pinDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // PIN dialog shown - dispatch a synthetic tap to the EditText
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        0,
                        0,
                        0));
                input.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP,
                        0,
                        0,
                        0));

            }
        });
        pinDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
                // Any key event, press or release, counts as activity and pushes back the 20
                // second timeout.
                lastInteractionTime = System.currentTimeMillis();
                try {
                    // Only key releases are checked, after the key press has already put the digit
                    // in the field.
                    if (event.getAction() != KeyEvent.ACTION_UP) return false;
                    if ((event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                            (event.getKeyCode() >= KeyEvent.KEYCODE_NUMPAD_0 && event.getKeyCode() <= KeyEvent.KEYCODE_NUMPAD_9)) {
                        String storedPin = DeviceSettings.getPin();
                        String enteredPin = input.getText().toString();
                        // The PIN is checked as soon as enough digits are typed. With a stored PIN
                        // of 1234, the fourth digit triggers the comparison, and a wrong first
                        // four digits fail without waiting for more. An empty stored PIN makes the
                        // first digit compare.
                        if (enteredPin.length() >= storedPin.length()) {
                            if (storedPin.equals(enteredPin)) {
                                HttpUtil.sendAlert(System.currentTimeMillis(), "PinEnterSuccess");
                                if (StateMachineService.isReady()) StateMachineService.setArmed(false);
                                Intent intent = new Intent(UnlockActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.ui_Incorrect_PIN), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                            dlg.dismiss();
                        }
                    }
                }catch (Exception ex){ex.printStackTrace();}
                // Returning false lets the dialog and the field handle the key as usual.
                return false;
            }
        });

        // Touches outside the dialog do not close it, because closing would finish the activity.
        pinDialog.setCanceledOnTouchOutside(false);
        // The 20 second window starts when the dialog is shown.
        lastInteractionTime = System.currentTimeMillis();
        pinDialog.show();

        currentInstance = this;
        // The first check comes one second after showing, and each pass then reposts itself until
        // currentInstance is cleared.
        handler.postDelayed(timeoutChecker, 1000);
    }
}
