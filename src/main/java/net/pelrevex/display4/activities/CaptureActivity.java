/*
 * Parses the last scanned code as JSON. When the code holds a provisioning admin extras bundle,
 * its non-empty ecode and eposition are stored in device settings. A non-empty ecode also starts
 * enrolment in a cleared task and closes this screen. A code that isn't JSON only logs the
 * exception, and one without the bundle does nothing.
 */
package net.pelrevex.display4.activities;

import android.content.Intent;

import app.device.DeviceSettings;
import app.monitor.BaseScannerActivity;

import org.json.JSONObject;

public class CaptureActivity extends BaseScannerActivity {
    @Override
    public void run()
    {
        try
        {
            JSONObject action = new JSONObject(detections.lastCode);
            if (action.has("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE"))
            {
                JSONObject bundle = action.getJSONObject("android.app.extra.PROVISIONING_ADMIN_EXTRAS_BUNDLE");
                String ecode = bundle.has("ecode") ? bundle.getString("ecode") : null;
                if (null != ecode && !ecode.isEmpty()) {
                    DeviceSettings.setECode(ecode);
                }
                String eposition = bundle.has("eposition") ? bundle.getString("eposition") : null;
                if (null != eposition && !eposition.isEmpty()) {
                    DeviceSettings.setEPosition(eposition);
                }
                // An eposition on its own is saved but does not start enrolment.
                if (null != ecode && !ecode.isEmpty()) {
                    Intent anotherIntent = new Intent(this, EnrolmentActivity.class);
                    anotherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(anotherIntent);
                    finish();
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
