/*
 * Keeps one rule group's state: a protobuf builder holding its id, name, color, order number and
 * delete flag, plus an ordered set of rule objects resolved through PeripheralManager. Local
 * setters change the builder or the set, post the change on GlobalEventBus and move the sync state
 * toward NEEDS_SAVE. saveOnGateway then copies the saved rule ids into the builder and sends it as
 * a set query. Gateway updates arrive through updateFrom, which merges the rule list and copies
 * selected fields. Deletion cuts the builder down to its id and delete flag, and after that the
 * sync state no longer moves.
 */
package com.raltatro.athome.center.model.impl;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleGroup;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.RuleGroupManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRuleGroup;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class RuleGroup implements IRuleGroup {
    // fields to be updated through an update
    private static final int[] UPDATE_FIELDS = {4, 6, 3, 2};

    static final Random RANDOM = new Random();

    private final Home mHome;
    private final PbRuleGroup.Builder mPbBuilder;
    /**
     * LinkedHashSet keeps the rule order and drops duplicates, so a rule id listed twice gives one
     * entry.
     */
    private final Set<IRule> mRules = new LinkedHashSet<IRule>();
    /**
     * Groups built from gateway data start as SAVED; the one-argument constructor changes this to
     * UNPUBLISHED.
     */
    private SyncState mSyncState = SyncState.SAVED;

    RuleGroup(Home home, PbRuleGroup.Builder pbRuleBuilder) {
        mHome = Preconditions.checkNotNull(home, "home");
        mPbBuilder = Preconditions.checkNotNull(pbRuleBuilder, "pbRuleBuilder");

        PeripheralManager pm = PeripheralManager.getInstance();
        // Rules must already be loaded so that ids can be resolved; a builder with no rule ids is
        // accepted at any time, which lets new empty groups be made.
        if (mPbBuilder.getRuleIdCount() > 0 && !pm.isRulesKnown()) {
            throw new IllegalStateException("Can't process rule groups before knowing all rules");
        }

        int len = mPbBuilder.getRuleIdCount();
        for (int i = 0; i < len; i++) {
            long ruleId = mPbBuilder.getRuleId(i);
            // Unknown ids are skipped silently, so the set can be shorter than the id list.
            IRule rule = pm.getRuleById(ruleId);
            if (rule != null) { // may be null if the rule is unknown
                mRules.add(rule);
            }
        }
    }

    RuleGroup(Home home) {
        this(home, PbRuleGroup.newBuilder());
        mPbBuilder.setId(RANDOM.nextLong()); // new groups get a random id
        // UNPUBLISHED marks a group the gateway has never had; needsSave leaves it in this state,
        // and the manager never treats it as deleted remotely.
        mSyncState = SyncState.UNPUBLISHED;
    }

    @Override
    public Home getHome() {
        return mHome;
    }

    @Override
    public RuleGroupManager getManager() {
        return mHome.getRuleGroupManager();
    }

    @Override
    public SyncState getSyncState() {
        return mSyncState;
    }

    private void setSyncState(SyncState newState) {
        // DELETED is terminal, so no later state is accepted; setting the current state again
        // sends no event.
        if (mSyncState == SyncState.DELETED || mSyncState == newState) {
            return;
        }
        mSyncState = newState;
        notifyStateChange();
    }

    /**
     * Merges a gateway copy into this group. A delete flag ends processing at once. A non-empty
     * rule id list is merged by walking the held rules against the new ones in order. An empty
     * list drops every saved rule and keeps only rules that have no id yet. After that, the
     * UPDATE_FIELDS are copied.
     */
    void updateFrom(PbRuleGroup update) {
        if (update.getDelete()) {
            // let's abort, as the whole object will soon disappear
            setDeletedState();
            return;
        }

        if (update.getRuleIdCount() != 0) {
            // update list of rules
            Deque<IRule> existingRules = new ArrayDeque<IRule>(mRules);
            mRules.clear(); // clear everything; we'll add them again in a second

            PeripheralManager pm = PeripheralManager.getInstance();
            Deque<IRule> newRules = new ArrayDeque<IRule>(update.getRuleIdCount());
            // look up each rule instance once, keeping the order of the update
            for (Long newId : update.getRuleIdList()) {
                IRule newRule = pm.getRuleById(newId);
                if (newRule != null) {
                    newRules.addLast(newRule);
                }
            }

            // Walks both deques in step. With held [A, B] and update [B, A]: A meets B, so B is
            // added and A dropped; B meets A, so A is added; both are then empty, and mRules ends
            // as [B, A]. With held [A, x, B], x unsaved, and update [A]: A matches, x is kept, and
            // B finds no new rule and is dropped, giving [A, x].
            for (;;) {
                // for each rule instance we currently hold onto,
                IRule nextExisting = existingRules.pollFirst();
                if (nextExisting == null) {
                    // (and we keep doing while we have some)

                    if (!newRules.isEmpty()) {
                        // and if there are still some rules left, apparently we missed some:
                        mRules.addAll(newRules);
                        notifyStateChange();
                    }
                    break;
                } else if (nextExisting.getId() == IRule.ID_UNASSIGNED) {
                    // rules not saved on the gateway have no id; we just keep them
                    mRules.add(nextExisting);

                } else {
                    // Each saved held rule consumes one new rule. On a mismatch the held one is
                    // dropped and comes back only if it appears later in newRules.
                    IRule nextNew = newRules.pollFirst();

                    if (nextNew == null) {
                        // there are no more new rules, some have been deleted; only the
                        // unsaved ones are kept
                        // the saved rule just polled is dropped as well
                        boolean change = clearRemoteRulesFrom(existingRules)
                                || nextExisting.getId() != IRule.ID_UNASSIGNED;
                        // After clearRemoteRulesFrom, only unsaved rules remain in existingRules,
                        // so they are appended behind the merged ones.
                        mRules.addAll(existingRules);
                        if (change) {
                            notifyStateChange();
                        }
                        break; // there are no more rules to add, other ones have been deleted

                    } else if (nextNew != nextExisting) {
                        // the next new rule isn't the one we had in mind
                        mRules.add(nextNew);
                        notifyStateChange();

                    } else {
                        // same rule! take it as-is
                        mRules.add(nextExisting);
                    }
                }
            }

        } else {
            // An update with no rule ids removes every saved rule and leaves only those without an
            // id.
            if (clearRemoteRulesFrom(mRules)) {
                notifyStateChange();
            }
        }

        if (protoUpdate(mPbBuilder, update, UPDATE_FIELDS)) {
            notifyStateChange();
        }
    }

    /**
     * Copies each listed field from update into toBeUpdated when the two values differ by
     * Objects.equal, and returns whether any was copied. Both messages must share a descriptor, or
     * IllegalArgumentException is thrown; an unknown field number throws NullPointerException from
     * checkNotNull.
     */
    private static boolean protoUpdate(
            Message.Builder toBeUpdated, MessageOrBuilder update, int ... fields) {
        Descriptor descriptor = toBeUpdated.getDescriptorForType();

        Preconditions.checkArgument(descriptor == update.getDescriptorForType(),
                "different message types");

        boolean change = false;
        for (int number : fields) {
            FieldDescriptor fieldDescriptor =
                    Preconditions.checkNotNull(descriptor.findFieldByNumber(number),
                    "field number #" + number + " not found");

            Object currentValue = toBeUpdated.getField(fieldDescriptor);
            Object updatedValue = update.getField(fieldDescriptor);
            if (Objects.equal(currentValue, updatedValue)) {
                continue;
            }

            change = true;
            toBeUpdated.setField(fieldDescriptor, updatedValue);
        }

        return change;
    }

    /**
     * Removes every rule that has an id, keeps the unsaved ones, and reports whether anything was
     * removed; null or empty input returns false.
     */
    private boolean clearRemoteRulesFrom(Collection<IRule> collection) {
        if (collection == null || collection.isEmpty()) {
            return false;
        }

        // clean up from any remote rule still known here
        boolean removed = false;
        for (Iterator<IRule> it = collection.iterator(); it.hasNext();) {
            IRule rule = it.next();
            if (rule.getId() == IRule.ID_UNASSIGNED) {
                continue;
            }

            it.remove();
            removed = true;
        }
        return removed;
    }

    @Override
    public String getName() {
        return mPbBuilder.getName();
    }

    @Override
    public int getColor() {
        return mPbBuilder.getColor();
    }

    @Override
    public long getId() {
        return mPbBuilder.getId();
    }

    @Override
    public long getOrderNumber() {
        return mPbBuilder.getOrderNumber();
    }

    @Override
    public List<IRule> getRuleList() {
        // return a copy
        return new ArrayList<IRule>(mRules);
    }

    @Override
    public IRuleGroup setName(String newName) {
        // Null or empty names throw IllegalArgumentException; an equal name changes nothing.
        Preconditions.checkArgument(!TextUtils.isEmpty(newName), "newName can't be null or empty");
        if (!Objects.equal(mPbBuilder.getName(), newName)) {
            mPbBuilder.setName(newName);
            notifyStateChange();

            // needsSave runs after the event, so listeners first see the new value with the old
            // sync state, then get a second event if the state moves to NEEDS_SAVE.
            needsSave();
        }
        return this;
    }

    @Override
    public IRuleGroup setColor(int newColor) {
        if (mPbBuilder.getColor() != newColor) {
            mPbBuilder.setColor(newColor);
            notifyStateChange();

            needsSave();
        }
        return this;
    }

    @Override
    public IRuleGroup setOrderNumber(int newNumber) {
        if (mPbBuilder.getOrderNumber() != newNumber) {
            mPbBuilder.setOrderNumber(newNumber);
            notifyStateChange();

            needsSave();
        }
        return this;
    }

    @Override
    public IRuleGroup setRuleList(IRule ... rule) {
        return setRuleList(Arrays.asList(rule));
    }

    @Override
    public IRuleGroup setRuleList(Collection<? extends IRule> list) {
        // Comparing the arrays before and after counts a reordering as a change; a list equal in
        // content and order is not one.
        Object[] oldState = mRules.toArray();
        mRules.clear();
        mRules.addAll(list);
        Object[] newState = mRules.toArray();
        if (!Arrays.equals(oldState, newState)) {
            notifyStateChange();

            needsSave();
        }
        return this;
    }

    @Override
    public boolean addRule(IRule rule) {
        if (mRules.add(rule)) {
            needsSave();
            notifyStateChange();
            return true;
        }

        return false;
    }

    @Override
    public boolean removeRule(IRule rule) {
        if (mRules.remove(rule)) {
            needsSave();
            notifyStateChange();
            return true;
        }

        return false;
    }

    @Override
    public IRuleGroup saveOnGateway() {
        // The id list is rebuilt from mRules on each save. Rules without an id are left out, which
        // is what canSaveFully reports.
        mPbBuilder.clearRuleId();
        for (IRule rule : mRules) {
            long ruleId = rule.getId();
            if (ruleId != IRule.ID_UNASSIGNED) {
                mPbBuilder.addRuleId(ruleId);
            }
        }

        setSyncState(SyncState.SAVE_PENDING);
        PbQuery query = stateAsSetQuery();
        mHome.sendTrackedQuery(query, new QueryCallback() {

            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                // Only a save that is still pending becomes SAVED; an edit made while waiting has
                // moved the state to NEEDS_SAVE, and that state is kept.
                if (getSyncState() == SyncState.SAVE_PENDING) {
                    setSyncState(SyncState.SAVED);
                }

                return false;
            }
        });
        return this;
    }

    private PbQuery stateAsSetQuery() {
        return Queries.newSetQuery(mPbBuilder);
    }

    @Override
    public boolean canSaveFully() {
        boolean result = true;
        for (IRule rule : mRules) {
            if (rule.getId() == IRule.ID_UNASSIGNED) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Fold state lives in the home's SharedPreferences, with one key per id (id 42 gives
     * ruleGroupFolded-42), and is not put into the builder.
     */
    private String getFoldingPrefKey() {
        return "ruleGroupFolded-" + getId();
    }

    @Override
    public boolean isFolded() {
        return getHome().getHomePreferences().getBoolean(getFoldingPrefKey(), false);
    }

    @Override
    public IRuleGroup setFolded(boolean folded) {
        SharedPreferences preferences = getHome().getHomePreferences();
        String key = getFoldingPrefKey();
        if (preferences.getBoolean(key, false) != folded) {
            preferences.edit().putBoolean(key, folded).apply();
            notifyStateChange();
        }
        return this;
    }

    @Override
    public boolean contains(IRule rule) {
        return mRules.contains(rule);
    }

    /**
     * Sends the deletion only on the first call; later calls do nothing because setDeletedState
     * then returns false.
     */
    void requestDelete() {
        if (setDeletedState()) {
            mHome.sendTrackedQuery(stateAsSetQuery(), new QueryCallback() {
                @Override
                public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                    return false;
                }
            });
        }
    }

    public boolean isDeleted() {
        return mPbBuilder.getDelete();
    }

    /**
     * Keeps only the id and the delete flag in the builder, so the name, color, order number and
     * rule ids are gone afterwards. Returns true only on the first call.
     */
    boolean setDeletedState() {
        // had I already announced I disappeared?
        if (!mPbBuilder.getDelete()) {
            long id = mPbBuilder.getId();
            mPbBuilder.clear();
            mPbBuilder.setId(id);
            mPbBuilder.setDelete(true);
            setSyncState(SyncState.DELETED);
            notifyStateChange();
            return true;
        } else {
            return false;
        }
    }


    /**
     * An UNPUBLISHED group stays so until it is saved; any other state except DELETED becomes
     * NEEDS_SAVE.
     */
    private void needsSave() {
        if (getSyncState() != SyncState.UNPUBLISHED) {
            setSyncState(SyncState.NEEDS_SAVE);
        }
    }

    private void notifyStateChange() {
        GlobalEventBus.notifyChange(this);
    }

    @Override
    public String toString() {
        return "RuleGroup [mHome=" + mHome + ", mPbBuilder=" + mPbBuilder + ", mRules=" + mRules
                + ", mSyncState=" + mSyncState + "]";
    }
}
