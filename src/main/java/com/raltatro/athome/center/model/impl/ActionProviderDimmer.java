/*
 * Provider of dimmer actions for one dimmer feature. Each ActionDimmer it creates takes this
 * provider and, through getFeature, the same feature, and copies the dimmer action and element
 * types from it at construction.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionDimmer;
import com.raltatro.athome.center.model.IActionProviderDimmer;
import com.raltatro.athome.center.model.IDimmerFeature;

public class ActionProviderDimmer extends ActionProviderFeatureBase<IDimmerFeature> implements IActionProviderDimmer {

    public ActionProviderDimmer(IDimmerFeature feature) {
        super(feature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.DIMMER;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_DIMMER;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.set_dimmer_title);
    }

    @Override
    public String getDescription(Context context) {
        // The description is the peripheral name, which sets apart the providers of different
        // dimmers.
        return getPeripheral().getName();
    }

    @Override
    public IActionDimmer newAction() {
        return new ActionDimmer(this);
    }

    @Override
    public IActionProviderDimmer getProvider() {
        return this;
    }

    @Override
    public IActionDimmer getConfigurable() {
        // Creates a new action on each call rather than returning a stored one.
        return new ActionDimmer(this);
    }

}
