package app.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import app.device.DeviceSettings;

import net.pelrevex.display4.activities.EnrolmentActivity;
import net.pelrevex.display4.activities.MainActivity;
import net.pelrevex.display4.receivers.AdminModeReceiver;
import net.pelrevex.display4.services.StateMachineService;

/**
 * Base of the enrolment-related screens (status, setup, provisioning card). It is a lifecycle and
 * view-model owner, so data bindings and LiveData observers follow the screen's lifecycle, and
 * its view models live until the screen is finished.
 */
public class LifecycleActivity extends BaseActivity implements LifecycleOwner, ViewModelStoreOwner {

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        if (!isChangingConfigurations()) {
            viewModelStore.clear();
        }
        super.onDestroy();
    }

    /**
     * Gives the display back for sale: the campaign ends, the device admin is removed and the
     * settings are reset (which drops the location assignment, keeping the SCID and the setup
     * flags). The status screen then starts afresh.
     */
    public void prepareForSale() {
        StateMachineService.setArmed(false);
        StateMachineService.setCampaignActive(false);
        AdminModeReceiver.deactivate(this);
        DeviceSettings.resetSettings();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void onEnrollClick() {
        startActivity(new Intent(this, EnrolmentActivity.class));
    }
}
