/*
 * Models a named, colored, ordered group of rules whose synchronization with the gateway is
 * tracked by SyncState. Setters return an IRuleGroup, allowing chained edits, and saveOnGateway
 * ends a round of edits, with canSaveFully available to check first.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.event.SelfEventObject;
import com.raltatro.athome.center.protocol.Home;
import com.google.common.primitives.Longs;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a group of rules. It corresponds to a label/color under which multiple
 * rules are grouped.
 */
public interface IRuleGroup extends SelfEventObject {

    // fields /////////////////////////////////////////////////////////////////

    /**
     * Comparator based on ordinal number and name
     */
    static final Comparator<IRuleGroup> ORDERNUM_NAME_COMPARATOR = new Comparator<IRuleGroup>() {
        @Override public int compare(IRuleGroup lhs, IRuleGroup rhs) {
            // Order number decides first; for example order 1 sorts before order 2 whatever the
            // names.
            int result = Longs.compare(lhs.getOrderNumber(), rhs.getOrderNumber());
            if (result == 0) {
                // Ties fall back to names ignoring case, so order 2 "alpha" precedes order 2
                // "Beta"; names must be non-null since CASE_INSENSITIVE_ORDER throws on null.
                result = String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName());
            }
            return result;
        }
    };

    /**
     * Alias callers can use for the standard group order.
     */
    static final Comparator<IRuleGroup> DEFAULT_COMPARATOR = ORDERNUM_NAME_COMPARATOR;

    // type definitions ///////////////////////////////////////////////////////

    /**
     * Synchronization state with regard to Gateway
     */
    enum SyncState {
        UNPUBLISHED,
        NEEDS_SAVE,
        SAVE_PENDING,
        SAVED,
        DELETED
    }

    // general methods ////////////////////////////////////////////////////////

    RuleGroupManager getManager();

    Home getHome();

    long getId();

    String getName();

    int getColor();

    long getOrderNumber();

    SyncState getSyncState();

    boolean isFolded();

    // updating ///////////////////////////////////////////////////////////////

    IRuleGroup setName(String name);

    IRuleGroup setColor(int color);

    /**
     * Takes an int although getOrderNumber returns a long, so stored values widen on read.
     */
    IRuleGroup setOrderNumber(int orderNumber);

    IRuleGroup setFolded(boolean folded);

    // rule list //////////////////////////////////////////////////////////////

    boolean contains(IRule rule);

    List<IRule> getRuleList();

    IRuleGroup setRuleList(IRule... rules);

    IRuleGroup setRuleList(Collection<? extends IRule> rules);

    boolean addRule(IRule rule);

    boolean removeRule(IRule rule);

    // finishing //////////////////////////////////////////////////////////////

    boolean canSaveFully();

    IRuleGroup saveOnGateway();

}
