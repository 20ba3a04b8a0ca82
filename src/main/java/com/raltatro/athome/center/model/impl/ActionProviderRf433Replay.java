/*
 * Provider of RF433 replay actions for one replay feature, creating ActionRf433Replay instances
 * bound to itself and reporting the RF433 replay action and element types. Its title uses the same
 * scene title string as the Rfy provider, while the description gives the peripheral name.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderRf433Replay;
import com.raltatro.athome.center.model.IActionRf433Replay;
import com.raltatro.athome.center.model.IRf433ReplayFeature;

public class ActionProviderRf433Replay extends ActionProviderFeatureBase<IRf433ReplayFeature> implements IActionProviderRf433Replay {

    public ActionProviderRf433Replay(IRf433ReplayFeature feature) {
        super(feature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.RF433_REPLAY;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_RF433_REPLAY;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.set_scene_title);
    }

    @Override
    public String getDescription(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public IActionRf433Replay newAction() {
        return new ActionRf433Replay(this);
    }

    @Override
    public IActionProviderRf433Replay getProvider() {
        // The provider acts as its own provider.
        return this;
    }

    @Override
    public IActionRf433Replay getConfigurable() {
        // Returns a new action on every call; nothing is cached or shared.
        return new ActionRf433Replay(this);
    }

}
