// Stand-in for the camera vendor SDK's status callback (com.ipc.sdk.StatusListener).
package com.ipc.sdk;

/**
 * Told of each connection status change of a camera channel; see FSApi for the status ids.
 */
public interface StatusListener {

    void OnStatusCbk(int statusID, int reserve1, int reserve2, int reserve3, int reserve4);
}
