/*
 * Keeps the latest location status for each home, as reported by registered providers, and sends
 * it to the matching home as a cloud notify query. Each update first asks every registered
 * provider whether it reports a better status for the same home, ranked HOME, then CLOSE, then
 * AWAY, then anything else. If one does, that provider's status and score are used instead.
 * Otherwise the stored entry is created, or replaced when the new score is at least the stored
 * score aged by one point per elapsed second. A failed send sets a retry flag, so the next update
 * from the same provider sends again.
 */
package com.raltatro.athome.center.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * Avatar Location Manager
 *
 * Maintains a list of Avatar Location Providers. Location updates reported by these providers
 * are kept per home and the matching home is notified through the cloud when the location changes.
 */
public class AvatarLocationManager implements AvatarLocationListenerInterface {
    static private final String TAG = "AvatarLocationManager";

    /**
     * Registered providers in registration order; every update scans them for a better status, so
     * the order decides ties.
     */
    private ArrayList<AvatarLocationProvider> mProviders = new ArrayList<AvatarLocationProvider>();
    /**
     * One entry per home, keyed by the home UUID string, holding the last accepted status and its
     * provider and score.
     */
    private HashMap<String, LocationInfo> mLocations = new HashMap<String, LocationInfo>();
    private Context mContext;
    private ConnectivityManager mCm;

    private class LocationInfo {
        public LocationInfo(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus status, AvatarLocationProvider.ProviderType provider, int score) {
            this.status = status;
            this.provider = provider;
            this.score = score;
            this.retryNotify = false;
            this.fromTime = System.currentTimeMillis();
        }
        public AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus status;
        public AvatarLocationProvider.ProviderType provider;
        /**
         * Set when sendNotification returned false; it forces a resend on the next update from the
         * same provider, even when the status is unchanged.
         */
        public boolean retryNotify;
        private long score;
        private long fromTime;
        /**
         * Setting a score also restarts the aging clock used by getAgedScore.
         */
        public void updateScore(int newScore) {
            this.score = newScore;
            this.fromTime = System.currentTimeMillis();
        }
        /**
         * Subtracts one point per whole second since the score was set, floored at 0. Example: a
         * score of 100 set 30.5 s ago gives 100 - 30 = 70, and after 100 s or more it gives 0.
         */
        public int getAgedScore() {
            long currentTime = System.currentTimeMillis();
            long ageScore = (currentTime - this.fromTime)/1000;
            long ret = this.score - ageScore;
            if (ret < 0) ret = 0;
            return (int)ret;
        }
    }

    /**
     * A lower value means a better status; any value outside the three listed cases ranks 3.
     */
    private int locationToPriority(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus loc) {
        switch (loc) {
            case LOCATION_HOME: return 0;
            case LOCATION_CLOSE: return 1;
            case LOCATION_AWAY: return 2;
            default: return 3;
        }
    }

    /**
     * Returns a provider having a lower priority value than defaultStatus (like if defaultStatus is AWAY provider might report HOME)
     */
    private AvatarLocationProvider hasBetterLocationAvailableProvider(String homeUUID, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus defaultStatus) {
        AvatarLocationProvider betterLocationProvider = null;
        AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus newStatus = defaultStatus;
        // Only a strictly lower rank replaces the candidate, so the best rank wins, and among
        // providers tied on it the earliest registered wins. Null is returned when none beats
        // defaultStatus. Example: with AWAY as default (2), providers reporting CLOSE (1) and then
        // HOME (0) yield the HOME provider.
        for (AvatarLocationProvider p : mProviders) {
            AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus location = p.getLocationforHome(homeUUID);
            if (locationToPriority(location) < locationToPriority(newStatus)) {
                betterLocationProvider = p;
                newStatus = location;
            }
        }
        return betterLocationProvider;
    }

