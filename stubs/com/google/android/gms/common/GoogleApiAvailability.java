// Stand-in for Play services availability (com.google.android.gms.common.GoogleApiAvailability).
// The Play services the app calls are the stand-ins in stubs/, part of the app itself, so the
// device answers as one that has them: available whenever their version reaches the version
// asked for.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {

    /** Version of the stand-in services, which is also the version the app asks for. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * 0 (success) when the installed services are at least minVersion, else 2 (update required).
     */
    public int isGooglePlayServicesAvailable(Context context, int minVersion) {
        return GOOGLE_PLAY_SERVICES_VERSION_CODE >= minVersion ? 0 : 2;
    }

    /**
     * Would ask the user to install or update Play services; the stand-ins are always present.
     */
    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
