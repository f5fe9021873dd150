package app.monitor;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Objects;

import app.device.DeviceSettings;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.StateMachineService;

/**
 * What the status screen binds: the state machine's armed flag, whether the location is assigned,
 * debug mode and the app's uptime, read once a second on the main thread while the screen's view
 * model lives. ready starts true ("still loading") and is cleared by the screen.
 */
public class SystemStatusViewModel extends ViewModel {

    private static final long REFRESH_MS = 1000;

    private final MutableLiveData<Boolean> ready = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> armed = new MutableLiveData<>();
    private final MutableLiveData<Boolean> configAssigned = new MutableLiveData<>();
    private final MutableLiveData<Boolean> debugMode = new MutableLiveData<>();
    private final MutableLiveData<String> uptime = new MutableLiveData<>();
    private final MutableLiveData<AuxiliarInfoSync> auxInfo = new MutableLiveData<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    public SystemStatusViewModel() {
        refreshTask.run();
    }

    private void refresh() {
        boolean changed = update(armed, StateMachineService.isArmed());
        changed |= update(configAssigned, DeviceSettings.isPositionAssigned());
        changed |= update(debugMode, DeviceSettings.isDebugMode());
        update(uptime, DateUtils.formatElapsedTime(TheApp.getElapsedTime() / 1000));
        if (changed) {
            auxInfo.setValue(new AuxiliarInfoSync(armed.getValue(), configAssigned.getValue(), debugMode.getValue()));
        }
    }

    // Sets only a new value, so observers hear of changes alone.
    private static <T> boolean update(MutableLiveData<T> data, T value) {
        if (Objects.equals(data.getValue(), value)) {
            return false;
        }
        data.setValue(value);
        return true;
    }

    @Override
    protected void onCleared() {
        handler.removeCallbacks(refreshTask);
    }

    public LiveData<Boolean> getReady() {
        return ready;
    }

    public void setReady(boolean value) {
        ready.setValue(value);
    }

    public LiveData<Boolean> getArmed() {
        return armed;
    }

    public LiveData<Boolean> getConfigAssigned() {
        return configAssigned;
    }

    public LiveData<Boolean> getDebugMode() {
        return debugMode;
    }

    public LiveData<String> getUptime() {
        return uptime;
    }

    public LiveData<AuxiliarInfoSync> getAuxInfo() {
        return auxInfo;
    }
}
