package com.raltatro.athome.center.protocol;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.raltatro.athome.center.AppState;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.home.admin.HomeDatabaseManager;
import com.raltatro.athome.center.protocol.Home.ConnectionState;
import com.raltatro.athome.center.protocol.Home.ErrorState;
import com.raltatro.athome.center.protocol.Home.HomeConnectionEvent;
import com.raltatro.athome.center.protocol.Home.HomeStateEvent;
import com.raltatro.athome.center.protocol.NetworkState.GCMReconnectEvent;
import com.raltatro.athome.center.protocol.NetworkState.NetworkDisconnectEvent;
import com.raltatro.athome.center.protocol.NetworkState.NetworkStateEvent;
import com.raltatro.athome.center.protocol.pairing.HomePairingManager;
import com.raltatro.athome.center.utils.CallbackHelper;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.center.utils.UUIDUtils;
import com.raltatro.athome.lib.broadcast.BroadcastAdvertisementListener;
import com.raltatro.athome.lib.connect.cm.CloudMessagingNotificationListener;
import com.raltatro.athome.lib.connect.cm.CloudMessagingReceiver;
import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.connect.pki.Pki;
import com.raltatro.athome.lib.connect.pki.PkiException;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.error.ErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;
import com.raltatro.athome.lib.utils.NamedThreadFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * HomeManager
 * <ul>
 * <li>class to handle Home connections
 * <li>(MessageHandler) to receive queries on connection and route them to the selected Home
 * <li>keeps a reference to the selected Home
 * <li>manages a list of available Homes (Homes connectable on local network)
 * <li>holds the reference to the Local Gateway Home
 * </ul>
 */
public class HomeManager implements CloudMessagingNotificationListener {
    private static final Logger LOG = Logger.getInstance("HomeManager");

    public enum WaitingFor {
        GATEWAY_START(R.string.waiting_for_gateway),
        /**
         * -1 is not a string resource id, so callers must check it before resolving the message.
         */
        LOAD_DATABASE(-1);

        final int mWaitingMessageResId;

        WaitingFor(int waitingMessageResId) {
            mWaitingMessageResId = waitingMessageResId;
        }

        public int getWaitingMessageResId() {
            return mWaitingMessageResId;
        }
    }

    public static final String CLIENT_NAME = "HAcenter-Android";
    private static final String PREF_SELECTED_HOME = "pref_selected_home";
    private static final String PREF_PREV_SELECTED_HOME = "pref_prev_selected_home";
    private static final String PREF_OWN_UUID = "pref_own_uuid";
    private static final HomeManager INSTANCE = new HomeManager();
    /**
     * This is used with retainAll so that init handler updates never drop the database flag.
     */
    private static final EnumSet<WaitingFor> WAIT_FOR_DB = EnumSet.of(WaitingFor.LOAD_DATABASE);
    private static boolean sHasLocalGateway = false;
    private static boolean sHasLocalGatewayIsSet = false;

    private final Map<UUID, Home> mHomes = Maps.newHashMap();
    private final QueryRouter mQueryRouter = new QueryRouter();

    private final ExecutorService mBackgroundThreadPool =
            Executors.newCachedThreadPool(new NamedThreadFactory("HomeManager"));
    private final AtomicReference<UUID> mOwnUUID = new AtomicReference<UUID>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Home mSelectedHome; // just a reference if this Home is in mHomes
    private final CallbackHelper<HomeListListener> mListListenerManager = new CallbackHelper<HomeListListener>(mHandler) {
        @Override
        public void call(HomeListListener cb) {
            cb.onHomeListUpdated(getAvailableHomes());
        }
    };
    private final CallbackHelper<HomeSelectedListener> mSelectedListenerManager = new CallbackHelper<HomeSelectedListener>(mHandler) {
        @Override
        public void call(HomeSelectedListener cb) {
            cb.onHomeSelected(getSelectedHome());
        }
    };

    /**
     * The manager starts out waiting for the database. isReady() is true only once the set is
     * empty.
     */
    private final EnumSet<WaitingFor> mWaitingFor = EnumSet.of(WaitingFor.LOAD_DATABASE);
    private BroadcastListener mBroadcastListener;
    private InitHandler mInitHandler;

    /**
     * This returns the live set rather than a copy, so changes made by callers alter the readiness
     * state.
     */
    public EnumSet<WaitingFor> getReadyState() {
        return mWaitingFor;
    }

    public boolean isReady() {
        return mWaitingFor.isEmpty();
    }

