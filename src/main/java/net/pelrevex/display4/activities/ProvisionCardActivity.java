/*
 * Shows, over the lock screen and with the back key disabled, a choice between a basic install and
 * opening system settings. On creation it calls DeviceUtils.SetupHelper.checkProvisioning. It
 * stops doing so on later launches once the basic-install path has recorded that provisioning was
 * asked. The basic-install button first shows a warning dialog. One dialog button opens system
 * settings; the other records the choice and restarts into SetupWizActivity in a fresh task.
 */
package net.pelrevex.display4.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.base.LifecycleActivity;

import app.device.DeviceSettings;

import app.device2.DeviceUtils;

import net.pelrevex.displaypro.R;

public class ProvisionCardActivity extends LifecycleActivity
{
    /**
     * The settings button in this dialog does the same as onButtonllFactoryReset, while the
     * basic-install button clears the task.
     */
    public void onButtonllBasicInstall(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SCRedBackgroundDialog);
        builder.setTitle(R.string.setup_enrolment_warning_title);
        builder.setMessage(getString(R.string.setup_enrolment_skip_message));
        builder.setPositiveButton(getString(R.string.setup_enrolment_factory_reset),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                    // Uses the same request code 1021 as onButtonllFactoryReset, so both paths
                    // return with one code.
                    startActivityForResult(intent, 1021);
                    dialog.dismiss();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.setup_enrolment_basic_install),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    // Saved before leaving, so onCreate skips the provisioning check on later
                    // launches.
                    DeviceSettings.setProvisionAsked(true);
                    Intent intent = new Intent(builder.getContext(), SetupWizActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes this activity and everything under
                    // it, so the wizard starts in a new task with nothing to go back to.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    dialog.cancel();
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void onButtonllFactoryReset(View view)
    {
        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_SETTINGS);
            startActivityForResult(intent, 1021);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange(newConfig, this, ProvisionCardActivity.class, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_provision_card);
        // Lets the screen appear over the lock screen and dismisses a non-secure keyguard.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        if (!DeviceSettings.isProvisionAsked()) DeviceUtils.SetupHelper.checkProvisioning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
