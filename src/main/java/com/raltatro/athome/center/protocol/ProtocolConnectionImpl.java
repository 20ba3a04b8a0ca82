/*
 * Turns a raw gateway connection into a protocol session that moves through its states only
 * forward, by State ordinal. connect() starts the ConnectionWorker. When the raw link reports full
 * connection, a tracked hello query is sent, and its reply checks versions and stores the
 * gateway's details. Until the state reaches CONNECTED, outgoing messages wait in mSendBuffer and
 * incoming ones wait in mReceiveBuffer; the hello callback flushes both in that order. Each state
 * change clears the cached snapshot and schedules a listener notification on the UI thread
 * handler.
 */
package com.raltatro.athome.center.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.impl.QueryTracker;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.center.utils.ScheduleOnceHelper;
import com.raltatro.athome.center.utils.UUIDUtils;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.keepalive.KeepAliveManager;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFeatureActivation;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHello;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.FeatureActivation;
import com.raltatro.athome.lib.utils.UiThread;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.raltatro.athome.lib.error.ErrorType.GATEWAY_CONNECT_ERROR;
import static com.raltatro.athome.lib.error.ErrorType.GATEWAY_PROTOCOL_APP_VERSION_TOO_OLD;
import static com.raltatro.athome.lib.error.ErrorType.GATEWAY_PROTOCOL_NOT_ALLOWED;
import static com.raltatro.athome.lib.error.ErrorType.GATEWAY_PROTOCOL_NOT_PAIRED;
import static com.raltatro.athome.lib.error.ErrorType.GATEWAY_WTF;

public class ProtocolConnectionImpl implements ProtocolConnection, RawConnection.RawConnectionListener {
    private static final Logger LOG = Logger.getInstance("ProtocolConnection");

    /**
     * Maps a quit message's status to an exception and returns null for null or non-quit messages.
     * A numeric error code that ErrorType knows takes priority. An unknown number becomes
     * GATEWAY_WTF with the number in the text, for example "Error: 4711; msg". Without a number,
     * the PbErrorCode enum is mapped instead.
     */
    public static final RawConnection.MessageChecker MESSAGE_CHECKER = new RawConnection.MessageChecker() {
        @Override
        public RaltatroErrorTypeException checkMessage(AppProtocol.PbMessage message) {
            RaltatroErrorTypeException result = null;
            if (message != null && message.hasQuit()) {
                final AppProtocol.PbStatus status = message.getStatus();
                final AppProtocol.PbErrorCode errorCode = status.getErrorCode();
                final String errorMessage = status.getErrorMessage();

                if (status.hasErrorNumber()) {
                    final int errorNumber = status.getErrorNumber();
                    ErrorType type = ErrorType.fromCode(errorNumber, null);
                    if (type != null) {
                        // we understood the number
                        if (status.hasErrorMessage()) {
                            result = new RaltatroErrorTypeException(errorMessage, type);
                        } else {
                            result = new RaltatroErrorTypeException(type);
                        }
                    } else {
                        type = GATEWAY_WTF;
                        if (status.hasErrorMessage()) {
                            result = new RaltatroErrorTypeException("Error: " + errorNumber + "; " + errorMessage, type);
                        } else {
                            result = new RaltatroErrorTypeException("Error: " + errorNumber, type);
                        }
                    }
                } else {
                    ErrorType type;
                    switch (status.getErrorCode()) {
                        case NOT_PAIRED:
                            type = GATEWAY_PROTOCOL_NOT_PAIRED;
                            break;
                        case UNAUTHORIZED:
                            type = GATEWAY_PROTOCOL_NOT_ALLOWED;
                            break;
                        case ERROR:
                            // no dedicated error code for a bad version, look at the error message
                            if ("version too old".equals(errorMessage)) {
                                type = GATEWAY_PROTOCOL_APP_VERSION_TOO_OLD;
                            } else {
                                type = GATEWAY_CONNECT_ERROR;
                            }
                            break;
                        case INTERNAL_ERROR:
                            type = GATEWAY_WTF;
                            break;
                        default:
                            type = GATEWAY_CONNECT_ERROR;
                            break;
                    }

                    result = new RaltatroErrorTypeException("ErrorCode: " + errorCode + " msg: " + errorMessage, type);

                }
            }
            return result;
        }
    };

