// Part of the Google Play services location stand-in: reads this device's position from the
// Android LocationManager (under Robolectric, what ShadowLocationManager is given).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

final class DeviceLocation {

    private DeviceLocation() {
    }

    /**
     * The newest last known location of any provider, or null.
     */
    static Location lastKnown(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (lm == null) {
            return null;
        }
        for (String provider : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                // no permission for this provider
            }
        }
        return best;
    }

    /**
     * Asks every enabled provider but the passive one for updates on the main thread.
     *
     * @return false when location access is refused
     */
    static boolean listen(Context context, android.location.LocationListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return false;
        }
        try {
            for (String provider : lm.getProviders(true)) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                }
            }
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    static void stop(Context context, android.location.LocationListener listener) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(listener);
        }
    }
}