    public EnumSet<WaitingFor> getWaitingFor() {
        return mWaitingFor;
    }

    private boolean isDatabaseLoaded() {
        return mWaitingFor.contains(WaitingFor.LOAD_DATABASE);
    }
    /**
     * This returns true only for the call that actually removes the flag. Later calls return
     * false, so the database-loaded branch in updateHomesFromAHomes fires at most once per flag.
     */
    private boolean onDatabaseLoaded() {
        return mWaitingFor.remove(WaitingFor.LOAD_DATABASE);
    }

    private boolean hasHome(UUID homeId) {
        return mHomes.containsKey(homeId);
    }

    public Home getHome(UUID homeId) {
        return mHomes.get(homeId);
    }

    /**
     * Removes home from the list.
     * @return true if the home was in the list.
     */
    private boolean removeHome(Home home) {
        if (mHomes.remove(home.getHomeId()) != null) {
            mListListenerManager.notifyAllListeners();
            return true;
        }
        return false;
    }

    /**
     * Adds home.
     * @param home Home to be added. Must NOT already be in the list
     * (i.e. a home with same UUID MUST not be already in the list!)
     */
    private void addHome(Home home) {
        // A duplicate UUID raises IllegalArgumentException. Existing homes are updated through
        // RemoteHome.onHomeLoaded instead.
        final Home old = mHomes.put(home.getHomeId(), home);
        Preconditions.checkArgument(old == null, "Do not overwrite existing home, update it");
        mListListenerManager.notifyAllListeners();
    }

    /**
     * The home leaves the map first, and the selection is cleared before the background task
     * starts. Nothing happens if the home was not in the map.
     */
    public void removeHome(Context appContext, Home home) {
        if (removeHome(home)) {
            if (mSelectedHome == home) {
                setSelectedHome(null, appContext);
            }
            // Database delete and reload run in the background.
            new UnpairAndRemoveHomeTask(appContext, home).executeOnExecutor(mBackgroundThreadPool);
        }
    }

    public boolean isConnected() {
        return mSelectedHome != null &&
                mSelectedHome.state() == ConnectionState.STATE_CONNECTED;
    }

    /**
     * Reports are sent only when the last gateway check found no local gateway. A failure label
     * looks like "<protoError> | <short exception>". It ends in " | " when the home has no last
     * protocol exception.
     */
    private void googleAnalyticsReport(HomeConnectionEvent event) {
        if (!sHasLocalGateway) {
            if (event.state() == ConnectionState.STATE_CONNECTED) {
                // Report connection success to Google Analytics with connection type (local or remote)
                final String label;
                if (event.getHome().isInRange()) {
                    label = "Local";
                } else {
                    label = "Remote";
                }
                HAGoogleAnalytics.reportEvent( "Connection", "OK", label );
                LOG.d("reporting HAGoogleAnalytics.ACTION_CONNECTION_SUCCESS " + label);
            } else if(event.state() == ConnectionState.STATE_PAIRED && event.error() == ErrorState.ERROR){
                // In case of FAILED connection, we send the protocol error and the last protocol exception if any.
                RaltatroErrorTypeException lastProtocolException = event.getHome().getLastProtocolException();
                final String protoError;
                if (lastProtocolException != null){
                    protoError = lastProtocolException.toShortString();
                } else {
                    protoError = "";
                }
                final String label = event.getProtoError().toString() + " | " + protoError;
                HAGoogleAnalytics.reportEvent( "Connection", "KO", label );
                LOG.d("reporting HAGoogleAnalytics.ACTION_CONNECTION_FAILED | " + label);
            }
        }
    }

    /**
     * Connects the selected Home.
     */
    private void connect() {
        // This is a no-op while the app is in the background, so every caller that reconnects
        // depends on foreground state.
        if (mSelectedHome != null && AppState.getInstance().isForeGround()) {
            mSelectedHome.connect();
        }
    }

    /**
     * Drops the connection but remembers "selected" Home.
     */
    private void disconnect() {
        LOG.d("disconnect()");
        if (mSelectedHome != null) {
            mSelectedHome.disconnect();
            LOG.d("disconnect() -> done");
        }
    }

    public static HomeManager getInstance() {
        return INSTANCE;
    }

