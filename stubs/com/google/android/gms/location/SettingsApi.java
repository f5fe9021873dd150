// Stand-in for Play services' location SettingsApi: checks the device's location settings (from
// LocationManager) against what the location requests need.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {

    SettingsApi() {
    }

    /**
     * Status 0 when the settings meet every request (high accuracy needs GPS, other priorities
     * any provider); 6 (resolution required, with the location settings screen) when the user can
     * turn the needed provider on; 8502 (change unavailable) when the device has no such provider.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        if (!client.hasApi(LocationServices.API)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use LocationServices.API");
        }
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean needsGps = false;
        for (LocationRequest locationRequest : request.requests) {
            needsGps |= locationRequest.getPriority() == 100;
        }
        boolean gpsOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean satisfied = needsGps ? gpsOn : gpsOn || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status;
        if (satisfied) {
            status = new Status(0, null);
        } else if (needsGps && !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            status = new Status(8502, null);
        } else {
            status = new Status(6, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        return new PendingResult<>(new LocationSettingsResult(status, manager.getProviders(true)));
    }
}
