// Stand-in for Google Play services' GeofencingRequest (com.google.android.gms.location): the
// fences handed to GeofencingApi.addGeofences.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {

    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = Collections.unmodifiableList(new ArrayList<Geofence>(geofences));
    }

    List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static final class Builder {
        private final List<Geofence> mGeofences = new ArrayList<Geofence>();

        public Builder addGeofence(Geofence geofence) {
            mGeofences.add(geofence);
            return this;
        }

        /**
         * An empty request builds here, whereas Play services' build throws
         * IllegalArgumentException when no fence was added.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(mGeofences);
        }
    }
}
