/*
 * Handles the last scanned code, held in detections.lastCode. A 12-character code opens enrolment
 * with the code attached. Any other length records a QR miss.
 */
package net.pelrevex.display4.activities;

import android.content.Intent;

import app.logging.PrefsManager;
import app.monitor.BaseScannerActivity;

import net.pelrevex.display4.data.PreferencesRealtimeLog;

public class BarcodeReaderActivity extends BaseScannerActivity {
    @Override
    public void run()
    {
        try
        {
            // Length is the only test. The new-task and clear-task flags start enrolment in a
            // cleared task, and this screen then closes.
            if (detections.lastCode.length() == 12)
            {
                Intent anotherIntent = new Intent(this,EnrolmentActivity.class);
                anotherIntent.putExtra("Barcode",detections.lastCode);
                anotherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(anotherIntent);
                finish();
            }
            else
            {
                // Any other length swaps the QR pass entry for a QR miss entry, stamped with the scan time.
                PrefsManager.getInstance().removeLog(PreferencesRealtimeLog.EVENT_QR_CODE_PASS,"");
                PrefsManager.getInstance().addLog(PreferencesRealtimeLog.EVENT_QR_CODE_MISS,System.currentTimeMillis(),"");
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
