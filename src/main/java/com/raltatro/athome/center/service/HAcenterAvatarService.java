/*
 * A sticky Android service that creates an AvatarLocationManager and runs the Wi-Fi and geofence
 * location providers, wiring each one to the manager. Each provider runs only when its shared
 * preference allows it, and a missing preference counts as enabled. All of this happens only when
 * AlphaMode enables the Wi-Fi avatar and HomeManager reports no local gateway. Preference changes
 * start or stop one provider at a time. getLocations exposes the manager's per-home statuses to
 * other code in the process.
 */
package com.raltatro.athome.center.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus;

import java.util.HashMap;

public class HAcenterAvatarService extends Service implements OnSharedPreferenceChangeListener{

    /**
     * Static so that getLocations can reach the manager without a service instance; it is set only
     * in onCreate and only when location service is allowed.
     */
    private static AvatarLocationManager mManager = null;

    private static final boolean WIFI_AVATAR_DEFAULT = true;
    private static final boolean GEOFENCE_AVATAR_DEFAULT = true;
    public static final String WIFI_AVATAR_ENABLED = "wifi_avatar_enabled";
    public static final String GEOFENCE_AVATAR_ENABLED = "geo_avatar_enabled";

    private boolean mWifiLocationEnabled = false;
    private boolean mGeofenceLocationEnabled = false;

    /**
     * Evaluated once in onCreate; until then it is false, so allowLocationService depends only on
     * the AlphaMode flag.
     */
    private static boolean sHasLocalGateway = false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        sHasLocalGateway = HomeManager.hasLocalGateway(this);

        // Nothing is created or registered when location service is not allowed, so the preference
        // listener never fires in that case either.
        if(allowLocationService()) {
            mManager = new AvatarLocationManager(this);
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

            mWifiLocationEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(WIFI_AVATAR_ENABLED, WIFI_AVATAR_DEFAULT);
            mGeofenceLocationEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(GEOFENCE_AVATAR_ENABLED, GEOFENCE_AVATAR_DEFAULT);
            if(mWifiLocationEnabled) {
                // Bring-up order is start, then route provider updates to the manager, then
                // register the provider with the manager; onDestroy and the preference handler
                // tear down in the reverse order.
                WifiLocationProvider.getLocationProvider(this).start();
                WifiLocationProvider.getLocationProvider(this).registerListener(mManager);
                mManager.register(WifiLocationProvider.getLocationProvider(this));
            }
            if(mGeofenceLocationEnabled) {
                GeofenceLocationProvider.getLocationProvider(this).start();
                GeofenceLocationProvider.getLocationProvider(this).registerListener(mManager);
                mManager.register(GeofenceLocationProvider.getLocationProvider(this));
            }
        }


        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and restarts the providers.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        if(allowLocationService()) {
            if(mWifiLocationEnabled) {
                WifiLocationProvider.getLocationProvider(this).unregisterListener(mManager);
                mManager.unregister(WifiLocationProvider.getLocationProvider(this));
                WifiLocationProvider.getLocationProvider(this).stop();
            }
            if(mGeofenceLocationEnabled) {
                GeofenceLocationProvider.getLocationProvider(this).unregisterListener(mManager);
                mManager.unregister(GeofenceLocationProvider.getLocationProvider(this));
                GeofenceLocationProvider.getLocationProvider(this).stop();
            }
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(sharedPreferences.getBoolean(WIFI_AVATAR_ENABLED, WIFI_AVATAR_DEFAULT)) {
            if(!mWifiLocationEnabled) {
                mWifiLocationEnabled = true;
                WifiLocationProvider.getLocationProvider(this).start();
                WifiLocationProvider.getLocationProvider(this).registerListener(mManager);
                mManager.register(WifiLocationProvider.getLocationProvider(this));
            }

        } else {
            if(mWifiLocationEnabled) {
                WifiLocationProvider.getLocationProvider(this).unregisterListener(mManager);
                mManager.unregister(WifiLocationProvider.getLocationProvider(this));
                WifiLocationProvider.getLocationProvider(this).stop();
                mWifiLocationEnabled = false;
            }
        }
        if(sharedPreferences.getBoolean(GEOFENCE_AVATAR_ENABLED, GEOFENCE_AVATAR_DEFAULT)) {
            if(!mGeofenceLocationEnabled) {
                mGeofenceLocationEnabled = true;
                GeofenceLocationProvider.getLocationProvider(this).start();
                GeofenceLocationProvider.getLocationProvider(this).registerListener(mManager);
                mManager.register(GeofenceLocationProvider.getLocationProvider(this));
            }

        } else {
            if(mGeofenceLocationEnabled) {
                GeofenceLocationProvider.getLocationProvider(this).unregisterListener(mManager);
                mManager.unregister(GeofenceLocationProvider.getLocationProvider(this));
                GeofenceLocationProvider.getLocationProvider(this).stop();
                mGeofenceLocationEnabled = false;
            }
        }

    }

    /**
     * Relies on onCreate having set mManager whenever allowLocationService is true. When it is
     * false, a new empty map is returned on every call.
     */
    public static HashMap<String, PbLocationStatus> getLocations() {
        if(allowLocationService()) {
            return mManager.getLocations();
        }
        return new HashMap<String, PbLocationStatus>();
    }

    private static boolean allowLocationService(){
        return AlphaMode.isWifiAvatarEnabled() && !sHasLocalGateway;
    }


}