    private final ProtocolConnectionListener mListener;
    private final ConnectionWorker mConnectionWorker;

    // buffer of messages that need to be sent after the connect hello
    private List<AppProtocol.PbMessage> mSendBuffer = Lists.newArrayList();
    /**
     * Messages that arrive before CONNECTED; they are handed to the listener once the hello reply
     * has been accepted.
     */
    private List<AppProtocol.PbMessage> mReceiveBuffer = Lists.newArrayList();

    private State mState = State.NOT_STARTED;
    private ErrorType mError = ErrorType.OK;
    private RaltatroErrorTypeException mException;

    // gateway info
    private String mHomeName;
    /**
     * The fields below are filled from the hello reply, and the getters that read them require at
     * least CONNECTED.
     */
    private boolean mNeedsPushIdUpdate;
    private boolean mHasKnownPushId;
    private String mKnownPushId;
    private List<FeatureActivation> mFeaturesActivated = new ArrayList<>();
    private UUID mMasterGatewayUUID;

    private final QueryTracker mQueryTracker = new QueryTracker();
    private InetAddress mAddress;

    /**
     * Strictly greater ordinal, so repeating the current state or going back is rejected. For
     * example, a second connect() cannot restart the worker.
     */
    private boolean isValidStateChange(State newState) {
        return newState.ordinal() > mState.ordinal();
    }

    private boolean isStateAtLeast(State state) {
        return mState.ordinal() >= state.ordinal();
    }

    /** returns whether the new state was accepted or was invalid */
    private boolean setStateIfPossible(State state) {
        if (isValidStateChange(state)) {
            setStateChecked(state);
            return true;
        } else {
            return false;
        }
    }

    private void setStateChecked(State newState) {
        Preconditions.checkArgument(isValidStateChange(newState));
        // Clearing the cached bundle makes the next getStateSnapshot build one from the new state.
        mState = newState;
        mCurrentStateBundle = null;
        if (newState == State.DISCONNECTED) {
            // Tracked queries are handed to the tracker's reset when the session ends.
            mQueryTracker.onConnectionReset();
        }
        mStateNotifier.schedule();
    }

    // returns a cached bundle
    private StateBundle mCurrentStateBundle;
    @Override
    public StateBundle getStateSnapshot() {
        // The bundle is rebuilt lazily, and the same instance is returned until the next state
        // change.
        if (mCurrentStateBundle == null) {
            mCurrentStateBundle = new StateBundle(mState, mError, mException);
        }
        return mCurrentStateBundle;
    }

    @Override
    public boolean isValid() {
        // Both this session's state and the underlying worker must report valid.
        return mState.isValid() && mConnectionWorker.isValid();
    }

    @Override
    public boolean send(PbMessage message) {
        return sendOrBufferMessage(message);
    }

    @Override
    public boolean send(final PbQuery query) {
        // Plain queries go through the same buffering as messages, so before CONNECTED they are
        // queued rather than sent.
        return sendOrBufferMessage(addMessageHeader(wrapQuery(query)));
    }

    @Override
    public boolean send(final AppProtocol.PbFileQuery query) {
        return sendOrBufferMessage(addMessageHeader(wrapQuery(query)));
    }

    @Override
    public boolean sendTrackedQuery(PbQuery query, QueryCallback callback) {
        // The callback is registered before the message is queued or sent, so a reply cannot
        // arrive untracked.
        mQueryTracker.trackQuery(query, callback);
        return sendOrBufferMessage(addMessageHeader(wrapQuery(query)));
    }

