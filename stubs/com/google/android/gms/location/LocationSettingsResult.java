// Stand-in for Play services' LocationSettingsResult (com.google.android.gms.location): the status of a
// settings check and the location providers that are on.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class LocationSettingsResult {

    private final Status status;
    private final List<String> enabledProviders;

    LocationSettingsResult(Status status, List<String> enabledProviders) {
        this.status = status;
        this.enabledProviders = enabledProviders;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * The names of the location providers that are enabled.
     */
    public List<String> getLocationSettingsStates() {
        return enabledProviders;
    }
}
