package com.raltatro.athome.center.service;

import android.util.Log;

import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.ArrayList;

/**
 *
 * Home / Away Status Service, Provides GEOFENCE and WIFI methods
 */
abstract public class AvatarLocationProvider {

    private final static String TAG = "AvatarLocationProvider";
    /**
     * Different type of provider, this will be used to differentiate providers (i.e. for update score)
     */
    public enum ProviderType {
        /**
         * The manager compares these to tell whether an update comes from the provider already
         * stored for a home.
         */
        WIFI_PROVIDER,
        GEOFENCE_PROVIDER,
    };

    /**
     * Start receiving location updates
     */
    abstract public void start();
    /**
     * Stop receiving location updates
     */
    abstract public void stop();

    /***
     * Return score associated with a home for a provider depending on location
     * Note: score is not a distance. The value only has a meaning within the provider that gives it.
     */
    abstract public Integer getScoreForLocation(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus loc);
    /***
     * Return the current location for a home
     */
    abstract public AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus getLocationforHome(String homeUUID);

    private ArrayList<AvatarLocationListenerInterface> mListeners;

    /**
     * The list is created on first registration. Null and duplicate listeners are ignored.
     */
    public void registerListener(AvatarLocationListenerInterface l) {
        if (null == mListeners) {
            mListeners = new ArrayList<AvatarLocationListenerInterface>();
        }
        if ((null != l) && !mListeners.contains(l)) {
            mListeners.add(l);
        }
    }
    public void unregisterListener(AvatarLocationListenerInterface l) {
        if (null != mListeners) {
            mListeners.remove(l);
        }
    }
    /**
     * Nothing happens until a listener is registered. Each listener is called in turn on the
     * caller's thread, with this provider's type attached.
     */
    protected void notifyLocation(String homeUUID, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus loc, int score) {
        if (null != mListeners) {
            Log.d(TAG,"notifyLocation for home="+homeUUID+" loc="+loc);
            for (AvatarLocationListenerInterface l : mListeners) {
                l.onLocationUpdate(homeUUID, loc, getProviderType(), score);
            }
        }
    }

    /**
     * Sent with every notification and also queried by the manager when it picks a better
     * provider.
     */
    abstract public ProviderType getProviderType();
}