    /**
     * Bypasses the send buffer, which is needed for the hello because the state is still
     * CONNECTING at that point.
     */
    private boolean sendTrackedQueryNow(PbQuery query, QueryCallback callback) {
        mQueryTracker.trackQuery(query, callback);
        return sendNow(addMessageHeader(wrapQuery(query)));
    }

    // _really_ immediately
    private boolean sendNow(PbMessage message) {
        return mConnectionWorker.send(message);
    }

    private AppProtocol.PbMessage.Builder wrapQuery(final AppProtocol.PbFileQuery query) {
        return AppProtocol.PbMessage.newBuilder().setFileQuery(query);
    }

    private PbMessage.Builder wrapQuery(final AppProtocol.PbQuery query) {
        return AppProtocol.PbMessage.newBuilder().setQuery(query);
    }

    private PbMessage addMessageHeader(final AppProtocol.PbMessage.Builder pbMessage) {
        return pbMessage.build();
    }

    @Override
    public Home getHome() {
        return mConnectionWorker.getHome();
    }

    @Override
    public void connect() {
        // Nothing happens on an invalid worker or if the state has already moved past CONNECTING.
        // Otherwise the worker is started with this object as listener, the UI-thread message
        // handler, and the quit checker.
        if (mConnectionWorker.isValid()) {
            if (setStateIfPossible(State.CONNECTING)) {
                mConnectionWorker.start(this, mMessageHandler, MESSAGE_CHECKER);
            }
        }
    }

    /** clean up and inform the listener, returns true if we're ok to continue */
    private boolean abortWithException(ErrorType type) {
        return abortWithException(type, null);
    }

    /**
     * Stores the exception's type as the error only if the state can still move to DISCONNECTED;
     * an earlier error is kept otherwise. Always returns true.
     */
    private boolean abortWithException(RaltatroErrorTypeException exception) {
        mConnectionWorker.cancel();

        if (setStateIfPossible(State.DISCONNECTED)) {
            mError = exception.getType();
            mException = exception;
        }

        return true;
    }


    private boolean abortWithException(ErrorType type, String dbgMessage) {
        mConnectionWorker.cancel();

        if (setStateIfPossible(State.DISCONNECTED)) {
            mError = type;
            // With no debug text, the exception carries only the error type.
            if (!TextUtils.isEmpty(dbgMessage)) {
                mException = new RaltatroErrorTypeException(dbgMessage, type);
            } else {
                mException = new RaltatroErrorTypeException(mError);
            }
        }

        return true;
    }

