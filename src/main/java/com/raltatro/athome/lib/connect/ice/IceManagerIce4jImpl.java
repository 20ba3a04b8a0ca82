package com.raltatro.athome.lib.connect.ice;

import android.util.Log;

import com.raltatro.athome.lib.connect.RaltatroProgrammingException;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sdp.Attribute;

import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidatePair;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.NominationStrategy;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.StunCandidateHarvester;
import org.ice4j.ice.harvest.TrickleCallback;
import org.ice4j.ice.harvest.TurnCandidateHarvester;
import org.ice4j.ice.sdp.IceSdpUtils;
import org.ice4j.pseudotcp.Option;
import org.ice4j.pseudotcp.PseudoTcpSocket;
import org.ice4j.pseudotcp.PseudoTcpSocketFactory;
import org.ice4j.security.LongTermCredential;

/**
 * This class is responsible for the ICE communications.
 */
public class IceManagerIce4jImpl implements IceManager, TrickleCallback {

    /**
     * The same name is used to create the stream and to look it up for the selected pair, so both
     * must match.
     */
    private static final String    CONTROL_STREAM_NAME   = "remote-control";

    private final String            TAG;

    /**
     * Read when the agent is built and in createSocket, so checkTrickleMode or setTrickleMode must
     * be called before initiateSession.
     */
    private boolean                 mTrickleMode          = false;

    private boolean                 mTurnEnable           = true;

    private static final boolean    USE_STUN              = true;

    private static final boolean    USE_TURN              = true;

    /**
     * 60 s, used as the read, write and connect timeout of the pseudo-TCP socket.
     */
    private static final int        SOCKET_TIMEOUT        = 60 * 1000;

    /**
     * Port range for binding the UDP component. The caller's preferred port is tried first, and
     * 6000 is used when it is not positive.
     */
    private static final int        SOCKET_MIN_PORT       = 6000;
    private static final int        SOCKET_MAX_PORT       = 7000;

    // the ICE mode: controlling or controlled
    private final boolean mControlling;

    private final LazyAgent mLazyAgent;
    private final int     mSessionId;
    private final IceManagerListener mListener;

    /**
     * Transitions only go forward, INIT to SDP_CREATED to SOCKET_CREATED. destroy() forces DEAD,
     * and any out-of-order call throws, so an instance cannot be reused.
     */
    private enum State {
        INIT,
        SDP_CREATED,
        SOCKET_CREATED,
        DEAD,
    }
    private final AtomicReference<State> mState = new AtomicReference<>(State.INIT);

    /**
     * Guards mProcessingState, which the agent's event thread writes and createSocket waits on.
     */
    private final Lock                     mProcessingStateLock = new ReentrantLock();
    private Condition                      mProcessingStateCond = mProcessingStateLock.newCondition();
    private IceProcessingState             mProcessingState     = IceProcessingState.WAITING;

    private PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            IceProcessingState state = (IceProcessingState) evt.getNewValue();

            Log.d(TAG, "Event state is:" + state);

