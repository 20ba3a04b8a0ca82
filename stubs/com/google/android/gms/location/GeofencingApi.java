// Stand-in for Google Play services' geofencing (com.google.android.gms.location): fences are
// watched by GeofenceMonitor against this device's LocationManager location.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GeofencingApi {

    GeofencingApi() {
    }

    /**
     * Fences replace earlier ones with the same request id. Their transitions are sent to the
     * PendingIntent, which GeofencingEvent.fromIntent reads.
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(1, "client not connected"));
        }
        if (!GeofenceMonitor.get(client.getContext()).add(request.getGeofences(), pendingIntent)) {
            return new PendingResult<Status>(new Status(1, "location access refused"));
        }
        return new PendingResult<Status>(new Status(0, null));
    }

    /**
     * Removes every fence that was added with this PendingIntent.
     */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<Status>(new Status(1, "client not connected"));
        }
        GeofenceMonitor.get(client.getContext()).remove(pendingIntent);
        return new PendingResult<Status>(new Status(0, null));
    }
}
