/*
 * Models one peripheral as seen by the app: its name, software version, status, a
 * reconnection-alert flag, and a map of feature objects keyed by FeatureType. Incoming
 * PbPeripheral messages pass through updateFrom, which sets the simple fields, creates missing
 * features through FeatureFactory, and hands each feature its own sub-message or incremental data
 * collection. If anything changed, it fires one listener notification. Status changes drive group
 * refreshes and the connection callbacks that fan out to every feature. requestUpdate,
 * requestNameChange, requestPair and requestUnpair only build queries and send them through the
 * PeripheralManager singleton; they do not change local fields themselves.
 */
package com.raltatro.athome.center.model.impl;

import android.os.Handler;
import android.os.Looper;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.PeripheralsTable;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.ITriggerProvider;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.CallbackHelper;
import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Descriptors;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Equality and hashing depend on the uid alone, so two instances built for the same uid are
 * interchangeable in sets and maps.
 */
abstract class BasePeripheral implements IPeripheralInternal {
    private static final Logger LOG = Logger.getInstance("BasePeripheral");

    /**
     * Stands in for a missing uid, an empty name and a null software version; isNameSet compares
     * against it, so a name equal to this string counts as not set.
     */
    private static final String UNKNOWN = "UNKNOWN";

    /**
     * Converts protocol status values to model status values, with UNKNOWN given on both sides
     * through setDefaults.
     */
    private static final EnumMapping<AppProtocol.PbPeripheral.PbPeripheralStatus, IPeripheral.Status> STATUS_MAPPING =
            EnumMapping.buildNew(AppProtocol.PbPeripheral.PbPeripheralStatus.class, IPeripheral.Status.class)
            .setDefaults(AppProtocol.PbPeripheral.PbPeripheralStatus.UNKNOWN, IPeripheral.Status.UNKNOWN)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.UNKNOWN, IPeripheral.Status.UNKNOWN)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.NEW, IPeripheral.Status.NEW)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.OFFLINE, IPeripheral.Status.OFFLINE)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.ONLINE, IPeripheral.Status.ONLINE)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.PAIRING, IPeripheral.Status.PAIRING)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.UNPAIRING, IPeripheral.Status.UNPAIRING)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.UPDATING, IPeripheral.Status.UPDATING)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralStatus.UNPAIRED_FROM_DEVICE, IPeripheral.Status.UNPAIRED_FROM_DEVICE)
            .build();

    /**
     * No defaults are set here, and both lookups in updateFrom treat a null result as an
     * unsupported feature; note the protocol's MAGNET maps to FeatureType.MAGNETICSWITCH.
     */
    private static final EnumMapping<AppProtocol.PbPeripheral.PbPeripheralFeature, FeatureType> FEATURE_MAPPING =
            EnumMapping.buildNew(AppProtocol.PbPeripheral.PbPeripheralFeature.class, FeatureType.class)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.BATTERY, FeatureType.BATTERY)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.TEMPERATURE, FeatureType.TEMPERATURE)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.PICTURE, FeatureType.PICTURE)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.SWITCH, FeatureType.SWITCH)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.BUTTON, FeatureType.BUTTON)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.HUMIDITY, FeatureType.HUMIDITY)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.PRESENCE, FeatureType.PRESENCE)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.MOTION, FeatureType.MOTION)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.VIDEO, FeatureType.VIDEO)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.MAGNET, FeatureType.MAGNETICSWITCH)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.SIREN, FeatureType.SIREN)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.POWER, FeatureType.POWER)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.SIGNAL_STRENGTH, FeatureType.SIGNAL_STRENGTH)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.HWACTION, FeatureType.HWACTION)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.FWUPDATE, FeatureType.FWUPDATE)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.BATTERYV2, FeatureType.BATTERYV2)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.RF433REPLAY, FeatureType.RF433REPLAY)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.RFY, FeatureType.RFY )
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.AUDIOTHRESHOLD, FeatureType.AUDIOTHRESHOLD)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.AUDIOPLAYER, FeatureType.AUDIOPLAYER)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.HWSTATUS, FeatureType.HWSTATUS)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.DIMMER, FeatureType.DIMMER)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.RGBCOLOR, FeatureType.RGBCOLOR)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.LIVEVIEW, FeatureType.LIVEVIEW)
            .addMapping(AppProtocol.PbPeripheral.PbPeripheralFeature.FOSCAM, FeatureType.FOSCAM)
            .build();

    /**
     * Links each PbPeripheral field named in a FeatureType's fieldNames to that type, so
     * updateFrom can find feature payloads by reflection; several fields may point to one type,
     * and this map is filled only in the static block below.
     */
    private static final Map<Descriptors.FieldDescriptor, FeatureType> PB_PERIPHERAL_FIELDS = Maps.newHashMap();

    static {
        // Runs once at class load; if any FeatureType names a field that PbPeripheral lacks,
        // checkNotNull throws and the class fails to initialise.
        final Descriptors.Descriptor pbDescriptor = AppProtocol.PbPeripheral.getDescriptor();
        for (FeatureType type : FeatureType.values()) {
            for (String fieldName : type.fieldNames) {
                final Descriptors.FieldDescriptor fieldDescriptor = pbDescriptor.findFieldByName(fieldName);
                Preconditions.checkNotNull(fieldDescriptor, "Proto Error: FeatureType.%s requires field %s.", type, fieldName);
                // If two types list the same field name, the later type in FeatureType.values()
                // order overwrites the earlier entry.
                PB_PERIPHERAL_FIELDS.put(fieldDescriptor, type);
            }
        }
    }

    private final String mUid;
    private final PeripheralType mType;
    private final Connectivity mConnectivity;
    private final Home mHome;

    /**
     * These start at the UNKNOWN placeholders; the update calls below return a boolean that this
     * class treats as "value changed".
     */
    private RemoteValue<String> mName = new RemoteValue<String>(true, UNKNOWN);
    private RemoteValue<String> mSwVersion = new RemoteValue<String>(true, UNKNOWN);
    private RemoteValue<IPeripheral.Status> mStatus = new RemoteValue<IPeripheral.Status>(true, IPeripheral.Status.UNKNOWN);
    private RemoteBool mAlertReconnection = new RemoteBool(false);

    /**
     * Holds at most one feature per type; addFeatureInternal replaces any existing entry for the
     * same type.
     */
    private final Map<FeatureType, IFeatureInternal> mFeatureMap = new HashMap<FeatureType, IFeatureInternal>();

    /**
     * Built with a Handler on the main Looper; each listener receives only this peripheral, not a
     * description of what changed.
     */
    private final CallbackHelper<PeripheralUpdateListener> mListeners =
            new CallbackHelper<PeripheralUpdateListener>(new Handler(Looper.getMainLooper())) {
                @Override
                public void call(PeripheralUpdateListener cb) {
                    cb.onPeripheralUpdate(BasePeripheral.this);
                }
            };

    /**
     * mHome and mUid are assigned before ensureDb because that method reads mHome at once and its
     * queued task reads both.
     */
    public BasePeripheral(ConstructionParameters params, Home home) {
        mHome = home;

        // An empty uid becomes UNKNOWN, which equals and hashCode then use like any other uid.
        mUid = StringUtils.replaceEmpty(params.uid, UNKNOWN);
        mConnectivity = params.connectivity;
        mType = params.type;

        ensureDb();
    }

    /**
     * Queues the insert of a (home id, uid) row on the cache database executor, so the blocking
     * database calls run there and not in the constructor's thread.
     */
    private void ensureDb() {
        final CacheDb cacheDb = mHome.getCacheDb();
        cacheDb.getExecutor().execute(new Runnable() {
            public void run() {
                PeripheralsTable.insertBlocking(cacheDb.getDbBlocking(),
                        PeripheralsTable.build(mHome.getHomeId().toString(), mUid));
            }
        });
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public String getName() {
        return mName.getValue();
    }

    @Override
    public boolean isNameSet() {
        return !mName.getValue().equals(UNKNOWN);
    }

    @Override
    public Home getHome() {
        return mHome;
    }

    /**
     * Only sends the query; mName keeps its old value until setNameInternal is called with the new
     * one.
     */
    @Override
    public void requestNameChange(String newName) {
        final AppProtocol.PbQuery query = Queries.setPeripheralName(mUid, newName);
        PeripheralManager.getInstance().send(query);
    }

    /**
     * An empty name is stored as UNKNOWN, so clearing a name makes isNameSet return false; the
     * returned flag feeds the change detection in updateFrom.
     */
    @Override
    public boolean setNameInternal(String internalName) {
        internalName = StringUtils.replaceEmpty(internalName, UNKNOWN);
        return mName.update(internalName);
    }

    @Override
    public boolean hasAlertReconnection() {
        // Reports whether a value has been received, as opposed to the default false from
        // construction.
        return mAlertReconnection.isInitialized();
    }

    @Override
    public boolean getAlertReconnection() {
        return mAlertReconnection.getValue();
    }

    @Override
    public PeripheralType getType() {
        return mType;
    }

    @Override
    public boolean isPaired() {
        final Status status = getStatus();
        // Paired means the status belongs to Status.SET_PAIRED, so the answer follows every status
        // update.
        return IPeripheral.Status.SET_PAIRED.contains(status);
    }

    @Override
    public Status getStatus() {
        return mStatus.getValue();
    }

    @Override
    public boolean hasStatus() {
        return mStatus.isInitialized();
    }

    @Override
    public String getSwVersion() {
        return mSwVersion.getValue();
    }

    @Override
    public boolean setSwVersionInternal(String swVersion) {
        // Null becomes UNKNOWN, but unlike the name an empty string is stored as is.
        swVersion = Objects.firstNonNull(swVersion, UNKNOWN);
        return mSwVersion.update(swVersion);
    }

    @Override
    public boolean setStatusInternal(IPeripheral.Status status) {
        // The old status is read before the update so that each transition check below compares
        // old against new.
        final IPeripheral.Status oldStatus = mStatus.getValue();
        boolean changed = mStatus.update(Objects.firstNonNull(status, IPeripheral.Status.UNKNOWN));

        // Group members are refreshed first, then the offline handler runs before the online
        // handler; nothing happens when the stored value did not change.
        if (changed) {
            // pairing changed?
            if (IPeripheral.Status.isPairedTransition(oldStatus, status)) {
                // notify groups
                for (IGroup group : getGroups()) {
                    ((GroupBase) group).onMembersChanged();
                }
            }
            // notify internals
            if (IPeripheral.Status.isDisconnected(oldStatus, status)) {
                // Leaving a connected state soft-resets the name and status and notifies
                // listeners; see onConnectionOffline.
                onConnectionOffline();
            }
            if (IPeripheral.Status.isConnected(oldStatus, status)) {
                onConnectionOnline();
            }
        }

        return changed;
    }

    @Override
    public void onConnectedToHome() {
        // Passes the home connection event to every feature; the peripheral's own fields are left
        // as they are.
        for (IFeatureInternal feature : mFeatureMap.values()) {
            feature.onConnectedToHome();
        }
    }

    @Override
    public void onDisconnectedFromHome() {
        for (IFeatureInternal feature : mFeatureMap.values()) {
            feature.onDisconnectedFromHome();
        }
    }

    /**
     * Name and status get softReset while the alert flag gets a full reset; features are told
     * next, and listeners are notified once at the end.
     */
    @Override
    public void onConnectionOffline() {
        // soft reset, notify them all
        mStatus.softReset();
        mName.softReset();
        mAlertReconnection.reset();
        for (IFeatureInternal feature : mFeatureMap.values()) {
            feature.onConnectionOffline();
        }
        notifyAllListeners();
    }

    /**
     * Unlike the offline path, this only forwards to features and fires no listener notification
     * itself.
     */
    @Override
    public void onConnectionOnline() {
        for (IFeatureInternal feature : mFeatureMap.values()) {
            feature.onConnectionOnline();
        }
    }

    /**
     * Protocol entry point for status; for example PbPeripheralStatus.OFFLINE maps to
     * Status.OFFLINE before the transition logic above runs.
     */
    public boolean setStatusInternal(AppProtocol.PbPeripheral.PbPeripheralStatus pbStatus) {
        return setStatusInternal(STATUS_MAPPING.getByKey(pbStatus));
    }

    @Override
    public boolean providesActions() {
        // Stops at the first feature that provides actions; with no features the result is false.
        boolean doesIt = false;
        for (IFeature feature : mFeatureMap.values()) {
            if (feature.providesActions()) {
                doesIt = true;
                break;
            }
        }
        return doesIt;
    }

    @Override
    public boolean providesTriggers() {
        boolean doesIt = false;
        for (IFeature feature : mFeatureMap.values()) {
            if (feature.providesTriggers()) {
                doesIt = true;
                break;
            }
        }
        return doesIt;
    }

    /**
     * A feature that claims to provide actions but returns a null provider is skipped, so this
     * list can be shorter than providesActions suggests; a new list is built on each call.
     */
    @Override
    public List<IActionProvider> getActionProviders() {
        final List<IActionProvider> actionProviders = Lists.newArrayListWithCapacity(mFeatureMap.size());
        for (IFeature feature : mFeatureMap.values()) {
            if (feature.providesActions()) {
                final IActionProvider provider = feature.getActionProvider();
                if (provider != null) {
                    actionProviders.add(provider);
                }
            }
        }
        return actionProviders;
    }

    /**
     * Same filtering as getActionProviders, applied to triggers.
     */
    @Override
    public List<ITriggerProvider> getTriggerProviders() {
        final List<ITriggerProvider> triggerProviders = Lists.newArrayListWithCapacity(mFeatureMap.size());
        for (IFeature feature : mFeatureMap.values()) {
            if (feature.providesTriggers()) {
                final ITriggerProvider provider = feature.getTriggerProvider();
                if (provider != null) {
                    triggerProviders.add(provider);
                }
            }
        }
        return triggerProviders;
    }

    /**
     * Does nothing unless the status is NEW; the set message holds only the uid plus the PAIRING
     * status.
     */
    @Override
    public void requestPair() {
        if (getStatus() == Status.NEW) {
            AppProtocol.PbPeripheral.Builder pbPeripheralQuery = asPbPeripheral();
            pbPeripheralQuery.setStatus(AppProtocol.PbPeripheral.PbPeripheralStatus.PAIRING);

            final AppProtocol.PbQuery query = Queries.newSetQuery(pbPeripheralQuery.build());
            PeripheralManager.getInstance().send(query);
        }
    }

    /**
     * Acts only while the peripheral is ONLINE or OFFLINE and asks for status UNKNOWN; in any
     * other state the call does nothing.
     */
    @Override
    public void requestUnpair() {
        final IPeripheral.Status status = getStatus();
        if (status == Status.ONLINE || status == Status.OFFLINE) {
            AppProtocol.PbPeripheral.Builder pbPeripheralQuery = asPbPeripheral();
            pbPeripheralQuery.setStatus(AppProtocol.PbPeripheral.PbPeripheralStatus.UNKNOWN);

            final AppProtocol.PbQuery query = Queries.newSetQuery(pbPeripheralQuery.build());
            PeripheralManager.getInstance().send(query);
        }
    }

    @Override
    public Connectivity getConnectivity() {
        return mConnectivity;
    }

    @Override
    public void registerPeripheralUpdateListener(PeripheralUpdateListener listener) {
        mListeners.addListener(listener);
    }

    @Override
    public void unregisterPeripheralUpdateListener(PeripheralUpdateListener listener) {
        mListeners.removeListener(listener);
    }

    /**
     * Lets code outside this class fire the same listener notification that updateFrom and
     * onConnectionOffline use.
     */
    @Override
    public void notifyChange() {
        notifyAllListeners();
    }

    private void notifyAllListeners() {
        mListeners.notifyAllListeners();
    }

    @Override
    public boolean hasFeature(FeatureType type) {
        return mFeatureMap.containsKey(type);
    }

    @Override
    public IFeature getFeature(FeatureType type) {
        // Client facing methods must be IFeature.
        return getFeatureInternal(type);
    }

    /**
     * A read-only view over the live map values, so features added later appear in it without a
     * new call.
     */
    @Override
    public Collection<IFeature> getFeatures() {
        return Collections.unmodifiableCollection(mFeatureMap.values());
    }

    @Override
    public IFeatureInternal getFeatureInternal(FeatureType type) {
        return mFeatureMap.get(type);
    }

    @Override
    public void addFeatureInternal(IFeatureInternal feature) {
        mFeatureMap.put(feature.getType(), feature);
    }

    /**
     * Any message other than PbPeripheral is ignored, and the method returns false.
     */
    @Override
    public boolean updateFrom(AbstractMessage msg) {
        boolean fullChanged = false;
        boolean fieldsChanged = false;

        if (msg instanceof AppProtocol.PbPeripheral) {
            // The size is recorded first so that a newly created feature counts as a change even
            // when it brings no data; for example, a message that only lists a new SWITCH feature
            // grows the map from 3 to 4 and yields true.
            int featureCount = mFeatureMap.size();

            final AppProtocol.PbPeripheral pbPeripheral = (AppProtocol.PbPeripheral) msg;

            // name or status or swversion
            if (pbPeripheral.hasName())                 fieldsChanged |= setNameInternal(pbPeripheral.getName());
            if ( pbPeripheral.hasStatus())              fieldsChanged |= setStatusInternal(pbPeripheral.getStatus());
            if ( pbPeripheral.hasSwVersion())           fieldsChanged |= setSwVersionInternal(pbPeripheral.getSwVersion());
            if (pbPeripheral.hasAlertReconnection())    fieldsChanged |= mAlertReconnection.update(pbPeripheral.getAlertReconnection());

            // check for changed list of features
            for (AppProtocol.PbPeripheral.PbPeripheralFeature pbFeature : pbPeripheral.getFeatureList()) {
                // Only makes sure each listed feature exists; unknown protocol features are logged
                // and skipped.
                final FeatureType featureType = FEATURE_MAPPING.getByKey(pbFeature);
                if (featureType != null) {
                    ensureFeature(featureType);
                } else {
                    LOG.e("Ignoring unknown feature: %s", pbFeature);
                }
            }

            // check for complete features
            for (final Map.Entry<Descriptors.FieldDescriptor, FeatureType> pair : PB_PERIPHERAL_FIELDS.entrySet()) {
                final Descriptors.FieldDescriptor field = pair.getKey();
                if (pbPeripheral.hasField(field)) {
                    final FeatureType type = pair.getValue();
                    final IFeatureInternal feature = this.ensureFeature(type);
                    fieldsChanged |= feature.updateFrom((AbstractMessage) pbPeripheral.getField(field));
                }
            }

            // check for incremental feature data
            if (pbPeripheral.hasDataCollection()) {
                final AppProtocol.PbDataCollection pbDataCollection = pbPeripheral.getDataCollection();
                if (pbDataCollection.hasFeature()) {
                    final AppProtocol.PbPeripheral.PbPeripheralFeature feature = pbDataCollection.getFeature();
                    final FeatureType featureType = FEATURE_MAPPING.getByKey(feature);
                    final IFeatureInternal ifeature = featureType != null ? ensureFeature(featureType) : null;
                    if (ifeature != null) {
                        fieldsChanged |= ifeature.updateFrom(pbDataCollection);
                    }
                }
            }

            // any change?
            fullChanged = fieldsChanged || mFeatureMap.size() != featureCount;

            // notify if changed
            if (fullChanged) {
                // One notification per message, however many fields or features changed.
                notifyAllListeners();
            }
        }

        return fullChanged;
    }

    /**
     * Returns the existing feature or builds one; if the factory has no implementation it returns
     * null and stores nothing, so the next call tries again.
     */
    private IFeatureInternal ensureFeature(FeatureType featureType) {
        Preconditions.checkNotNull(featureType, "ensureFeature requires a type");

        IFeatureInternal feature;
        if (!hasFeature(featureType)) {
            // construct
            feature = FeatureFactory.getInstance().construct(featureType, this);
            if (feature != null) {
                addFeatureInternal(feature);
            } else {
                LOG.e("No implementation for type " + featureType);
            }
        } else {
            feature = getFeatureInternal(featureType);
        }

        return feature;
    }

    @Override
    public boolean requestUpdate() {

        boolean needsUpdate = false;

        // One builder serves both queries below; features add their fields to it after the first
        // query has been built from it.
        final AppProtocol.PbPeripheral.Builder basicPeripheral = AppProtocol.PbPeripheral.newBuilder()
                .setUid(mUid);

        // force some fetches?
        if (mName.needsRequest() || mStatus.needsRequest() || mSwVersion.needsRequest()) {
            mName.setRequested();
            mStatus.setRequested();
            mSwVersion.setRequested();
            PeripheralManager.getInstance().send(Queries.newGetQuery(basicPeripheral.build()));
            needsUpdate = true;
        }

        // ask all features to verify their needs
        boolean featuresNeedUpdate = false;
        for (IFeatureInternal feature : mFeatureMap.values()) {
            // addUpdate may add fields to basicPeripheral and returns whether that feature needs
            // data.
            boolean perFeatureNeed = feature.addUpdate(basicPeripheral);

            if (perFeatureNeed) {
                LOG.d("Needs update: " + feature);
            }

            featuresNeedUpdate |= perFeatureNeed;
        }

        // force additional features
        if (featuresNeedUpdate) {
            // re-create the query with all the additional reflected updates
            final AppProtocol.PbQuery query = Queries.newGetQuery(basicPeripheral.build());
            PeripheralManager.getInstance().send(query);
        }

        // True when either query was sent, so a call can send zero, one or two queries.
        return needsUpdate | featuresNeedUpdate;
    }

    @Override
    public List<IGroup> getGroups() {
        // We could query the DB, but those Groups are already in memory.
        // The PeripheralManager has all the data.
        final List<IGroup> groups = Lists.newArrayList();
        // Scans every group the PeripheralManager holds, so the cost grows with the number of
        // groups; a new list is returned each time.
        for (IGroup group : PeripheralManager.getInstance().getGroups()) {
            if (group.involvesPeripheral(this)) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public AppProtocol.PbPeripheral.Builder asPbPeripheral() {
        // A fresh builder with only the uid set; callers such as requestPair add the fields they
        // mean to change.
        return AppProtocol.PbPeripheral.newBuilder().setUid(getUid());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The output spans several lines and, through getGroups, also scans all groups held by the
        // manager.
        sb.append(String.format("name:%s, type:%s\nuid:%s\nsts:%s\n", getName(), getType().getIdentifier(), getUid(), getStatus()));
        for (IGroup group : this.getGroups()) {
            sb.append(group.toString()).append('\n');
        }
        for (IFeature feature : mFeatureMap.values()) {
            sb.append(feature).append('\n');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Any two BasePeripheral instances with equal uids are equal, even if they are different
        // subclasses; two built with empty uids both hold UNKNOWN and so compare equal.
        return (other == this) || (other instanceof BasePeripheral && Objects.equal(this.getUid(), ((BasePeripheral)other).getUid()));
    }

    @Override
    public int hashCode() {
        // Hashes the same uid that equals compares, keeping the two consistent.
        return Objects.hashCode(getUid());
    }

}
