package net.pelrevex.display4.activities;

import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;

import net.pelrevex.displaypro.R;

/**
 * Shown when the other display package is installed on a device that is neither managed nor
 * enrolled: this app stands down (MainActivity has already turned off its start after boot and
 * ended the campaign) and says so.
 */
public class StopActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop);
    }

    public void onStopClose(View view) {
        finishAndRemoveTask();
    }
}
