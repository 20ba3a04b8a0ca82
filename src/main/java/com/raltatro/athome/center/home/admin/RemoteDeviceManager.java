/*
 * Keeps a map from UUID to RemoteDevice for one home. The map is filled from remote-attribute
 * replies and from queries the gateway pushes, and callers can unpair, rename, or change the
 * permissions or attributes of remotes. The constructor registers a query handler on the shared
 * QueryRouter and an event receiver on GlobalEventBus, and onDestroy unregisters both. A connected
 * event starts a full query that clears and refills the map. Incoming queries for this home add or
 * replace entries and may remove one on unpair. After these map changes, registered list listeners
 * are notified with the current device collection.
 */
package com.raltatro.athome.center.home.admin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.impl.AvatarLocationData;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Home.HomeConnectionEvent;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.center.utils.CallbackHelper;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemoteAttributes;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemotePermissions;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemoteUnpair;
import com.raltatro.athome.lib.protocol.AppProtocol.PbStatus;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;

public class RemoteDeviceManager {
    private final static String TAG = "RemoteDeviceManager";

    private final UUID mOwnUUID;
    private final Home mHome;
    /**
     * Keyed by device UUID. addRemote overwrites any earlier entry with the same UUID, so each
     * device appears at most once.
     */
    private final Map<UUID, RemoteDevice> mRemoteDevices = Maps.newHashMap();

    /**
     * Handler on the main looper, handed to CallbackHelper, which uses it to deliver listener
     * calls.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each notification gives listeners getDevices(), which is the map's live values view rather
     * than a copy.
     */
    private final CallbackHelper<RemoteDeviceListListener> mListListenerManager =
            new CallbackHelper<RemoteDeviceListListener>(mHandler) {
        @Override public void call(RemoteDeviceListListener l) {
            l.onRemoteDeviceListUpdated(getDevices());
        }
    };

