/*
 * Turns the screen on and keeps it on, full screen and over the lock screen, for ten seconds, then
 * finishes itself through a delayed post of its own run().
 */
package net.pelrevex.display4.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import app.base.BaseActivity;

public class ScreenOnActivity extends BaseActivity implements Runnable {

    /**
     * Static, so it is created once and reused by later instances.
     */
    private static Handler handler;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, ScreenOnActivity.class, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON  |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON      |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD    |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED    |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (handler == null) handler = new Handler();
        // 10000 ms after creation, run() calls finish().
        handler.postDelayed(this, 10000);
    }

    @Override
    protected void onDestroy() {
        try{
            // Removes the pending finish so the static handler no longer holds this destroyed
            // instance.
            handler.removeCallbacks(this);
        }catch (Exception ex){ex.printStackTrace();}
        super.onDestroy();
    }

    @Override
    public void run() {
        try{
            finish();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
