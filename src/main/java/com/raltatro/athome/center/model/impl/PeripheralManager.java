/*
 * Mirrors the state of the selected home gateway in a process-wide singleton: its peripherals,
 * groups, rules, notification accounts, user notifications, peripheral update list and RF433
 * emitter config. Incoming PbQuery messages reach it through a query handler registered with the
 * HomeManager's router. Only messages from the currently connected home are applied, through
 * updateInUiThread, which passes each present field to its handler and then requests groups,
 * accounts and rules that are not yet known. Home state events from the global event bus drive
 * connect and disconnect: a different home clears everything, while a reconnect to the same Home
 * only soft-resets the known flags, and both re-query all peripherals. Listeners register with
 * CallbackHelper instances built on a main-looper Handler, and outgoing queries go through send or
 * sendTrackedQuery, which need a connected home.
 */
package com.raltatro.athome.center.model.impl;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.constants.RuleModifiers;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.INotificationAccount;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPeripheral.Connectivity;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.IRf433ReplayFeature;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.IRuleModifierProvider;
import com.raltatro.athome.center.model.ITriggerProvider;
import com.raltatro.athome.center.model.IUserNotification;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.impl.RF433EmitterPeripheral.Rf433Brand;
import com.raltatro.athome.center.model.impl.RF433EmitterPeripheral.Rf433EmitterType;
import com.raltatro.athome.center.model.peripheralfilter.Condition0Arg;
import com.raltatro.athome.center.model.peripheralfilter.Condition1Arg;
import com.raltatro.athome.center.model.peripheralfilter.Condition2Arg;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Home.HomeStateEvent;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.CallbackHelper;
import com.raltatro.athome.center.utils.CollectionUtils;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbGroupData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbGroupElement;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotification;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotificationAccount;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralScan;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralUpdateList;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Config;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433EmitterConfig;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfyConfig;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;
import com.raltatro.athome.lib.protocol.Rf433Type;
import com.raltatro.athome.lib.protocol.RfyDeviceType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PeripheralManager {

    private static final Logger LOG = Logger.getInstance("PeripheralManager");
    /**
     * Created eagerly when the class loads, so the constructor's registrations with the event bus
     * and the HomeManager happen on first use of PeripheralManager.
     */
    private static final PeripheralManager INSTANCE = new PeripheralManager();
    /**
     * Keyed by peripheral uid. ensurePeripheral is the only place that adds entries.
     * updateRf433TypeIfChanged swaps an entry for a new instance, and clearState empties the map.
     */
    private final Map<String, IPeripheralInternal> mPeripheralMap = new HashMap<String, IPeripheralInternal>();
    /**
     * Set on connect and cleared by the first disconnect event, so the disconnect handling runs
     * once per connection even if several non-connected states arrive.
     */
    private boolean mConnected;
    /**
     * The home whose messages are accepted, compared by reference. It is not cleared on
     * disconnect, so reconnecting to the same Home object takes the cheaper invalidate path
     * instead of clearState.
     */
    private Home mConnectedHome;
    private final Map<String, NotificationAccount> mAccounts = Maps.newHashMap();
    /**
     * Fixed accounts that never come from the gateway. getAccountById checks them before
     * mAccounts, so they shadow a gateway account with the same id there.
     */
    private final Map<String, INotificationAccount> mVirtualAccounts = new ImmutableMap.Builder<String, INotificationAccount>()
            .put("cloudmessaging", ActionCloudMessaging.CLOUD_MESSAGING_ACCOUNT_NA)
            .build();
    /**
     * Holds the uids the gateway reports in its peripheral update list. It starts as an empty
     * list, and getUpdateList always hands out a copy.
     */
    private RemoteValue<List<String>> mPeripheralUpdateList = new RemoteValue<List<String>>(true, new ArrayList<String>());
    /**
     * Null until the gateway sends an emitter config. The emitter-config listener helper skips its
     * listeners while this is null.
     */
    private RemoteValue<PbRf433EmitterConfig> mRf433EmitterConfig = new RemoteValue<PbRf433EmitterConfig>(false, null);
    private RemoteBool mPeripheralKnown = new RemoteBool(true);
    private RemoteBool mGroupUiKnown = new RemoteBool(true);
    private RemoteBool mRulesKnown = new RemoteBool(true);
    private RemoteBool mAccountsKnown = new RemoteBool(true);
    /**
     * The four flags that invalidateState soft-resets on reconnect and disconnect. The update list
     * and the emitter config are not part of this reset.
     */
    private final ImmutableList<RemoteValueBase> mStateToReset = ImmutableList.<RemoteValueBase>of(mPeripheralKnown, mGroupUiKnown, mRulesKnown, mAccountsKnown);
    //use LinkedHashMap to preserve ordering in add-order
    protected final Map<String, IGroup> mGroups = new LinkedHashMap<String, IGroup>();
    /**
     * Rules keyed by their gateway id. handleRuleDataRemoval trims it through its key set view.
     */
    @SuppressLint("UseSparseArrays") private final Map<Long, Rule> mRules = new HashMap<Long, Rule>();
    private final List<IRuleModifierProvider> mRuleModifiers = ImmutableList.<IRuleModifierProvider>of(
            RuleModifiers.TIME_RANGE, RuleModifiers.WEEK_DAY, RuleModifiers.DURATION);
    /**
     * Offered ahead of peripheral providers in every provider list. findActionById searches these
     * first, so one of them wins over a peripheral provider with the same id.
     */
    private final List<IActionProvider> mVirtualActionProviders = ImmutableList.<IActionProvider>of(
            ActionProviderCloudMessaging.INSTANCE,
            ActionProviderMail.INSTANCE,
            ActionProviderTaskerRunTask.INSTANCE,
            ActionProviderRuleEnable.INSTANCE
    );
    /**
     * Built in the constructor rather than inline because two of its entries depend on AlphaMode
     * flags.
     */
    private final List<ITriggerProvider> mVirtualTriggerProviders;

    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FileTransferHandler mFileTransferHandler;
    private final FileRequestManager mFileRequestManager;

    public static PeripheralManager getInstance() {
        return INSTANCE;
    }

    /**
     * Instance field initializers, including the callback helpers and query callbacks declared
     * further down, run before this body. This means they already exist if initFromHomeManager
     * calls straight into onSelectedHomeConnected.
     */
    private PeripheralManager() {
        GlobalEventBus.register(mConnectionEventReceiver);

        // Must be created before initFromHomeManager, because a home that is already connected
        // leads to clearState or invalidateState, and both call
        // mFileRequestManager.connectionReset().
        mFileRequestManager = new FileRequestManager();
        mFileTransferHandler = new FileTransferHandler(mFileRequestManager);

        // Needs the file managers, since an already connected home resets them
        initFromHomeManager();

        // Four providers are always present, and the avatar-location and manual providers are
        // appended only when their AlphaMode flags are on. findTriggerById returns the first id
        // match in this order.
        ImmutableList.Builder<ITriggerProvider> virtualListBuilder = new ImmutableList.Builder<ITriggerProvider>();
        virtualListBuilder.add(
                TriggerProviderInterval.INSTANCE,
                TriggerProviderDateAndTime.INSTANCE,
                TriggerProviderSunriseSunset.INSTANCE,
                TriggerProviderPeripheralStatus.INSTANCE);
        if (AlphaMode.isWifiAvatarEnabled()) {
            virtualListBuilder.add(TriggerProviderAvatarLocation.INSTANCE);
        }
        if (AlphaMode.isManualTriggerEnabled()) {
            virtualListBuilder.add(TriggerProviderManual.INSTANCE);
        }
        mVirtualTriggerProviders = virtualListBuilder.build();
    }

    public FileRequestManager getFileRequestManager() {
        return mFileRequestManager;
    }

    /**
     * Fired once at the end of every updateInUiThread, and also by clearState and by the
     * disconnect handling.
     */
    private final CallbackHelper<Callback> mCallbackAny = new CallbackHelper<Callback>(mHandler) {
        @Override
        public void call(Callback cb) {
            cb.update();
        }
    };

    public static interface Callback {
        public void update();
    }

    public void addCallback(Callback callback) {
        mCallbackAny.addListener(callback);
    }

    public void removeCallback(Callback callback) {
        mCallbackAny.removeListener(callback);
    }


    private final CallbackHelper<GroupsChangedListener> mCallbackGroups = new CallbackHelper<GroupsChangedListener>(mHandler) {
        @Override
        public void call(GroupsChangedListener cb) {
            cb.onGroupsChanged();
        }
    };

    public static interface GroupsChangedListener {
        public void onGroupsChanged();
    }


    public void addGroupsChangedListener(GroupsChangedListener listener) {
        mCallbackGroups.addListener(listener);
    }

    public void removeGroupsChangedListener(GroupsChangedListener listener) {
        mCallbackGroups.removeListener(listener);
    }

    void notifyGroupsChange() {
        mCallbackGroups.notifyAllListeners();
    }

    /**
     * The counts and the validity flag are computed inside call, so each listener receives the
     * state at the moment it is invoked, not at the moment notifyAllListeners was requested.
     */
    private final CallbackHelper<PeripheralListListener> mCallbackPeripheralList = new CallbackHelper<PeripheralListListener>(mHandler) {
        @Override
        public void call(PeripheralListListener cb) {
            PeripheralManager pm = PeripheralManager.this;
            // Paired and unpaired counts each make a full pass over mPeripheralMap through
            // countPeripheralsByCondition.
            int paired = pm.countPeripheralsByCondition(PeripheralFilters.CONDITION_ISPAIRED);
            int unpaired = pm.countPeripheralsByCondition(PeripheralFilters.CONDITION_IS_UNPAIRED);
            boolean valid = pm.peripheralsListValid();
            cb.onPeripheralCountChanged(unpaired, paired, valid);
        }
    };

    public interface PeripheralListListener {
        public void onPeripheralCountChanged(int unpaired, int paired, boolean valid);
    }

    public void addPeripheralListListener(PeripheralListListener listener) {
        mCallbackPeripheralList.addListener(listener);
    }

    public void removePeripheralListListener(PeripheralListListener listener) {
        mCallbackPeripheralList.removeListener(listener);
    }


    private final CallbackHelper<ScanningStartListener> mCallbackScanningStart = new CallbackHelper<PeripheralManager.ScanningStartListener>(mHandler) {
        @Override
        public void call(ScanningStartListener cb) {
            cb.onScanningStart();
        }
    };

    public static interface ScanningStartListener {
        public void onScanningStart();
    }

    public void addScanningStartListener(ScanningStartListener listener) {
        mCallbackScanningStart.addListener(listener);
    }

    public void removeScanningStartListener(ScanningStartListener listener) {
        mCallbackScanningStart.removeListener(listener);
    }


    private final CallbackHelper<ScanningFinishListener> mCallbackScanningFinish = new CallbackHelper<PeripheralManager.ScanningFinishListener>(mHandler) {
        @Override
        public void call(ScanningFinishListener cb) {
            cb.onScanningFinish();
        }
    };

    public static interface ScanningFinishListener {
        public void onScanningFinish();
    }

    public void addScanningFinishListener(ScanningFinishListener listener) {
        mCallbackScanningFinish.addListener(listener);
    }

    public void removeScanningFinishListener(ScanningFinishListener listener) {
        mCallbackScanningFinish.removeListener(listener);
    }


    private final CallbackHelper<UpdateListListener> mCallbackUpdateList = new CallbackHelper<PeripheralManager.UpdateListListener>(mHandler) {
        @Override
        public void call(UpdateListListener cb) {
            cb.onUpdateListChanged();
        }
    };

    public static interface UpdateListListener {
        public void onUpdateListChanged();
    }

    public void addUpdateListListener(UpdateListListener listener) {
        mCallbackUpdateList.addListener(listener);
    }

    public void removeUpdateListListener(UpdateListListener listener) {
        mCallbackUpdateList.removeListener(listener);
    }


    /**
     * Reads the stored config when each listener is called. Listeners are skipped entirely if no
     * config has arrived or the config has no result field, so a config without a result notifies
     * nobody.
     */
    private final CallbackHelper<Rf433EmitterConfigListener> mCallbackRf433EmitterConfig = new CallbackHelper<PeripheralManager.Rf433EmitterConfigListener>(mHandler) {
        @Override
        public void call(Rf433EmitterConfigListener cb) {
            PbRf433EmitterConfig pbRf433EmitterConfig = PeripheralManager.this.mRf433EmitterConfig.getValue();
            if (pbRf433EmitterConfig!=null && pbRf433EmitterConfig.hasResult()) {
                // Brand and type are mapped back from protocol keys through the MAPPING tables
                // declared on RF433EmitterPeripheral.
                Rf433Brand brand = Rf433Brand.MAPPING.getByKey(pbRf433EmitterConfig.getBrand());
                Rf433EmitterType type = Rf433EmitterType.MAPPING.getByKey(pbRf433EmitterConfig.getType());
                cb.onRf433EmitterConfigChanged(brand, type, pbRf433EmitterConfig.getName(), pbRf433EmitterConfig.getResult());
            }
        }
    };

    public static interface Rf433EmitterConfigListener {
        public void onRf433EmitterConfigChanged(Rf433Brand brand, Rf433EmitterType type, String name, boolean result);
    }

    public void addRf433EmitterConfigtListener(Rf433EmitterConfigListener listener) {
        mCallbackRf433EmitterConfig.addListener(listener);
    }

    public void removeRf433EmitterConfigListener(Rf433EmitterConfigListener listener) {
        mCallbackRf433EmitterConfig.removeListener(listener);
    }


    private final CallbackHelper<RulesUpdateListener> mCallbackRules = new CallbackHelper<RulesUpdateListener>(mHandler) {
        @Override
        public void call(RulesUpdateListener cb) {
            cb.onRulesUpdate();
        }
    };

    public static interface RulesUpdateListener {
        public void onRulesUpdate();
    }

    public void addRulesUpdateListener(RulesUpdateListener listener) {
        mCallbackRules.addListener(listener);
    }

    public void removeRulesUpdateListener(RulesUpdateListener listener) {
        mCallbackRules.removeListener(listener);
    }

    void notifyRulesChange() {
        mCallbackRules.notifyAllListeners();
    }

    /**
     * This can return the last connected home even after a disconnect, because mConnectedHome is
     * only replaced on the next connect.
     */
    public Home getHome() {
        return mConnectedHome;
    }

    /**
     * Notifications accumulate for as long as the same home stays selected. Only clearState
     * empties this list, so reconnecting to the same home keeps the old entries.
     */
    private final List<IUserNotification> mUserNotifications = Lists.newArrayList();
    private final CallbackHelper<UserNotificationListener> mCallbackUserNotification = new CallbackHelper<PeripheralManager.UserNotificationListener>(mHandler) {
        @Override
        public void call(UserNotificationListener cb) {
            cb.onUserNotificationsChanged();
        }
    };

    public static interface UserNotificationListener {
        public void onUserNotificationsChanged();
    }

    public void addUserNotificationListener(UserNotificationListener listener) {
        mCallbackUserNotification.addListener(listener);
    }

    public void removeUserNotificationListener(UserNotificationListener listener) {
        mCallbackUserNotification.removeListener(listener);
    }

    /**
     * Returns a copy, so callers can iterate it while new notifications arrive.
     */
    public List<IUserNotification> getUserNotificationList() {
        return Lists.newArrayList(mUserNotifications);
    }




    /**
     * Both overloads compare the message's home with mConnectedHome by reference and drop replies
     * from a previous connection. Each returns true whether the message was applied or discarded.
     */
    private final QueryHandler mQueryHandler = new QueryHandler() {
        @Override
        public boolean handleQuery(HomeConnection connection, int connId, PbQuery query) {
            Home home = connection.getHome();
            if (home == mConnectedHome) {
                PeripheralManager.this.updateInUiThread(query);
            } else {
                LOG.e("Discarding message from old connection. Expected:%s Actual:%s", mConnectedHome, home);
            }
            return true;
        }

        @Override
        public boolean handleQuery(HomeConnection connection, int connId, PbFileQuery fileQuery) {
            Home home = connection.getHome();
            if (home == mConnectedHome) {
                mFileTransferHandler.handle(connection, fileQuery);
            } else {
                LOG.e("Discarding message from old connection. Expected:%s Actual:%s", mConnectedHome, home);
            }
            return true;
        }
    };

    /**
     * Applies one incoming query. Field handlers run in a fixed order: notifications, peripherals,
     * groups, accounts, rules. Pending group, account and rule requests are then sent, followed by
     * scan, update list and emitter config handling, and finally the catch-all callback. Because
     * the needsRequest checks run on every query, the first reply after a connect (normally the
     * all-peripherals reply) is what triggers the group, account and rule queries.
     */
    protected void updateInUiThread(PbQuery query) {
        // The home is captured once, so every peripheral created while this query is handled is
        // bound to the same Home.
        Home currentHome = mConnectedHome;
        for (PbNotification notification : query.getNotificationList()) {
            // Each valid notification fires the listeners separately. A query carrying three valid
            // notifications therefore notifies three times.
            if (UserNotification.isValidMessage(notification)) {
                mUserNotifications.add(new UserNotification(notification));
                mCallbackUserNotification.notifyAllListeners();
            }
        }
        // The handlers below run only for non-empty lists, so an empty field never marks its data
        // as known here. The tracked query callbacks take care of that.
        if (query.getPeripheralCount() > 0) {
            handlePeripheralData(query.getPeripheralList(), currentHome);
        }
        if (query.getGroupDataCount() > 0) {
            handleGroupData(query.getGroupDataList());
        }
        if (query.getNotificationAccountCount() > 0) {
            handleAccountData(query.getNotificationAccountList());
        }
        if (query.getRuleCount() > 0) {
            handleRuleData(query.getRuleList());
        }
        // The flag is marked as requested before the query goes out. mGroupQueryCallback then sets
        // it known when the reply arrives. Accounts and rules further down follow the same
        // pattern.
        if (mGroupUiKnown.needsRequest()) {
            mGroupUiKnown.setRequested();
            sendTrackedQuery(Queries.queryAllGroupData(), mGroupQueryCallback);
        }
        if (mAccountsKnown.needsRequest()) {
            mAccountsKnown.setRequested();
            sendTrackedQuery(Queries.queryAllNotificationAccounts(), mAccountsQueryCallback);
        }
        // A scan message fires exactly one of the start or finish listener sets, depending on its
        // scanning flag.
        if (query.hasPeripheralScan() && query.getPeripheralScan().getScanning()) {
            mCallbackScanningStart.notifyAllListeners();
        }
        if (query.hasPeripheralScan() && !query.getPeripheralScan().getScanning()) {
            mCallbackScanningFinish.notifyAllListeners();
        }
        if (mRulesKnown.needsRequest()) {
            mRulesKnown.setRequested();
            sendTrackedQuery(Queries.queryAllRules(), mRuleQueryCallback);
        }
        if (query.hasPeripheralUpdate()) {
            handlePeripheralUpdateList(query.getPeripheralUpdate());
        }
        if (query.hasRf433EmitterConfig()) {
            handleRf433EmitterConfig(query.getRf433EmitterConfig());
        }
        mCallbackAny.notifyAllListeners();
    }

    /**
     * Collects the uids of a complete peripheral reply and passes them to CollectionUtils.trimSet
     * together with the live key view of mPeripheralMap, so map entries can be dropped through
     * that view. It sends no notification itself; queryAllPeripherals notifies right after calling
     * it.
     */
    private void handlePeripheralDataRemoval(List<PbPeripheral> peripheralList) {
        Set<String> shouldExist = Sets.newHashSet();
        for (PbPeripheral peripheral : peripheralList) {
            shouldExist.add(peripheral.getUid());
        }
        CollectionUtils.trimSet(shouldExist, mPeripheralMap.keySet());
    }

    /**
     * Marks the peripheral list as known, then merges each reported peripheral. Entries without a
     * uid are logged and skipped. An unknown uid that carries a type is created at once. An
     * unknown uid without a type only triggers a details query, and stays unmerged until that
     * reply arrives with its type.
     */
    private void handlePeripheralData(List<PbPeripheral> peripheralList, Home currentHome) {
        mPeripheralKnown.update(true);

        for (PbPeripheral pbPeripheral : peripheralList) {
            if (!pbPeripheral.hasUid()) {
                LOG.e("Got PbPeripheral w/o uid");
                continue;
            }
            String uid = pbPeripheral.getUid();
            IPeripheralInternal peripheral = getPeripheralByUidInternal(uid);
            if (peripheral == null) {
                if (pbPeripheral.hasType()) {
                    // If we can find the type info, then we can create the new instance directly
                    Connectivity connectivity = Connectivity.MAPPING.getByKey(pbPeripheral.getConnectivity());
                    PeripheralType type = PeripheralType.getTypeByIdentifier(pbPeripheral.getType());
                    IPeripheralInternal.ConstructionParameters params = new IPeripheralInternal.ConstructionParameters(uid, connectivity, type);
                    peripheral = ensurePeripheral(params, pbPeripheral.getType(), currentHome);
                } else {
                    // If we do not have the type info, we must query the details from the gateway
                    queryPeripheralDetails(uid);
                }
            }

            if (peripheral != null) {
                boolean typeChanged = false;
                // For RF433 types the instance may be replaced with one of the new type. When that
                // happens, updateFrom is not applied this round; the replacement only inherits the
                // old status.
                if (pbPeripheral.hasType() && PeripheralType.isRf433Peripheral(pbPeripheral.getType())) {
                    typeChanged = updateRf433TypeIfChanged(pbPeripheral, currentHome);
                }
                if (!typeChanged) {
                    IPeripheral.Status oldStatus = peripheral.getStatus();
                    // List listeners are notified only when the update reports a change and the
                    // status actually differs, since the status can move a peripheral between the
                    // paired and unpaired counts.
                    if (peripheral.updateFrom(pbPeripheral)) {
                        if (oldStatus != peripheral.getStatus()) {
                            mCallbackPeripheralList.notifyAllListeners();
                        }
                    }
                    // Called for its side effect; the returned flag is not used.
                    if (peripheral.requestUpdate()) {
                        // nothing to do here
                    }
                }
            }
        }
    }

    /**
     * Idempotent by uid. An existing instance is returned untouched, whatever the parameters. A
     * new one is built by PeripheralFactory from the raw type string, stored, and announced to the
     * list listeners.
     */
    private IPeripheralInternal ensurePeripheral(IPeripheralInternal.ConstructionParameters parameters, String type, Home currentHome) {
        // Helper to force the creation of the peripheral
        // If it already exists, then it will simply return it.
        String uid = parameters.uid;
        IPeripheralInternal result = mPeripheralMap.get(uid);
        if (result == null) {
            result = PeripheralFactory.getInstance().construct(parameters, type, currentHome);
            mPeripheralMap.put(uid, result);
            mCallbackPeripheralList.notifyAllListeners();
        }
        return result;
    }

    /**
     * A non-empty uid list replaces the stored list, and an empty one resets it. The stored list
     * is then pruned of uids this manager does not know. For example, with reported uids [a, b, c]
     * and only a and c in mPeripheralMap, b is removed through the iterator before the update-list
     * listeners fire.
     */
    private void handlePeripheralUpdateList(PbPeripheralUpdateList pbList) {
        if (pbList.getUidCount() > 0) {
            List<String> allUids = new ArrayList<String>();
            for (String uid : pbList.getUidList()) {
                allUids.add(uid);
            }
            mPeripheralUpdateList.update(allUids);
        } else {
            mPeripheralUpdateList.reset();
        }
        // Check that all the updated peripherals are present in the list, remove those that are not.
        List<String> updateList = mPeripheralUpdateList.getValue();
        Iterator<String> uids = updateList.iterator();
        while (uids.hasNext()) {
            String uid = uids.next();
            if (!hasPeripheral(uid)) {
                uids.remove();
            }
        }
        mCallbackUpdateList.notifyAllListeners();
    }

    /**
     * The config is stored before notifying, because the listener helper reads it back from
     * mRf433EmitterConfig when each listener is called.
     */
    private void handleRf433EmitterConfig(PbRf433EmitterConfig pbRf433EmitterConfig) {
        mRf433EmitterConfig.update(pbRf433EmitterConfig);
        mCallbackRf433EmitterConfig.notifyAllListeners();
    }

    public interface rulesLinkedToPeripheralCb {
        public void onResult(List<IRule> rules);
    }

    /**
     * Sent untracked, so the details reply comes back through the query router and is handled by
     * handlePeripheralData, this time with its type.
     */
    private void queryPeripheralDetails(String uid) {
        PbQuery query = Queries.getPeripheralDetails(uid);
        send(query);
    }

    /**
     * Asks the gateway which rules reference the peripheral. The reply's rules carry peripheral
     * links whose rule ids are resolved against the local mRules map. Ids not known locally are
     * silently dropped, and an id listed twice adds the rule twice. The result can be empty, and a
     * null cb simply discards it.
     */
    public void queryRulesLinkedToPeripheral(String uid, final rulesLinkedToPeripheralCb cb) {
        PbQuery query = Queries.getRulesLinkedToPeripheral(uid);
        sendTrackedQuery(query, new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                List<IRule> rules = new ArrayList<IRule>();
                if (reply.getRuleCount()>0) {
                    for (PbRule rule : reply.getRuleList()) {
                        if (rule.hasPeripheralLink()) {
                            AppProtocol.PbRulePeripheralLink pbRulePeripheralLink = rule.getPeripheralLink();
                            if (pbRulePeripheralLink.getRuleIdCount() > 0) {
                                for (Long id : pbRulePeripheralLink.getRuleIdList()) {
                                    IRule irule = mRules.get(id);
                                    if (irule != null) {
                                        rules.add(irule);
                                    }
                                }
                            }
                        }
                    }

                }
                if (cb != null) cb.onResult(rules);
                return true;
            }
        });
    }

    /**
     * Only asks the gateway to start scanning. The start and finish notifications come later as
     * PbPeripheralScan fields in incoming queries.
     */
    public void requestPeripheralSearch(Connectivity connectivity) {
        PbPeripheralScan scan = PbPeripheralScan.newBuilder().setScanning(true).setConnectivity(Connectivity.MAPPING.getByValue(connectivity)).build();
        PbQuery query = Queries.newSetQuery(scan);
        send(query);
    }

    /**
     * An empty get request. The gateway's answer is applied by handlePeripheralUpdateList when it
     * arrives through the router.
     */
    public void requestUpdateList() {
        PbPeripheralUpdateList updateList = PbPeripheralUpdateList.newBuilder().build();
        PbQuery query = Queries.newGetQuery(updateList);
        send(query);
    }

    public List<String> getUpdateList() {
        return new ArrayList<String>(mPeripheralUpdateList.getValue());
    }

    /**
     * Returns silently when name or buttons is null, while type is dereferenced without a check
     * and must be non-null. Button names keep their array order. The new peripheral appears only
     * when the gateway reports it.
     */
    public void createRf433Peripheral(Rf433Type type, String name, String[] buttons) {
        if (name==null || buttons==null)
            return;
        PbRf433Config.Builder pBuilder = PbRf433Config.newBuilder();

        for (int i=0 ; i<buttons.length ; i++) {
            pBuilder.addButtonName(buttons[i]);
        }

        pBuilder.setName(name);
        pBuilder.setType(type.toPbRf433Type());

        PbQuery query = Queries.newSetQuery(pBuilder.build());
        send(query);
    }

    /**
     * Returns silently on a null name. The outcome comes back as a PbRf433EmitterConfig, which
     * handleRf433EmitterConfig stores and passes on to the emitter-config listeners.
     */
    public void rf433EmitterListen(Rf433Brand brand, Rf433EmitterType type, String name, boolean enable) {
        if (name==null)
            return;
        PbRf433EmitterConfig.Builder pBuilder = PbRf433EmitterConfig.newBuilder();

        pBuilder.setBrand(Rf433Brand.MAPPING.getByValue(brand));
        pBuilder.setType(RF433EmitterPeripheral.Rf433EmitterType.MAPPING.getByValue(type));
        pBuilder.setName(name);
        pBuilder.setListenRx(enable);

        PbQuery query = Queries.newSetQuery(pBuilder.build());
        send(query);
    }

    /**
     * Only the non-null commands are set, so any command left null is absent from the message
     * rather than empty.
     */
    public void createRfyPeripheral(RfyDeviceType type, String name, String onUp, String offDown, String prog, String myDim) {
        if (name==null)
            return;
        PbRfyConfig.Builder pBuilder = PbRfyConfig.newBuilder();

        pBuilder.setName(name);
        pBuilder.setType(type.toPbRfyDeviceType());
        if (onUp!=null)
            pBuilder.setCmdOnUp(onUp);
        if (offDown!=null)
            pBuilder.setCmdOffDown(offDown);
        if (prog!=null)
            pBuilder.setCmdProg(prog);
        if (myDim!=null)
            pBuilder.setCmdMyDim(myDim);

        PbQuery query = Queries.newSetQuery(pBuilder.build());
        send(query);
    }


    /**
     * Replaces a known peripheral with an instance of its newly reported RF433 type, but only when
     * it has no RF433 replay feature or that feature's last save has not completed. The reported
     * type must be in RF433_SET and differ from the current type. Returns true only when such a
     * replacement happens.
     */
    private boolean updateRf433TypeIfChanged(PbPeripheral pbPeripheral, Home currentHome) {
        boolean typeChanged = false;
        if (pbPeripheral.hasUid()) {
            String uid = pbPeripheral.getUid();
            IPeripheral peripheral = mPeripheralMap.get(uid);
            if (peripheral!=null) {
                IRf433ReplayFeature feature = (IRf433ReplayFeature) peripheral.getFeature(FeatureType.RF433REPLAY);
                if (feature==null || feature.getLastSaveResult() != RequestStatus.REQ_COMPLETED) {
                    if (pbPeripheral.hasType()) {
                        // If we can find the type info, then we can create the new instance directly
                        PeripheralType type = PeripheralType.getTypeByIdentifier(pbPeripheral.getType());
                        if (PeripheralType.RF433_SET.contains(type) && type!=peripheral.getType()) {
                            // The old entry is removed first because ensurePeripheral would
                            // otherwise return it unchanged. Removing it makes ensurePeripheral
                            // construct, store and announce the replacement.
                            mPeripheralMap.remove(uid);
                            Connectivity connectivity = Connectivity.RF433;
                            IPeripheralInternal.ConstructionParameters params = new IPeripheralInternal.ConstructionParameters(uid, connectivity, type);
                            IRF433Peripheral newPeripheral = (IRF433Peripheral)ensurePeripheral(params, pbPeripheral.getType(), currentHome);
                            // The cast relies on the factory returning an IRF433Peripheral for
                            // RF433_SET types. Copying the status keeps online and paired
                            // information across the type change.
                            newPeripheral.updateStatus(peripheral.getStatus());
                            typeChanged = true;
                        }
                    }
                }
            }
        }
        return typeChanged;
    }

    public boolean hasPeripheral(String uid) {
        return mPeripheralMap.containsKey(uid);
    }

    public IPeripheral getPeripheralByUid(String uid) {
        return mPeripheralMap.get(uid);
    }

    IPeripheralInternal getPeripheralByUidInternal(String uid) {
        return mPeripheralMap.get(uid);
    }

    /**
     * Reads the flag's initialized state, whereas peripheralsListValid reads its value.
     */
    public boolean isPeripheralsKnown() {
        return mPeripheralKnown.isInitialized();
    }

    public List<ManagedViewFactory> getAllPeripherals() {
        FilteredPeripheralList result = new FilteredPeripheralList(mPeripheralMap.size());
        result.addAll(mPeripheralMap.values());
        return result.getAccessoryUis();
    }

    /**
     * A read-only live view over the map values, so it reflects later additions and removals
     * rather than being a snapshot.
     */
    public Collection<IPeripheral> getPeripherals() {
        return Collections.<IPeripheral>unmodifiableCollection(mPeripheralMap.values());
    }

    /**
     * Without a connected home the query is logged and dropped; nothing is queued for later.
     */
    public void send(PbQuery query) {
        if (mConnectedHome!=null) {
            mConnectedHome.send(query);
        } else {
            LOG.e("Connection is NULL");
        }
    }

    public void send(PbFileQuery query) {
        if (mConnectedHome!=null) {
            mConnectedHome.send(query);
        } else {
            LOG.e("Connection is NULL");
        }
    }

    /**
     * Without a connected home the query is dropped without a log entry, and the callback is never
     * invoked.
     */
    public void sendTrackedQuery(PbQuery query, QueryCallback callback) {
        if (mConnectedHome!=null) {
            mConnectedHome.sendTrackedQuery(query, callback);
        }
    }

    /**
     * Keys are exact and case-sensitive. A new GroupSynced is bound to the current home, and
     * listeners are notified only when a group is actually created.
     */
    public IGroup getOrCreateGroup(String name) {
        if (!hasGroup(name)) {
            mGroups.put(name, new GroupSynced(name, mConnectedHome));
            notifyGroupsChange();
        }
        return getGroup(name);
    }

    /**
     * Skips the request when a local group matches the name ignoring case. The local map is not
     * touched; the group appears when the gateway answers with group data.
     */
    public void createGroupOnGateway(String name) {
        if (hasGroupCaseInsensitive(name))
            return;
        PbGroupData.Builder builder = PbGroupData.newBuilder().setGroup(name);
        send(Queries.newSetQuery(builder.build()));
    }

    /**
     * Changes only the local map, sends nothing to the gateway and notifies no group listeners.
     */
    public void deleteLocalGroup(IGroup group) {
        // only the local group is removed
        mGroups.remove(group.getInternalName());
    }
    
    /**
     * The local entry stays until the gateway answers with a group record carrying the remove
     * flag, which handleGroupData then applies.
     */
    public void deleteGroup(IGroup group) {
        PbGroupData.Builder builder = PbGroupData.newBuilder().setGroup(group.getInternalName()).setRemove(true);
        send(Queries.newSetQuery(builder.build()));
    }

    public boolean hasGroup(String name) {
        return mGroups.containsKey(name);
    }

    /**
     * A linear scan comparing lowercased names under the default locale.
     */
    public boolean hasGroupCaseInsensitive(String name) {
        String nameLowerCase = name.toLowerCase(Locale.getDefault());
        for (Entry<String, IGroup> entry : mGroups.entrySet()) {
            if (entry.getKey().toLowerCase(Locale.getDefault()).equals(nameLowerCase)) {
                return true;
            }
        }
        return false;
    }

    public IGroup getGroup(String name) {
        return mGroups.get(name);
    }

    /**
     * Indexes in insertion order, not in the order-sorted order of getGroups. An index outside 0
     * to getGroupCount()-1 throws IndexOutOfBoundsException.
     */
    public IGroup getGroupAt(int index) {
        return Iterables.get(mGroups.values(), index);
    }

    public int getGroupCount() {
        return mGroups.size();
    }

    /**
     * Returns a new list each call, sorted ascending by group order via GroupComparator.
     */
    public List<IGroup> getGroups() {
        List<IGroup> result = Lists.newArrayList(mGroups.values());
        //default return groups sorted
        Collections.sort(result, new GroupComparator());
        return result;
    }

    public boolean isGroupsKnown() {
        return mGroupUiKnown.isInitialized();
    }

    void putRule(Rule rule) {
        mRules.put(rule.getId(), rule);
        notifyRulesChange();
    }

    void removeRule(Rule rule) {
        mRules.remove(rule.getId());
        notifyRulesChange();
    }

    /**
     * retainAll on the key set view drops every rule whose id is missing from the reply, and
     * returns true if anything was removed. With local ids {1, 2, 3} and reply ids {1, 3}, rule 2
     * is removed and the result is true.
     */
    protected boolean handleRuleDataRemoval(List<PbRule> list) {
        Set<Long> shouldRemain = Sets.newHashSet();

        for (AppProtocol.PbRule rule : list) {
            shouldRemain.add(rule.getId());
        }
        return mRules.keySet().retainAll(shouldRemain);
    }

    /**
     * Notifies when the known flag's update reports true. Each rule in the list is then merged by
     * ensureRule, which sends its own notification.
     */
    protected void handleRuleData(List<PbRule> list) {
        if (mRulesKnown.update(true))
        {
            notifyRulesChange();
        }

        for (PbRule rule : list) {
            ensureRule(rule);
        }
    }
    
    /**
     * An empty rule or one without an id throws IllegalArgumentException. Nothing catches it here,
     * so the remaining rules and the rest of updateInUiThread are skipped. A delete flag removes
     * the rule, and a known id updates it in place. An unknown id becomes a new Rule only if it
     * carries configuration fields; a record with none, such as history for an unknown rule, is
     * logged and dropped.
     */
    private void ensureRule(PbRule pbRule) {
        int valueCount = pbRule.getAllFields().size();
        Preconditions.checkArgument(valueCount > 0, "Got empty Rule. %s", pbRule);
        Preconditions.checkArgument(pbRule.hasId(), "Rule has no id. %s", pbRule);

        Long key = pbRule.getId();

        if (pbRule.hasDelete() && pbRule.getDelete()) {
            mRules.remove(key);
            notifyRulesChange();
        } else {
            Rule known = mRules.get(key);
            if (known != null) {
                known.updatePbRule(pbRule);
                notifyRulesChange();
            } else {
                if (Rule.ruleConfigFieldCount(pbRule) > 0) {
                    Rule rule = new Rule(pbRule);
                    mRules.put(key, rule);
                    // A freshly created rule asks for its own update right after being stored.
                    rule.requestUpdate();
                    notifyRulesChange();
                } else {
                    LOG.e("Got Rule History of unknown Rule..");
                }
            }
        }
    }

    /**
     * The rule is not added to mRules. It becomes managed only once it comes back from the gateway
     * or is stored through putRule.
     */
    public IRule newEmptyRule() {
        return new Rule(PbRule.getDefaultInstance());
    }

    public Collection<IRule> getRules() {
        return getRules(null);
    }

    /**
     * Takes a snapshot copy, sorts it only when a comparator is given, and returns it
     * unmodifiable, so later rule changes do not show through.
     */
    public Collection<IRule> getRules(Comparator<IRule> sortComparator) {
        List<IRule> rules = new ArrayList<IRule>(mRules.values());
        if (sortComparator != null)
            Collections.sort(rules, sortComparator);
        return Collections.<IRule>unmodifiableCollection(rules);
    }

    public List<IRule> getUserVisibleRules() {
        return getUserVisibleRules(null);
    }

    /**
     * Same snapshot approach as getRules, minus the rules hidden from the user.
     */
    public List<IRule> getUserVisibleRules(Comparator<IRule> sortComparator) {
        List<IRule> visibleRules = new ArrayList<IRule>();
        for (IRule r: mRules.values()) {
            if (!r.isHiddenFromUser()) {
                visibleRules.add(r);
            }
        }
        if (sortComparator != null)
            Collections.sort(visibleRules, sortComparator);
        return Collections.<IRule>unmodifiableList(visibleRules);
    }

    public IRule getRuleById(long id) {
        return mRules.get(id);
    }

    public static interface NotificationAccountsListener {
        public void onNotificationAccountsChanged();
    }

    private final CallbackHelper<NotificationAccountsListener> mCallbackAccounts = new CallbackHelper<NotificationAccountsListener>(mHandler) {
        @Override
        public void call(NotificationAccountsListener cb) {
            cb.onNotificationAccountsChanged();
        }
    };

    public void addNotificationAccountsChangedListener(NotificationAccountsListener listener) {
        mCallbackAccounts.addListener(listener);
    }

    public void removeNotificationAccountsChangedListener(NotificationAccountsListener listener) {
        mCallbackAccounts.removeListener(listener);
    }

    /**
     * Builds a new list each call, with gateway accounts first and the virtual accounts after
     * them.
     */
    public Collection<INotificationAccount> getNotificationAccounts() {
        List<INotificationAccount> result = Lists.newArrayList();
        result.addAll(mAccounts.values());
        result.addAll(mVirtualAccounts.values());
        return result;
    }

    public INotificationAccount getAccountById(String id) {
        INotificationAccount result = mVirtualAccounts.get(id);
        if (result == null) {
            result = mAccounts.get(id);
        }
        return result;
    }

    /**
     * Passes the ids from a complete account reply to CollectionUtils.trimSet along with the live
     * key view of mAccounts, so stale accounts can be dropped through that view.
     */
    protected void handleAccountDataRemoval(List<PbNotificationAccount> list) {
        Set<String> existingSet = Sets.newHashSet();
        for (PbNotificationAccount pbAccount : list) {
            existingSet.add(pbAccount.getId());
        }
        CollectionUtils.trimSet(existingSet, mAccounts.keySet());
    }

    /**
     * An account without an id throws IllegalArgumentException. An account with a type is created
     * or updated, and one without a type is treated as a removal. Every entry sets change, so any
     * non-empty list notifies the account listeners, even when the removal targeted an id that was
     * not present.
     */
    protected void handleAccountData(List<PbNotificationAccount> list) {
        mAccountsKnown.update(true);

        boolean change = false;
        for (PbNotificationAccount pbAccount : list) {
            Preconditions.checkArgument(pbAccount.hasId(), "Account w/o id!? [%s]", pbAccount);

            if (pbAccount.hasType()) {
                NotificationAccount account = mAccounts.get(pbAccount.getId());
                if (account == null) {
                    account = new NotificationAccount(pbAccount);
                    mAccounts.put(pbAccount.getId(), account);
                    change = true;
                } else {
                    account.updateFrom(pbAccount);
                    change = true;
                }
            } else {
                // Remove account
                mAccounts.remove(pbAccount.getId());
                change = true;
            }
        }

        if (change) {
            mCallbackAccounts.notifyAllListeners();
        }
    }

    /**
     * Sorts ascending by order despite the swapped local names. For lhs order 2 and rhs order 5,
     * o1 is 5 and o2 is 2, so compare returns -1 and lhs comes first.
     */
    private class GroupComparator implements Comparator<IGroup> {
        //natural ordering is ascending by getOrder()
        @Override
        public int compare(IGroup lhs, IGroup rhs) {
            long o2 = lhs.getOrder();
            long o1 = rhs.getOrder();
            return (o1 > o2 ? -1 : (o1 == o2 ? 0 : 1));
        }
    }

    /**
     * Passes the group names of a complete group reply to CollectionUtils.trimSet with the live
     * key view of mGroups.
     */
    protected void handleGroupDataRemoval(List<PbGroupData> list) {
        Set<String> existing = Sets.newHashSet();
        for (PbGroupData groupData : list) {
            existing.add(groupData.getGroup());
        }
        CollectionUtils.trimSet(existing, mGroups.keySet());
    }

    /**
     * Marks groups as known, then applies each record. The remove flag drops a present group and
     * notifies. Any other record gets or creates the group (notifying only on creation), replaces
     * its elements, and updates its order when one is sent. Element changes alone notify nobody
     * here; mGroupQueryCallback notifies after a full reply.
     */
    protected void handleGroupData(List<PbGroupData> list) {
        mGroupUiKnown.update(true);

        for (PbGroupData groupData : list) {
            String groupName = groupData.getGroup();
            if (groupData.getRemove()) {
                if (hasGroup(groupName)) {
                    mGroups.remove(groupName);
                    notifyGroupsChange();
                }
            } else {
                // The cast assumes every stored group is a GroupBase. getOrCreateGroup stores
                // GroupSynced instances.
                GroupBase group = (GroupBase)getOrCreateGroup(groupName);
                List<PbGroupElement> elementList = groupData.getElementList();
                group.updateFrom(elementList);
                if (groupData.hasOrder()) {
                    group.updateOrder(groupData.getOrder());
                }
            }
        }
    }

    /**
     * Sends the complete element list for the group. The local group changes only when the gateway
     * echoes group data back.
     */
    public void sendGroupUpdate(String group, Collection<UiElement> elements) {
        PbGroupData.Builder builder = PbGroupData.newBuilder().setGroup(group);
        for (UiElement uiElement : elements) {
            builder.addElement(uiElement.toPbGroupElement());
        }
        send(Queries.newSetQuery(builder.build()));
    }

    /**
     * Evaluated locally over the cached rules, unlike queryRulesLinkedToPeripheral, which asks the
     * gateway.
     */
    public List<IRule> getRulesForPeripheral(IPeripheral peripheral) {
        List<IRule> result = Lists.newArrayList();
        for (Rule rule : mRules.values()) {
            if (rule.involvesPeripheral(peripheral)) {
                result.add(rule);
            }
        }
        return result;
    }

    public boolean peripheralsListValid() {
        return mPeripheralKnown.getValue();
    }

    public boolean isRulesKnown() {
        return mRulesKnown.getValue();
    }

    public int countPeripheralsByCondition(Condition0Arg condition) {
        int result = 0;
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (condition.isTrue(peripheral)) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Each filter variant walks every peripheral once. The map size is used only as the result's
     * capacity.
     */
    public FilteredPeripheralList filterPeripherals(Condition0Arg condition) {
        FilteredPeripheralList result = new FilteredPeripheralList(mPeripheralMap.size());
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (condition.isTrue(peripheral)) {
                result.add(peripheral);
            }
        }
        return result;
    }

    public <Arg1> FilteredPeripheralList filterPeripherals(Condition1Arg<Arg1> condition, Arg1 arg1) {
        FilteredPeripheralList result = new FilteredPeripheralList(mPeripheralMap.size());
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (condition.isTrue(peripheral, arg1)) {
                result.add(peripheral);
            }
        }
        return result;
    }

    /**
     * The inverse of the one-argument filter: it keeps the peripherals for which the condition is
     * false.
     */
    public <Arg1> FilteredPeripheralList filterPeripheralsNegative(Condition1Arg<Arg1> condition, Arg1 arg1) {
        FilteredPeripheralList result = new FilteredPeripheralList(mPeripheralMap.size());
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (!condition.isTrue(peripheral, arg1)) {
                result.add(peripheral);
            }
        }
        return result;
    }

    public <Arg1, Arg2> FilteredPeripheralList filterPeripherals(Condition2Arg<Arg1, Arg2> condition, Arg1 arg1, Arg2 arg2) {
        FilteredPeripheralList result = new FilteredPeripheralList(mPeripheralMap.size());
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (condition.isTrue(peripheral, arg1, arg2)) {
                result.add(peripheral);
            }
        }
        return result;
    }

    /**
     * Copies all map values first, so sorting never touches the map.
     */
    public FilteredPeripheralList sortPeripherals(Comparator<IPeripheral> comparator) {
        FilteredPeripheralList result = new FilteredPeripheralList(mPeripheralMap.values());
        Collections.sort(result, comparator);
        return result;
    }

    /**
     * Virtual providers come first, then those of paired peripherals only. The initial capacity is
     * just an estimate.
     */
    public List<ITriggerProvider> getTriggerProviders() {
        List<ITriggerProvider> result = Lists.newArrayListWithCapacity(mPeripheralMap.size() + mVirtualTriggerProviders.size());
        result.addAll(mVirtualTriggerProviders);
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (peripheral.isPaired()) {
                result.addAll(peripheral.getTriggerProviders());
            }
        }
        return result;
    }

    /**
     * A null group selects paired peripherals that belong to no group. A null group with a grouped
     * peripheral falls through to contains(null). Virtual providers are not included, and unlike
     * the action variant there is no visibility check.
     */
    public List<ITriggerProvider> getTriggerProvidersForGroup(IGroup group) {
        List<ITriggerProvider> result = Lists.newArrayListWithCapacity(0);

        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (peripheral.isPaired()) {
                if (group == null && peripheral.getGroups().size() == 0) {
                    //peripherals without group belong to the "no group" selection
                    result.addAll(peripheral.getTriggerProviders());
                } else {
                   if (peripheral.getGroups().contains(group)) {
                       result.addAll(peripheral.getTriggerProviders());
                    }
                }
            }
        }
        return result;
    }

    public List<ITriggerProvider> getVirtualTriggerProviders() {
        List<ITriggerProvider> result = Lists.newArrayListWithCapacity(mVirtualTriggerProviders.size());
        result.addAll(mVirtualTriggerProviders);
        return result;
    }

    public List<IActionProvider> getActionProviders() {
        List<IActionProvider> result = Lists.newArrayListWithCapacity(mPeripheralMap.size());
        result.addAll(mVirtualActionProviders);
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            // Adds a paired peripheral's providers unless it is a ColorBulbPeripheral while the
            // color-bulb AlphaMode flag is off.
            if (peripheral.isPaired() && !(peripheral instanceof ColorBulbPeripheral && !AlphaMode.isColorBulbEnabled())) {
                result.addAll(peripheral.getActionProviders());
            }
        }
        return result;
    }

    /**
     * Skips disabled color bulbs, unpaired peripherals and types not visible to the user, then
     * applies the same null-group rule as getTriggerProvidersForGroup.
     */
    public List<IActionProvider> getActionProvidersForGroup(IGroup group) {
        List<IActionProvider> result = Lists.newArrayListWithCapacity(0);

        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (peripheral instanceof ColorBulbPeripheral && !AlphaMode.isColorBulbEnabled())
                continue;
            if (!peripheral.isPaired())
                continue;
            if (!PeripheralType.isVisibleToUser(peripheral.getType()))
                continue;
            if (group == null && peripheral.getGroups().size() == 0) {
                //peripherals without group belong to the "no group" selection
                result.addAll(peripheral.getActionProviders());
            } else {
               if (peripheral.getGroups().contains(group)) {
                   result.addAll(peripheral.getActionProviders());
                }
            }
        }
        return result;
    }

    /**
     * Pairing state is not checked here, so invisible peripherals contribute their providers
     * whether paired or not.
     */
    private List<IActionProvider> getActionProvidersForInvisiblePeripherals() {
        List<IActionProvider> result = Lists.newArrayListWithCapacity(1);
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (!PeripheralType.isVisibleToUser(peripheral.getType())) {
               result.addAll(peripheral.getActionProviders());
            }
        }
        return result;
    }

    /**
     * Invisible peripherals' actions are listed together with the virtual ones, since they are
     * excluded from the per-group lists.
     */
    public List<IActionProvider> getVirtualActionProviders() {
        List<IActionProvider> result = Lists.newArrayListWithCapacity(mVirtualActionProviders.size());
        result.addAll(mVirtualActionProviders);
        result.addAll(getActionProvidersForInvisiblePeripherals());
        return result;
    }

    public List<IRuleModifierProvider> getRuleModifierProviders() {
        return mRuleModifiers;
    }

    /**
     * Searches virtual providers first, then paired peripherals in map iteration order, and
     * returns the first id match or null. Color bulbs are not filtered here, so their actions
     * resolve even when the AlphaMode flag is off.
     */
    public IActionProvider findActionById(String id) {
        for (IActionProvider provider : mVirtualActionProviders) {
            if (provider.getId().equals(id)) {
                return provider;
            }
        }
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (peripheral.isPaired()) {
                for (IActionProvider provider : peripheral.getActionProviders()) {
                    if (provider.getId().equals(id)) {
                        return provider;
                    }
                }
            }
        }
        return null;
    }

    public ITriggerProvider findTriggerById(String id) {
        for (ITriggerProvider provider : mVirtualTriggerProviders) {
            if (provider.getId().equals(id)) {
                return provider;
            }
        }
        for (IPeripheral peripheral : mPeripheralMap.values()) {
            if (peripheral.isPaired()) {
                for (ITriggerProvider provider : peripheral.getTriggerProviders()) {
                    if (provider.getId().equals(id)) {
                        return provider;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Actions are searched before triggers, so when an action and a trigger share an id, the
     * action is returned.
     */
    public IRuleElement findRuleElementById(String id) {
        IRuleElement result = findActionById(id);
        if (result == null) {
            result = findTriggerById(id);
        }
        return result;
    }

    /**
     * Without a selected home nothing is requested and only an error is logged.
     */
    public void requestFileRemoval(File file) {
        Home home = getHome();
        if (home == null) {
            LOG.e("No home, unable to remove files.");
            return;
        }
        FileSyncManager.requestFileRemoval(home, file);
    }

    /**
     * Keeps every cached map and list and only soft-resets the known flags and the file request
     * manager. The UI can therefore keep showing the old entries until fresh replies arrive.
     */
    private void invalidateState() {
        LOG.d("Invalidating all State.");

        for (RemoteValueBase value : mStateToReset) {
            value.softReset();
        }

        mFileRequestManager.connectionReset();
    }

    /**
     * Empties every cached collection for a newly selected home. Each listener group is notified
     * only if its data actually changed or its list was known, and the catch-all listeners fire
     * last. The update list and the emitter config are left as they are.
     */
    private void clearState() {
        LOG.d("Clearing all State");

        boolean hadPeripherals = !mPeripheralMap.isEmpty();
        mPeripheralMap.clear();
        boolean wasKnown = mPeripheralKnown.getValue();
        mPeripheralKnown.reset();
        if (wasKnown || hadPeripherals) {
            mCallbackPeripheralList.notifyAllListeners();
        }

        mAccountsKnown.reset();
        if (!mAccounts.isEmpty()) {
            mAccounts.clear();
            mCallbackAccounts.notifyAllListeners();
        }

        if (!mGroups.isEmpty()) {
            mGroups.clear();
            notifyGroupsChange();
        }
        mGroupUiKnown.reset();

        if (!mRules.isEmpty()) {
            mRules.clear();
            notifyRulesChange();
        }
        mRulesKnown.reset();

        if (!mUserNotifications.isEmpty()) {
            mUserNotifications.clear();
            mCallbackUserNotification.notifyAllListeners();
        }

        mFileRequestManager.connectionReset();

        mCallbackAny.notifyAllListeners();
    }

    /**
     * Subscribes the query handler to file queries and to any query carrying one of the listed
     * fields. A home that is already connected is handled at once, since no connect event would
     * arrive for it.
     */
    private void initFromHomeManager() {
        // Register our query handler with the HomeManager's query router
        HomeManager homeManager = HomeManager.getInstance();
        homeManager.getQueryRouter().registerForFileQuery(mQueryHandler);
        homeManager.getQueryRouter().registerForAllWithAnyField(
                mQueryHandler,
                QueryRouter.Field.PERIPHERAL,
                QueryRouter.Field.PERIPHERAL_SCAN,
                QueryRouter.Field.RULE,
                QueryRouter.Field.GROUP_DATA,
                QueryRouter.Field.NOTIFICATION_ACCOUNT,
                QueryRouter.Field.NOTIFICATION,
                QueryRouter.Field.PERIPHERAL_UPDATE_LIST,
                QueryRouter.Field.RF433EMITTERCONFIG
        );
        // Look if something is already connected...
        Home home = homeManager.getSelectedHome();
        if (home != null && home.state() == Home.ConnectionState.STATE_CONNECTED) {
            onSelectedHomeConnected(home);
        }
    }

    /**
     * On the full reply, the list is marked known and stale uids are trimmed before
     * updateInUiThread merges the reply. The merge then also triggers the pending group, account
     * and rule requests.
     */
    private void queryAllPeripherals() {
        LOG.d("Query all state.");

        PbQuery query = Queries.queryAllPeripherals();
        sendTrackedQuery(query, new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                mPeripheralKnown.update(true);
                handlePeripheralDataRemoval(reply.getPeripheralList());
                //notify listeners for online/offline status and device counts
                mCallbackPeripheralList.notifyAllListeners();
                updateInUiThread(reply);
                return true;
            }
        });
    }

    /**
     * A different Home reference clears all state, while the same reference only invalidates it.
     * mConnectedHome must be assigned before queryAllPeripherals, because send and
     * sendTrackedQuery drop everything while it is null.
     */
    private void onSelectedHomeConnected(Home home) {
        mConnected = true;
        // Compare with current reference, see if state was already known
        // If not, then clear it, otherwise only invalidate it
        if (mConnectedHome != home) {
            LOG.d("Now connected to '%s'", home.getHomeName());
            clearState();
        } else {
            LOG.d("Re-connected to '%s'", home.getHomeName());
            invalidateState();
        }

        // Save the connection reference and re-trigger queries
        mConnectedHome = home;
        queryAllPeripherals();

        PbQuery getUpnpState = Queries.newGetUpnpStateQuery();
        send(getUpnpState);

        // After clearState has emptied the map for a new home, this loop reaches peripherals only
        // on a reconnect to the same home.
        for (IPeripheralInternal peripheral : mPeripheralMap.values()) {
            peripheral.onConnectedToHome();
        }
    }

    /**
     * Runs only while mConnected is true. Each peripheral gets onConnectionOffline and then
     * onDisconnectedFromHome. The cached data is kept, with only its known flags softened.
     */
    private void onSelectedHomeDisconnected(Home home) {
        if (mConnected) {
            mConnected = false;
            LOG.d("Disconnected from '%s'", home.getHomeName());

            for (IPeripheralInternal peripheral : mPeripheralMap.values()) {
              peripheral.onConnectionOffline();
              peripheral.onDisconnectedFromHome();

            }
            invalidateState();
            mCallbackAny.notifyAllListeners();
        }
    }

    private final QueryCallback mRuleQueryCallback = new QueryCallback() {
        @Override
        public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
            // Marks rules known, then drops local rules missing from the complete reply, notifying
            // for each step that reports a change. updateInUiThread merges the remaining records
            // afterwards.
            if(mRulesKnown.update(true)) {
                notifyRulesChange();
            }
            if (handleRuleDataRemoval(reply.getRuleList())) {
                notifyRulesChange();
            }
            updateInUiThread(reply);
            return true;
        }
    };

    /**
     * For account queries, register for an answer query to trigger up UI updates and trim deleted accounts.
     * Call updateInUiThread() in order to notify registered listeners.
     */
    private final QueryCallback mAccountsQueryCallback = new QueryCallback() {
        @Override
        public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
            // updateInUiThread may already have notified account listeners through
            // handleAccountData. The extra notification below also covers a reply that only
            // removed accounts.
            mAccountsKnown.update(true);
            handleAccountDataRemoval(reply.getNotificationAccountList());
            updateInUiThread(reply);
            mCallbackAccounts.notifyAllListeners();
            return true;
        }
    };

    /**
     * For group queries, register for an answer query to trigger up UI updates and trim deleted groups.
     * Call updateInUiThread() in order to notify registered listeners.
     */
    private final QueryCallback mGroupQueryCallback = new QueryCallback() {
        @Override
        public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
            // The notification after updateInUiThread reports element and order changes that
            // handleGroupData applies without notifying.
            mGroupUiKnown.update(true);
            handleGroupDataRemoval(reply.getGroupDataList());
            updateInUiThread(reply);
            notifyGroupsChange();
            return true;
        }
    };

    /**
     * An event for a home other than the selected one is logged but still processed. Every state
     * other than STATE_CONNECTED is treated as a disconnect.
     */
    private final Object mConnectionEventReceiver = new Object() {
        @Subscribe
        public void onHomeStateEvent(HomeStateEvent event) {
            // While we're registered, this is only for the current selected Home
            if (HomeManager.getInstance().getSelectedHome() != event.getHome()) {
                LOG.e("HomeStateEvent for non selected home.");
            }
            LOG.d(event.toString());
            switch (event.state()) {
                case STATE_CONNECTED:
                    onSelectedHomeConnected(event.getHome());
                    break;
                default:
                    onSelectedHomeDisconnected(event.getHome());
                    break;
            }
        }
    };

    /**
     * Removes the element from every local group without notifying listeners or telling the
     * gateway.
     */
    public void removeUiElementById(long uiElementId) {
        for (IGroup group : mGroups.values()) {
            group.removeUiElementById(uiElementId);
        }
    }

}
