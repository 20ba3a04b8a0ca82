package com.raltatro.athome.center.protocol;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.util.EnumSet;

public interface RawConnection {

    boolean isValid();

    ConnectionState getState();

    ErrorType getDisconnectReason();

    RaltatroErrorTypeException getDisconnectException();

    StateSnapshot getSnapShot();

    /**
     * Implementations inspect an incoming PbMessage and report the outcome as a returned
     * RaltatroErrorTypeException.
     */
    static interface MessageChecker {

        /**
         * @param message the incoming message to be checked
         */
        RaltatroErrorTypeException checkMessage(AppProtocol.PbMessage message);
    }

    interface RawConnectionListener {
        void onConnectionStateChanged();
    }

    /**
     * This class represents a snapshot of the connection state.
     */
    static class StateSnapshot {
        public final ConnectionState state;
        public final ErrorType reason;
        public final RaltatroErrorTypeException exception;
        public final InetAddress address;
        public StateSnapshot(ConnectionState state, ErrorType reason, RaltatroErrorTypeException exception, InetAddress address) {
            this.state = state;
            this.reason = reason;
            this.exception = exception;
            this.address = address;
        }
    }

    /**
     * This enum describes the current state of the connection.
     *
     */
    enum ConnectionState {
        S0_NOT_STARTED(0),
        S1_STARTING(1),
        S2_CONNECTING(2),
        S3_CONNECTED_SOCKET(3),
        S4_CONNECTED_FULL(4),
        S5_DISCONNECTING(5),
        S6_DISCONNECTED(6);

        private final int mStepNumber;
        private ConnectionState(int num) {
            mStepNumber = num;
        }

        /**
         * Asserts that the current state transition is valid as defined
         * by {@link #transitionValidTo(ConnectionState)}
         *
         * @param other The transition to check if valid
         *
         * @throws IllegalArgumentException if the transition is not valid.
         */
        public void validateTransitionTo(ConnectionState other) {
            // Throws IllegalArgumentException naming both states when the step number does not
            // strictly increase.
            Preconditions.checkArgument(transitionValidTo(other),
                    "Invalid state transition from %s to %s", this, other);
        }

        /**
         * Sanity check the current state transition.
         * Transitions are only valid if they increment the current
         * step number. E.g. {@link #S0_NOT_STARTED} to {@link #S1_STARTING}
         * are valid transitions, while the opposite is not.
         *
         * @param other The state to transition to.
         *
         * @return true iff the transition is valid.
         */
        public boolean transitionValidTo(ConnectionState other) {
            // Any forward jump is allowed, for example S1_STARTING to S4_CONNECTED_FULL or
            // S0_NOT_STARTED to S6_DISCONNECTED. Staying in the same state or moving back is
            // rejected.
            return mStepNumber < other.mStepNumber;
        }


        public boolean isValid() {
            // False only for S5_DISCONNECTING and S6_DISCONNECTED, so a connection stops counting
            // as valid as soon as disconnecting begins.
            return VALID.contains(this);
        }

        // These states are okay for a valid connection.
        private static final EnumSet<ConnectionState> VALID =
            EnumSet.of(S0_NOT_STARTED, S1_STARTING, S2_CONNECTING,
                    S3_CONNECTED_SOCKET, S4_CONNECTED_FULL);
    }
}