    private final QueryHandler mQueryHandler = new QueryHandler() {
        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId,
                PbQuery message) {
            boolean consumed = false;
            // The router is shared by every home, so queries arriving on another home's connection
            // are returned as not consumed.
            if (connection.getHome() != mHome) {
                return consumed;
            }
            Log.d(TAG,"handleQuery");

            // Each attribute entry in the query is merged into the map. Entries with an unparsable
            // or dropped UUID are skipped inside addRemote.
            for (PbRemoteAttributes remote : message.getRemoteAttributesList()) {
                addRemote(remote);
            }
            if (message.hasRemoteUnpair()) {
                // A malformed UUID string makes UUID.fromString throw. The error is logged, and
                // the listener notification below still runs.
                try {
                    UUID uuid = UUID.fromString(message.getRemoteUnpair().getUuid());
                    unpairResponse(uuid);
                } catch (Exception e) {
                    Log.e(TAG, "Invalid UUID format");
                }
            }
            // Listeners are notified even when the query carried neither attributes nor an unpair,
            // for example a query with only a permission field.
            mListListenerManager.notifyAllListeners();
            consumed = true;
            return consumed;
        }
        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId,
                                   PbFileQuery message) {
            // ignore
            return false;
        }
    };

    private final Object mConnectionEventReceiver = new Object() {
        @Subscribe public void onHomeConnectionEvent(HomeConnectionEvent event) {
            // GlobalEventBus delivers each event to every registered receiver, so events for other
            // homes are filtered out here.
            if (event.getHome() != mHome)
                return;
            switch (event.state()) {
                case STATE_CONNECTED:
                    handleConnect();
                    break;
                case STATE_PAIRED:
                    handleDisconnect();
                    break;
            }
        }
    };

    /**
     * Both arguments are required; checkNotNull throws NullPointerException if either is null.
     * mOwnUUID is how this device is recognised among the remotes.
     */
    public RemoteDeviceManager(final UUID ownUuid, final Home home) {
        mOwnUUID = checkNotNull(ownUuid, "uuid");
        mHome = checkNotNull(home, "home");
        QueryRouter queryRouter = HomeManager.getInstance().getQueryRouter();
        // A query containing at least one of these fields is routed to mQueryHandler.
        queryRouter.registerForAllWithAnyField(mQueryHandler,
                QueryRouter.Field.REMOTE_ATTRIBUTES,
                QueryRouter.Field.REMOTE_UNPAIR,
                QueryRouter.Field.REMOTE_PERMISSION
        );
        GlobalEventBus.register(mConnectionEventReceiver);
    }

    public void onDestroy() {
        HomeManager.getInstance().getQueryRouter().unregister(mQueryHandler);
        GlobalEventBus.unregister(mConnectionEventReceiver);
    }

    /**
     * Never returns null. If our own entry has not arrived yet, it returns a new, unstored
     * RemoteDevice named "My Device", which does not appear in getDevices().
     */
    public RemoteDevice getOwn() {
        RemoteDevice own = mRemoteDevices.get(mOwnUUID);
        if (own==null)
            own = new RemoteDevice(mOwnUUID, "My Device");

        return own;
    }

    /**
     * Only sends the request. The local map is changed in unpairResponse, which runs when a query
     * carrying a remote-unpair field arrives.
     */
    public void unpair(final RemoteDevice device) {
        if (device==null)
         return;

        Log.d(TAG, "Unpair..."+device.getUUID().toString());
        sendTrackedQuery(RDMQueries.unpair(device), new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery pbQuery, PbMessage entireReply) {
                if (pbQuery.hasRemoteUnpair()) {
                    PbRemoteUnpair remoteReply = pbQuery.getRemoteUnpair();
                }
                // The reply callback only logs the status message and returns true.
                PbStatus status = entireReply.getStatus();
                Log.d(TAG, "unpair response: " + status.getErrorMessage());
                return true;
            }
        });
    }

    /**
     * Unknown UUIDs are ignored. For another device, the entry is removed and listeners are
     * notified. For our own UUID, the whole home is removed through HomeManager and the map is
     * left as it is.
     */
    private void unpairResponse(UUID uuid) {
        Log.i(TAG, "remove uuid: " + uuid.toString());
        RemoteDevice device = mRemoteDevices.get(uuid);

        if (device!=null) {
            if (!device.getUUID().equals(mOwnUUID)) {
                mRemoteDevices.remove(uuid);
                mListListenerManager.notifyAllListeners();
            } else {
                // unpairing self
                HomeManager.getInstance().removeHome(mHome.getAppContext(), mHome);
            }
        }
    }

    /**
     * Unknown UUIDs send nothing. The boolean is passed on to modifyAttributes as its state
     * argument, where it becomes the permissions value.
     */
    public void modify(final UUID uuid, final String attribute, final boolean state) {
        RemoteDevice toModify = mRemoteDevices.get(uuid);
        if (toModify != null) {
            modifyAttributes(toModify,
                    attribute,
                    state
                    );
        }
    }

    /**
     * When the friendly name of remote devices should be able to changed, call this method.
     * The given remote device does not need to be retrieved through {@link #getDevices()},
     * it will be matched by UUID.
     * @param device The remote device behind the UUID
     * @param newName The new friendly name to give to this remote device
     */
    public void rename(final RemoteDevice device, final String newName) {
        if (device==null)
            return;

        // try to set on local list
        device.setName(newName);

        // but set newName anyway when sending the command.
        RemoteDevice newDevice = new RemoteDevice(device.getUUID(), device.getName());

        // The query carries newName and the device's current admin flag. The reply is not used to
        // update the map.
        sendTrackedQuery(RDMQueries.setRemoteAttributes(device, newName, device.isAdmin()),
                new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery pbQuery, PbMessage entireReply) {
                // do nothing
                return true;
            }
        });
    }

    /**
     * This will only change the name of our *own* device (which will have the same UUID as our
     * home).
     * @param newName
     */
    public void rename(final String newName) {
        // Looks up the entry keyed by the home's id. If no such entry is stored, rename receives
        // null and returns without sending anything.
        RemoteDevice self = mRemoteDevices.get(mHome.getHomeId());
        rename(self, newName);
    }

    public void setAdminPermissions(final RemoteDevice device, final boolean adminMode) {

        if (device!=null) {
            sendTrackedQuery(RDMQueries.setRemotePermissions(device, adminMode),
                    new QueryCallback() {
                        @Override
                        public boolean onQueryResult(PbQuery request, PbQuery pbQuery, PbMessage entireReply) {
                            // do nothing
                            return true;
                        }
                    });
        }
    }

    /**
     * state is sent as the permissions value of the attributes entry. A reply with exactly one
     * remote entry is merged into the map; listeners are notified whatever the count.
     */
    public void modifyAttributes(final RemoteDevice device,  final String name, final boolean state) {
        if (device!=null) {
            sendTrackedQuery(RDMQueries.setRemoteAttributes(device, name, state), new QueryCallback() {
                @Override
                public boolean onQueryResult(PbQuery request, PbQuery pbQuery, PbMessage entireReply) {
                    int count = pbQuery.getRemoteAttributesCount();
                    if (count == 1) {
                        PbRemoteAttributes remote = pbQuery.getRemoteAttributes(0);
                        addRemote(remote);
                    }
                    mListListenerManager.notifyAllListeners();
                    return true;
                }
            });
        }
    }

    public void queryAllRemoteDevices() {
        // A null UUID becomes the wildcard "*", asking for every remote. The map is cleared before
        // refilling, so devices absent from the reply disappear.
        sendTrackedQuery(RDMQueries.getRemoteAttributes(null), new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery pbQuery, PbMessage entireReply) {
                Log.d(TAG, "onQueryResult");
                mRemoteDevices.clear();
                for (PbRemoteAttributes remote : pbQuery.getRemoteAttributesList()) {
                    addRemote(remote);
                }
                mListListenerManager.notifyAllListeners();
                return true;
            }
        });
    }

    public void sendTrackedQuery(PbQuery query, QueryCallback callback) {
        // All queries go through mHome, so they reach only the home this manager was built for.
        mHome.sendTrackedQuery(query, callback);
    }


    private void addRemote(PbRemoteAttributes remote){
        UUID myUuid;

        // An unparsable UUID string is logged and the entry is dropped without touching the map.
        try {
            myUuid = UUID.fromString(remote.getUuid());
        } catch (Exception e) {
            Log.e(TAG,"Invalid UUID format");
            return;
        }

        // Entries whose UUID equals this fixed value are only logged and are never stored.
        if (myUuid.equals(UUID.fromString("00000000-0000-0000-0000-000000000000"))) {
            Log.d(TAG, "Drop temporary UUID");
        } else {
            Log.d(TAG, "===================================================");
            Log.d(TAG,"Name:           " + remote.getName());
            Log.d(TAG,"UUID:           " + myUuid.toString());
            Log.d(TAG,"Connected:      " + (remote.getIsConnected() ? "yes" : "no"));
            Log.d(TAG,"Admin:          " + (remote.getPermissions() ? "yes" : "no"));
            Log.d(TAG,"LocalOnGateway: " + (remote.getIsLocalOnGateway() ? "yes" : "no"));
            Log.d(TAG,"Location:       " + (remote.hasLocation()
                    ? remote.getLocation().getLocationData().getStatus().toString()
                    : "LOCATION_UNKNOWN"));
            Log.d(TAG,"===================================================");

            // A new object replaces any stored one with the same UUID, so nothing is carried over
            // from the previous RemoteDevice. Unset protobuf fields arrive as their protobuf
            // defaults.
            RemoteDevice device = new RemoteDevice(myUuid,
                    remote.getName(),
                    remote.getIsConnected(),
                    remote.getPermissions(),
                    remote.getIsLocalOnGateway());

            // The location is applied only when the entry has one.
            if (remote.hasLocation())
                device.onAvatarLocationUpdate(
                        AvatarLocationData.fromProto(remote.getLocation().getLocationData()));

            mRemoteDevices.put(device.getUUID(), device);
        }
    }

    /**
     * Builds outgoing queries. Get queries use "*" to mean all devices when the UUID is null.
     */
    private static class RDMQueries {
        public static PbQuery setRemotePermissions(RemoteDevice remote, boolean adminMode) {
            PbRemotePermissions.Builder permissions = PbRemotePermissions.newBuilder()
                    .setUuid(remote.getUUID().toString())
                    .setAdmin(adminMode);
            return Queries.newSetQuery(permissions);
        }
        public static PbQuery getRemotePermissions(UUID uuid) {
            PbRemotePermissions.Builder permission =
                    PbRemotePermissions.newBuilder().setUuid(uuidOrAll(uuid));
            return Queries.newGetQuery(permission);
        }
        public static PbQuery unpair(RemoteDevice remote) {
            PbRemoteUnpair.Builder unpair=       PbRemoteUnpair.newBuilder()
                    .setUuid(remote.getUUID().toString());
            return Queries.newSetQuery(unpair);
        }
        public static PbQuery setRemoteAttributes(RemoteDevice remote,
                                                  String name, boolean permissions) {
            // Wraps the values in a temporary RemoteDevice whose connected and local flags are
            // false. The builder below sends only the UUID, name and permissions.
            return setRemoteAttributes(new RemoteDevice(remote.getUUID(), name, false, permissions, false));
        }
        /**
         * Builds one attributes entry per device. The name is set only when non-null, and
         * permissions only when hasIsAdmin reports the flag as set.
         */
        public static PbQuery setRemoteAttributes(RemoteDevice... remotes) {
            List<PbRemoteAttributes.Builder> bs = Lists.newArrayList();
            for (RemoteDevice remote : remotes) {
                PbRemoteAttributes.Builder remoteBuilder = PbRemoteAttributes.newBuilder()
                        .setUuid(remote.getUUID().toString());
                if (remote.getName() != null) {
                    remoteBuilder.setName(remote.getName());
                }
                if (remote.hasIsAdmin()) {
                    remoteBuilder.setPermissions(remote.isAdmin());
                }
                bs.add(remoteBuilder);
            }
            return Queries.newSetQueryBuilders(bs);
        }
        public static PbQuery getRemoteAttributes(UUID uuid) {
            PbRemoteAttributes.Builder remote = PbRemoteAttributes.newBuilder().setUuid(uuidOrAll(uuid));
            return Queries.newGetQuery(remote);
        }
        private static String uuidOrAll(UUID uuid) {
            return uuid != null ? uuid.toString() : "*";
        }
    }

    // Handle connect event
    private void handleConnect() {
        // Every connect event fetches the full list again, replacing whatever the map held.
        queryAllRemoteDevices();
    }

    // Handle disconnect event
    private void handleDisconnect() {
        // do nothing
    }

    /**
     * Returns the live values view of the map, so later additions and removals show through it.
     */
    public Collection<RemoteDevice> getDevices() {
        return mRemoteDevices.values();
    }

    public interface RemoteDeviceListListener {
        void onRemoteDeviceListUpdated(Collection<RemoteDevice> devices);
    }

    public void addRemoteDeviceListListener(final RemoteDeviceListListener listener) {
        mListListenerManager.addListener(listener);
    }

    public void removeRemoteDeviceListListener(final RemoteDeviceListListener listener) {
        mListListenerManager.removeListener(listener);
    }
}