 /**
     * Stores and notifies a geofence/wifi entry if it is
     *  - either new
     *  - either has a score that is more accurate than the one stored
     * @param homeUUID - home the location is from
     * @param newStatus - new value
     * @param provider - new provider type
     * @param newscore - new score value
     */
    @Override
    public void onLocationUpdate(String homeUUID, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus newStatus, AvatarLocationProvider.ProviderType provider, int newscore) {
        // Updates with a null home, status or provider are dropped without any change.
        if ((null == homeUUID) || (null == newStatus) || (null == provider)) return;

        // check first if another provider has a better result like if newStatus is AWAY but another provider has HOME
        AvatarLocationProvider p = hasBetterLocationAvailableProvider(homeUUID, newStatus);
        if (null != p) {
            AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus s = p.getLocationforHome(homeUUID);
            Log.d(TAG, "onLocationUpdate " + homeUUID + " state " + newStatus.name() + " provider " + provider);
            Log.d(TAG, "onLocationUpdate better found " + homeUUID + " state " + s.name() + " provider " + p.getProviderType());
            // The recursive call stops after one level when providers report the same values
            // again, because the substituted status is already the best rank any of them gives.
            onLocationUpdate(homeUUID, s, p.getProviderType(), p.getScoreForLocation(s));
            return;
        }
        if (mLocations.containsKey(homeUUID)) {
            LocationInfo previousLocation = mLocations.get(homeUUID);
            if ((previousLocation.provider == provider)) {
                // Same provider
                if (previousLocation.status != newStatus || previousLocation.retryNotify) {
                    // A pending retry sends regardless of score. Otherwise the new score must
                    // reach the aged one. Example: 80 stored 20 s ago ages to 60, so 60 is
                    // accepted and 59 rejected.
                    if (previousLocation.retryNotify || (previousLocation.getAgedScore() <= newscore)) {
                        // Status or priority has changed, save and notify cloud
                        previousLocation.status = newStatus;
                        if (sendNotification(homeUUID, newStatus)) {
                            previousLocation.retryNotify = false;
                        } else {
                            previousLocation.retryNotify = true;
                        }
                    }
                }
                // This runs even when the change was rejected, so a lower score still overwrites
                // the stored one and restarts its aging.
                previousLocation.updateScore(newscore);
            } else {
                // Different provider
                if (0 != newscore) {
                    // When accepted, the provider switches and a notification is sent even if the
                    // status equals the stored one.
                    if (previousLocation.getAgedScore() <= newscore) {
                        previousLocation.status = newStatus;
                        previousLocation.provider = provider;
                        if (sendNotification(homeUUID, newStatus)) {
                            previousLocation.retryNotify = false;
                        } else {
                            previousLocation.retryNotify = true;
                        }
                    }
                    previousLocation.updateScore(newscore);
                }

            }
        } else {
            // New location to store and send to the cloud
            LocationInfo info = new LocationInfo(newStatus, provider, newscore);
            mLocations.put(homeUUID, info);
            // Retry if we cannot notify
            info.retryNotify = sendNotification(homeUUID, newStatus) ? false : true;
        }
    }

    /**
     * Returns prev whenever it is non-null and cur otherwise; the two records' contents are not
     * compared.
     */
    private LocationInfo getMostAccurate(LocationInfo prev, LocationInfo cur) {
        if (null == prev) return cur;
        return prev;
    }

    public AvatarLocationManager(Context c) {
        // Keeping the application context means the manager is not tied to the lifetime of the
        // caller's context.
        mContext = c.getApplicationContext();
        mCm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean networkConnected() {
        // The service lookup is retried on each call; when no ConnectivityManager is available,
        // the network is treated as connected so the send is still attempted.
        if (null == mCm) mCm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != mCm) {
            NetworkInfo netInfo = mCm.getActiveNetworkInfo();
            return (null != netInfo) && netInfo.isConnected();
        } else {
            return true;
        }
    }

    private boolean sendNotification(String homeUUID, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus status) {
        // The query carries the status, the current time and this device's own UUID, and is built
        // before the home list is checked.
        AppProtocol.PbQuery reply = Queries.newNotifyQuery(AppProtocol.PbAvatarLocation.newBuilder().setLocationData(
                AppProtocol.PbAvatarLocation.PbAvatarLocationData.newBuilder().
                        setStatus(status).
                        setTime(System.currentTimeMillis())).
                        setRemoteUUID(HomeManager.getInstance().getOwnUUID(mContext).toString()));
        Log.d(TAG, "Notify " + homeUUID + " about new state " + status.name());
        // The result is true whenever the home list exists, even when no home matches the UUID. It
        // is false when the list is null, or when a matching home is found while the network is
        // down.
        List<Home> homes = HomeManager.getInstance().getAvailableHomes();
        if(null != homes) {
            for(Home h : homes) {
                // Only notify the home the location is about
                if(h.getHomeId().toString().equals(homeUUID)) {
                    // Without network, report failure so that the notification is retried later
                    if (!networkConnected()) {
                        Log.d(TAG, "sendNotification failed, no network, retry later");
                        return false;
                    }
                    h.sendCloudMessage(reply);
                }
            }
            return true;
        } else {
            Log.d(TAG, "Unable to retrieve list of homes from HomeManager");
        }

        return false;
    }

    /**
     * Returns a new map, so changes made by the caller do not reach mLocations.
     */
    public HashMap<String, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus> getLocations() {
        HashMap<String, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus> result = new HashMap<String, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus>(mLocations.size());
        for (String home : mLocations.keySet()) {
            result.put(home, mLocations.get(home).status);
        }
        return result;
    }

    public void register(AvatarLocationProvider p) {
        // Duplicates by equals() are ignored, so a provider is scanned only once per update.
        if ((null != p) && !mProviders.contains(p)) {
            mProviders.add(p);
        }
    }
    public void unregister(AvatarLocationProvider p) {
        if ((null != p) && mProviders.contains(p)) {
            mProviders.remove(p);
        }
    }
}
