/*
 * Tracks the rule groups of one Home, keyed by id. Once the gateway connection is up and this
 * home's rules are known, it requests every group and treats the reply as the full state, dropping
 * groups that are missing from it. Later gateway pushes arrive through the query router and are
 * applied as partial updates. Local creation and deletion also go through it, and each change to
 * the set or to the known flag is posted on GlobalEventBus. onDestroy undoes the registrations
 * made by the constructor.
 */
package com.raltatro.athome.center.model.impl;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.IRuleGroup;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.RuleGroupManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RuleGroupManagerImpl implements RuleGroupManager, PeripheralManager.RulesUpdateListener,
        QueryHandler {
    private static final String TAG = "RuleGroupManager";

    private final Home mHome;
    /**
     * Deleted groups are removed from this array, so it holds only live ones.
     */
    private final LongSparseArray<RuleGroup> mRuleGroups = new LongSparseArray<RuleGroup>();

    private boolean mConnected;
    private boolean mRulesKnown;
    private boolean mRuleGroupsKnown;

    public RuleGroupManagerImpl(Home home) {
        mHome = home;
        // A null home skips every registration, leaving an empty manager that never loads groups.
        if (mHome != null) {
            HomeManager.getInstance().getQueryRouter().
                    registerForAllWithField(this, QueryRouter.Field.RULE_GROUP);

            setConnected(mHome.state() == Home.ConnectionState.STATE_CONNECTED);
            GlobalEventBus.register(this);

            PeripheralManager pm = PeripheralManager.getInstance();
            pm.addRulesUpdateListener(this);
            // Called once directly, so the rules flag reflects the current state instead of
            // waiting for the first callback.
            onRulesUpdate();
        }
    }

    public void onDestroy() {
        if (mHome != null) {
            GlobalEventBus.unregister(this);
            HomeManager.getInstance().getQueryRouter().unregister(this);
            PeripheralManager.getInstance().removeRulesUpdateListener(this);
        }
    }

    @Override
    public Home getHome() {
        return mHome;
    }

    @Override
    public List<IRuleGroup> listRuleGroups() {
        int size = mRuleGroups.size();
        List<IRuleGroup> result = new ArrayList<IRuleGroup>(size);
        for (int i = 0; i < size; i++) {
            result.add(mRuleGroups.valueAt(i));
        }
        // Sorted on each call; the sparse array's key order is not used.
        Collections.sort(result, IRuleGroup.DEFAULT_COMPARATOR);
        return result;
    }

    @Override
    public boolean isRuleGroupsKnown() {
        return mRuleGroupsKnown;
    }

    @Override
    public IRuleGroup newUnsavedRuleGroup() {
        long id;
        // Draws random ids until one is free; a group whose id collides is discarded without being
        // stored.
        for (;;) {
            RuleGroup ruleGroup = new RuleGroup(mHome);
            id = ruleGroup.getId();
            if (mRuleGroups.get(id) == null) {
                // it's a new id, let's finally save it
                mRuleGroups.put(id, ruleGroup);
                notifyStateChange();
                return ruleGroup;
            } else {
                // we already had it! Let's come up with a different one
                Log.e(TAG, "Random Number Generator failed. Already had id: " + id);
            }
        }
    }

    @Override
    public void deleteGroup(IRuleGroup group) {
        long groupId = group.getId();
        RuleGroup existing = mRuleGroups.get(groupId);
        // A known group is removed and its deletion is sent to the gateway. An unknown one is only
        // flagged as deleted locally, so no query goes out, and it must then be a RuleGroup for
        // the cast.
        if (existing != null) {
            mRuleGroups.remove(groupId);
            existing.requestDelete();
            notifyStateChange();
        } else {
            // not in known rule groups. Make sure it won't re-appear
            ((RuleGroup) group).setDeletedState();
        }
    }

    private void onPrequisiteChange() {
        // Both a connection and known rules are required, because RuleGroup's constructor throws
        // while rules are unknown. Losing either one marks the groups unknown but keeps the groups
        // already held.
        if (mRulesKnown && mConnected) {
            AppProtocol.PbQuery requestAllQuery =
                    Queries.newGetQuery(AppProtocol.PbRuleGroup.getDefaultInstance());
            mHome.sendTrackedQuery(requestAllQuery, new QueryCallback() {
                @Override
                public boolean onQueryResult(AppProtocol.PbQuery request, AppProtocol.PbQuery reply,
                        AppProtocol.PbMessage entireReply) {
                    // The reply to a get-all query is the complete list, hence fullState is true.
                    updateFrom(reply.getRuleGroupList(), true);
                    setRuleGroupsKnown(true);
                    return true;
                }
            });
        } else {
            setRuleGroupsKnown(false);
        }
    }

    private void setRuleGroupsKnown(boolean state) {
        if (mRuleGroupsKnown != state) {
            mRuleGroupsKnown = state;
            notifyStateChange();
        }
    }

    /**
     * With fullState, held groups that are absent from groupList are removed; partial updates only
     * add or change. Example: with groups 1, 2 and an unpublished 3 held and a full list [1],
     * group 2 is marked deleted and removed, while 3 stays because the gateway has never had it.
     */
    protected void updateFrom(List<AppProtocol.PbRuleGroup> groupList, boolean fullState) {
        if (fullState) {
            // first let's get a list of IDs we're receiving...
            LongSparseArray<Void> idsInNewState = new LongSparseArray<Void>();
            for (AppProtocol.PbRuleGroup pbRuleGroup : groupList) {
                idsInNewState.put(pbRuleGroup.getId(), null);
            }

            // ...and see if we have some live rule groups that aren't part of the new (full) state
            for (int i = mRuleGroups.size() - 1; i >= 0; --i) {
                RuleGroup existingRuleGroup = mRuleGroups.valueAt(i);
                if (idsInNewState.indexOfKey(existingRuleGroup.getId()) < 0
                        && existingRuleGroup.getSyncState() != IRuleGroup.SyncState.UNPUBLISHED) {
                    // if so, then this one has been deleted remotely
                    mRuleGroups.removeAt(i);
                    existingRuleGroup.setDeletedState();
                    notifyStateChange();
                }
            }
        }

        for (AppProtocol.PbRuleGroup pbRuleGroup : groupList) {
            long id = pbRuleGroup.getId();
            RuleGroup ruleGroup = mRuleGroups.get(id);
            if (ruleGroup == null) {
                ruleGroup = new RuleGroup(mHome, pbRuleGroup.toBuilder());
                if (ruleGroup.isDeleted()) {
                    // already deleted; don't track it
                    continue;
                }

                mRuleGroups.put(id, ruleGroup);
                notifyStateChange();

            } else {
                ruleGroup.updateFrom(pbRuleGroup);
                // An update carrying the delete flag leaves the group deleted, so it is removed
                // from the map.
                if (ruleGroup.isDeleted()) {
                    mRuleGroups.remove(id);
                    notifyStateChange();
                }
            }
        }
    }

    private void setConnected(boolean state) {
        if (mConnected != state) {
            mConnected = state;
            onPrequisiteChange();
        }
    }

    private void setRulesKnown(boolean state) {
        if (mRulesKnown != state) {
            mRulesKnown = state;
            onPrequisiteChange();
        }
    }

    @Subscribe
    public void onHomeEvent(Home.HomeStateEvent event) {
        if (event.getHome() == mHome) {
            setConnected(event.state() == Home.ConnectionState.STATE_CONNECTED);
        }
    }

    @Override
    public void onRulesUpdate() {
        // here ignoring the events if they aren't ours
        PeripheralManager manager = PeripheralManager.getInstance();
        // Rules known for another home do not count, so the flag drops to false.
        if (manager.getHome() == mHome) {
            setRulesKnown(manager.isRulesKnown());
        } else {
            setRulesKnown(false);
        }
    }

    @Override
    public boolean handleQuery(HomeConnection connection, int connectionId, AppProtocol.PbQuery message) {
        if (connection.getHome() == mHome) {
            // Pushes are partial: groups not named in the message are left as they are.
            updateFrom(message.getRuleGroupList(), false);
        } // discard event if from another home
        return false;
    }

    @Override
    public boolean handleQuery(HomeConnection connection, int connectionId,
            AppProtocol.PbFileQuery message) {
        return false;
    }

    private void notifyStateChange() {
        GlobalEventBus.notifyChange(this);
    }
}
