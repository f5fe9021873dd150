package net.pelrevex.display4.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONObject;

import app.base.BaseActivity;
import app.device.DeviceSettings;
import app.device2.HttpUtil;
import app.logging.PrefsManager;

import net.pelrevex.display4.services.StateMachineService;
import net.pelrevex.displaypro.R;

/**
 * Enrols the display at a location: the e-code (typed, scanned as a barcode by
 * BarcodeReaderActivity, or read from a provisioning QR by CaptureActivity, which stores it) and
 * the optional e-position go to the back end, whose answer assigns the location, fixture and
 * position, and the account the display belongs to. A code at hand starts the enrolment at once
 * while the display is not enrolled.
 * Started with "Barcode" (the scanned code) or "clear" (the stored code is taken once).
 */
public class EnrolmentActivity extends BaseActivity {

    private EditText ecodeEdit;
    private EditText epositionEdit;
    private Button enrolButton;
    private TextView statusText;

    /**
     * The QR e-code of a 10-character EID: the EID and two base-36 check characters over the
     * account key and the EID, so the back end can tell a code read back from a mistyped one.
     */
    public static String encodeEid(String accountKey, String eid) {
        CRC32 crc = new CRC32();
        crc.update(((accountKey == null ? "" : accountKey) + eid).getBytes(StandardCharsets.UTF_8));
        String check = Long.toString(crc.getValue() % (36 * 36), 36).toUpperCase(Locale.ROOT);
        return eid + (check.length() < 2 ? "0" : "") + check;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrolment);
        ecodeEdit = findViewById(R.id.etEcode);
        epositionEdit = findViewById(R.id.etEposition);
        enrolButton = findViewById(R.id.btnEnrol);
        statusText = findViewById(R.id.tvEnrolStatus);

        String barcode = getIntent().getStringExtra("Barcode");
        String ecode = (barcode != null) ? barcode : DeviceSettings.getEcode();
        ecodeEdit.setText(ecode);
        epositionEdit.setText(DeviceSettings.getEPosition());
        if (getIntent().getBooleanExtra("clear", false)) {
            DeviceSettings.setEcode("");
            DeviceSettings.setEPosition("");
        }
        if (!ecode.isEmpty() && !DeviceSettings.isEnrolled()) {
            onEnrol(null);
        }
    }

    public void onEnrol(View view) {
        final String ecode = ecodeEdit.getText().toString().trim();
        final String eposition = epositionEdit.getText().toString().trim();
        if (ecode.isEmpty() || ecode.contains(" ")) {
            ecodeEdit.setError(getString(R.string.enrolment_code_invalid));
            return;
        }
        if (!eposition.matches("[0-9]*")) {
            epositionEdit.setError(getString(R.string.enrolment_position_invalid));
            return;
        }
        if (!StateMachineService.isConnected()) {
            statusText.setText(R.string.enrolment_no_network);
            return;
        }
        enrolButton.setEnabled(false);
        statusText.setText(R.string.enrolment_running);
        new Thread(() -> {
            String error = null;
            try {
                JSONObject param = new JSONObject();
                param.put("scid", DeviceSettings.getScid());
                param.put("ecode", ecode);
                param.put("eposition", eposition);
                String resp = HttpUtil.post(PrefsManager.getInstance().buildRandomUrl("pelrevex/api/?_op=enrol"),
                        param.toString().getBytes(StandardCharsets.UTF_8));
                JSONObject json = new JSONObject(resp);
                if (json.getBoolean("SUCCESS")) {
                    applyAssignment(json);
                } else {
                    error = json.optString("MESSAGE", getString(R.string.enrolment_failed));
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = getString(R.string.enrolment_failed);
            }
            final String message = error;
            runOnUiThread(() -> onEnrolmentDone(message));
        }).start();
    }

    // All values are read before any is stored, so a short answer stores nothing.
    private static void applyAssignment(JSONObject json) throws Exception {
        String locationKey = json.getString("LOCATION_KEY");
        int locationId = json.getInt("LOCATION_ID");
        int fixtureId = json.getInt("FIXTURE_ID");
        int positionId = json.getInt("POSITION_ID");
        DeviceSettings.setLocationKey(locationKey);
        DeviceSettings.setLocationId(locationId);
        DeviceSettings.setLocationName(json.optString("LOCATION_NAME", ""));
        DeviceSettings.setFixtureId(fixtureId);
        DeviceSettings.setFixtureName(json.optString("FIXTURE_NAME", ""));
        DeviceSettings.setFixtureCode(json.optString("FIXTURE_CODE", ""));
        DeviceSettings.setPositionId(positionId);
        DeviceSettings.setPositionName(json.optString("POSITION_NAME", ""));
        DeviceSettings.setPositionCode(json.optString("POSITION_CODE", ""));
        DeviceSettings.setAccountId(json.optString("ACCOUNT_ID", ""));
        DeviceSettings.setAccountKey(json.optString("ACCOUNT_KEY", ""));
        if (json.has("EID")) {
            DeviceSettings.setAssignECode(json.getString("EID"));
        }
    }

    // Enrolled: the status screen starts over and runs its first sync. Otherwise the error shows.
    private void onEnrolmentDone(String error) {
        if (error == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            statusText.setText(error);
            enrolButton.setEnabled(true);
        }
    }

    public void onScanBarcode(View view) {
        startActivity(new Intent(this, BarcodeReaderActivity.class));
    }

    public void onScanQr(View view) {
        startActivity(new Intent(this, CaptureActivity.class));
    }
}
