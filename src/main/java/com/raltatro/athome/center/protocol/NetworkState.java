package com.raltatro.athome.center.protocol;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.raltatro.athome.center.AppState;
import com.raltatro.athome.center.event.Event;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.utils.Logger;

/**
 * Monitor for network state and notify Events via event bus.
 */
public enum NetworkState {
    /** The instance, this class is a Singleton. */
    INSTANCE;

    /**
     * Singleton through the enum. The constructor runs on first access of INSTANCE and hooks into
     * foreground changes, so receivers exist only while the app is in the foreground.
     */
    private static final Logger LOG = Logger.getInstance("NetworkState");

    /** Value when not connected to a network. */
    private static final int TYPE_NONE = -1;
    /** Hidden network type values in ConnectivityManager. */
    private static final int TYPE_MOBILE_FOTA = 10;
    private static final int TYPE_MOBILE_IMS = 11;
    private static final int TYPE_MOBILE_CBS = 12;
    private static final int TYPE_WIFI_P2P = 13;
    private static final int TYPE_MOBILE_IA = 14;

    private static final IntentFilter FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private static final IntentFilter GCMFILTER = new IntentFilter("com.google.android.intent.action.GCM_RECONNECT");

    private boolean mBroadcastReceiverRegistered = false;

    /** Current type. */
    private int mType = TYPE_NONE;

    /**
     * mAppStateListener is declared below, but Java runs field initializers before the constructor
     * body, so it is already set here.
     */
    NetworkState() {
        AppState.getInstance().addForegroundStateListener(mAppStateListener);
    }

    private final AppState.ForegroundStateListener mAppStateListener = new AppState.ForegroundStateListener() {
        /** {@inheritDoc} */
        @Override
        public void onForegroundState(Application app, boolean inForeground) {
            // In the foreground the state is checked before the receivers are registered, so it is
            // current even if no broadcast arrives. In the background the receivers go first, then
            // the state drops to NONE. That posts a disconnect event if a network was up.
            if (inForeground) {
                checkState(app);
                registerReceiver(app);
            } else {
                unregisterReceiver(app);
                invalidateState();
            }
        }
    };

    private void registerReceiver(Context ctx) {
        // The flag keeps the receivers from being registered twice. It also avoids unregistering
        // receivers that are not registered, which makes Context.unregisterReceiver throw
        // IllegalArgumentException.
        if (!mBroadcastReceiverRegistered) {
            mBroadcastReceiverRegistered = true;
            ctx.registerReceiver(mNetworkStateReceiver, FILTER);
            ctx.registerReceiver(mGCMReconnectReceiver, GCMFILTER);
        }
    }

    private void unregisterReceiver(Context ctx) {
        if (mBroadcastReceiverRegistered) {
            mBroadcastReceiverRegistered = false;
            ctx.unregisterReceiver(mNetworkStateReceiver);
            ctx.unregisterReceiver(mGCMReconnectReceiver);
        }
    }

    /**
     * Invalidate the state by setting it to TYPE_NONE, so it is recomputed on the next check.
     */
    private void invalidateState() {
        setState(TYPE_NONE);
    }

