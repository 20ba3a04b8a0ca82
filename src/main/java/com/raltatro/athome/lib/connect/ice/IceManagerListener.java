/*
 * Callbacks through which an ICE session hands out its local SDP, trickle candidate updates and
 * its outcome.
 */
package com.raltatro.athome.lib.connect.ice;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;

public interface IceManagerListener {
    public String onSdpReady(String sdp) throws RaltatroErrorTypeException;
    public void onSdpUpdate(String sdp) throws RaltatroErrorTypeException;
    public void onIceComplete(boolean fail);
}