    private void handleConnectionInit() {
        // Sends the hello query and switches to connected mode if the query succeeded.
        {   // hello query

            // The hello carries this device's own UUID as the id, read from HomeManager.
            String srcId = HomeManager.getInstance().getOwnUUID(getAppContext()).toString();
            final PbQuery hello = Queries.hello("HAcenter-Android", srcId);
            final QueryCallback callback = new QueryCallback() {

                @Override
                public boolean onQueryResult(final PbQuery request, final PbQuery reply, final PbMessage entireReply) {
                    boolean result;

                    // The gateway may answer the hello with a quit message, for example when the
                    // device is not paired.
                    if (entireReply.hasQuit()) {
                        result = handleDisconnectedByGateway(entireReply);
                    } else if (!reply.hasHello()) {
                        result = abortWithException(ErrorType.GATEWAY_PROTOCOL_BAD_DATA);
                    } else {


                        final PbHello pbHello = reply.getHello();
                        final String client = pbHello.getClient();
                        final String gwVersion = pbHello.getVersion();
                        final String gwRequires = pbHello.getMinVersion();
                        // The name is null when the gateway leaves it out, whereas the push id
                        // fields use the protobuf defaults.
                        mHomeName = pbHello.hasName() ? pbHello.getName() : null;
                        mNeedsPushIdUpdate = pbHello.getNeedsPushId();
                        mHasKnownPushId = pbHello.hasKnownPushId();
                        mKnownPushId = pbHello.getKnownPushId();
                        mMasterGatewayUUID = UUIDUtils.uuidFromString(pbHello.getId());
                        // Get Features Activation
                        if (pbHello.getFeatureCount() > 0) {
                            List<PbFeatureActivation> pbfaList = pbHello.getFeatureList();
                            for (PbFeatureActivation pbfa : pbfaList) {
                                FeatureActivation fa = FeatureActivation
                                        .fromPbFeatureActivation(pbfa, FeatureActivation.FA_UNKNOWN);
                                // Features that cannot be mapped come back as FA_UNKNOWN and are
                                // dropped, so isFeatureActivated only sees recognised ones.
                                if (fa != FeatureActivation.FA_UNKNOWN) {
                                    mFeaturesActivated.add(fa);
                                }
                            }
                        }
                        LOG.d("Connected to c:[%s] v:[%s] mv:[%s] n:[%s]", client, gwVersion, gwRequires, mHomeName);
                        // A gateway version below our minimum ends the session here, and the state
                        // never reaches CONNECTED.
                        RaltatroErrorTypeException remoteVersionCheck = Queries.checkRemoteVersion(gwVersion);
                        if (remoteVersionCheck != null) {
                            result = abortWithException(remoteVersionCheck);
                        } else {

                            mConnectionWorker.setCompatibilityLevel(gwVersion);

                            // If the session was already disconnected meanwhile, the state cannot
                            // advance and both buffers are left as they are. The callback still
                            // returns true.
                            if (setStateIfPossible(State.CONNECTED)) {
                                // Queued outgoing messages are sent first, then queued incoming
                                // ones are delivered, each in arrival order.
                                for (PbMessage msg : mSendBuffer) {
                                    sendNow(msg);
                                }
                                mSendBuffer.clear();
                                for (PbMessage msg : mReceiveBuffer) {
                                    mListener.onMessage(ProtocolConnectionImpl.this, msg);
                                }
                                mReceiveBuffer.clear();
                            }
                            result = true;
                        }
                    }

                    return result;
                }
            };
            sendTrackedQueryNow(hello, callback);
        }

        {
            // The keep-alive config goes out right after the hello, without waiting for its reply.
            KeepAliveManager keepAliveManager = mConnectionWorker.getKeepAliveManager();
            if (keepAliveManager.needsKeepAlive()) {
                LOG.d("sending KeepAliveConfig");
                sendNow(keepAliveManager.getConfigMessage());
            }
        }
    }

    @Override
    public void disconnect() {
        if (mConnectionWorker.isValid()) {
            mConnectionWorker.cancel();
        }

        // A local disconnect records OK with CANCEL_EXCEPTION, so it can be told apart from a
        // failure; if already disconnected, the earlier error stays.
        if (setStateIfPossible(State.DISCONNECTED)) {
            mError = ErrorType.OK;
            mException = CANCEL_EXCEPTION;
        }
    }

    @Override
    public void onConnectionStateChanged() {
        final RawConnection.StateSnapshot snapshotNow = mConnectionWorker.getSnapShot();

        switch (snapshotNow.state) {
            case S4_CONNECTED_FULL:
                // connection is up, send the first query
                mAddress = snapshotNow.address;
                // Only S4_CONNECTED_FULL and S6_DISCONNECTED are acted on, and other raw states
                // are ignored.
                handleConnectionInit();
                break;

            case S6_DISCONNECTED:
                handleDisconnectedExternally(snapshotNow);
                break;

            default:
                break;
        }
    }

    private void handleDisconnectedExternally(final RawConnection.StateSnapshot snapshot) {
        if (setStateIfPossible(State.DISCONNECTED)) {
            mError = snapshot.reason;
            mException = snapshot.exception;

            // When the gateway says this device is not paired, the home is removed from
            // HomeManager.
            if (mError == GATEWAY_PROTOCOL_NOT_PAIRED) {
                HomeManager.getInstance().removeHome(getAppContext(), getHome());
            }
        }
    }