    /** Broadcast receiver for monitoring network CONNECTIVITY_ACTION changes. */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        /** {@inheritDoc} */
        @Override
        public void onReceive(Context context, Intent intent) {
            checkState(context);
        }
    };

    /** Broadcast receiver for monitoring GCM reconnect actions. */
    private final BroadcastReceiver mGCMReconnectReceiver = new BroadcastReceiver() {
        /** {@inheritDoc} */
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.d("---GCM RECONNECTED---" + intent);
            // Posted on every GCM reconnect broadcast, independently of any network type change.
            GlobalEventBus.post(new GCMReconnectEvent());
        }
    };

    /** Check the current state. */
    public void checkState(Context ctx) {
        final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo nwi = cm.getActiveNetworkInfo();
        // Only a connected active network counts. No active network, or one still connecting, maps
        // to TYPE_NONE.
        setState((nwi != null && nwi.isConnected()) ? nwi.getType() : TYPE_NONE);
    }

    private static String getNetworkTypeName(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";
            case ConnectivityManager.TYPE_DUMMY:
                return "DUMMY";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return "MOBILE_DUN";
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                return "MOBILE_HIPRI";
            case ConnectivityManager.TYPE_MOBILE_MMS:
                return "MOBILE_MMS";
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "MOBILE_SUPL";
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
            case TYPE_MOBILE_CBS:
                return "MOBILE_CBS";
            case TYPE_MOBILE_FOTA:
                return "MOBILE_FOTA";
            case TYPE_MOBILE_IMS:
                return "MOBILE_IMS";
            case TYPE_MOBILE_IA:
                return "MOBILE_IA";
            case TYPE_WIFI_P2P:
                return "WIFI_P2P";
            case TYPE_NONE:
                return "NONE";
            default:
                // Unknown types are logged as their number, e.g. "42".
                return Integer.toString(type);
        }
    }
    private static boolean isNetworkTypeMobile(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case TYPE_MOBILE_CBS:
            case TYPE_MOBILE_FOTA:
            case TYPE_MOBILE_IA:
            case TYPE_MOBILE_IMS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only Ethernet and Wi-Fi count as local. Bluetooth, WiMAX and mobile types do not.
     */
    private static boolean isLocalNetworkType(int type) {
        switch (type) {
        case ConnectivityManager.TYPE_ETHERNET:
        case ConnectivityManager.TYPE_WIFI:
            return true;
        default:
            return false;
        }
    }

    /**
     * Get if we are connected to some network (mobile or wifi).
     *
     * @return true if connected, false otherwise.
     */
    public boolean isConnected() {
        return mType != TYPE_NONE;
    }

    /**
     * Get if we are connected a mobile network.
     *
     * @return true if connected, false otherwise.
     */
    public boolean isConnectedMobile() {
        return isNetworkTypeMobile(mType);
    }

    /**
     * Get if we are connected to a local network.
     *
     * @return true if connected to a local network.
     */
    public boolean isConnectedLocalNet() {
        return isLocalNetworkType(mType);
    }

    /**
     * Get the network type we are currently connected to.
     *
     * @return the network type, one of ConnectivityManager.TYPE_.. values, -1 if none.
     */
    public int getType() {
        return mType;
    }

    private void setState(int newType) {
        final int oldType = mType;
        // Seeing the same type again posts nothing, so repeated broadcasts do not produce repeated
        // events.
        if (newType != oldType) {
            mType = newType;
            // Any change away from a connected type counts as a disconnect, including a direct
            // switch. WIFI to MOBILE posts NetworkDisconnectEvent(WIFI, MOBILE), then
            // NetworkStateEvent(MOBILE). NONE to WIFI posts only the state event.
            final boolean disconnect = oldType != TYPE_NONE;
            LOG.d("Type changed from %s to %s%s", getNetworkTypeName(oldType), getNetworkTypeName(newType), (disconnect ? " - DISCONNECT" : ""));
            if (disconnect) {
                GlobalEventBus.post(new NetworkDisconnectEvent(oldType, newType));
            }
            GlobalEventBus.post(new NetworkStateEvent(newType));
        }
    }

    private static void logIntent(Intent intent) {
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
        LOG.d("XNET ---------\nXNET"+action);
        for (String key : extras.keySet()) {
            final Object o = extras.get(key);
            final String clsName = (o != null ? o.getClass().getSimpleName() : "null");
            LOG.d("XNET   %s : (%s)\nXNET    %s", key, clsName, o);
        }
    }

    /**
     * Event posted when our network state changes.
     */
    public static class NetworkStateEvent implements Event {
        /** Saved type. */
        private final int mType;
        /**
         * Constructor.
         *
         * @param type the new type state.
         */
        public NetworkStateEvent(int type) {
            mType = type;
        }
        /**
         * Get the new type we are now connected to.
         *
         * @return one of ConnectivityManager.TYPE_ values, TYPE_NONE if no connectivity.
         */
        public int getType() {
            return mType;
        }
        /**
         * Compares against NetworkState's TYPE_NONE (-1), the value posted when no network is
         * connected.
         */
        public boolean isConnected() {
            return mType != TYPE_NONE;
        }
    }

    /**
     * Event posted when the network type we were connected to was disconnected.
     */
    public static class NetworkDisconnectEvent implements Event {
        /** Saved type. */
        private final int mType;
        private final int mNewType;
        /**
         * Constructor.
         *
         * @param type the old type state.
         * @param newType the new type.
         */
        public NetworkDisconnectEvent(int type, int newType) {
            mType = type;
            mNewType = newType;
        }
        /**
         * Get the old type we are now disconnected from.
         *
         * @return one of ConnectivityManager.TYPE_ values.
         */
        public int getTypeDisconnectedFrom() {
            return mType;
        }
        /**
         * Get the new type.
         *
         * @return one of ConnectivityManager.TYPE_ values.
         */
        public int getNewType() {
            return mNewType;
        }
    }

    /**
     * Carries no data. Its arrival alone signals the reconnect broadcast.
     */
    public static class GCMReconnectEvent implements Event  {

    }
}