    /**
     * The id is created lazily. It is read from preferences, and a new random UUID is generated
     * when the stored string is missing or does not parse. Later calls return the in-memory value
     * without touching preferences.
     */
    public UUID getOwnUUID(Context context) {
        UUID own = mOwnUUID.get();
        if (own == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String uuidStr = prefs.getString(PREF_OWN_UUID, null);
            if (uuidStr != null) {
                own = UUIDUtils.uuidFromString(uuidStr);
            }
            if (own != null) {
                // we found own UUID in settings, store it in mem
                mOwnUUID.set(own);
            } else {
                // no UUID, generate one
                own = UUID.randomUUID();
                // Only the thread that wins the compare-and-set writes its UUID to preferences. A
                // thread that loses discards its random UUID and returns the winner's, so every
                // caller in this process gets the same id.
                if(mOwnUUID.compareAndSet(null, own)) {
                    // First thread that succeeds at writing UUID stores it in prefs.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PREF_OWN_UUID, UUIDUtils.stringFromUUID(own,null));
                    editor.apply();
                } else {
                    // Some other thread managed to set its UUID: use this one.
                    own = mOwnUUID.get();
                }
            }
        }
        return own;
    }

    @SuppressWarnings("unused")
    private HomeManager() {
        // listen for notifications
        CloudMessagingReceiver.registerListener(this);
    }

    /**
     * Selects the desired Home.
     * If it is already selected, it is connected again.
     * The preference for the new Home is updated (or deletes preference if set to null).
     * If it is a new Home, the previous selected is disconnected.
     * The desired Home is connected.
     * If currently selected Home is set to null, its connection is dropped.
     * @param home Home to select or null (or current) to reconnect current one.
     * @param appContext independent context to save Home in preferences.
     */
    public void setSelectedHome(Home home, Context appContext) {
        Preconditions.checkNotNull(appContext, "Context must not be null");
        Preconditions.checkArgument(home == null || home.isPaired(), "Home must be paired or null:"+home);
        setSelectedHomeInternal(home);
        storeHomePreference(home == null ? null : home.getHomeId(), appContext);
    }

    /**
     * Retries the connect of the selected Home.
     */
    public void reconnectSelectedHome() {
        connect();
    }

    /**
     * Deselects the current home and removes the selected home preference.
     * The home is kept in the database.
     */
    public void deselectHome() {
        Home currentHome = getSelectedHome();
        if(currentHome != null) {
            setSelectedHome(null, currentHome.getAppContext());
        }
    }

    /**
     * If the home is already selected, it is connected again; otherwise the previous home
     * is disconnected and the new one is connected.
     * Post HomeEvent.
     * Note: see mNetworkListener.onGCMReconnect
     * @param desiredHome New home to select or null to disconnect.
     */
    private void setSelectedHomeInternal(Home desiredHome) {
        // Selecting the home that is already selected only reconnects it; listeners are not
        // notified. A change of selection disconnects the old home and posts its PAIRED/CANCEL
        // state while mSelectedHome still points at it.
        if (desiredHome == mSelectedHome) {
            reconnectSelectedHome();
        } else {

            // This is true whenever a non-null home is being selected.
            boolean wasConnected = desiredHome != null;
            boolean wasSelected = mSelectedHome != null;

            if (wasSelected) {
                disconnect();
                // Previous home is deselected -> emit a NORMAL home state event
                GlobalEventBus.post(new HomeStateEvent(mSelectedHome, ConnectionState.STATE_PAIRED, ErrorState.OK, ErrorType.OK, ProtocolConnection.CANCEL_EXCEPTION));
            }
            mSelectedHome = desiredHome;
            if (wasConnected && AppState.getInstance().isForeGround()) {
                connect();
            }
            mSelectedListenerManager.notifyAllListeners();
        }
    }

    /**
     * @return selected Home
     */
    public Home getSelectedHome() {
        return mSelectedHome;
    }

    /**
     * @return UUID string without '-' e.g.: <code>5638ab48bcd544f1ba8cb4b48b780309</code>
     */
    public String getSelectedHomeIndentifier() {

        // This returns null when nothing is selected. Removing the 4 hyphens from the 36-character
        // UUID string leaves the 32 hex digits sized for the buffer.
        if(mSelectedHome == null) {
            return null;
        }
        final UUID homeUUID = mSelectedHome.getHomeId();

        final String[] lsUUID = homeUUID.toString().split("-");
        StringBuffer buf = new StringBuffer(32);
        for(String s :  lsUUID) {
            buf.append(s);
        }
        final String shortUUID = buf.toString();
        return shortUUID;
    }

