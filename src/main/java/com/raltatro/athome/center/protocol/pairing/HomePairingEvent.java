package com.raltatro.athome.center.protocol.pairing;

import android.content.Context;

import com.raltatro.athome.center.event.Event;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.RemoteHome;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Event that is posted by the HomePairingManager.
 * You can access the info by either listening to the {@link com.raltatro.athome.center.event.GlobalEventBus}
 * or by asking the manager for the last event of a tag.
 *
 */
public class HomePairingEvent implements Event {

    /**
     * The current state of this event i.e. what is this event about.
     */
    public static enum State {
        /**
         * Pairing request failed because it is an invalid home.
         */
        FAILED_INVALID_HOME,
        REQUESTING_TOKEN,
        REQUESTING_PAIRING,
        REQUESTING_PAIRING_FAILED,
        REQUESTING_PAIRING_SUCCESS,
        /**
         * Success, the home is now paired.
         */
        PAIRED,
    }

    private final State mState;
    private final RemoteHome mHome;
    private final PairingContext mPairingContext;

    /**
     * The home comes from the context, so it is null when pairing with a token, because that
     * context carries no home.
     */
    HomePairingEvent(State state, PairingContext pairingContext) {
        mState = Preconditions.checkNotNull(state, "pairingContext");
        mPairingContext = Preconditions.checkNotNull(pairingContext, "pairingContext");
        mHome = pairingContext.home;
    }

    /**
     * Lets the caller supply the home directly, such as the home created after a successful
     * pairing; it may be null.
     */
    HomePairingEvent(State state, RemoteHome home, PairingContext pairingContext) {
        mState = Preconditions.checkNotNull(state, "pairingContext");
        mPairingContext = Preconditions.checkNotNull(pairingContext, "pairingContext");
        mHome = home;
    }

    public Home getHome() {
        return mHome;
    }

    public Context getAppContext() {
        return mPairingContext.appContext;
    }

    public State getState() {
        return mState;
    }

    /**
     * The non-null reason for the current state, APP_WTF if no reason is set.
     */
    public ErrorType getReason() {
        // Read from the shared, mutable context at call time, so the result can reflect a reason
        // set after this event was posted.
        return Objects.firstNonNull(mPairingContext.reason, ErrorType.APP_WTF);
    }

    /**
     * The exception behind the current reason, may be null.
     */
    public RaltatroErrorTypeException getReasonThrowable() {
        return mPairingContext.reasonThrowable;
    }

    /**
     * Events with a null tag are not kept by the manager's last-event map.
     */
    public Object getTag() {
        return mPairingContext.userTag;
    }

    /**
     * Package private access.
     */
    PairingContext getPairingContext() {
        return mPairingContext;
    }

}
