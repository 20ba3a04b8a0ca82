/*
 * Models one remote home on the app side: its identity, display name, master gateway, connection
 * state and last error. It also sends protobuf queries over the current protocol connection, which
 * subclasses supply through getConnection(). Connection events from the protocol layer and pairing
 * events from the event bus are mapped onto ConnectionState and ErrorState by setStateInternal,
 * which posts a HomeConnectionEvent on the global bus only when the state changes. Incoming cloud
 * messages are either shown as notifications or handed to STUN signal listeners. Notifications for
 * a home are stacked by keeping a numbered backlog in that home's own SharedPreferences file. A
 * Home registers a query handler on the shared QueryRouter when it is built, so onDestroy must be
 * called to unregister it and to shut down its user and remote-device managers.
 */
package com.raltatro.athome.center.protocol;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.HomesTable;
import com.raltatro.athome.center.event.Event;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.home.admin.RemoteDeviceManager;
import com.raltatro.athome.center.home.admin.UserManager;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.RuleGroupManager;
import com.raltatro.athome.center.model.impl.RuleGroupManagerImpl;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.center.protocol.pairing.HomePairingEvent;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.broadcast.BroadcastAdvertisementListener;
import com.raltatro.athome.lib.connect.cm.CloudMessagingReceiver;
import com.raltatro.athome.lib.connect.cm.CloudMessagingSender;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.connect.pki.PkiException;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.CloudNotificationMessage;
import com.raltatro.athome.lib.protocol.FeatureActivation;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.InetAddress;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Home {

    /**
     * One shared logger for all homes; per-home details go into the message text.
     */
    private static final Logger LOG = Logger.getInstance("Home");

    /**
     * Shared cache database, obtained once in the constructor and also handed out to collaborators
     * through getCacheDb.
     */
    private final CacheDb mDbBackend;

    /**
     * Bus event posted by setStateInternal, carrying a snapshot of the home's state and error at
     * the moment the state changed.
     */
    public static class HomeConnectionEvent implements Event {
        private final Home mHome;
        private final ConnectionState mState;
        private final ErrorState mError;
        private final ErrorType mDisconnectError;
        private final RaltatroErrorTypeException mReason;

        /**
         * Stores references as given; disconnectReason is never null when built by
         * setStateInternal, while reason may be null for OK transitions.
         */
        public HomeConnectionEvent(Home home, ConnectionState state, ErrorState error,
                ErrorType disconnectReason, RaltatroErrorTypeException reason) {
            mHome = home;
            mState = state;
            mError = error;
            mDisconnectError = disconnectReason;
            mReason = reason;
        }

        public ConnectionState state() {
            return mState;
        }

        public ErrorState error() {
            return mError;
        }

        public Home getHome() {
            return mHome;
        }

        public RaltatroErrorTypeException getReason() {
            return mReason;
        }

        public ErrorType getProtoError() {
            return mDisconnectError;
        }

        @Override
        public String toString() {
            return String.format("Connection{home:%s, state:%s}", mHome.getHomeName(), mState,
                    mError);
        }
    }

    /**
     * Coarse result of the last state transition: OK from setOkState, ERROR from the two error
     * setters.
     */
    public enum ErrorState {
        OK,
        ERROR
    }

    /**
     * Declared roughly from least to most connected, but the code never compares ordinals;
     * transitions are driven by onConnectionEvent and onHomePairingEvent.
     */
    public enum ConnectionState {
        /** no connection available */
        STATE_OUT_OF_RANGE,
        /** ready to pair again */
        STATE_UNPAIRED,
        /** a pair request is active (from the gateway side) waiting for approval */
        STATE_PAIRING_REQUEST,
        /** start to pair, maybe we must wait for push of pairing key on gateway */
        STATE_PAIRING_IN_PROGRESS,
        /** Paired, but not connected */
        STATE_PAIRED,
        /** Connect in progress */
        STATE_CONNECTING_IN_PROGRESS,
        /** Paired and connected, ready to go */
        STATE_CONNECTED;

        /**
         * States in which the home has no completed pairing; every other constant implies the home
         * was paired at some point.
         */
        public static final EnumSet<ConnectionState> SET_UNPAIRED = EnumSet.of(
                STATE_OUT_OF_RANGE,
                STATE_UNPAIRED,
                STATE_PAIRING_REQUEST,
                STATE_PAIRING_IN_PROGRESS
        );
    }

    /**
     * Combined with the home ID as tag in notify(), so each home shows at most one notification
     * and every new message replaces it.
     */
    private static final int NOTIFICATION_ID = 1535;
    private final UUID mHomeId;
    private String mName;
    private UUID mMasterGatewayId;
    /**
     * Read through needsPushIdUpdate and cleared by requestUpdatePushId; no shown code sets it to
     * true.
     */
    private boolean mNeedsPushIdUpdate;
    /**
     * Created lazily by getHomePki and then reused for every later cloud message.
     */
    private Pki mHomePki;

    protected final HomeManager.HomeManagerCallbacks mHomeManagerCallbacks;
    /**
     * Starts as STATE_UNPAIRED; subclasses may read it directly, but changes should go through
     * setOkState or the error setters so that listeners get events.
     */
    protected ConnectionState mState = ConnectionState.STATE_UNPAIRED;
    /**
     * Always written together with mState, mLastProtocolError and mLastProtocolException in
     * setStateInternal.
     */
    private ErrorState mErrorState = ErrorState.OK;
    private ErrorType mLastProtocolError = ErrorType.OK;
    private RaltatroErrorTypeException mLastProtocolException = null;
    private final Context mAppContext;

    /**
     * Memoized, so the RuleGroupManagerImpl is built on the first get() and that same instance is
     * returned from then on; the CONNECTED branch forces this creation early.
     */
    private final Supplier<RuleGroupManager> mRuleGroupManager = Suppliers.memoize(
            new Supplier<RuleGroupManager>() {
                @Override
                public RuleGroupManager get() {
                    return new RuleGroupManagerImpl(Home.this);
                }
            }
    );

    /**
     * Registered on the shared router, so it sees HOME_ATTRIBUTES queries for every home and must
     * filter by connection.
     */
    private final QueryHandler mHomeAttributeHandler = new QueryHandler() {
        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId, AppProtocol.PbQuery pbq) {
            // Compares by identity, so only queries arriving on this exact Home object's
            // connection rename it; for any other home the query is ignored.
            if (connection.getHome() == Home.this) {
                // The router registration promises the field is present, so a query without it
                // throws IllegalArgumentException here instead of renaming the home to an empty
                // value.
                Preconditions.checkArgument(pbq.hasHomeAttributes(),
                        "Check Routing, Query has no HomeAttributes");

                String name = pbq.getHomeAttributes().getName();
                setHomeNameInternal(name);
            }
            // never consumed, so other handlers still receive the query
            return false;
        }

        // File queries carry no home attributes, so they are never handled or consumed here.
        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId,
                AppProtocol.PbFileQuery pbfq) {
            return false;
        }
    };

    /**
     * List of all stun signaling listeners.
     */
    protected final StunSignalRegistry mStunSignalRegistry = new StunSignalRegistry();

    /**
     * All three collaborators are required; the home ID becomes the key for equals, hashCode, the
     * preferences file name and the notification tag.
     */
    protected Home(UUID id, Context appContext, HomeManager.HomeManagerCallbacks homeManagerCallbacks) {
        mHomeId = Preconditions.checkNotNull(id, "No HomeId");
        mHomeManagerCallbacks = Preconditions.checkNotNull(homeManagerCallbacks,
                "No HomeManagerCallbacks");
        // Only the application context is kept, so holding a Home does not pin an Activity.
        mAppContext = Preconditions.checkNotNull(appContext.getApplicationContext(),
                "No Application Context");
        mDbBackend = CacheDb.instance(appContext);
        // Both managers receive this Home while it is still being constructed; they are torn down
        // again in onDestroy.
        mRemoteDeviceManager = new RemoteDeviceManager(
                HomeManager.getInstance().getOwnUUID(appContext), this);
        mUserManager = new UserManager(this);

        // at this point we assume the connection to be OK
        mErrorState = ErrorState.OK;

        // register as callback for homes that get updated
        HomeManager.getInstance().getQueryRouter().registerForAllWithField(mHomeAttributeHandler,
                QueryRouter.Field.HOME_ATTRIBUTES);
    }

    /**
     * Must be called exactly once when the home is dropped; otherwise the router keeps
     * mHomeAttributeHandler, and with it this Home, alive.
     */
    public void onDestroy() {
        mUserManager.onDestroy();
        mRemoteDeviceManager.onDestroy();
        HomeManager.getInstance().getQueryRouter().unregister(mHomeAttributeHandler);
    }

    /**
     * Lazily builds the manager on the first call; every later call returns the same object.
     */
    public RuleGroupManager getRuleGroupManager() {
        return mRuleGroupManager.get();
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public CacheDb getCacheDb() {
        return mDbBackend;
    }

    /**
     * Ensures a row for this home exists in the homes table without blocking the caller.
     */
    protected final void ensureDb(final UUID uuid, final String defaultName) {
        // ContentValues are built on the calling thread, and only the blocking insert runs on the
        // database executor; the caller does not wait for it or see its result.
        final ContentValues cv = HomesTable.build(uuid, defaultName);
        mDbBackend.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                HomesTable.insertBlocking(mDbBackend.getDbBlocking(), cv);
            }
        });
    }

    public final UUID getHomeId() {
        return mHomeId;
    }

    public final String getHomeName() {
        return mName;
    }

    /**
     * True only while a push-ID update is pending for this home.
     */
    public boolean needsPushIdUpdate() {
        return mNeedsPushIdUpdate;
    }

    /**
     * Sends the new ID as a normal query; if nothing is connected, send() may still forward it
     * through the cloud, but only for NOTIFY-type queries.
     */
    public void requestUpdatePushId(String pushId) {
        LOG.d("requestUpdatePushId: " + pushId);

        /*
         * Send push ID to gateway.
         */
        send(Queries.updatePushId(pushId));

        /*
         * And assume push was sent. Before the next push val is checked, we'll anyway learn
         * about this home anew, so this is just to prohibit an push-ID update loop and a (small)
         * chance to deliver this update.
         */
        mNeedsPushIdUpdate = false;
    }

    protected abstract void onHomeNameChange(String name);

    public abstract void requestNameChange(String name);

    /**
     * Use this to determine if the home is in range.
     */
    public abstract boolean isInRange();

    /**
     * @return true, if the home is paired.
     */
    public abstract boolean isPaired();

    /*
     * Set name and notify about the change.
     */
    protected final void setHomeNameInternal(String name) {
        // Objects.equal treats two nulls as equal, so repeated identical names, whether from
        // advertisements, connections or queries, trigger no callbacks.
        if (!Objects.equal(mName, name)) {
            mName = name;
            onHomeNameChange(mName);
            // notify observer about internal change
            mHomeManagerCallbacks.onHomeHasUpdated(this);
        }
    }

    public void setMasterGateway(UUID id) {
        mMasterGatewayId = id;
    }
    public UUID getMasterGateway() {
        return mMasterGatewayId;
    }

    public abstract void pair();

    public abstract void unpair();

    public final void requestPairingToken() {
    }

    /**
     * Tries the live connection first; a failed or missing connection falls back to the cloud only
     * for NOTIFY queries, and every other type just returns false.
     */
    public boolean send(AppProtocol.PbQuery pbQuery) {
        ProtocolConnection connection = getConnection().getCurrentConnection();
        boolean ok = false;

        if (connection != null) {
            ok = connection.send(pbQuery);
        }

        // Example: with no current connection and a NOTIFY query, ok stays false after the first
        // block, so sendCloudMessage decides the result.
        if (!ok && pbQuery.getType().equals(AppProtocol.PbQuery.PbQueryType.NOTIFY)) {
            ok = sendCloudMessage(pbQuery);
        }

        if (!ok) {
            LOG.d("Could not send message, no connection.");
        }

        return ok;
    }

    /**
     * Wraps the serialized query in a JSON envelope addressed from this device's UUID to the home
     * and pushes it through CloudMessagingSender toward the gateway.
     */
    public boolean sendCloudMessage(AppProtocol.PbQuery pbQuery) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("sender", HomeManager.getInstance().getOwnUUID(mAppContext).toString());
            jObj.put("receiver", getHomeId());
            jObj.put("type", "protobuf");
            // The protobuf bytes are Base64-encoded so they fit in a JSON string value, matching
            // the "protobuf" type that onNotificationReceived decodes.
            jObj.put("message",android.util.Base64.encodeToString(pbQuery.toByteArray(),
                    android.util.Base64.DEFAULT));
            jObj.put("alert", null);
            // Signed or encrypted with this home's Pki; a PkiException from getHomePki or notify
            // ends up in the catch below and returns false.
            CloudMessagingSender.notify(HomeManager.getInstance().getOwnUUID(mAppContext),
                    getHomeId(), getHomePki(mAppContext), null, null,
                    jObj.toString(), "gateway");

        } catch (JSONException e) {
            LOG.e("Cannot create json object for sending notification");
            return false;
        } catch (PkiException e) {
            LOG.e("Unable to access pki");
            return false;
        }
        // True means the notify call returned without throwing, not that the gateway received the
        // message.
        return true;
    }

    /**
     * File queries have no cloud fallback, so they fail whenever there is no live connection.
     */
    public boolean send(AppProtocol.PbFileQuery pbfQuery) {
        ProtocolConnection connection = getConnection().getCurrentConnection();
        boolean ok = false;

        if (connection != null) {
            ok = connection.send(pbfQuery);
        }

        if (!ok) {
            LOG.d("Could not send message, no connection.");
        }

        return ok;
    }

    /**
     * Hands the callback to the connection for tracking; if there is no connection, only a debug
     * line is logged and no callback-side handling happens here.
     */
    public void sendTrackedQuery(AppProtocol.PbQuery pbQuery, QueryCallback queryCallback) {
        ProtocolConnection connection = getConnection().getCurrentConnection();
        boolean ok = false;

        if (connection != null) {
            ok = connection.sendTrackedQuery(pbQuery, queryCallback);
        }

        if (!ok) {
            LOG.d("Could not send message, no connection.");
        }
    }

    protected abstract HomeConnection getConnection();

    /**
     * Delegates entirely to the subclass's HomeConnection, which must therefore be non-null.
     */
    public int getCurrentConnectionId() {
        return getConnection().getCurrentConnectionId();
    }

    /**
     * Called when the local network becomes unavailable.
     */
    /*package*/void onLocalNetworkUnavailable() {
    }

    /**
     * Called, when a BroadcastAdvertisement comes in.
     *
     * @return True when connection type is changed, false if not.
     */
    /*package*/boolean onAdvertisementData(BroadcastAdvertisementListener.AdvertisementData ad) {
        // An advertisement only updates the name here and never changes the connection type, so
        // the base class always returns false.
        setHomeNameInternal(ad.homeName);
        return false;
    }

    /**
     * Clears any earlier error by resetting the error type to OK and the exception to null.
     */
    protected void setOkState(ConnectionState state) {
        setStateInternal(state, ErrorState.OK, ErrorType.OK, null);
    }

    /**
     * @deprecated use {@link #setDisconnectErrorState(ErrorType, RaltatroErrorTypeException)}
     */
    @Deprecated
    protected void setErrorState(ConnectionState state, RaltatroErrorTypeException reason) {
        setStateInternal(state, ErrorState.ERROR, ErrorType.APP_WTF, reason);
    }
    /**
     * A disconnect with an error always lands in STATE_PAIRED, because pairing survives a dropped
     * connection; the concrete error is kept for getLastProtocolError.
     */
    protected void setDisconnectErrorState(ErrorType reason, RaltatroErrorTypeException exception) {
        setStateInternal(ConnectionState.STATE_PAIRED, ErrorState.ERROR, reason, exception);
    }

    /**
     * Single place where state fields change and events are posted.
     */
    private void setStateInternal(ConnectionState state, ErrorState error, ErrorType disconnectReason, RaltatroErrorTypeException reason) {
        // Captured before mState is overwritten so that the event check below compares against the
        // old state.
        final boolean stateChanged = mState != state;
        mState = state;
        mErrorState = error;
        // A null reason throws NullPointerException here, after mState and mErrorState have
        // already been overwritten and without posting an event.
        mLastProtocolError = Preconditions.checkNotNull(disconnectReason, "disconnectReason");
        mLastProtocolException = reason;
        // Only a change of ConnectionState posts an event; for example PAIRED with OK followed by
        // PAIRED with ERROR updates the fields silently, so listeners must poll lastErrorState for
        // error-only changes.
        if (stateChanged) {
            GlobalEventBus.post(new HomeConnectionEvent(this, state, error, disconnectReason, reason));
        }
    }

    /**
     * @return Retruns the current connection state. Has to be updated with the last protocol error
     * managed.
     * @see #lastErrorState()
     */
    public ConnectionState state() {
        return mState;
    }

    /**
     * Reports NOT_CONNECTED when the HomeConnection has no current protocol connection.
     */
    public HomeConnection.ConnectionType connectionType() {
        ProtocolConnection connection = getConnection().getCurrentConnection();
        return connection != null ? connection.getType() : HomeConnection.ConnectionType.NOT_CONNECTED;
    }

    /**
     * @return The IP of the home.
     */
    public abstract String getIp();

    /**
     * @return Last error state.
     */
    public ErrorState lastErrorState() {
        return mErrorState;
    }

    public ErrorType getLastProtocolError() {
        return mLastProtocolError;
    }

    public RaltatroErrorTypeException getLastProtocolException() {
        return mLastProtocolException;
    }

    /**
     * Connect should start connecting, if possible.
     */
    /*package*/void connect() {
        getConnection().ensureConnected();
    }

    /**
     * Disconnect should do what is needed to remove correcly from network.
     */
    /*package*/void disconnect() {
        getConnection().disconnect();
    }


    /**
     * This is called when the network protocol connection status changes. In this function
     * the whole connection attempts from the higher levels can be observed.
     */
    protected void onConnectionEvent(final ProtocolConnection protocolConnection) {

        // Snapshot gives a good way to peek to state changes "en bloc".
        final ProtocolConnection.StateBundle stateSnapshot = protocolConnection.getStateSnapshot();

        // Maps the protocol snapshot to home states: CONNECTING to CONNECTING_IN_PROGRESS,
        // CONNECTED to CONNECTED, and DISCONNECTED to PAIRED with or without an error; any other
        // protocol state leaves the home unchanged.
        switch (stateSnapshot.getState()) {
            case CONNECTING:
                setOkState(ConnectionState.STATE_CONNECTING_IN_PROGRESS);
                break;

            // Name, push ID and master gateway are applied before STATE_CONNECTED is posted, so
            // listeners reacting to that event already see the updated values.
            case CONNECTED:
                // Initialized rule groups in order to have them in place for InRule updates
                // while loading.
                getRuleGroupManager();

                // internal change update
                String homeName = protocolConnection.getHomeName();
                if (homeName != null) {
                    setHomeNameInternal(homeName);
                }

                // push update required?
                String pushId = CloudMessagingReceiver.getRegId(mAppContext);
                // The connection decides whether the gateway's stored ID differs; an empty
                // registration ID is never sent, so the update stays pending until one is
                // available.
                if (protocolConnection.getNeedsPushIdUpdate(pushId)) {
                    // is pushId usable?
                    if (!TextUtils.isEmpty(pushId)) {
                        requestUpdatePushId(pushId);
                    }
                }

                // request master gateway
                UUID masterGatewayUUID = protocolConnection.getMasterGatewayUUID();
                // A missing master gateway UUID leaves the previously known gateway in place
                // rather than clearing it.
                if (masterGatewayUUID != null) {
                    setMasterGateway(masterGatewayUUID);
                }

                setOkState(ConnectionState.STATE_CONNECTED);
                break;

            case DISCONNECTED:
                // A clean disconnect falls back to PAIRED with OK; any other error type goes
                // through setDisconnectErrorState together with the snapshot's exception.
                if (stateSnapshot.getError() == ErrorType.OK) {
                    setOkState(ConnectionState.STATE_PAIRED);
                } else {
                    setDisconnectErrorState(stateSnapshot.getError(), stateSnapshot.getException());
                }
                break;

            default:
                break;

        }
    }

    /**
     * Receives pairing events from the event bus; other pairing states are ignored.
     */
    @Subscribe public void onHomePairingEvent(HomePairingEvent event) {
        // equals compares home IDs, so an event carrying a different Home instance with the same
        // ID is still accepted.
        if (equals(event.getHome())) {
            // A failed pairing request drops back to STATE_UNPAIRED with an APP_WTF error and no
            // exception.
            switch (event.getState()) {
                case REQUESTING_PAIRING:
                    setOkState(ConnectionState.STATE_PAIRING_IN_PROGRESS);
                    break;
                case REQUESTING_PAIRING_FAILED:
                    setErrorState(Home.ConnectionState.STATE_UNPAIRED, null);
                    break;
            }
        }
    }

    /**
     * May return null, if no connection is present.
     */
    public final InetAddress getInetAddress() {
        // Null when there is no current protocol connection; otherwise this is whatever address
        // the connection reports.
        ProtocolConnection protocol =  getConnection().getCurrentConnection();
        return protocol != null ? protocol.getInetAddress() : null;
    }

    @Override
    public String toString() {
        return String.format("Home{cls:%s, name:%s, id:%s (state: %s, error: %s, inRange: %b)}",
                getClass().getSimpleName(),
                getHomeName(),
                getHomeId(),
                state(), lastErrorState(),
                isInRange());
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the home ID alone, so two Home objects for the same ID are interchangeable
        // in sets and maps and when matching event bus payloads.
        return obj == this || obj instanceof Home
                && Objects.equal(getHomeId(), ((Home) obj).getHomeId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals because both depend only on the home ID.
        return getHomeId().hashCode();
    }

    public RemoteDeviceManager getRemoteDeviceManager() {
        return mRemoteDeviceManager;
    }

    private final RemoteDeviceManager mRemoteDeviceManager;

    public UserManager getUserManager() {
        return mUserManager;
    }

    private final UserManager mUserManager;

    /**
     * Shows one stacked notification per home; every call adds the new message to the backlog
     * saved in this home's preferences, so the next call can list all earlier messages.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void generateNotification(Context context, String message, int color, long time) {

        LOG.d("Home generateNotification " + message + " " + String.format("%x", color));

        // The per-home preferences file holds the backlog: a count plus text, color and time
        // entries indexed from 0.
        SharedPreferences preferences = getHomePreferences();
        // Number of messages already shown and not yet reset; 0 means a single-message
        // notification.
        int notifCount = preferences.getInt(KEY_NOTIFICATION_COUNT, 0);
        LOG.d("stored notifCount=" + notifCount);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Click and dismiss both carry the home ID, so the receiver can tell which home's
        // notification was used.
        Intent clickIntent = new Intent("com.raltatro.athome.center.notification.NotificationClick");
        clickIntent.addCategory(Intent.CATEGORY_DEFAULT);
        clickIntent.putExtra("EXTRA_HOME_ID", getHomeId());

        // Click and dismiss intents have different actions, so they stay distinct PendingIntents
        // despite sharing a request code. The request code is derived from the home ID, so each
        // home gets its own PendingIntents. FLAG_UPDATE_CURRENT refreshes the home ID extra.
        PendingIntent clickPending = PendingIntent.getBroadcast(
                context, getHomeId().hashCode(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent dismissIntent = new Intent("com.raltatro.athome.center.notification.NotificationDismiss");
        dismissIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dismissIntent.putExtra("EXTRA_HOME_ID", getHomeId());
        PendingIntent dismissPending = PendingIntent.getBroadcast(
                context, getHomeId().hashCode(), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Vibration is opt-in; sound and lights are always set, using the preference sound and the
        // message color.
        int defaults = 0;
        if (Preferences.getNotificationVibrate(context)) defaults |= Notification.DEFAULT_VIBRATE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setDefaults(defaults)
            .setContentTitle(context.getString(R.string.push_notification_title))
            .setLargeIcon(null)
            .setContentIntent(clickPending)
            .setDeleteIntent(dismissPending)
            .setSound(Preferences.getNotificationSound(context))
            .setLights(color, 1000, 1000)
            .setAutoCancel(true);

        // A time of 0, used for "display" messages, leaves the builder's default timestamp in
        // place.
        if (time > 0) builder.setWhen(time);

        // Tracks whether every stacked message shares the new message's color, which picks the
        // small icon below.
        boolean onlyOneColor = true;
        int previousColor = color;

        // Example: with 2 stored messages the title is built with 3, and the inbox lists the new
        // message first, then stored index 1, then index 0, so the newest appear on top.
        if (notifCount > 0) {
            String title = context.getString(R.string.pref_push_notification_summary_category, notifCount + 1);
            builder.setContentTitle(title);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            style.addLine(getColoredMessage(context, message, color, time));
            style.setBigContentTitle(title);
            style.setSummaryText(getHomeName());
            // Missing entries fall back to empty text, color 0 and time 0, which getColoredMessage
            // renders as plain text.
            for(int index = notifCount - 1; index >= 0 ; index--) {
                String prevMessage = preferences.getString(String.format(KEY_NOTIFICATION_TEXT_FORMAT, index), "");
                int prevColor = preferences.getInt(String.format(KEY_NOTIFICATION_COLOR_FORMAT, index), 0);
                long prevTime = preferences.getLong(String.format(KEY_NOTIFICATION_TIME_FORMAT, index), 0);
                LOG.d("stored message " + index + "=" + prevMessage + " | color=" + prevColor + " | time=" + prevTime);
                style.addLine(getColoredMessage(context, prevMessage, prevColor, prevTime));
                // Each stored color is compared with the new message's color, which never changes
                // in the loop; any mismatch switches to the multi-colored grey icon.
                if (prevColor != previousColor) onlyOneColor = false;
            }
            builder.setStyle(style);
            // From Lollipop on, the white cutout icon is tinted through setColor; before that, the
            // tint has to come from a pre-colored drawable picked by
            // getNotificationIconResIdForColor.
            if (onlyOneColor) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Note: On Android L and above, color and smallicon are decorelated.
                    // We thus set the color_points icon here, as it only contains cutouts and no colors, so
                    // its really white.
                    builder.setColor(previousColor);
                    builder.setSmallIcon(R.drawable.color_points_white_24);
                } else {
                    // On Android K and below, we need to set the right resource as small_icon, as the
                    // colouration of the icon is actually taken from it.
                    builder.setSmallIcon(getNotificationIconResIdForColor(context.getResources(), previousColor));
                }
            } else {
                builder.setSmallIcon(R.drawable.color_points_multi_grey_24);
            }
            builder.setContentText(getHomeName());
        } else {
            builder.setContentTitle(getHomeName());
            builder.setContentText(message);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Note: On Android L and above, color and smallicon are decorelated.
                // We thus set the color_points icon here, as it only contains cutouts and no colors, so
                // its really white.
                builder.setColor(color);
                builder.setSmallIcon(R.drawable.color_points_white_24);
            } else {
                // On Android K and below, we need to set the right resource as small_icon, as the
                // colouration of the icon is actually taken from it.
                builder.setSmallIcon(getNotificationIconResIdForColor(context.getResources(), color));
            }
        }

        // The new message is stored at the old count as its index; for example, with count 2 it is
        // written to slot 2 and the count becomes 3.
        notifCount++;
        preferences.edit()
            .putInt(KEY_NOTIFICATION_COUNT, notifCount)
            .putString(String.format(KEY_NOTIFICATION_TEXT_FORMAT, notifCount - 1), message)
            .putInt(String.format(KEY_NOTIFICATION_COLOR_FORMAT, notifCount - 1), color)
            .putLong(String.format(KEY_NOTIFICATION_TIME_FORMAT, notifCount - 1), time)
            .apply();

        // High priority asks the system to show the notification prominently; the check repeats
        // the method's target API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // The home-ID tag together with the fixed ID makes this replace the previous notification
        // for the same home instead of adding a new one.
        mNotificationManager.notify(getHomeId().toString(), NOTIFICATION_ID, builder.build());
    }

    /**
     * One private preferences file per home, named after its ID, so the backlogs of different
     * homes never mix.
     */
    public SharedPreferences getHomePreferences() {
        return mAppContext.getSharedPreferences(getHomeId().toString(), 0);
    }

    /**
     * The format keys take the backlog index, so message i is stored under the text, color and
     * time keys with the number i.
     */
    private static final String KEY_NOTIFICATION_COUNT = "notif_count";
    private static final String KEY_NOTIFICATION_TEXT_FORMAT = "notif_text_%d";
    private static final String KEY_NOTIFICATION_COLOR_FORMAT = "notif_color_%d";
    private static final String KEY_NOTIFICATION_TIME_FORMAT = "notif_time_%d";

    /** This function returns the correct icon resource id for the passed color.
     *
     * @param resources The resources to fetch the colors from
     * @param color The color for which to return the corresponding drawable id
     * @return The id corresponding to color
     */
    static int getNotificationIconResIdForColor(Resources resources, int color) {
        // The color must match one of the login palette colors exactly, alpha included; any other
        // value, 0 among them, falls through to the grey icon.
        int iconResId;

        if (color == resources.getColor(R.color.login_blue)) {
            iconResId = R.drawable.color_points_blue_24;
        } else if (color == resources.getColor(R.color.login_red)) {
            iconResId = R.drawable.color_points_red_24;
        } else if (color == resources.getColor(R.color.login_black)) {
            iconResId = R.drawable.color_points_black_24;
        } else if (color == resources.getColor(R.color.login_green)) {
            iconResId = R.drawable.color_points_green_24;
        } else if (color == resources.getColor(R.color.login_yellow)) {
            iconResId = R.drawable.color_points_yellow_24;
        } else if (color == resources.getColor(R.color.login_white)) {
            iconResId = R.drawable.color_points_white_24;
        } else {
            iconResId = R.drawable.color_points_grey_24;
        }
        return iconResId;
    }

    /**
     * Colors 0 and login white are rendered as plain text with no timestamp; any other color gets
     * an optional timestamp prefix and a font tag carrying the color as a decimal integer.
     */
    private static Spanned getColoredMessage(Context context, String message, int color, long time) {
        if (color == 0 || color == context.getResources().getColor(R.color.login_white)) {
            return new SpannedString(message);
        } else {
            String timeStamp = "";
            // The timestamp is added only for a positive time, so stored entries with time 0
            // appear without a date.
            if (time > 0) timeStamp = DateFormatUtils.formatDate(new Date(time), context) + " - ";
            return Html.fromHtml(timeStamp + "<font color='" + color + "'>" + message + "</font>");
        }
    }

    /**
     * Resets the backlog so the next notification starts single again; it removes the text entries
     * for indices below the old count and sets the count to 0.
     */
    public void resetDisplayedNotifications() {
        SharedPreferences preferences = getHomePreferences();
        int notifCount = preferences.getInt(KEY_NOTIFICATION_COUNT, 0);
        SharedPreferences.Editor editor = preferences.edit();
        // The literal prefix matches KEY_NOTIFICATION_TEXT_FORMAT, so each removed key is the one
        // generateNotification wrote.
        for (int i = 0; i < notifCount ; i++) {
            editor.remove("notif_text_" + i);
        }
        // With the count at 0, generateNotification ignores any leftover indexed entries and
        // overwrites them as new messages arrive.
        editor.putInt(KEY_NOTIFICATION_COUNT, 0);
        editor.apply();
    }

    /**
     * Dispatches on the cloud message type: plain text for display, JSON for STUN signaling, and
     * Base64 protobuf for rich notifications; unknown types are only logged.
     */
    public void onNotificationReceived(String type, String message) {
        LOG.d("onNotificationReceived: " + message);
        // Display messages use color 0 and time 0, so they appear uncolored and keep the builder's
        // default timestamp.
        if("display".equals(type)) {
            generateNotification(mAppContext, message, 0, 0);
        } else if ("stun_signaling".equals(type)) {
            mStunSignalRegistry.notify(message);
        } else if ("protobuf".equals(type)) {
            // The decode result is parsed as a PbCloudNotificationMessage; bytes that are not a
            // valid message end in the catch below and show nothing.
            byte[] decoder = org.spongycastle.util.encoders.Base64.decode(message);
            try {
                CloudNotificationMessage.PbCloudNotificationMessage msg = CloudNotificationMessage.PbCloudNotificationMessage.parseFrom(decoder);
                // A message without text shows nothing; color and time are taken from the message,
                // with time staying 0 when absent.
                if (msg.hasMessage()) {
                    long time = 0;
                    if (msg.hasTime()) time = msg.getTime();
                    generateNotification(mAppContext, msg.getMessage(), msg.getColor(), time);
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.e("Invalid cloud message.");
            }
        } else {
            LOG.e("Unsupported GCM type.");
        }
    }

    /**
     * Built on the first call and cached; if the constructor throws PkiException, the field stays
     * null and the next call tries again.
     */
    public Pki getHomePki(Context context) throws PkiException {
        if (mHomePki == null) {
            mHomePki = new Pki(context, null, mHomeId, null);
        }
        return mHomePki;
    }

    /**
     * Returns false when the subclass has no HomeConnection; otherwise the connection decides.
     */
    public boolean isFeatureActivated(FeatureActivation fa) {
        HomeConnection hc = getConnection();
        return hc != null ? hc.isFeatureActivated(fa) : false;
    }

    /**
     * Internal STUN signal registry helper.
     */
    protected class StunSignalRegistry {
        /**
         * Guarded by synchronizing on the list itself for every read and write.
         */
        private final List<StunSignalListener> mListener = Lists.newArrayList();

        /**
         * Registering the same listener twice has no effect, so a listener is never called twice
         * for one message.
         */
        public void registerListener(StunSignalListener listener) {
            synchronized (mListener) {
                if (!mListener.contains(listener))
                    mListener.add(listener);
            }
        }

        public void unregisterListener(StunSignalListener listener) {
            synchronized (mListener) {
                mListener.remove(listener);
            }
        }

        /**
         * Parses the message once, then offers it to the listeners in registration order until one
         * of them consumes it.
         */
        protected void notify(String message) {
            try {
                StunSignal ss = new StunSignal(message);

                // The list is copied under the lock and iterated outside it, so a listener can
                // register or unregister during its callback without a
                // ConcurrentModificationException.
                StunSignalListener[] list;
                synchronized (mListener) {
                    list = new StunSignalListener[mListener.size()];
                    mListener.toArray(list);
                }

                boolean consumed = false;
                // The first listener returning true stops delivery; later listeners never see that
                // signal.
                for (StunSignalListener sl : list) {
                    consumed = sl.onStunSignaling(ss);
                    if (consumed)
                        break;
                }

                // An unconsumed signal is logged and then dropped.
                if (!consumed)
                    LOG.d("STUN: no listener for message! : " + message);

            } catch (RaltatroErrorTypeException e) {
                LOG.e("STUN, bad GCM Message", e);
            }
        }
    }


    /**
     * All listener that care about STUN signals need to implement this interface.
     */
    protected interface StunSignalListener {
        boolean onStunSignaling(StunSignal signal);
    }

    /**
     * Parsed form of a STUN signaling message: a required SDP string plus optional session and
     * update numbers.
     */
    public static class StunSignal {
        private final String mSdp;
        private final int mSessionId;
        private final int mUpdateId;
        private final String mMessage;

        /**
         * Default for a missing "seq" or "update_id" field, so an explicit value of 0 cannot be
         * told apart from no sequence.
         */
        private static final int NO_SEQUENCE = 0;

        /**
         * Throws a GATEWAY_PROTOCOL_BAD_DATA error when the text is not a JSON object or has no
         * "sdp" field; the raw text is stored first, before validation.
         */
        public StunSignal(String message) throws RaltatroErrorTypeException {
            mMessage = message;

            JSONObject req = null;
            try {
                req = new JSONObject(message);
            } catch (JSONException e) {
                throw new RaltatroErrorTypeException("no JSON data", ErrorType.GATEWAY_PROTOCOL_BAD_DATA, e);
            }
            // Missing sdp is rejected, but an empty string is accepted.
            String sdp = req.optString("sdp", null);
            if (sdp == null)
                throw new RaltatroErrorTypeException("Not sdp in message", ErrorType.GATEWAY_PROTOCOL_BAD_DATA);

            // Example: {"sdp":"x","seq":5} gives session 5 and update 0, and hasNoSequence is
            // false; without "seq", hasNoSequence is true.
            mSessionId = req.optInt("seq", NO_SEQUENCE);
            mUpdateId = req.optInt("update_id", NO_SEQUENCE);
            mSdp = sdp;
        }

        /**
         * @return SDP message coming from cloud device.
         */
        public String getSdp() {
            return mSdp;
        }

        /**
         * @return true, when this message has no valid sessionId.
         */
        public boolean hasNoSequence () {
            return mSessionId == NO_SEQUENCE;
        }

        public int getSessionId() {
            return mSessionId;
        }
        public int getUpdateId() {
            return mUpdateId;
        }
        public String getRawMessage() {
            return mMessage;
        }
    }

    /**
     * Carries the same fields as HomeConnectionEvent.
     */
    public static class HomeStateEvent implements Event {
        private final Home mHome;
        private final ConnectionState mState;
        private final ErrorState mError;
        private final ErrorType mDisconnectError;
        private final RaltatroErrorTypeException mReason;

        public HomeStateEvent(Home home, ConnectionState state, ErrorState error,
                ErrorType disconnectReason, RaltatroErrorTypeException reason) {
            mHome = home;
            mState = state;
            mError = error;
            mDisconnectError = disconnectReason;
            mReason = reason;
        }

        public ConnectionState state() {
            return mState;
        }

        public ErrorState error() {
            return mError;
        }

        public Home getHome() {
            return mHome;
        }

        public RaltatroErrorTypeException getReason() {
            return mReason;
        }

        public ErrorType getProtoError() {
            return mDisconnectError;
        }

        @Override
        public String toString() {
            return String.format("Connection{home:%s, state:%s}",
                    mHome.getHomeName(), mState, mError);
        }

    }
}
