/*
 * Decides, for each home recorded in WifiAvatarTable, whether the device is at home, close, away
 * or unknown, from the access point it is connected to and the latest Wi-Fi scan. Broadcasts for
 * connectivity and scan results, and home-state events on the global event bus, trigger
 * updateHomes. updateHomes rebuilds three in-memory maps of home UUID to expiry time and then
 * notifies one status and score per home. When a home reports itself connected and in range, the
 * current AP and its neighbours are saved to the table as that home's fingerprint. The single
 * instance shares the maps and the database between the receiver, the event handler and
 * getLocationforHome.
 */
package com.raltatro.athome.center.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_AWAY;
import static com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_CLOSE;
import static com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_HOME;
import static com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_UNKNOWN;

public class WifiLocationProvider extends AvatarLocationProvider {
    private static final String TAG = "WifiLocationProvider";

    /**
     * Minutes; a home seen by BSSID stays in the connected or close map for one minute after its
     * last sighting.
     */
    private static final int PRESENCE_EXPIRE_TIME = 1;
    private static AvatarLocationProvider mSelf = null;
    private Context mContext;
    private WifiManager mWm = null;

    /**
     * Each map holds a home UUID and the time its entry expires. awayHomes is emptied at the start
     * of every update; the other two maps keep their entries across updates until the expiry time
     * passes.
     */
    private HashMap<String,Date> awayHomes;
    private HashMap<String,Date> closeHomes;
    private HashMap<String,Date> connectedHomes;
    private SQLiteDatabase mDB;
    private boolean isEnabled = false;
    /**
     * Scores passed along with each notified status.
     */
    private static final HashMap<AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus,Integer> mScoreTable =
            new HashMap<>();
    static {
        mScoreTable.put(LOCATION_HOME,100);
        mScoreTable.put(LOCATION_CLOSE,50);
        mScoreTable.put(LOCATION_AWAY,60);
        mScoreTable.put(LOCATION_UNKNOWN,0);
    }

    /**
     * Scanned APs whose SSID is in this list are never saved as close APs.
     */
    private static final List<String> mFilteredSSIDs = new ArrayList<>();
    static {
        mFilteredSSIDs.add("FreeWifi");
        mFilteredSSIDs.add("FreeWifi_secure");
    }

    /**
     * Uses the application context so the singleton does not hold on to a shorter-lived context.
     * The writable database is opened once here and kept for the instance's lifetime.
     */
    private WifiLocationProvider(Context c) {
        mContext = c.getApplicationContext();
        AvatarDBOpenHelper oh = new AvatarDBOpenHelper(mContext);
        mDB = oh.getWritableDatabase();
        closeHomes = new HashMap<>();
        connectedHomes = new HashMap<>();
        awayHomes = new HashMap<>();
    }

    /**
     * The first call with a non-null context creates the instance; later calls return it whatever
     * context they pass. A first call with null returns null.
     */
    public static AvatarLocationProvider getLocationProvider(Context c)
    {
        if(mSelf == null) {
            if(c != null) mSelf = new WifiLocationProvider(c);
        }
        return mSelf;
    }

    public List<String> getHomes() {
        return WifiAvatarTable.getHomes(mDB);
    }

    public List<String> getHomeBSSIDs(String homeUuid) {
        return WifiAvatarTable.getHomeBSSIDs(mDB,homeUuid);
    }