    private void startSearchingLanHomes(Context appContext) {
        // always hold Application context to prevent holding onto Activity context.
        Context queryContext = Preconditions.checkNotNull(appContext.getApplicationContext(), "No Application context");
        if (mBroadcastListener == null) {
            mBroadcastListener = new BroadcastListener(queryContext);
        }
        BroadcastAdvertisementListener.startListening(queryContext, mBroadcastListener);
    }

    private void stopSearchingLanHomes(Context appContext) {
        BroadcastAdvertisementListener.stopListening(appContext);
    }

    private class BroadcastListener implements BroadcastAdvertisementListener.BroadcastAdvertisementHandler {
        private final Context mAppContext;

        public BroadcastListener(Context appContext) {
            mAppContext = appContext;
        }

        @Override
        public void onBroadcastAdvertisementReceived(BroadcastAdvertisementListener.AdvertisementData addr) {
            if (addr != null && addr.isValid) {
                // Only handle broadcast advertisements when connected to local network
                if (!NetworkState.INSTANCE.isConnectedLocalNet()) {
                    LOG.d("Home in range but NOT CONNECTED LOCALLY! name:%s id:%s addr:%s",
                            addr.homeName, addr.homeId, addr.inetAddress.getHostAddress());
                } else {
                    final UUID homeId = addr.homeId;
                    // A known home triggers list updates and reselection only when
                    // onAdvertisementData reports a change, which keeps repeated advertisements
                    // cheap.
                    if (hasHome(homeId)) {
                        // Found Home already in range,
                        // Tell Home that it's in range. It might need to do some stuff (reconnect)
                        if (getHome(homeId).onAdvertisementData(addr)) {
                            LOG.e("Known Home in range: " + getHome(homeId).toString());
                            mListListenerManager.notifyAllListeners();
                            selectPreferenceHome(mAppContext);
                        }
                    }
                    else {
                        LOG.d("New Home in range! name:%s id:%s addr:%s",
                                addr.homeName, homeId, addr.inetAddress.getHostAddress());
                        addHome( new RemoteHome(mAppContext, addr, mCallbacks) );
                        mListListenerManager.notifyAllListeners();
                        selectPreferenceHome(mAppContext);
                    }
                }
            }
        }
    }

    /**
     * Checks home preferences and connects the selected Home.
     * If no Home is set in prefs and Gateway application is installed on this device,
     * then the Home User Interface (Gateway local UI on tablet) is chosen.
     * @param context Used to check preferences. Activity context is ok (needs implicitly Application context).
     */
    private void selectPreferenceHome(Context context) {
        // The selection changes only if the preferred id is already in mHomes; otherwise the
        // current selection is kept. If the preferred home is already selected, this reconnects
        // it.
        final UUID homeId = loadHomePreference(context);

        if (hasHome(homeId)) {
            Home homeFromPrefs = getHome(homeId);
            setSelectedHomeInternal( homeFromPrefs );
        }
    }

    /**
     * This returns a copy, so listeners can keep the list while mHomes changes.
     */
    public List<Home> getAvailableHomes() {
        return new ArrayList<Home>(mHomes.values());
    }

    public void addHomeListListener(HomeListListener listener) {
        mListListenerManager.addListener(listener);
    }
    public void removeHomeListListener(HomeListListener listener) {
        mListListenerManager.removeListener(listener);
    }

    public void addHomeSelectedListener(HomeSelectedListener listener) {
        mSelectedListenerManager.addListener(listener);
    }
    public void removeHomeSelectedListener(HomeSelectedListener listener) {
        mSelectedListenerManager.removeListener(listener);
    }

    public static interface HomeListListener {
        void onHomeListUpdated(List<Home> homeList);
    }

    public static interface HomeSelectedListener {
        void onHomeSelected(Home home);
    }

    /**
     * Call with result from pairing a new Home.
     * @param appContext
     * @param paired remotely paired AHome
     * @return Home that was paired or null if AHome.getUUID() returned null.
     */
    public Home onAHomePaired(Context appContext, AHome paired) {
        if (updateHomeFromAHome(appContext, paired)) {
            selectPreferenceHome(appContext);
            mListListenerManager.notifyAllListeners();
        }
        // With a null UUID this looks up a null key, which is never inserted, so it returns null.
        return getHome(paired.getUUID());
    }

