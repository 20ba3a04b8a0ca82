/*
 * Tracks whether the device is home, close to home or away for each stored home by registering two
 * circles with Google Play services around each home's saved position: a 100 m home fence and a
 * 500 m close fence. start() registers the broadcast receiver and the event bus, then connects the
 * API client; onConnected adds fences for every home in the database, and the receiver turns fence
 * transitions into a per-home status in mLocations, reporting each change through notifyLocation.
 * A connected-home event can trigger a fused location fix that moves the home's stored position
 * and re-adds its fences. stop() undoes start() and is expected to follow it.
 */
package com.raltatro.athome.center.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GeofenceLocationProvider extends AvatarLocationProvider {

    private static final String TAG = "GeofenceLocationProvider";
    /**
     * Time spent inside a fence before a DWELL transition is reported; set on both fences.
     */
    private static final int LOITERING_DELAY = 10000; // 10s
    private static final String INTENT_ACTION = "com.raltatro.athome.center.GFLP_NOTIFICATION";
    private static final String EXTRA_TOKEN = "com.raltatro.athome.center.GFLP_TOKEN";
    /**
     * Notification responsiveness in milliseconds, set only on the inner home fence; the close
     * fence keeps the library default.
     */
    private static final int HOME_RESPONSIVENESS = 10000; // 10s
    /**
     * The two radii, in metres, give concentric circles around the same point, so reaching home
     * normally enters the 500 m fence before the 100 m one.
     */
    private static final float HOME_RADIUS = 100.0f;
    private static final float CLOSE_RADIUS = 500.0f;


    /**
     * Single shared instance, created lazily by getLocationProvider and kept for the life of the
     * process.
     */
    private static AvatarLocationProvider mSelf;

    /**
     * Score per status, sent with every notification and returned by getScoreForLocation; UNKNOWN
     * maps to 0.
     */
    private static final HashMap<PbAvatarLocationData.PbLocationStatus, Integer> mScoreTable =
            new HashMap<PbAvatarLocationData.PbLocationStatus, Integer>();

    /**
     * Home UUID to the PendingIntent its fences were added with; filled only by successful adds
     * and used by stop() to remove them.
     */
    private Map<String, PendingIntent> mGF;
    /**
     * Per-instance value carried by our own PendingIntent; broadcasts without it are ignored.
     */
    private final String mToken = UUID.randomUUID().toString();
    private GoogleApiClient mApiClient;
    /**
     * Fences can only be added while connected, so this callback is where fences for all stored
     * homes are (re)registered after each start().
     */
    private ConnectionCallbacks mConCallbacks = new ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle arg0) {
            Log.d(TAG, "Connected");
            for(String home: GeofenceAvatarTable.getHomes(mDB)) {
                Log.d(TAG, "Registering Home " + home);
                startHome(home);
            }
        }

        @Override
        public void onConnectionSuspended(int arg0) {

        }

    };
    private OnConnectionFailedListener mConFailListener = new OnConnectionFailedListener() {

        // Retries the connection immediately on any failure.
        @Override
        public void onConnectionFailed(ConnectionResult arg0) {
            mApiClient.connect();

        }
    };

    private Context mContext;
    private SQLiteDatabase mDB;
    /**
     * Current status per home UUID; reset to UNKNOWN when a home's fences are added and cleared on
     * stop().
     */
    private HashMap<String, PbLocationStatus> mLocations;


    static {
        mScoreTable.put(PbLocationStatus.LOCATION_HOME, 90);
        mScoreTable.put(PbLocationStatus.LOCATION_CLOSE, 70);
        mScoreTable.put(PbLocationStatus.LOCATION_AWAY, 80);
        mScoreTable.put(PbLocationStatus.LOCATION_UNKNOWN, 0);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            List<String> changedHomes = new ArrayList<String>();
            // Broadcasts with another action, or without this instance's token, are dropped
            // without changing any state.
            if(INTENT_ACTION.equals(intent.getAction()) && mToken.equals(intent.getStringExtra(EXTRA_TOKEN))) {

                Log.d(TAG,"Geofence Intent received");
                GeofencingEvent ge = GeofencingEvent.fromIntent(intent);
                if(ge.hasError()) {
                    Log.e(TAG,"Error occurred: "+ge.getErrorCode());

                } else {

                    switch (ge.getGeofenceTransition()) {
                    case Geofence.GEOFENCE_TRANSITION_ENTER :
                        for(Geofence gf:ge.getTriggeringGeofences()) {
                            Log.d(TAG,"Entered into: "+ gf.getRequestId());
                            changedHomes.add(homeUUIDfromGeofence(gf));
                            // A close-fence ENTER or DWELL sets CLOSE unless the home is already
                            // HOME, so lingering in the outer ring never downgrades HOME. For
                            // example, arriving gives close ENTER (CLOSE) then home ENTER (HOME),
                            // and a later close DWELL leaves HOME in place.
                            if(isCloseGeofence(gf) && !PbLocationStatus.LOCATION_HOME.equals(mLocations.get(homeUUIDfromGeofence(gf
                                    )))) {
                                mLocations.put(homeUUIDfromGeofence(gf), PbLocationStatus.LOCATION_CLOSE);
                            } else if(isHomeGeofence(gf)) {
                                mLocations.put(homeUUIDfromGeofence(gf), PbLocationStatus.LOCATION_HOME);
                            }

                        }
                        break;

                    case Geofence.GEOFENCE_TRANSITION_DWELL:
                        for(Geofence gf:ge.getTriggeringGeofences()) {
                            Log.d(TAG,"Dwelling inside: "+ gf.getRequestId());
                            changedHomes.add(homeUUIDfromGeofence(gf));
                            if(isCloseGeofence(gf)  &&  !PbLocationStatus.LOCATION_HOME.equals(mLocations.get(homeUUIDfromGeofence(gf)))) {
                                mLocations.put(homeUUIDfromGeofence(gf), PbLocationStatus.LOCATION_CLOSE);
                            } else if(isHomeGeofence(gf)) {
                                mLocations.put(homeUUIDfromGeofence(gf), PbLocationStatus.LOCATION_HOME);
                            }

                        }
                        break;
                    // Leaving the close fence always gives AWAY. Leaving the home fence gives
                    // CLOSE only if the status was HOME, so a home EXIT that arrives after the
                    // close EXIT does not turn AWAY back into CLOSE.
                    case Geofence.GEOFENCE_TRANSITION_EXIT:
                        for(Geofence gf:ge.getTriggeringGeofences()) {
                            Log.d(TAG,"Leaving: "+ gf.getRequestId());
                            changedHomes.add(homeUUIDfromGeofence(gf));
                            if(isCloseGeofence(gf)) {
                                mLocations.put(homeUUIDfromGeofence(gf), PbLocationStatus.LOCATION_AWAY);
                            } else if(isHomeGeofence(gf) && PbLocationStatus.LOCATION_HOME.equals(mLocations.get(homeUUIDfromGeofence(gf)))){
                                mLocations.put(homeUUIDfromGeofence(gf), PbLocationStatus.LOCATION_CLOSE);
                            }

                        }
                        break;
                    default :
                        Log.e(TAG,"Unknown transition: "+ge.getGeofenceTransition());
                    }
                    // One event can list both fences of the same home, so that home is in
                    // changedHomes twice and is notified twice with its final status.
                    for(String h: changedHomes) {
                        notifyLocation(h, mLocations.get(h), mScoreTable.get(mLocations.get(h)));
                    }
                }


            }

        }
    };

    private boolean isHomeGeofence(Geofence gf) {
        return gf.getRequestId().endsWith("_H");
    }

    private boolean isCloseGeofence(Geofence gf) {
        return gf.getRequestId().endsWith("_C");
    }

    /**
     * Request ids are built in startHome as the home UUID plus "_H" or "_C", so the text before
     * the first underscore is the home; "abc_C" gives "abc".
     */
    private String homeUUIDfromGeofence(Geofence gf) {
        return gf.getRequestId().substring(0,gf.getRequestId().indexOf("_"));
    }

    /**
     * Private so that instances come only through getLocationProvider; opening the database here
     * means the instance holds it for its whole life.
     */
    private GeofenceLocationProvider(Context context) {
        Log.d(TAG,"Creating a GeofenceLocationProvider");
        mDB = new AvatarDBOpenHelper(context).getWritableDatabase();
        mGF = new HashMap<String, PendingIntent>();
        mContext = context;
        mLocations = new HashMap<String, AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus>();
        mApiClient = new GoogleApiClient.Builder(mContext)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(mConCallbacks)
        .addOnConnectionFailedListener(mConFailListener)
        .build();

    }

    /**
     * A null context returns the existing instance, or null if none has been created yet.
     */
    public static AvatarLocationProvider getLocationProvider(Context context) {
        if(mSelf == null && context != null){
            mSelf = new GeofenceLocationProvider(context);
        }
        return mSelf;
    }


    @Override
    public ProviderType getProviderType() {
        return AvatarLocationProvider.ProviderType.GEOFENCE_PROVIDER;
    }
    @Override
    public void stop(){
        Log.d(TAG,"Stopping");
        mLocations.clear();
        if(mApiClient.isConnected() && !mGF.keySet().isEmpty()){
            for(String gfId:mGF.keySet()){
                // Removal is by PendingIntent. Every home gets the same PendingIntent, because the
                // action and request code match, so the first call already drops all fences added
                // with it. RemoveCallBack then clears the matching mGF entry.
                LocationServices.GeofencingApi.removeGeofences(
                        mApiClient,
                        mGF.get(gfId)
                        ).setResultCallback(new RemoveCallBack(gfId));
            }
        }
        // Disconnected so that the next start connects again and re-adds the fences.
        mApiClient.disconnect();
        mContext.unregisterReceiver(mBroadcastReceiver);
        GlobalEventBus.unregister(this);
    }

    @Override
    public void start() {
        Log.d(TAG,"Starting");
        // Registered on each start, as stop unregisters it.
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(INTENT_ACTION));
        GlobalEventBus.register(this);
        mApiClient.connect();

    }

    /**
     * Stores the new position first, because startHome reads latitude and longitude back from the
     * database. When disconnected only the store happens, and the fences follow on the next
     * connect.
     */
    public void updateHome(String homeUUID, double latitude, double longitude) {
        GeofenceAvatarTable.addHomeLocation(homeUUID, latitude, longitude, mDB);
        startHome(homeUUID);
    }

    @Subscribe
    public void onHomeStateEvent(Home.HomeStateEvent he) {

        if(he.state().equals(Home.ConnectionState.STATE_CONNECTED) && he.getHome() != null) {
            if(he.getHome().isInRange()) {
                queryHomeLocation(he.getHome());
            }
        }
    }

    /**
     * The request expires after 5000 ms, so the listener only sees fixes from that window; nothing
     * is requested while disconnected.
     */
    private void queryHomeLocation(Home home) {
        if(mApiClient.isConnected()) {
            Log.d(TAG,"Querying location");
            LocationRequest mLR = new LocationRequest();
            mLR.setExpirationDuration(5000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, mLR, new HomeLocationUpdateListener(home.getHomeId().toString()));
        }
    }

    /**
     * Re-adding a home resets its status to UNKNOWN until the next transition arrives, so callers
     * see UNKNOWN in between.
     */
    private void startHome(String homeUUID) {
        if(mApiClient.isConnected()) {
            Log.d(TAG,"Adding new Geofences for Home: "+homeUUID);
            if(mLocations.containsKey(homeUUID)) {
                mLocations.remove(homeUUID);
            }
            mLocations.put(homeUUID, PbLocationStatus.LOCATION_UNKNOWN);
            GeofencingRequest.Builder gfr = new GeofencingRequest.Builder();
            Geofence gfHome = new Geofence.Builder()
            .setCircularRegion(GeofenceAvatarTable.getHomeLocationLatitude(homeUUID, mDB),
                    GeofenceAvatarTable.getHomeLocationLongitude(homeUUID, mDB),
                    HOME_RADIUS)
                    .setNotificationResponsiveness(HOME_RESPONSIVENESS)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT |
                            Geofence.GEOFENCE_TRANSITION_DWELL)
                            .setLoiteringDelay(LOITERING_DELAY)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setRequestId(homeUUID+"_H")
                            .build();
            gfr.addGeofence(gfHome);

            Geofence gfAway = new Geofence.Builder()
            .setCircularRegion(GeofenceAvatarTable.getHomeLocationLatitude(homeUUID, mDB),
                    GeofenceAvatarTable.getHomeLocationLongitude(homeUUID, mDB),
                    CLOSE_RADIUS)
                    .setLoiteringDelay(LOITERING_DELAY)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                            Geofence.GEOFENCE_TRANSITION_EXIT |
                            Geofence.GEOFENCE_TRANSITION_DWELL)
                            .setRequestId(homeUUID+"_C")
                            .build();
            gfr.addGeofence(gfAway);

            // Since extras do not make PendingIntents distinct, this call returns the one shared
            // intent each time, and FLAG_UPDATE_CURRENT refreshes its token extra to this
            // instance's value.
            PendingIntent pi = PendingIntent.getBroadcast(
                    mContext,
                    0,
                    new Intent(INTENT_ACTION).putExtra(EXTRA_TOKEN, mToken),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            LocationServices.GeofencingApi.addGeofences(
                    mApiClient,
                    gfr.build(),
                    pi
                    ).setResultCallback(new AddCallBack(pi, homeUUID));
        }
    }


    @Override
    public PbLocationStatus getLocationforHome(String homeUUID) {
        // A null or unregistered home gives UNKNOWN rather than null.
        return ((homeUUID != null) && mLocations.containsKey(homeUUID))? mLocations.get(homeUUID) : PbLocationStatus.LOCATION_UNKNOWN;
    }

    @Override
    public Integer getScoreForLocation(PbLocationStatus loc) {
        // A null or unmapped status scores 0.
        return (loc != null) && mScoreTable.containsKey(loc)? mScoreTable.get(loc) : 0;
    }

    /**
     * Records the shared PendingIntent under the home UUID only when the add succeeds, so stop()
     * tries to remove only fences that were accepted.
     */
    private class AddCallBack implements ResultCallback<Status>{

        private PendingIntent mPI;
        private String mGFiD;

        public AddCallBack(PendingIntent pi,  String gfId) {
            mPI = pi;
            mGFiD = gfId;
        }

        @Override
        public void onResult(Status status) {
            if(mGFiD != null) {
                if(status.isSuccess()) {
                    mGF.put(mGFiD, mPI);
                } else {
                    Log.e(TAG,"Error adding Geofence "+mGFiD+": "+status.getStatusMessage());
                }
            }

        }
    }

    /**
     * On success forgets the home's entry in mGF; on failure the entry stays and the error is only
     * logged.
     */
    private class RemoveCallBack implements ResultCallback<Status>{

        private String mGFiD;

        public RemoveCallBack(String geoFenceId) {
            mGFiD = geoFenceId;
        }

        @Override
        public void onResult(Status status) {
            if(status.isSuccess()) {
                if(mGFiD != null && mGF.containsKey(mGFiD)) {
                    mGF.remove(mGFiD);
                }
                if(mGF.isEmpty()) {
                }
            } else {
                Log.e(TAG,"Error removing Geofence "+mGFiD+": "+status.getStatusMessage());
            }

        }
    }

    /**
     * A fix is used only when its accuracy radius is under 100 m. For example, a 40 m fix calls
     * updateHome and re-centres the fences, while a 150 m fix is logged and ignored.
     */
    private class HomeLocationUpdateListener implements LocationListener {

        private String mHomeUUID;

        public HomeLocationUpdateListener(String homeUUID) {
            mHomeUUID = homeUUID;
        }

        @Override
        public void onLocationChanged(Location location) {
            if(location != null) {
                Log.d(TAG, "Location: " + location.getLatitude()+ " " + location.getLongitude() + " accurracy: " + location.getAccuracy());
                if(location.getAccuracy() < HOME_RADIUS) {
                    updateHome(mHomeUUID,location.getLatitude(), location.getLongitude());
                }
            }
            else {
                Log.e(TAG, "Unable to obtain Location");
            }
        }


    }
}
