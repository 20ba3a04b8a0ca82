// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): how long
// the stand-in fused provider keeps reporting.
package com.google.android.gms.location;

public class LocationRequest {

    private long mExpirationDuration = Long.MAX_VALUE;

    public LocationRequest() {
    }

    /**
     * Updates stop this many milliseconds after the request is made.
     */
    public LocationRequest setExpirationDuration(long millis) {
        mExpirationDuration = millis;
        return this;
    }

    long getExpirationDuration() {
        return mExpirationDuration;
    }
}
