// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): Play
// services cannot run here, so this plain stand-in holds only what the app reads.
package com.google.android.gms.common;

/**
 * The outcome of an availability check or of a failed connection.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
