// Part of the Google Play services geofencing stand-in: works out fence transitions from each
// location the Android LocationManager reports and sends them to the fences' PendingIntents.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeofenceMonitor implements android.location.LocationListener {

    private static final String TAG = "GeofenceMonitor";
    /** Sent as the error code when no location provider is left on. */
    private static final int ERROR_NOT_AVAILABLE = 1000;

    private static GeofenceMonitor sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Watched> mFences = new ArrayList<Watched>();
    private boolean mListening;

    /** A fence, where it was sent from and whether the device is inside it. */
    private final class Watched implements Runnable {
        final Geofence.Circle fence;
        final PendingIntent intent;
        final long expiry;
        Boolean inside; // null until the first location

        Watched(Geofence.Circle fence, PendingIntent intent) {
            this.fence = fence;
            this.intent = intent;
            this.expiry = fence.expirationDuration < 0
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }

        /** Reports a dwell once the loitering delay has passed inside. */
        @Override
        public void run() {
            if (Boolean.TRUE.equals(inside) && mFences.contains(this)) {
                List<Geofence> fences = new ArrayList<Geofence>();
                fences.add(fence);
                send(intent, Geofence.GEOFENCE_TRANSITION_DWELL, fences);
            }
        }
    }

    private GeofenceMonitor(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized GeofenceMonitor get(Context context) {
        if (sInstance == null) {
            sInstance = new GeofenceMonitor(context);
        }
        return sInstance;
    }

    synchronized boolean add(List<Geofence> fences, PendingIntent intent) {
        if (!mListening) {
            if (!DeviceLocation.listen(mContext, this)) {
                return false;
            }
            mListening = true;
        }
        for (Geofence g : fences) {
            // No cap is put on the number of fences, whereas Play services refuses more than 100
            // active fences per app.
            drop(g.getRequestId(), null);
            mFences.add(new Watched((Geofence.Circle) g, intent));
        }
        final Location last = DeviceLocation.lastKnown(mContext);
        if (last != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    check(last);
                }
            });
        }
        return true;
    }

    synchronized void remove(PendingIntent intent) {
        drop(null, intent);
        stopIfEmpty();
    }

    /** Drops the fences with this request id, or those sent to this intent. */
    private void drop(String requestId, PendingIntent intent) {
        for (Iterator<Watched> it = mFences.iterator(); it.hasNext(); ) {
            Watched w = it.next();
            if ((requestId != null && requestId.equals(w.fence.requestId)) || (intent != null && intent.equals(w.intent))) {
                mHandler.removeCallbacks(w);
                it.remove();
            }
        }
    }

    /** Stops following the device's location once no fence is left. */
    private void stopIfEmpty() {
        if (mFences.isEmpty() && mListening) {
            DeviceLocation.stop(mContext, this);
            mListening = false;
        }
    }

    /**
     * Entering a fence is reported the first time the device is seen inside it, leaving only
     * after it was seen inside. Fences that change the same way for the same intent go in one
     * event.
     */
    private synchronized void check(Location location) {
        long now = SystemClock.elapsedRealtime();
        Map<PendingIntent, List<Geofence>> entered = new LinkedHashMap<PendingIntent, List<Geofence>>();
        Map<PendingIntent, List<Geofence>> exited = new LinkedHashMap<PendingIntent, List<Geofence>>();
        for (Iterator<Watched> it = mFences.iterator(); it.hasNext(); ) {
            Watched w = it.next();
            // Fences past their expiration duration are dropped only here, when a location comes
            // in, rather than when they expire, as Play services does.
            if (now >= w.expiry) {
                mHandler.removeCallbacks(w);
                it.remove();
                continue;
            }
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    w.fence.latitude, w.fence.longitude, distance);
            boolean inside = distance[0] <= w.fence.radius;
            if (inside && !Boolean.TRUE.equals(w.inside)) {
                if ((w.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    listFor(entered, w.intent).add(w.fence);
                }
                if ((w.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                    mHandler.postDelayed(w, w.fence.loiteringDelay);
                }
            } else if (!inside && Boolean.TRUE.equals(w.inside)) {
                mHandler.removeCallbacks(w);
                if ((w.fence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    listFor(exited, w.intent).add(w.fence);
                }
            }
            w.inside = inside;
        }
        for (Map.Entry<PendingIntent, List<Geofence>> e : entered.entrySet()) {
            send(e.getKey(), Geofence.GEOFENCE_TRANSITION_ENTER, e.getValue());
        }
        for (Map.Entry<PendingIntent, List<Geofence>> e : exited.entrySet()) {
            send(e.getKey(), Geofence.GEOFENCE_TRANSITION_EXIT, e.getValue());
        }
        stopIfEmpty();
    }

    private static List<Geofence> listFor(Map<PendingIntent, List<Geofence>> map, PendingIntent intent) {
        List<Geofence> list = map.get(intent);
        if (list == null) {
            list = new ArrayList<Geofence>();
            map.put(intent, list);
        }
        return list;
    }

    private void send(PendingIntent intent, int transition, List<Geofence> fences) {
        String[] ids = new String[fences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = fences.get(i).getRequestId();
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
        send(intent, fillIn);
    }

    private void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(mContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent cancelled, dropping its fences");
            remove(intent);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        check(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * With no provider but the passive one left on, each intent is told that geofencing is not
     * available.
     */
    @Override
    public synchronized void onProviderDisabled(String provider) {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        for (String p : lm.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(p)) {
                return;
            }
        }
        // Play services removes every registered fence when location is turned off, but here the
        // fences are kept after the error is sent.
        List<PendingIntent> told = new ArrayList<PendingIntent>();
        for (Watched w : new ArrayList<Watched>(mFences)) {
            if (!told.contains(w.intent)) {
                told.add(w.intent);
                Intent fillIn = new Intent();
                fillIn.putExtra(GeofencingEvent.EXTRA_ERROR_CODE, ERROR_NOT_AVAILABLE);
                send(w.intent, fillIn);
            }
        }
    }
}
