// Stand-in for Play services' LocationServices (com.google.android.gms.location): the location API token
// and its settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
