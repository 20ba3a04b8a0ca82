/*
 * Provider of actions that enable a rule, not tied to any peripheral feature. It reports the
 * rule-enable action and element types, gives a localized title and short description, and creates
 * ActionRuleEnable instances bound to itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderRuleEnable;
import com.raltatro.athome.center.model.IActionRuleEnable;

public class ActionProviderRuleEnable extends ActionProviderVirtualBase implements IActionProviderRuleEnable {

    /**
     * Shared ready-made provider; the constructor stays public, so more instances can still be
     * made.
     */
    public static final ActionProviderRuleEnable INSTANCE = new ActionProviderRuleEnable();

    public ActionProviderRuleEnable() {
        super("ENABLE/Rule");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.ENABLE_RULE;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_ENABLE_RULE;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.rule_enable_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.rule_enable_title_short);
    }

    @Override
    public IActionRuleEnable newAction() {
        return new ActionRuleEnable(this);
    }

    @Override
    public IActionProviderRuleEnable getProvider() {
        return this;
    }

    @Override
    public IActionRuleEnable getConfigurable() {
        // Each call returns a new unconfigured action, the same as newAction.
        return new ActionRuleEnable(this);
    }
}
