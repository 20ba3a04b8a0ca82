// Stand-in for Google Play services' fused location provider (com.google.android.gms.location):
// reports this device's location as the Android LocationManager gives it.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Reports the last known location at once, when there is one, then each new one until the
     * request's expiration duration has passed.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        final Context context = client.getContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Only the request's expiration duration is used here; the interval and priority that Play
        // services' fused provider follows are not kept, so updates come as often as the
        // LocationManager reports them.
        long duration = request.getExpirationDuration();
        final long expiry = duration == Long.MAX_VALUE ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + duration;
        final android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (SystemClock.elapsedRealtime() < expiry) {
                    listener.onLocationChanged(location);
                } else {
                    DeviceLocation.stop(context, this);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        if (!DeviceLocation.listen(context, forward)) {
            return new PendingResult<Status>(new Status(1, "location access refused"));
        }
        if (expiry != Long.MAX_VALUE) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DeviceLocation.stop(context, forward);
                }
            }, duration);
        }
        final Location last = DeviceLocation.lastKnown(context);
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    forward.onLocationChanged(last);
                }
            });
        }
        return new PendingResult<Status>(new Status(0, null));
    }
}
