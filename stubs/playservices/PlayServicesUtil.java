// Stand-in for Play services availability (GoogleApiAvailability, renamed
// playservices.PlayServicesUtil). The Play services the app calls are the stand-ins in stubs/,
// part of the app itself, so the device answers as one that has them: available whenever their
// version reaches the version asked for.
package playservices;

import android.app.Activity;
import android.content.Context;

public class PlayServicesUtil {

    /** Version of the stand-in services, which is also the version the app asks for. */
    public static final int PLAY_SERVICES_MIN_VERSION = 12451000;

    private static final PlayServicesUtil instance = new PlayServicesUtil();

    private PlayServicesUtil() {
    }

    public static PlayServicesUtil getInstance() {
        return instance;
    }

    /**
     * 0 (success) when the installed services are at least minVersion, else 2 (update required).
     */
    public int checkAvailability(Context context, int minVersion) {
        return PLAY_SERVICES_MIN_VERSION >= minVersion ? 0 : 2;
    }

    /**
     * Would ask the user to install or update Play services; the stand-ins are always present.
     */
    public void makeAvailable(Activity activity) {
    }
}