            mProcessingStateLock.lock();
            mProcessingState = state;
            // Harvests still running when processing ends are left to finish: ice4j 1.0's
            // CandidateHarvesterSet has no way to cancel them.
            // Every change is signalled, and the waiter in createSocket re-checks for a terminal
            // state.
            mProcessingStateCond.signal();
            mProcessingStateLock.unlock();
        }
    };

    /**
     * Creates the agent once with double-checked locking. volatile is needed so other threads see
     * a fully built agent. free() clears it, so a later get() would build a new, empty agent.
     */
    private static class LazyAgent {
        private volatile Agent mAgent;
        private final boolean mControlling;

        public LazyAgent(boolean controlling) {
            mControlling = controlling;
        }

        private Agent createNewAgent() {
            Agent agent = new Agent();
            agent.setControlling(mControlling);
            return agent;
        }

        public Agent get() {
            if (mAgent == null) {
                synchronized (this) {
                    if (mAgent == null) {
                        mAgent = createNewAgent();
                    }
                }
            }
            return mAgent;
        }

        private void free(final int id) {
            synchronized (this) {
                Log.i("LazyAgent", "Freeing LazyAgent (" + id + ")...");
                if (mAgent != null) {
                    mAgent.free();
                    mAgent = null;
                }
            }
        }
    }

    /**
     * Construct an object responsible for the entire Ice Process
     * until socket creation is complete.
     *
     * @param controlling   true if the current application is to be the ICE 'controlling' peer
     *                      in the ice handshake
     * @param ice_id        The id of this ICE session
     */
    public IceManagerIce4jImpl(final boolean controlling, int ice_id, IceManagerListener listener) {
        TAG = "IceManagerIce4j(" + ice_id + ")";

        mControlling = controlling;
        mLazyAgent  = new LazyAgent(controlling);
        mSessionId  = ice_id;
        mListener = listener;
    }

    public int getSessionId() {
        return mSessionId;
    }

    /**
     * Creates a new Ice4j Agent.
     *
     * @param urls        The Turn/Stun servers urls
     * @param username    The credentials used to authenticate with the Turn/Stun servers
     * @param password    The credentials used to authenticate with the Turn/Stun servers
     * @param externalMappedAddr    Optionnal External address to use in a stun candidate to avoid using a turn server
     * @return            An Ice4j Agent object
     */
    private Agent createAgent(int port,
                              List<String> urls,
                              String username,
                              String password,
                              InetSocketAddress externalMappedAddr) throws Throwable {
        // The same agent is later used by createSocket, sdpUpdate and getExternalAddress through
        // mLazyAgent.
        Agent agent = mLazyAgent.get();

        // parsing Ice and Stun servers
        final ServerAddressFactory serverAddressFactory = new ServerAddressFactory();
        // Assume trickle mode if Center asks for it.
        if (mTrickleMode)
            agent.setTrickling(mTrickleMode);
        serverAddressFactory.parse(urls);
        Log.d(TAG, serverAddressFactory.toString());
        // Add candidate Harvester.
        // Use external mapped address directly

        if (externalMappedAddr != null) {
            Log.i(TAG, "createAgent, RemoteAddress: " + externalMappedAddr);
            // The external-address candidate harvester is registered before the STUN and TURN
            // harvesters.
            OpenPortHarvester harvester = new OpenPortHarvester(externalMappedAddr);
            agent.addCandidateHarvester(harvester);
        }
        // STUN candidates: all servers in trickle mode, otherwise only the first
        if (mTrickleMode) {
            // In trickle mode every STUN server is used. Otherwise only the first is used, and
            // none when the list is empty.
            for (ServerAddressFactory.ServerAddress stun : serverAddressFactory.getStunServers()) {
                agent.addCandidateHarvester(new StunCandidateHarvester(stun.getTransportAddress()));
            }
        } else if (serverAddressFactory.getStunServers().size() > 0) {
            // take only the first
            agent.addCandidateHarvester(new StunCandidateHarvester(serverAddressFactory.getStunServers().get(0).getTransportAddress()));
        }
        // TURN candidate -> relay connection.
        if( mTurnEnable ) {
            // One credential is shared by all TURN servers.
            LongTermCredential longTermCredential = new LongTermCredential(username, password);
            for (ServerAddressFactory.ServerAddress turn : serverAddressFactory.getTurnServers()) {
                TurnCandidateHarvester harvester = new TurnCandidateHarvester(turn.getTransportAddress(), longTermCredential);
                agent.addCandidateHarvester(harvester);
            }
        }

        // Add default stream
        createStream(port, CONTROL_STREAM_NAME, agent);

        return agent;
    }

    /**
     * Creates the control stream for the agent.
     */
    private IceMediaStream createStream(int port, String streamId, Agent agent) throws BindException, IllegalArgumentException, IOException {

        // Called after all harvesters are registered, because creating the component gathers
        // candidates from them. This is why the time is logged.
        IceMediaStream stream = agent.createMediaStream(streamId);

        long before = System.currentTimeMillis();
        // Opening UDP socket
        agent.createComponent(
                        stream, Transport.UDP, port, SOCKET_MIN_PORT, SOCKET_MAX_PORT);

        long after = System.currentTimeMillis();
        Log.d(TAG, "UDP Component created in " + (after-before) + " ms");

        return stream;
    }

    @Override
    public void checkTrickleMode(String sdpString) {
        // Accepts both LF and CRLF line endings. A match only ever sets the flag, and it is never
        // cleared here.
        String [] lines = sdpString.split("\\r?\\n");
        for (String line: lines) {
            if (line.startsWith("a=ice-options:trickle")) {
                mTrickleMode = true;
                Log.d(TAG, "HA Center supports trickle mode");
                break;
            }
        }
    }
    
    @Override
    public void sdpUpdate(String sdpString) {
        Agent agent = mLazyAgent.get();
        Log.d(TAG, "trickleUpdate:\r\n" + sdpString);
        try {
            // Extra candidates are added to the existing agent. A parse failure is only logged.
            SdpUtils.parseExtraCandidates(agent, sdpString);
        } catch (Exception e) {
            Log.e(TAG, "Cannot parse update");
        }
    }
    
    @Override
    public void setTrickleMode() {
        mTrickleMode = true;
        // Trickle mode also turns TURN back on.
        mTurnEnable = true;
    }
    
    /**
     * Starts the Ice Process by creating a new Ice4j Agent and using this agent in order to create the local SDP Description.
     *
     * @param port          port number to be used for the UDP component
     * @param urls            The Turn/Stun servers urls
     * @param username      The credentials used to authenticate with the Turn/Stun servers
     * @param password      The credentials used to authenticate with the Turn/Stun servers
     * @return              The Local SDP that describes this machine to other machines in the network.
     */
    public String initiateSession(int port,
                                  List<String> urls,
                                  String username,
                                  String password) throws RaltatroErrorTypeException {
        return initiateSession(port, urls, username, password, null);
    }

    /**
     * Starts the Ice Process by creating a new Ice4j Agent and using this agent in order to create the local SDP Description.
     *
     * @param port          port number to be used for the UDP component
     * @param urls            The Turn/Stun servers urls
     * @param username      The credentials used to authenticate with the Turn/Stun servers
     * @param password      The credentials used to authenticate with the Turn/Stun servers
     * @param externalMappedAddr    Optionnal External address to use in a stun candidate to avoid using a turn server
     * @return              The Local SDP that describes this machine to other machines in the network.
     */
    public String initiateSession(int port,
                                  List<String> urls,
                                  String username,
                                  String password,
                                  InetSocketAddress externalMappedAddr) throws RaltatroErrorTypeException {

        // The state advances before any work, so after a failure here the instance stays in
        // SDP_CREATED and cannot retry.
        advanceState(State.INIT, State.SDP_CREATED);

        if (port <= 0)
            port = SOCKET_MIN_PORT;

        Log.e(TAG, "initiateSession...");

        final Agent agent;
        try {
            agent = createAgent(port, urls, username, password, externalMappedAddr);
        } catch (NullPointerException e) {
            throw new RaltatroErrorTypeException(
                    ErrorType.APP_NO_NETWORK,
                    e);
        } catch (Throwable t) {
            Log.e(TAG, "Cannot create agent", t);
            throw new RaltatroErrorTypeException("Cannot create Agent", ErrorType.APP_NO_NETWORK);
        }
        // Registered before connectivity checks start, so no state change from createSocket is
        // missed.
        agent.addStateChangeListener(propertyChangeListener);

        if (mControlling) {
            // Only the controlling side sets a nomination strategy.
            agent.setNominationStrategy(NominationStrategy.NOMINATE_FIRST_HOST_OR_REFLEXIVE_VALID);
        }
        final String sdp;
        try {
            sdp = SdpUtils.createSDPDescription(agent);
        } catch (Throwable t) {
            throw new RaltatroErrorTypeException("Cannot create SDP",
                    ErrorType.GATEWAY_CONNECT_ESTABLISH);
        }

        Log.d(TAG, "local SDP:\r\n" + sdp);

        // The result is whatever the listener returns, or null when there is no listener.
        return mListener != null ? mListener.onSdpReady(sdp) : null;
    }


    /**
     * Creates a Socket connection to the other side of the tunnel/turn/ice/stream.
     *
     * @param remote_sdp       The SDP of the other side.
     * @return                 A Pseudo Tcp Socket, which will be used for the communication.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Socket createSocket(String remote_sdp) throws RaltatroErrorTypeException {
        // Only valid once initiateSession has moved the state to SDP_CREATED.
        advanceState(State.SDP_CREATED, State.SOCKET_CREATED);
        Log.d(TAG, "createSocket");
        final Agent agent = mLazyAgent.get();
        Log.d(TAG, "remote SDP:\r\n" + remote_sdp);

        // connectivity check
        // parse the other side's SDP and
        // Start ICE connectivity checks and wait until processing is completed.
        try {
            SdpUtils.parseSDP(agent, remote_sdp);
        } catch( Exception e ) {
            Log.e(TAG, "Error: ", e);
            throw new RaltatroErrorTypeException(
                  "ICE: parsing SDP failed",
                  ErrorType.GATEWAY_CONNECT_ESTABLISH);
        }

        agent.startConnectivityEstablishment();
        // Start trickle mode if requested.
        if (mTrickleMode) {
            Log.d(TAG, "startCandidateTrickle...");
            // Locally gathered candidates then arrive through onIceCandidates.
            agent.startCandidateTrickle(this);
        }

        mProcessingStateLock.lock();
        // Waits for a terminal state. COMPLETED and TERMINATED both go on to build the socket, and
        // only FAILED throws.
        while( mProcessingState != IceProcessingState.COMPLETED  &&
               mProcessingState != IceProcessingState.TERMINATED &&
               mProcessingState != IceProcessingState.FAILED ) {
            try {
                mProcessingStateCond.await();
            } catch( InterruptedException ie ) {
                // Consider we have failed, since we cannot wait for completion
                mProcessingState = IceProcessingState.FAILED;
                Log.e(TAG, "Stop waiting.." + ie);
            }
        }

        if( mProcessingState == IceProcessingState.FAILED ) {
            // The lock is released before the listener callback, so the callback never runs under
            // it.
            mProcessingStateLock.unlock();

            if (mListener != null)
                mListener.onIceComplete(true);

            throw new RaltatroErrorTypeException(
                  "ICE: " + mProcessingState,
                  ErrorType.GATEWAY_CONNECT_ESTABLISH);
        }

        mProcessingStateLock.unlock();

        if (mListener != null)
            mListener.onIceComplete(false);

        // == create PseudoTCP socket Layer
        IceMediaStream stream = agent.getStream(CONTROL_STREAM_NAME);
        CandidatePair rtpPair = getSelectedPair(stream);

        LocalCandidate local  = rtpPair.getLocalCandidate(); // ignore, keep for info
        RemoteCandidate remote= rtpPair.getRemoteCandidate();

        Log.d(TAG, "Remote pseudotcp is using: " + rtpPair.getDatagramSocket().getLocalSocketAddress()
                + " and will comunicate with: " + remote.getTransportAddress());
        Log.i(TAG, "Local: " + local);
        Log.i(TAG, "Remote: " + remote);

        return createTCPSocket(rtpPair.getDatagramSocket(), remote.getTransportAddress());
    }

    /**
     * Returns the selected pair of the negociation
     *
     * @param stream
     * @return selected pair
     * @throws RaltatroErrorTypeException 
     */
    private static CandidatePair getSelectedPair(IceMediaStream stream) throws RaltatroErrorTypeException {
        // A null stream returns null. A stream with no selected pair throws.
        if (stream == null)
            return null;
        for (Component rtpComp : stream.getComponents()) {
            // get the used pair
            CandidatePair pair = rtpComp.getSelectedPair();
            if (pair != null)
                return pair;
        }

        throw new RaltatroErrorTypeException(
               "ICE: no selected pair",
               ErrorType.GATEWAY_CONNECT_ESTABLISH);
    }
    @Override
    public InetAddress getExternalAddress() {
        // Any failure, for example no pair selected yet, yields null.
        InetAddress address = null;
        try {
            final Agent agent = mLazyAgent.get();
            IceMediaStream stream = agent.getStream(CONTROL_STREAM_NAME);
            CandidatePair rtpPair = getSelectedPair(stream);
            LocalCandidate local  = rtpPair.getLocalCandidate();
            address = local.getTransportAddress().getAddress();
        } catch( Exception e ) {}
        return address;
    }

    /**
     * Creates a Pseudo Tcp socket
     *
     * @param data_socket    The datagram sockets used for the creation of pseudoTcp    -> get from pair
     * @param peer_address    The transport address used for the creation of pseudoTcp -> get from pair
     * @return                A Pseudo Tcp Socket, which will be used for the communication.
     */
    private Socket createTCPSocket(DatagramSocket data_socket,
                                   InetSocketAddress peer_address ) throws RaltatroErrorTypeException {
        PseudoTcpSocket pseudotcp = null;
        try {
            PseudoTcpSocketFactory factory = new PseudoTcpSocketFactory();

            // == create PseudoTCP socket Layer
            pseudotcp = factory.createSocket(data_socket);

            // Both peers must use the same conversation ID for their pseudo-TCP segments to match.
            pseudotcp.setConversationID(0x40000000);
            pseudotcp.setMTU(1500);

            // set timeouts ...
            pseudotcp.setSoTimeout(SOCKET_TIMEOUT);
            pseudotcp.setOption(Option.OPT_WRITE_TIMEOUT, SOCKET_TIMEOUT);  // msec
            pseudotcp.setOption(Option.OPT_NODELAY, 1);

            // Connect to client
            if (mControlling) {
                pseudotcp.setDebugName("server");
                pseudotcp.accept(SOCKET_TIMEOUT);
            } else {
                pseudotcp.setDebugName("client");
                pseudotcp.connect(peer_address, SOCKET_TIMEOUT);
            }

            return pseudotcp;
        } catch ( IOException ioe ) {
            if (pseudotcp != null) {
                try {
                    pseudotcp.close();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close PseudoTCP socket", e);
                }
            }
            throw new RaltatroErrorTypeException(
                  "ICE: PseudoTCP failed",
                  ErrorType.GATEWAY_CONNECT_ESTABLISH, ioe);
        }
    }

    /**
     * Stops the ICE worker Thread
     */
    public void destroy() {
        // DEAD is set first so that any later initiateSession or createSocket fails the state
        // check.
        mState.set(State.DEAD);
        Log.d(TAG, "Ice freeing: ");
        mLazyAgent.free(mSessionId);
    }

    private void advanceState(final State expectedState, final State nextStep)
            throws RaltatroProgrammingException {
        // compareAndSet makes each transition atomic, so of two concurrent callers only one
        // proceeds.
        if (!mState.compareAndSet(expectedState, nextStep)) {
            throw new RaltatroProgrammingException("IceManager can't be re-used. Was in state:"
                    + mState.get() + " instead of " + expectedState);
        }
    }

    /**
     * Called by the agent during trickling. The attributes are joined into one update, and
     * listener errors are only logged.
     */
    @Override
    public void onIceCandidates(Collection<LocalCandidate> iceCandidates) {
        /*
         * This is synchronous for the moment
         */
        Collection<Attribute> attributes = IceSdpUtils.createTrickleUpdate(iceCandidates);
        StringBuilder sb = new StringBuilder();
        for (Attribute attribute : attributes) {
            Log.d(TAG, "add: " + attribute.toString());
            sb.append(attribute.toString());
        }
        try {
            final String sdp = sb.toString();
            if (mListener != null)
                mListener.onSdpUpdate(sdp);
        } catch (Exception e) {
            Log.e(TAG, "Cannot send trickle update", e);
        }
    }
}
