package net.pelrevex.display4.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.base.BaseActivity;
import app.device.DeviceSettings;

import net.pelrevex.displaypro.R;

/**
 * Entry of the planogram tag of the display's position, which the setup checklist waits for
 * (request 1017). Saving stores the tag and the time it was set and answers RESULT_OK.
 */
public class GPTagActivity extends BaseActivity {

    private EditText tagEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gptag);
        tagEdit = findViewById(R.id.etPlanogramTag);
        tagEdit.setText(DeviceSettings.getPositionTag());
    }

    public void onTagSave(View view) {
        String tag = tagEdit.getText().toString().trim();
        if (tag.isEmpty()) {
            tagEdit.setError(getString(R.string.gptag_empty));
            return;
        }
        DeviceSettings.setPositionTag(tag);
        DeviceSettings.setPositionTagTime(System.currentTimeMillis());
        setResult(RESULT_OK);
        finish();
    }

    public void onTagCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
