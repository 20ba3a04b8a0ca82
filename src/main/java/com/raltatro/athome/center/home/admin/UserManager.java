/*
 * Keeps the users of one home in a map keyed by UUID, kept in step with the gateway. On a
 * connected state event after a non-connected one, it requests all users and replaces the map with
 * the reply. Notify queries carrying users are merged afterwards, adding, updating or removing
 * entries. addUser and removeUser change the map locally and send a set query. Each change is
 * announced by posting this object on GlobalEventBus, and onDestroy unregisters both hooks and
 * clears the map.
 */
package com.raltatro.athome.center.home.admin;

import android.util.Log;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.event.SelfEventObject;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Home.HomeStateEvent;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbUser;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class UserManager implements SelfEventObject {
    private static final String TAG = "UserManager";

    public UserManager(Home home) {
        mHome = home;
        QueryRouter queryRouter = HomeManager.getInstance().getQueryRouter();
        queryRouter.registerForAllWithAnyField(mQueryHandler, QueryRouter.Field.USER);
        GlobalEventBus.register(mConnectionEventReceiver);
    }

    /**
     * Only the change from not connected to connected starts a full query, so repeated connected
     * events do not refetch.
     */
    private boolean mConnected = false;
    private final Home mHome;

    private final Object mConnectionEventReceiver = new Object() {
        @Subscribe public void onHomeConnectionEvent(HomeStateEvent event) {
            if (event.getHome() != mHome)
                return;
            // Any state other than connected resets mConnected, so the next connected event
            // fetches the list again.
            switch (event.state()) {
                case STATE_CONNECTED:
                    handleConnect();
                    break;
                default:
                    handleDisconnect();
                    break;
            }
        }
    };

    // HashMap containing the users.
    private final HashMap<UUID, User> mUsers = new HashMap<UUID, User>();


    // Get List of users.
    public Collection<User> getUsers(){
        // Returns a copy, so callers iterating it are not affected by later map changes.
        return new ArrayList<User>(mUsers.values());
    }


    // Add a new user.
    public void addUser(User u) {
		// A user with the same UUID replaces the stored one. The full user is sent as a set query
		// and listeners are notified.
		mUsers.put(u.getUUID(), u);
		mHome.send(Queries.newSetQuery(
				u.addTo(PbUser.newBuilder())
		));
		notifyListeners();
	}

	// Remove  user.
	public void removeUser(User u) {
		// Users not in the map cause nothing to be sent. A removal is sent as the user's full
		// record with the remove flag set.
		if (mUsers.containsKey(u.getUUID())) {
			mUsers.remove(u.getUUID());
			mHome.send(Queries.newSetQuery(
					u.addTo(PbUser.newBuilder()).setRemove(true)
			));
            notifyListeners();
		}
	}

    // Event handlers
    protected void handleConnect() {
        if (!mConnected) {
            mConnected = true;
            queryAllUsers();
        }
    }

    protected void handleDisconnect() {
        if (mConnected) {
            mConnected = false;
        }
    }

    // Query handler
    private QueryHandler mQueryHandler = new QueryHandler() {
        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId, PbQuery query) {
            // Only NOTIFY queries are merged, as partial updates. The handler returns false in
            // every case.
            if (query.getType() ==  PbQuery.PbQueryType.NOTIFY) {
                handleUserUpdate(query.getUsersList(), false);
            }
            return false;
        }

        @Override
        public boolean handleQuery(HomeConnection connection, int connectionId, PbFileQuery message) {
            return false;
        }
    };

    // Manage destroy call.
    public void onDestroy() {
        QueryRouter queryRouter = HomeManager.getInstance().getQueryRouter();
        queryRouter.unregister(mQueryHandler);
        GlobalEventBus.unregister(mConnectionEventReceiver);
        mUsers.clear();
    }

    // Query for all users
    private void queryAllUsers() {
        // "*" asks the gateway for every user.
        PbQuery q = Queries.newGetQuery(
                PbUser.newBuilder().setUuid("*")
        );
        mHome.sendTrackedQuery(q, new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                List<PbUser> pbUserList = reply.getUsersList();
                Log.d(TAG, "queryAllUsers received update for home : " + mHome +  " user count: " +
                        pbUserList.size());
                handleUserUpdate(pbUserList, true);
                return true;
            }
        });
    }

    // Manage incoming user list.
    protected void handleUserUpdate(List<PbUser> pbList, boolean fullList) {
        // A full list clears the map and notifies first, so users missing from the reply are
        // dropped. For example, a reply with 3 users gives 1 + 3 = 4 notifications.
        if (fullList) {
            mUsers.clear();
            notifyListeners();
        }
        for (PbUser pbu: pbList) {
            UUID pbUUID = UUID.fromString(pbu.getUuid());
            // A remove entry notifies only if the user was stored. Other entries create a User
            // through fromProto or update the existing object in place, so references held
            // elsewhere stay current.
            if (pbu.getRemove()) {
                User oldUser = mUsers.remove(pbUUID);
                if (oldUser != null) {
                    notifyListeners();
                }
                continue;
            }
            User updatedUser = mUsers.get(pbUUID);
            if (updatedUser == null) {
                updatedUser = User.fromProto(pbu, mHome);
                mUsers.put(pbUUID, updatedUser);
            } else {
                updatedUser.updateFromProto(pbu);
            }
            notifyListeners();
        }
    }

    /**
     * Posts this manager as the changed object; subscribers can then read getUsers.
     */
    protected void notifyListeners() {
        GlobalEventBus.notifyChange(this);
    }
}
