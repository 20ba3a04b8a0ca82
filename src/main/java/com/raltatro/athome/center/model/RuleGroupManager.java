package com.raltatro.athome.center.model;

import com.raltatro.athome.center.event.SelfEventObject;
import com.raltatro.athome.center.protocol.Home;

import java.util.List;

/**
 * listRuleGroups returns an empty list both when there are no groups and before setup arrives;
 * isRuleGroupsKnown tells the two apart.
 */
public interface RuleGroupManager extends SelfEventObject {

    /** Returns a temporary, unsaved RuleGroup. Rule groups are not committed until they are complete (have all fields valid) */
    IRuleGroup newUnsavedRuleGroup();

    void deleteGroup(IRuleGroup group);

    /** A list of valid RuleGroups or an empty list, if there are none or the setup hasn't been completely received yet. */
    List<IRuleGroup> listRuleGroups();

    Home getHome();

    /** Tells if a list of rule groups was received from an alive device. */
    boolean isRuleGroupsKnown();
}
