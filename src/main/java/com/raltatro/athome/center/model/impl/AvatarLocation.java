package com.raltatro.athome.center.model.impl;

/**
 * Contains the latest retrieved avatar location, i.e. presence at home or away etc.
 */
public class AvatarLocation {

    private static final String TAG = "AvatarLocation";

    //---------------------------------------------------------------------------------------
    // fields

    private AvatarLocationData mLocation;

    //---------------------------------------------------------------------------------------
    // construction
    public AvatarLocation() {
        // Starts as unknown with no time, so getLocation is non-null until an update passes null.
        mLocation = new AvatarLocationData(AvatarLocationData.AvatarLocationStatus.LOCATION_UNKNOWN);
    }

    //---------------------------------------------------------------------------------------
    // methods

    /**
     * Update the location with new data.
     *
     * @param newLocation New location data.
     */
    public void onAvatarLocationUpdate(AvatarLocationData newLocation) {
        // Replaces the stored value without comparing times. Null is stored as is.
        mLocation = newLocation;
    }

    /**
     * Gets the latest location.
     *
     * @return Latest location.
     */
    public AvatarLocationData getLocation() {
        return mLocation;
    }

}
