package com.raltatro.athome.lib.connect.ice;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * One session per instance: initiateSession first, then createSocket with the peer's SDP, then
 * destroy.
 */
public interface IceManager {

    /**
     * Identifier given at construction, used to tell sessions apart in logs.
     */
    public int getSessionId();

    /**
     * Create an ICE Session, i.e. the agent with all the turn/stun/ices and credentials,
     * this of which is returned as an sdp to be disclosed during discovery
     *
     * @param port    Port number that should be used to create the UDP Component
     * @param urls    Turn/Stun/ICE server
     * @param username Credentials used to authenticate with the previous servers
     * @param password Credentials used to authenticate with the previous servers
     * @param externalAddr Optional external address used for an extra local candidate
     * @return sdp Agent sdp together with the iceCandidates, this is to be sent to the peer.
     */
    public String initiateSession(int port,
                                  List<String> urls,
                                  String username,
                                  String password,
                                  InetSocketAddress externalAddr) throws RaltatroErrorTypeException;

    /**
     * Create an ICE Session, i.e. the agent with all the turn/stun/ices and credentials,
     * this of which is returned as an sdp to be disclosed during discovery.
     *
     * @param port    Port number that should be used to create the UDP Component
     * @param urls    Turn/Stun/ICE server
     * @param username Credentials used to authenticate with the previous servers
     * @param password Credentials used to authenticate with the previous servers
     * @return sdp Agent sdp together with the iceCandidates, this is to be sent to the peer.
     */
    public String initiateSession(int port,
                                  List<String> urls,
                                  String username,
                                  String password) throws RaltatroErrorTypeException;

    /**
     * This method is called after a normal initiateSession was called. It perfoms the
     * connectivityEstablishment and returns the created socket upon completion.
     *
     * @param sdpString The sdp of the remote peer, containing remote ICE candidates
     * @return socket   The socket, which is used for socket communication
     */
    public Socket createSocket(String sdpString) throws RaltatroErrorTypeException;

    /**
     * Only meaningful once connectivity checks have selected a candidate pair.
     */
    public InetAddress getExternalAddress();
    /**
     * This method is a facility for the Caller that wants to cutoff the ICE worker thread.
     *
     */
    public void destroy();

    /**
     * Check if the remote SDP announces trickle candidates mode.
     */
    public void checkTrickleMode(String trickleSdp);
    
    /**
     * Parse a remote SDP update with extra candidates from the Center.
     */
    public void sdpUpdate(String trickleSdp);
    
    /**
     * Subscribe for trickle candidates mode.
     */
    public void setTrickleMode();
}
