package com.raltatro.athome.lib.connect.cm;

import android.content.Context;

/**
 * The interface to be notified when CloudMessagingReceiver got the registration IDs.
 */
public interface CloudMessagingRegistrationListener {
    /**
     * Called on every registered listener once a valid id is known, either from storage or from a
     * fresh registration.
     */
    public void onGCMRegistered(Context context, String regId);
}