    /**
     * Updates existing Home or creates <code>new RemoteHome</code> and adds to list.
     * @param appContext
     * @param paired
     * @return true if something was updated or a new Home was added.
     */
    private boolean updateHomeFromAHome(Context appContext, AHome paired) {
        boolean updatedOrLoaded = false;
        final UUID homeId = paired.getUUID();
        // An AHome without a UUID is skipped and counts as no change.
        if (homeId == null) {
            LOG.e("Homes loaded home (%s) with NULL homeId", paired); // bailout. no home should have null uuid.
        } else {
            Home home = getHome(homeId);
            if (home == null) {
                home = new RemoteHome(appContext, paired, mCallbacks);
                addHome(home);
                updatedOrLoaded = true;
            } else {
                // A non-remote home with the same id, such as the local gateway home, makes this
                // throw.
                Preconditions.checkArgument( home instanceof RemoteHome, "Loaded home is not remote home!?");
                updatedOrLoaded = ((RemoteHome) home).onHomeLoaded(paired);
            }
        }
        return updatedOrLoaded;
    }

    private void updateHomesFromAHomes(Context appContext, Collection<AHome> pairedHomes) {
        LOG.d("Homes loaded %d paired home(s).", pairedHomes.size());
        boolean updatedOrLoaded = false;
        for (AHome paired : pairedHomes) {
            updatedOrLoaded |= updateHomeFromAHome(appContext, paired);
        }
        // The || short-circuits. When some home was updated or added, onDatabaseLoaded() is not
        // called and LOAD_DATABASE stays in mWaitingFor. ReloadDatabaseTask removes the flag
        // itself afterwards for this reason.
        if (updatedOrLoaded || onDatabaseLoaded()) {
            // Some home was updated or added and/or home list is loaded/updated
            selectPreferenceHome(appContext);
            mListListenerManager.notifyAllListeners();
        }
    }

    public QueryRouter getQueryRouter() {
        return mQueryRouter;
    }

    /**
     * Only a positive lookup is cached. While the gateway package is missing, every call queries
     * the PackageManager again. sHasLocalGateway, which other methods read directly, holds the
     * result of the most recent query.
     */
    public static boolean hasLocalGateway(Context appContext) {
        if (!sHasLocalGatewayIsSet) {
            PackageManager pm = appContext.getPackageManager();
            try {
                pm.getApplicationInfo("com.raltatro.athome.gateway", 0);
                sHasLocalGateway = true;
                sHasLocalGatewayIsSet = true;
            } catch (NameNotFoundException e) {
                sHasLocalGateway = false;
                sHasLocalGatewayIsSet = false;
            }
        }
        return sHasLocalGateway;
    }

    interface InitHandler {
        void startInit(final Context appContext, UpdateCallback callback);
        interface UpdateCallback {
            void onUpdateWaitingFor(EnumSet<WaitingFor> waitingFor);
        }

        EnumSet<WaitingFor> getState();
    }

    public void onApplicationCreate(final Application application) {
        mApplication = new WeakReference<Application>(application);

        if(hasLocalGateway(application)) {
            mInitHandler = new HomeManagerInitHandlerHomeTablet();
        }
        else {
            mInitHandler = new HomeManagerInitHandlerPhone();
        }

        // The handler's pending flags are merged in before startInit. This keeps checkLoadDb and
        // checkStartUp below from seeing only LOAD_DATABASE, or an empty set, while initialisation
        // is still running.
        this.mWaitingFor.addAll(mInitHandler.getState());
        mInitHandler.startInit(application, new InitHandler.UpdateCallback() {

            // Each update replaces every flag except LOAD_DATABASE. For example, {GATEWAY_START,
            // LOAD_DATABASE} followed by an update with an empty set leaves {LOAD_DATABASE}, which
            // lets checkLoadDb start the load.
            @Override
            public void onUpdateWaitingFor(EnumSet<WaitingFor> newWaitState) {
                // Keep only the database flag from the previous waiting state.
                mWaitingFor.retainAll(WAIT_FOR_DB);
                mWaitingFor.addAll(newWaitState);
                checkLoadDb(application);
                checkStartUp(application);
            }
        });

        // The network listener is registered here rather than in the constructor, so network
        // events are ignored until the application is created.
        GlobalEventBus.register(mNetworkListener);

        AppState.getInstance().addForegroundStateListener(new AppState.ForegroundStateListener() {
            @Override
            public void onForegroundState(Application application, boolean foreground) {
                // Using application context these methods handle only background <-> ForeGround transitions.
                if (foreground) {
                    checkStartUp(application);
                } else {
                    if (!hasLocalGateway(application)) {
                        disconnect();
                    }
                    stopSearchingLanHomes(application);
                }
            }
        });

        // load paired homes without waiting for the app to be in foreground
        checkLoadDb(application);

        // start up now if nothing else is awaited
        checkStartUp(application);
    }

