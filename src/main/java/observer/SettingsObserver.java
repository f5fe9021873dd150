package observer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import app.device.DeviceSettings;

/**
 * Watches the system settings (SensorService registers it for Settings.System) and keeps the
 * display's configured brightness in force: after any change it puts back manual brightness at
 * the configured level (screenBrightness, lowered to screenBrightnessAdjust when smart brightness
 * has reduced it), as far as the app may write system settings.
 */
public class SettingsObserver extends ContentObserver {

    private final Context context;

    public SettingsObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
                return;
            }
            int percent = DeviceSettings.getScreenBrightness();
            int adjust = DeviceSettings.getScreenBrightnessAdjust();
            if (adjust > 0 && adjust < percent) {
                percent = adjust;
            }
            int level = percent * 255 / 100;
            ContentResolver resolver = context.getContentResolver();
            // Only differing values are written, so the change this causes ends here.
            if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1) != level) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, level);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
