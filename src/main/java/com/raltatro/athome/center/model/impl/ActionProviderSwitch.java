/*
 * Supplies switch actions for one switch feature. It reports the switch action and rule-element
 * types, takes its title from a string resource and its description from the peripheral name, and
 * hands out ActionSwitch instances bound to itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderSwitch;
import com.raltatro.athome.center.model.IActionSwitch;
import com.raltatro.athome.center.model.ISwitchFeature;

/**
 * The feature passed in is kept by the base class, and getPeripheral in getDescription reads from
 * it.
 */
public class ActionProviderSwitch extends ActionProviderFeatureBase<ISwitchFeature> implements IActionProviderSwitch {

    public ActionProviderSwitch(ISwitchFeature peripheralFeature) {
        super(peripheralFeature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.SWITCH;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_SWITCH;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.set_switch_title);
    }

    @Override
    public String getDescription(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public IActionSwitch newAction() {
        // Each call builds a separate ActionSwitch tied to this provider, so no two callers share
        // one action.
        return new ActionSwitch(this);
    }

    @Override
    public IActionProviderSwitch getProvider() {
        // The provider serves as its own provider, so code that asks a rule element for its
        // provider gets this same object back.
        return this;
    }

    @Override
    public IActionSwitch getConfigurable() {
        // Like newAction, this returns a fresh ActionSwitch on every call instead of the provider
        // itself.
        return new ActionSwitch(this);
    }

}
