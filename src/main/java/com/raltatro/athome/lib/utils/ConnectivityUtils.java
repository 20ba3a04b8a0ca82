package com.raltatro.athome.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Utility class providing network connectivity helper methods and a common connectivity receiver.
 */
public final class ConnectivityUtils {
  /** Returns if there is an active network connection available. */
  public static boolean isConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    // A null active network and a network that is not connected both count as disconnected.
    return ni != null && ni.isConnected();
  }

  public static final int TYPE_NONE = -1;

  /**
   * Returns the currently active connectivity type or {@link #TYPE_NONE} if there is currently
   * no active connectivity.
   */
  public static int getConnectivityType(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected() ? ni.getType() : TYPE_NONE;
  }

  /**
   * Creates a new ConnectivityReceiver which will report changes of network connectivity to the
   * supplied listener when the {@link ConnectivityReceiver#register(Context) register method} is
   * called.
   */
  public static ConnectivityReceiver createReceiver(ConnectivityListener listener) {
    return new ConnectivityReceiverImpl(listener);
  }

  private static class ConnectivityReceiverImpl extends BroadcastReceiver implements
      ConnectivityReceiver {
    private static final boolean DBG = false;
    private static final String TAG = "Connectivity";

    private static final IntentFilter FILTER = new IntentFilter(
        ConnectivityManager.CONNECTIVITY_ACTION);

    private final ConnectivityListener mListener;
    private Context mRegistrationContext;
    /**
     * Starts as no connection; register() replaces it with the live state before any broadcast can
     * arrive.
     */
    private int mConnectivity = TYPE_NONE;

    public ConnectivityReceiverImpl(ConnectivityListener listener) {
      // Rejected here so onReceive never has to handle a missing listener.
      if (listener == null) {
        throw new IllegalArgumentException("ConnectivityListener must not be null");
      }

      mListener = listener;
    }

    @Override
    public void register(Context context) {
      // The registration context doubles as the registered flag, so repeated register calls are
      // ignored and the first context is the one kept.
      if (mRegistrationContext == null) {
        mRegistrationContext = context;
        // Read the current type before registering, so a broadcast delivered right after
        // registration is compared with the present state and does not report a change that never
        // happened.
        mConnectivity = getConnectivityType(mRegistrationContext);
        mRegistrationContext.registerReceiver(this, FILTER);
      }
    }

    @Override
    public void unregister() {
      if (mRegistrationContext != null) {
        mRegistrationContext.unregisterReceiver(this);
        // Clearing the context allows a later register call, and isConnected() throws until then.
        mRegistrationContext = null;
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // The live state is read instead of the intent extras, and an unchanged type produces no
      // callback, so repeated broadcasts are collapsed.
      int connectivity = getConnectivityType(context);
      if (connectivity != mConnectivity) {
        // Switching from one connected type to another, for example Wi-Fi to mobile, calls the
        // listener with false and then true.
        if (connectivity != TYPE_NONE && mConnectivity != TYPE_NONE) {
          // Looks like the connectivity type was changed, forcefully notify about no connectivity to
          // ensure downstream gets informed about the change despite being notified about an
          // ongoing active connectivity, too.
          mConnectivity = TYPE_NONE;
          mListener.onConnectivityChanged(false);
        }

        mConnectivity = connectivity;
        mListener.onConnectivityChanged(connectivity != TYPE_NONE);
      }
    }

    @Override
    public boolean isConnected() {
      if (mRegistrationContext == null) {
        throw new IllegalStateException("Must be registered before calling this");
      }

      return mConnectivity != TYPE_NONE;
    }
  }

  public static interface ConnectivityListener {
    /** Called when the connectivity status changed. */
    public void onConnectivityChanged(boolean connected);
  }

  /**
   * A common BroadcastReceiver which takes care of (dis)connectivity broadcasts and provides api to
   * simplify handling connectivity changes within lifecyles (like fragments) or a parent object.
   */
  public static interface ConnectivityReceiver {

    /**
     * Registers this instance's broadcastReceiver. Will make sure the broadcastReceiver is only
     * registered once, even when called multiple times.
     */
    public void register(Context context);

    /** Unregister this instances broadcastReceiver. */
    public void unregister();

    /** Whether device is connected, as last tracked by this receiver. */
    public boolean isConnected();
  }

  private ConnectivityUtils() {
    // hide
  }
}
