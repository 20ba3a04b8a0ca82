package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.FeatureActivation;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.EnumSet;
import java.util.UUID;

/**
 * A connection to a Home. It exposes state snapshots, sending of messages and queries, and details
 * of the connected Home.
 */
public interface ProtocolConnection {
    /**
     * Protocol connection state.
     */
    public enum State {
        /** Initial state, connection not connected yet. */
        NOT_STARTED,
        /** Attempting to connect or handshake, using error and exception if needed. */
        CONNECTING,
        /** Connection sequence succeeded, connected. */
        CONNECTED,
        /** Connection ended, but not shutdown. */
        DISCONNECTED;
    
        /**
         * DISCONNECTED is the only state left out. A new State constant must be placed in or out
         * of this set deliberately, because isValid depends on it.
         */
        private static final EnumSet<State> VALID = EnumSet.of(NOT_STARTED, CONNECTING, CONNECTED);
    
        /**
         * Get if this a valid state. Valid states are {NOT_STARTED, CONNECTING, CONNECTED},
         * which represent the state of a connection which is either not started or started and
         * not shutdown (still viable).
         *
         * @return true if valid, false if invalid.
         */
        public boolean isValid() {
            // NOT_STARTED counts as valid: a connection not yet started is still usable, unlike a
            // DISCONNECTED one.
            return VALID.contains(this);
        }
    };
    
    /**
     * Listener for connection changes.
     */
    public interface ProtocolConnectionListener {
        /**
         * Called for any connection state change. Use {@link ProtocolConnection#getStateSnapshot()} to get
         * the state (this prevents possible race conditions by sampling)
         *
         * @param connection the protocol connection.
         */
        public void onProtocolConnectionState(ProtocolConnection connection);
    
        /**
         * The a message from the Home.
         *
         * @param connection the protocol connection.
         * @param message the message sent from the Home.
         */
        public void onMessage(ProtocolConnection connection, AppProtocol.PbMessage message);
    }
    
    /** Cancelled exception, used when we intentionally cancel the thread. */
    static final ConnectionWorker.IntentionalCancelException CANCEL_EXCEPTION = new ConnectionWorker.IntentionalCancelException();

    /**
     * Contains an atomic state snapshot with the state and error info. These values may not be
     * correct if checked at a later time as they are a snapshot of the state when called.
     * Use StateBundle through getStateSnapshot() for atomic state access and state change
     * detection.
     */
    public static class StateBundle {
        private final State mState;
        private final ErrorType mError;
        private final RaltatroErrorTypeException mException;
    
        /**
         * The three values are captured together, so a reader never sees a state paired with an
         * error from a different moment.
         */
        public StateBundle(State state, ErrorType error, RaltatroErrorTypeException ex) {
            mState = state;
            // error must not be null, or this throws NullPointerException with message "error".
            // state and ex are not checked and may be null.
            mError = Preconditions.checkNotNull(error, "error");
            mException = ex;
        }
    
        public State getState() {
            return mState;
        }
        public ErrorType getError() {
            return mError;
        }
        public RaltatroErrorTypeException getException() {
            return mException;
        }
    }
    
    /**
     * Get an atomic snapshot of the state, error, and exception at this moment. It is guaranteed
     * that the state/error data will be atomic and correct. The object is only a snapshot at the
     * moment in time and can become invalid immediately after the call is made.
     *
     * @return A snapshot of the state, error, and exception.
     */
    public StateBundle getStateSnapshot();
    
    void disconnect();
    
    /** Connect to the remote host. */
    public void connect();

    /** Returns a connection id (to be logged). */
    int getConnectionId();

    /**
     * Determine whether this ProtocolConnection currently holds a valid connection.
     * @return whether this ProtocolConnection holds a valid connection to the Home.
     */
    boolean isValid();

    public abstract Home getHome();

    /** Return the home name to which it is connected. */
    public String getHomeName();

    public InetAddress getInetAddress();

    public UUID getMasterGatewayUUID();

    public HomeConnection.ConnectionType getType();

    boolean getNeedsPushIdUpdate(String pushId);

    public boolean isFeatureActivated(FeatureActivation feature);

    /**
     * Send a message.
     *
     * @param message the message to send.
     * @return true if successfully sent, false if not sent due to connection problems.
     */
    boolean send(AppProtocol.PbMessage message);

    boolean send(AppProtocol.PbQuery query);

    boolean send(AppProtocol.PbFileQuery q);

    /**
     * Send a query providing a callback to be notified when the resulting PbQueryResult comes in.
     * @param query the query to send
     * @param callback the callback to notify when the PbQueryResult comes in
     * @return true if query was sent, false otherwise
     */
    boolean sendTrackedQuery(AppProtocol.PbQuery query, QueryCallback callback);

}