    private WifiManager getWM() {
        return (mWm != null) ? mWm :
                (mWm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE));
    }


    /**
     * Registered in start for connectivity changes and scan results; every such broadcast re-runs
     * the full update.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHomes();
        }
    };


    /**
     * The order of steps matters. Fresh sightings are recorded before cleanupExpired runs, so an
     * entry refreshed in this pass always survives it. Home-type sightings come before close ones
     * in each scan result, so a home seen both ways ends up connected. Away is decided last, from
     * what is left in the maps.
     */
    private void updateHomes() {
        awayHomes.clear();

        // With Wi-Fi off, both kept maps are cleared, so every home falls through to unknown
        // below.
        if(!getWM().isWifiEnabled()) {
            // Wifi Disabled: nothing is accessible right now
            closeHomes.clear();
            connectedHomes.clear();

            for(String homeUUID : WifiAvatarTable.getHomes(mDB)) {
                processLocation(homeUUID,LOCATION_UNKNOWN);
            }
        } else {
            // Wifi Enabled: Check Connection first
            WifiInfo wi = getWM().getConnectionInfo();

            if ((wi != null) && (wi.getBSSID() != null)) {
                Log.d(TAG, "updateHomes connected to " + wi.getBSSID());
                processLocation(WifiAvatarTable.getHomesAtBSSID(mDB, wi.getBSSID()), LOCATION_HOME);
            }

            // Removes homes whose last home-type sighting is more than a minute old. A home seen
            // in this pass has a new expiry and stays.
            cleanupExpired(connectedHomes);

            for (ScanResult s : getWM().getScanResults()) {
                Log.d(TAG, "updateHomes ScanResult bssid= " + s.BSSID);
                processLocation(WifiAvatarTable.getHomesAtBSSID(mDB, s.BSSID), LOCATION_HOME);
                processLocation(WifiAvatarTable.getHomesCloseToBSSID(mDB, s.BSSID), LOCATION_CLOSE);
            }
            cleanupExpired(closeHomes);
            // Any home not currently connected or close is away. For example, with homes A and B
            // stored, A's AP connected and nothing of B's scanned, B is marked away.
            for (String hID : WifiAvatarTable.getHomes(mDB)){
                if ((closeHomes.containsKey(hID) == false) && (connectedHomes.containsKey(hID) == false))  {
                    processLocation(hID,LOCATION_AWAY);
                }
            }
        }

        // One notification per stored home, checked in the order connected, away, close, unknown.
        for(String homeUUID : WifiAvatarTable.getHomes(mDB)) {
            if(connectedHomes.containsKey(homeUUID)) {
                notifyLocation(homeUUID,LOCATION_HOME,mScoreTable.get(LOCATION_HOME));
            } else if (awayHomes.containsKey(homeUUID)) {
                notifyLocation(homeUUID,LOCATION_AWAY,mScoreTable.get(LOCATION_AWAY));
            } else if(closeHomes.containsKey(homeUUID)) {
                notifyLocation(homeUUID,LOCATION_CLOSE,mScoreTable.get(LOCATION_CLOSE));
            } else if(!closeHomes.containsKey(homeUUID) && !awayHomes.containsKey(homeUUID) &&
                      !connectedHomes.containsKey(homeUUID)) {
                notifyLocation(homeUUID, LOCATION_UNKNOWN, mScoreTable.get(LOCATION_UNKNOWN));
            }
        }
    }

    /**
     * Returns 0 for null or for a status missing from the table.
     */
    @Override
    public Integer getScoreForLocation(AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus s) {
        return (s != null) && mScoreTable.containsKey(s) ? mScoreTable.get(s) : 0;
    }

    private void processLocation(List<String> homeUUIDS, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus loc) {
        for (String homeUUID : homeUUIDS) {
            processLocation(homeUUID,loc);
        }
    }

    /**
     * Connected wins over the others: a home sighting removes the home from closeHomes, and close
     * or away sightings are ignored while the home is connected. Unknown, and any status not
     * listed, clears the home from all three maps.
     */
    private void processLocation(String homeUUID,AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus loc) {
        if ((homeUUID == null) || (loc == null)) return;

        Log.d(TAG,"Processing Location "+loc.toString()+" for home "+homeUUID);

        switch(loc) {
            case LOCATION_HOME:
                updateHomeInMap(homeUUID,connectedHomes);
                if(closeHomes.containsKey(homeUUID)) closeHomes.remove(homeUUID);
                break;
            case LOCATION_CLOSE:
                if (!connectedHomes.containsKey(homeUUID)) updateHomeInMap(homeUUID,closeHomes);
                break;
            case LOCATION_AWAY:
                if (!connectedHomes.containsKey(homeUUID)) updateHomeInMap(homeUUID,awayHomes);
                break;
            case LOCATION_UNKNOWN:
            default:
                if(connectedHomes.containsKey(homeUUID)) connectedHomes.remove(homeUUID);
                if(closeHomes.containsKey(homeUUID)) closeHomes.remove(homeUUID);
                if(awayHomes.containsKey(homeUUID)) awayHomes.remove(homeUUID);
                break;
        }
    }

    /**
     * An entry is removed once the current time is past its expiry. Removal goes through the
     * iterator because removing from the map during a for-each would throw
     * ConcurrentModificationException.
     */
    private void cleanupExpired(Map<String, Date> map) {
        Date now = Calendar.getInstance().getTime();
        if (map != null) {
            Iterator<Map.Entry<String, Date>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Date> element = iterator.next();
                if (now.after(element.getValue())) iterator.remove();
            }
        }
    }

    /**
     * Sets the expiry to now plus PRESENCE_EXPIRE_TIME minutes, replacing any earlier one. A home
     * seen at 10:00:30 stays until 10:01:30 unless it is seen again.
     */
    private void updateHomeInMap(String homeUUID, Map<String,Date> map) {
        Calendar expired = Calendar.getInstance();
        expired.add(Calendar.MINUTE,PRESENCE_EXPIRE_TIME);

        if(map.containsKey(homeUUID)) map.remove(homeUUID);
        map.put(homeUUID,expired.getTime());
    }

    /**
     * Enables the receiver and the event subscription and lets getLocationforHome report real
     * statuses. stop undoes these registrations, so it expects start to have run first.
     */
    @Override
    public void start() {
        IntentFilter filt = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filt.addAction("android.net.wifi.SCAN_RESULTS");
        mContext.registerReceiver(mBroadcastReceiver, filt);
        GlobalEventBus.register(this);
        isEnabled = true;
    }

    @Override
    public void stop() {
        mContext.unregisterReceiver(mBroadcastReceiver);
        GlobalEventBus.unregister(this);
        isEnabled = false;
    }

    /**
     * Does nothing with Wi-Fi off or a null home. It first drops this home's rows older than one
     * month, then saves the connected AP as a home AP and the filtered scan results as close APs.
     */
    public void saveCurrentAPSetup(String homeUUID) {
        if(!getWM().isWifiEnabled() || (homeUUID == null)) return;

        Calendar tooOld = Calendar.getInstance();
        // add carries into the year, so January goes back to December of the previous year.
        tooOld.add(Calendar.MONTH,-1);
        WifiAvatarTable.removeBSSIDsOlderThanForHome(mDB,tooOld.getTimeInMillis(),homeUUID);
        WifiInfo ci = getWM().getConnectionInfo();

        if ((ci != null) && (ci.getBSSID() != null) && !ci.getBSSID().isEmpty()){
            Log.d(TAG, "Adding " + ci.getBSSID() + " as a local AP for " + homeUUID);
            String bssid = ci.getBSSID();
            // Saved before the scan loop, so when the connected AP also shows up in the scan,
            // addCloseBSSID sees it is already a home BSSID and leaves it as home.
            WifiAvatarTable.addHomeBSSID(homeUUID, bssid, mDB);
            Log.d(TAG, "Adding surrounding APs as close");

            List<ScanResult> results = removeFilteredBSSIDs(getWM().getScanResults());
            for (ScanResult sr: results) {
                if ((sr.BSSID != null) && !sr.BSSID.isEmpty() &&
                    (sr.SSID != null) && !sr.SSID.isEmpty() &&
                    !isFilteredSSID(sr.SSID)) {
                    Log.d(TAG, "Adding " + sr.BSSID + " as a close AP for " + homeUUID);
                    WifiAvatarTable.addCloseBSSID(homeUUID, sr.BSSID, mDB);
                }
            }
        } else {
            Log.e(TAG,"Unable to determine current APs BSSID");
        }
    }

    /**
     * Keeps a scan result only if no other scanned BSSID shares its text up to the last colon.
     * Given aa:bb:cc:dd:ee:01 and aa:bb:cc:dd:ee:02, both are dropped, while a lone
     * 11:22:33:44:55:66 is kept. BSSIDs without a colon, empty or null are dropped too.
     */
    private List<ScanResult> removeFilteredBSSIDs(List<ScanResult> scanresults) {
        ArrayList<ScanResult> res = new ArrayList<>();

        ArrayList<String> bssids = new ArrayList<>(scanresults.size());
        for(ScanResult sr : scanresults) {
            if (sr.BSSID != null) bssids.add(sr.BSSID);
        }

        for(ScanResult sr : scanresults) {
            if ((sr.BSSID != null) && !sr.BSSID.isEmpty()) {

                // Drop BSSIDs that share everything but the last byte with another scanned BSSID
                if (sr.BSSID.lastIndexOf(":") >= 0) {
                    boolean isSequential = false;
                    for (String bssid : bssids) {
                        // The equals check keeps a BSSID from matching itself, so a BSSID listed
                        // twice does not count as a neighbour of itself.
                        if (!sr.BSSID.equals(bssid) && sr.BSSID.regionMatches(0, bssid, 0, sr.BSSID.lastIndexOf(":"))) {
                            isSequential = true;
                            break;
                        }
                    }
                    if (!isSequential) res.add(sr);
                }
            }
        }
        return res;
    }

    private boolean isFilteredSSID(String ssid) {
        return mFilteredSSIDs.contains(ssid);
    }

    /**
     * Every event triggers an update; only a connected event for a home that reports being in
     * range also records the current AP setup first, so the update already uses the new rows.
     */
    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent event) {
        if (event.state().equals(Home.ConnectionState.STATE_CONNECTED) &&
                (event.getHome() != null)) {
            if(event.getHome().isInRange()) {
                saveCurrentAPSetup(event.getHome().getHomeId().toString());
            }
        }
        updateHomes();
    }

    @Override
    public ProviderType getProviderType() {
        return AvatarLocationProvider.ProviderType.WIFI_PROVIDER;
    }

    /**
     * Reads the maps as the last update left them, giving connected priority, then close, then
     * away. Returns unknown while the provider is not started or the UUID is null.
     */
    @Override
    public AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus getLocationforHome(String homeUUID) {

        AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus res = LOCATION_UNKNOWN;
        if( isEnabled && (homeUUID != null)) {
            res = connectedHomes.containsKey(homeUUID) ? LOCATION_HOME :
                    closeHomes.containsKey(homeUUID) ? LOCATION_CLOSE :
                            awayHomes.containsKey(homeUUID) ? LOCATION_AWAY :
                                    LOCATION_UNKNOWN;
        }
        return res;
    }
}