    /**
     * Loads database if only the database is still awaited.
     * @param application
     */
    private void checkLoadDb(Context application) {
        // RemoteHome needs to load from db, start up is postponed until finished.
        if (mWaitingFor.size() == 1 && mWaitingFor.contains(WaitingFor.LOAD_DATABASE)) {
            new ReloadDatabaseTask(application).executeOnExecutor(mBackgroundThreadPool);
        }
    }

    private WeakReference<Application> mApplication;

    /**
     * Starts up once nothing is awaited any more.
     * Start up is postponed while the init handler or the database loading is still pending.
     * @param application
     */
    private void checkStartUp(Context application) {
        // Start up runs only when mWaitingFor is empty. It can run again on every foreground
        // transition, so each step here must tolerate repeats: the listener is reused and the
        // local home is added only once.
        if(isReady()) {
            startSearchingLanHomes(application);
            // Local Gateway
            if (hasLocalGateway(application)) {
                // The local home is added before selectPreferenceHome. When no home is stored in
                // preferences, loadHomePreference falls back to DeviceLocalHome.HOME_ID, which
                // only resolves once that home is in mHomes.
                if (!hasHome(DeviceLocalHome.HOME_ID)) {
                    Home localHome = new DeviceLocalHome(application, mCallbacks);
                    addHome(localHome);
                }
            }
            selectPreferenceHome(application);
            connect();
        }
    }

    /**
     * The database load runs on the pool. The results are applied in onPostExecute, on the main
     * thread, where mHomes is changed.
     */
    private class ReloadDatabaseTask extends AsyncTask<Void, Void, Set<AHome>> {
        private final Context mAppContext;

        public ReloadDatabaseTask(Context appContext) {
            mAppContext = appContext;
        }

        @Override
        protected Set<AHome> doInBackground(Void... params) {
            HomeDatabaseManager vdbm = HomeDatabaseManager.getInstance();
            return vdbm.loadAll( mAppContext );
        } // end doInBackground

        @Override
        protected void onPostExecute(Set<AHome> result) {
            updateHomesFromAHomes(mAppContext, result);
            // This is removed explicitly because updateHomesFromAHomes skips onDatabaseLoaded()
            // whenever a home was updated.
            mWaitingFor.remove(WaitingFor.LOAD_DATABASE);
            checkStartUp(mAppContext);
        }
    }

    private class UnpairAndRemoveHomeTask extends AsyncTask<Void, Void, Set<AHome>> {
        private final Context mAppContext;
        private final Home mHome;

        public UnpairAndRemoveHomeTask(Context appContext, Home home) {
            mAppContext = appContext;
            mHome = home;
        }

        /**
         * Unpairing runs on the main thread before the background work. The home is destroyed only
         * after the database delete and reload have finished.
         */
        @Override
        protected void onPreExecute() {
            mHome.unpair();
        }

        @Override
        protected Set<AHome> doInBackground(Void... params) {
            HomeDatabaseManager vdbm = HomeDatabaseManager.getInstance();
            // The delete is keyed only by home id. The reload afterwards refreshes the remaining
            // paired homes.
            vdbm.delete(mAppContext, new AHome(mHome.getHomeId(), null));
            Set<AHome> pairedHomes = vdbm.loadAll( mAppContext );
            return pairedHomes;
        } // end doInBackground

        @Override
        protected void onPostExecute(Set<AHome> result) {
            mHome.onDestroy();
            updateHomesFromAHomes(mAppContext, result);
        }

    }

    public void pairOverLocalNetwork(Home home, String name, Context context, Object cookie) {
        LOG.d("pairOverLocalNetwork: "+name);
        HomePairingManager.getInstance().pairOverLocalNetwork(home, name, context, cookie, CloudMessagingReceiver.getRegId(context));
    }

    public void pairWithToken(String token, String name, Context appContext, Object cookie) {
        LOG.d("pairWithToken");
        HomePairingManager.getInstance().pairWithToken(token, name, appContext, cookie, CloudMessagingReceiver.getRegId(appContext.getApplicationContext()));
    }

