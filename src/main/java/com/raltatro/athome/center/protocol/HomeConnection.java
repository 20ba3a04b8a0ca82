package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.FeatureActivation;
import com.raltatro.athome.lib.utils.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home connection.
 * 
 * Provides connection acquisition and loss notification.
 * Can be derived or specialized to implement different connection scenarios.
 */
public abstract class HomeConnection implements ProtocolConnection.ProtocolConnectionListener {

    static final protected Logger LOG = Logger.getInstance("HomeConnection");
    /**
     * Thread pool for connections.
     */
    static final protected ExecutorService THREAD_POOL =
            Executors.newCachedThreadPool(new NamedThreadFactory("Connection"));

    /**
     * Connection enum type.
     * Common enum for all Home connections.
     */
    public enum ConnectionType {
        /** local socket connection */
        LOCAL_SOCKET,
        /** TCP socket connection in local area network */
        LAN_SOCKET,
        /** STUN socket connection */
        STUN_SOCKET,
        /** not connected */
        NOT_CONNECTED
    }

    /**
     * Owning Home.
     */
    private final Home mHome;

    /**
     * Current connection method, if any.
     */
    private ProtocolConnection mConnection;
    /**
     * Last connection method, if any. Maintained after disconnection for status display.
     */
    private ProtocolConnection mLastConnection;
    
    HomeConnection(Home home) {
        mHome = home;
    }
    
    /**
     * Return the Home to which this connection object belongs.
     * @return Home.
     */
    public final Home getHome() {
        return mHome;
    }

    /**
     * Ensure a connection is up or started.
     */
    public final void ensureConnected() {
        // A new connection is created only when none is valid. Calling this again while the
        // current one is up does nothing.
        if (canConnect() && !validConnection()) {
            // Keep the connection being replaced, valid or dead, so getLastConnectionState can
            // still report it. This is null if there was no earlier attempt.
            mLastConnection = mConnection;
            ConnectionWorker worker = createWorker();
            // The new connection reports to this object. Events from the one it replaces are then
            // dropped by the identity checks in the listener methods.
            mConnection = new ProtocolConnectionImpl(worker, this);
            mConnection.connect();            
        }
    }

    /**
     * Ensure connection is down. 
     * Remains cleanly disconnected until ensureConnected is called again.
     */
    public final void disconnect() {
        // mConnection is kept after the request, so its state snapshot stays readable.
        // ensureConnected replaces it only once it is no longer valid.
        if (canDisconnect() && validConnection()) {
            mConnection.disconnect();
        }
    }

    /**
     * Return true if the next call to ensureConnected may spawn a new connection,
     * provided no valid connection is currently up.
     * @return true if connecting is allowed.
     */
    abstract protected boolean canConnect();
    
    /**
     * Return true if the next call to disconnect may request connection drop,
     * provided a valid connection is currently up.
     * @return true if disconnecting is allowed.
     */
    abstract protected boolean canDisconnect();
    
    /**
     * Create runnable for connection worker.
     * @return worker ready to connect.
     */
    abstract protected ConnectionWorker createWorker();

    /**
     * Retrieve the current connection, if any.
     * @return current connection or null when not connected.
     */
    public ProtocolConnection getCurrentConnection() {
        // A connection that exists but is no longer valid is reported as null.
        return validConnection() ? mConnection : null;
    }

    /**
     * Send a message on current connection, if any.
     * @return true if the message was sent on a valid connection.
     */
    public final boolean send(AppProtocol.PbMessage message) {
        final boolean res;
        if (validConnection()) {
            res = mConnection.send(message);
        }
        else {
            LOG.e("Can't send message, no connection!");
            res = false;
        }
        return res;
    }

    /**
     * Getter for current connection id.
     * @return connection id (-1 when not connected)
     */
    public final int getCurrentConnectionId() {
        // -1 stands for "no valid connection", so real connection ids must not use it.
        return validConnection() ? mConnection.getConnectionId() : -1;
    }

    /**
     * True if there is an active connection
     * @return true when there is a valid connection
     */
    private boolean validConnection() {
        return (mConnection != null && mConnection.isValid());
    }

    /**
     * Retrieve description of current connection state.
     * @return StateBundle or null if no connection has ever been tried.
     */
    public ProtocolConnection.StateBundle getActiveConnectionState() {
        // This is based on existence, not validity, so a dropped or failed connection still
        // reports its state here.
        return mConnection != null ? mConnection.getStateSnapshot() : null;
    }
    
    /**
     * Retrieve description of connection state for connection preceding current one.
     * @return StateBundle or null if there was no preceding connection.
     */
    public ProtocolConnection.StateBundle getLastConnectionState() {
        return mLastConnection != null ? mLastConnection.getStateSnapshot() : null;        
    }
 
    /**
     * Handle state of the current connection for this Home
     * @param connection connection whose state changed
     */
    @Override
    public void onProtocolConnectionState(ProtocolConnection connection) {
        // Identity check: late events from a connection that has already been replaced must not
        // reach the Home.
        if (mConnection == connection) {
            mHome.onConnectionEvent(connection);
        }
    }

    /**
     * Handle message received from connection if it is the current one.
     * @param connection spawner of the message
     * @param message received message
     */
    @Override
    public void onMessage(ProtocolConnection connection, AppProtocol.PbMessage message) {
        // Messages from a superseded connection are dropped instead of being handled as if
        // current.
        if (mConnection == connection) {
            mHome.mHomeManagerCallbacks.queryHandler
                    .handleQuery(this, connection.getConnectionId(), message);
        }
    }

    /**
     * Return true if specified feature is currently activated
     * @param fa feature activation type
     * @return true when current connection and feature activation are OK.
     */
    public boolean isFeatureActivated(FeatureActivation fa) {
        return validConnection() ? mConnection.isFeatureActivated(fa) : false;
    }
}
