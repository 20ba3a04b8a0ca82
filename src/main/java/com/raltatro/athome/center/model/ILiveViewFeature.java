/*
 * Declares live view control: turning the stream on or off, fetching connection info and whether
 * it is remote, and reading port forwarding status or reading and setting a static remote port.
 * Each readable value pairs a request method with has and get accessors.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.liveview.LiveViewConnectionInfo;
import com.raltatro.athome.lib.protocol.PortForwarding;

public interface ILiveViewFeature extends IFeature {

    public boolean isEnabled();

    public void requestLiveViewState(boolean active);

    public boolean isRemoteConnection();

    public LiveViewConnectionInfo getStreamConnectionInfo();

    public void requestStreamConnectionInfo();

    public PortForwarding getPortForwardingStatus();

    public boolean hasPortForwardingStatus();

    public void requestStaticRemotePortConfig();

    public void setStaticRemotePortConfig( int port );

    public int getStaticRemotePortConfig();

    public boolean hasStaticRemotePortConfig();

    public void updatePortForwarding();


}
