/*
 * Provider of siren actions for one siren feature. It reports the siren action and element types,
 * uses a localized title and the peripheral name as description, and creates ActionSiren instances
 * bound to itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderSiren;
import com.raltatro.athome.center.model.IActionSiren;
import com.raltatro.athome.center.model.ISirenFeature;

public class ActionProviderSiren extends ActionProviderFeatureBase<ISirenFeature> implements IActionProviderSiren {

    public ActionProviderSiren(ISirenFeature feature) {
        super(feature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.SIREN;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_SIREN;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.siren_title);
    }

    @Override
    public String getDescription(Context context) {
        // The description is the peripheral name, which sets apart the providers of different
        // sirens.
        return getPeripheral().getName();
    }

    @Override
    public IActionSiren newAction() {
        return new ActionSiren(this);
    }

    @Override
    public IActionProviderSiren getProvider() {
        return this;
    }

    @Override
    public IActionSiren getConfigurable() {
        // Returns a new action on every call rather than a stored one.
        return new ActionSiren(this);
    }

}