    private boolean handleDisconnectedByGateway(final PbMessage message) {
        mConnectionWorker.cancel();
        if (setStateIfPossible(State.DISCONNECTED)) {
            // The message is known to be a quit, so the checker returns a non-null exception here.
            mException = MESSAGE_CHECKER.checkMessage(message);
            mError = mException.getType();

            if (mError == GATEWAY_PROTOCOL_NOT_PAIRED) {
                HomeManager.getInstance().removeHome(getAppContext(), getHome());
            }
        }
        return true;
    }

    private boolean sendOrBufferMessage(final PbMessage message) {
        boolean result = false;
        // Returns false on an invalid connection. A buffered message returns true even though it
        // has not been sent yet.
        if (isValid()) {
            if (isStateAtLeast(State.CONNECTED)) {
                result = sendNow(message);
            } else {
                mSendBuffer.add(message);
                result = true;
            }
        }

        return result;
    }

    private void propagateOrBufferMessage(final PbMessage message) {
        if (isStateAtLeast(State.CONNECTED)) {
            mListener.onMessage(this, message);
        } else {
            mReceiveBuffer.add(message);
        }
    }

    @Override
    public HomeConnection.ConnectionType getType() {
        return mConnectionWorker.getConnectionType();
    }

    @Override
    public int getConnectionId() {
        return mConnectionWorker.getConnectionId();
    }

    @Override
    public String getHomeName() {
        Preconditions.checkState(isStateAtLeast(State.CONNECTED), "Don't call when not connected yet. State is: %s", mState);
        return mHomeName;
    }

    @Override
    public UUID getMasterGatewayUUID() {
        Preconditions.checkState(isStateAtLeast(State.CONNECTED), "Don't call when not connected yet. State is: %s", mState);
        return mMasterGatewayUUID;
    }

    @Override
    public boolean getNeedsPushIdUpdate(final String regId) {
        Preconditions.checkState(isStateAtLeast(State.CONNECTED), "Don't call when not connected yet. State is: %s", mState);
        // True if the gateway asks for an update, or if it reports a known push id that is empty
        // or differs from regId. For example, with a known id of "a" and regId "b", the result is
        // true.
        return mNeedsPushIdUpdate
                || (mHasKnownPushId && (TextUtils.isEmpty(mKnownPushId) || ((!mKnownPushId.equals(regId)))));
    }

    private Context getAppContext() {
        return getHome().getAppContext();
    }

    @Override
    public boolean isFeatureActivated(FeatureActivation fa) {
        return mFeaturesActivated.contains(fa);
    }

    @Override
    public InetAddress getInetAddress() {
        return mAddress;
    }

    public ProtocolConnectionImpl(ConnectionWorker rawConnection, ProtocolConnectionListener listener) {
        mConnectionWorker = rawConnection;
        mListener = listener;
    }

    /**
     * Reports the state change to the listener from the UI thread handler rather than inside
     * setStateChecked.
     */
    private final ScheduleOnceHelper mStateNotifier = new ScheduleOnceHelper(UiThread.getHandler()) {
        @Override
        protected void executeOnce() {
            mListener.onProtocolConnectionState(ProtocolConnectionImpl.this);
        }
    };

    private final MessageHandler mMessageHandler = new QueryHandlerToUiThread() {
        @Override
        protected void handleQueryInUiThread(HomeConnection connection, int connectionId, PbMessage message) {
            // Query messages are first offered to the tracker. Only those it does not claim, along
            // with all non-query messages, go on to the quit check or delivery.
            if (!message.hasQuery() || !mQueryTracker.handleReply(message)) {
                if (message.hasQuit())
                    handleDisconnectedByGateway(message);
                else {
                    propagateOrBufferMessage(message);
                }
            }
        }
    };

}