    /**
     * An empty or null id clears only PREF_SELECTED_HOME. PREF_PREV_SELECTED_HOME keeps the last
     * real selection so restoreDeselectedHome can bring it back.
     */
    private static void storeHomePreference(UUID homeUuid, Context appContext) {
        LOG.d("Storing id: %s", homeUuid);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final String homeId = UUIDUtils.stringFromUUID(homeUuid, null);

        final Editor editor = prefs.edit();
        if (TextUtils.isEmpty(homeId)) {
            editor.remove(PREF_SELECTED_HOME);
        } else {
            editor.putString(PREF_SELECTED_HOME, homeId);
            editor.putString(PREF_PREV_SELECTED_HOME, homeId);
        }
        editor.apply();
    }

    @SuppressWarnings("deprecation") // getDefaultSharedPreferences
    private static UUID loadHomePreference(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String homeIdString = prefs.getString(PREF_SELECTED_HOME, null);
        UUID homeId = UUIDUtils.uuidFromString(homeIdString);
        if (homeId == null && hasLocalGateway(context)) {
            homeId = DeviceLocalHome.HOME_ID;
        }
        return homeId;
    }

    /**
     * This acts only while no selected home is stored. selectPreferenceHome runs even when there
     * is no previous id, and may then pick the local gateway home.
     */
    public void restoreDeselectedHome(Context appContext) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final String homeIdString = prefs.getString(PREF_SELECTED_HOME, null);
        final UUID selectedHomeId = UUIDUtils.uuidFromString(homeIdString);
        if (selectedHomeId == null) {
            final String previousHomeIdString = prefs.getString(PREF_PREV_SELECTED_HOME, null);
            final UUID previousHomeId = UUIDUtils.uuidFromString(previousHomeIdString);
            if (previousHomeId != null) {
                // Store the previously selected home again in prefs.
                storeHomePreference(previousHomeId, appContext);
            }
            selectPreferenceHome(appContext);
        }
    }

    /**
     * Field initializers run in textual order. This class's fields copy mMessageHandler and
     * mRemoteHomeListener when mCallbacks is built. mCallbacks is declared after both of them, so
     * they are already set. If mCallbacks moved above either one, the copied field would stay null
     * for good.
     */
    public class HomeManagerCallbacks {

        public final MessageHandler queryHandler = mMessageHandler;
        public final RemoteHome.DirectAvailabilityListener remoteHomeListener = mRemoteHomeListener;
        public final ExecutorService threadPool = HomeManager.this.mBackgroundThreadPool;

        public void onHomeHasUpdated(Home home) {
            mListListenerManager.notifyAllListeners();
        }
    }

    private final RemoteHome.DirectAvailabilityListener mRemoteHomeListener = new RemoteHome.DirectAvailabilityListener() {
        @Override
        public void onUnavailable(RemoteHome home) {
            // Paired homes stay listed even when they are not reachable on the LAN. Unpaired ones
            // are destroyed only if they were still in the map.
            if (!home.isPaired()) {
                // Unpaired home no longer advertised: drop it from the list of available homes.
                LOG.d("Home gone, no Broadcast: "+home);
                if (removeHome(home)) {
                    home.onDestroy();
                }
            } else {
                LOG.d("Home no longer available for LAN connection: "+home);
            }
            mListListenerManager.notifyAllListeners();
        }
    };

    /**
     * This registers itself while the singleton is being constructed. It forwards connection
     * events only for the selected home, as HomeStateEvent.
     */
    private final Object mEventBusListener = new Object() {

        {
            GlobalEventBus.register(this); // listen to our own events
        }

        @Subscribe
        public void onHomeConnectionEvent(HomeConnectionEvent event) {
            if (event.getHome() == mSelectedHome) {
                LOG.d("Forwarding HomeConnectionEvent for "+event.getHome().getHomeName()+" state: "+event.state());
                GlobalEventBus.post(new HomeStateEvent(event.getHome(), event.state(), event.error(), event.getProtoError(), event.getReason()));
                googleAnalyticsReport(event);
            } else {
                LOG.d("NOT Forwarding HomeConnectionEvent for "+event.getHome().getHomeName()+" state: "+event.state());
            }
        }
        @Subscribe
        public void onHomeStateEvent(HomeStateEvent event) {
            android.util.Log.d("HomeManager", "HomeStateEvent: "+event.getHome().getHomeName()+" state: "+event.state());
            // This only applies on a device with the gateway installed, as cached by
            // hasLocalGateway. When the gateway closes the connection, GATEWAY_START is added back
            // to the handler's state and init is restarted. isReady() stays false until the
            // callback clears the flag.
            if(sHasLocalGateway) {
                if(event.getProtoError() == ErrorType.GATEWAY_CONNECT_CLOSED_BY_GATEWAY) {
                    Application application = mApplication.get();
                    if(application != null) {
                        // This changes the handler's own state set. Later calls to getState()
                        // therefore include GATEWAY_START.
                        mInitHandler.getState().add(WaitingFor.GATEWAY_START);
                        mWaitingFor.addAll(mInitHandler.getState());
                        mInitHandler.startInit(application, new InitHandler.UpdateCallback() {

                            @Override
                            public void onUpdateWaitingFor(EnumSet<WaitingFor> newWaitState) {
                                // Keep only the database flag from the previous waiting state.
                                mWaitingFor.retainAll(WAIT_FOR_DB);
                                mWaitingFor.addAll(newWaitState);
                                checkLoadDb(application);
                                checkStartUp(application);
                            }
                        });
                    }
                }
            }

            mListListenerManager.notifyAllListeners();
        }
    };

    private final Object mNetworkListener = new Object() {

        @Subscribe
        public void onNetworkState(NetworkStateEvent event) {
            if (event.isConnected() && AppState.getInstance().isForeGround()) {
                LOG.d("Trying to reconnect - network available again.");
                connect();
            }
        }

        @Subscribe
        public void onNetworkDisconnect(NetworkDisconnectEvent event) {
            // The loop iterates over a copy, so it stays valid if a home's reaction changes
            // mHomes.
            Collection<Home> homesToUpdate = new ArrayList<Home>(mHomes.values());
            LOG.d("Will invalidate %d homes", homesToUpdate.size());
            for (Home homeToUpdate : homesToUpdate) {
                LOG.d("Invalidating home "+homeToUpdate.getHomeName());
                homeToUpdate.onLocalNetworkUnavailable();
            }
            disconnect();
        }

        @Subscribe
        public void onGCMReconnect(GCMReconnectEvent event) {
            // restart only a connection that is still in progress
            if (mSelectedHome != null && mSelectedHome.state() == ConnectionState.STATE_CONNECTING_IN_PROGRESS){
                mSelectedHome.disconnect();
                mSelectedHome.connect();
            }
        }
    };

    private final MessageHandler mMessageHandler = new MessageHandler() {
        @Override
        public boolean handleQuery(HomeConnection connection, int id, AppProtocol.PbMessage msg) {
            // file queries
            if (msg.hasFileQuery()) {
                if (mSelectedHome == connection.getHome()) {
                    mQueryRouter.routeQuery(connection, id, msg.getFileQuery());
                } else {
                    LOG.d("Dropping message for non-selected home %s", connection.getHome().getHomeName());
                }
            }
            // do all other remote procedure calls
            if (msg.hasQuery()) {
                if (mSelectedHome == connection.getHome()) {
                    mQueryRouter.routeQuery(connection, id, msg.getQuery());
                } else {
                    LOG.d("Dropping message for non-selected home %s", connection.getHome().getHomeName());
                }
            }
            return true;
        }
    };

    /**
     * Keep this declaration below mRemoteHomeListener and mMessageHandler, because
     * HomeManagerCallbacks copies them at construction. Homes created later receive this single
     * shared instance.
     */
    private final HomeManagerCallbacks mCallbacks = new HomeManagerCallbacks();

    @Override
    public void onNotificationReceived(UUID hubID, String type, String data) {
        // A null or unknown hub id is ignored.
        if(hubID != null){
            Home h = mHomes.get(hubID);

            if(h != null) {
                h.onNotificationReceived(type, data);
            }
        }
    }

    @Override
    public void onNotificationReceived(UUID hubID, String token) {

        LOG.d("onNotificationReceived token");

        Home destinationHome = HomeManager.getInstance().getHome(hubID);
        if (destinationHome == null) {
            LOG.d("This device is not paired with this home: "+hubID);
        } else {
            UUID cloudRelayId = destinationHome.getRemoteDeviceManager().getOwn().getUUID();

            Pki hisPki;
            try {
                hisPki = destinationHome.getHomePki(destinationHome.getAppContext());
                CloudMessagingReceiver.requestLongMessage(cloudRelayId, hubID, hisPki, token);
            } catch (PkiException e) {
                LOG.e("Cannot load key material for home %s, long message not requested: %s", hubID, e);
                e.printStackTrace();
            }
        }
    }
}
