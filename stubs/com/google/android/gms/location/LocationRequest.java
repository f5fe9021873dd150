// Stand-in for Play services' LocationRequest: the accuracy and update rate a location client
// wants. Priority 100 is high accuracy (GPS).
package com.google.android.gms.location;

public class LocationRequest {

    private int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    // The settings check looks only at the priority; the update rates are not kept.
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
