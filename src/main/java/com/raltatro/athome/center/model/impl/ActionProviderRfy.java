/*
 * Provider of Rfy actions for one Rfy feature, creating ActionRfy instances bound to itself and
 * reporting the Rfy action and element types. The title is the shared scene title string and the
 * description is the peripheral name.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderRfy;
import com.raltatro.athome.center.model.IActionRfy;
import com.raltatro.athome.center.model.IRfyFeature;

public class ActionProviderRfy extends ActionProviderFeatureBase<IRfyFeature> implements IActionProviderRfy {

    public ActionProviderRfy(IRfyFeature feature) {
        super(feature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.RFY;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_RFY;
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
    public IActionRfy newAction() {
        return new ActionRfy(this);
    }

    @Override
    public IActionProviderRfy getProvider() {
        return this;
    }

    @Override
    public IActionRfy getConfigurable() {
        // Returns a new action on every call, not a stored one.
        return new ActionRfy(this);
    }

}
