/*
 * Provider of RGB color actions for one RGB color feature. It reports the RGB color action and
 * element types, uses a localized title with the peripheral name as description, and creates
 * ActionRgbColor instances bound to itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderRgbColor;
import com.raltatro.athome.center.model.IActionRgbColor;
import com.raltatro.athome.center.model.IRgbColorFeature;

public class ActionProviderRgbColor extends ActionProviderFeatureBase<IRgbColorFeature> implements IActionProviderRgbColor {

    public ActionProviderRgbColor(IRgbColorFeature feature) {
        super(feature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.RGBCOLOR;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_RGBCOLOR;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.set_rgb_color_title);
    }

    @Override
    public String getDescription(Context context) {
        // The peripheral name sets apart the providers of different RGB peripherals.
        return getPeripheral().getName();
    }

    @Override
    public IActionRgbColor newAction() {
        return new ActionRgbColor(this);
    }

    @Override
    public IActionProviderRgbColor getProvider() {
        return this;
    }

    @Override
    public IActionRgbColor getConfigurable() {
        // Returns a fresh action on each call; nothing is cached.
        return new ActionRgbColor(this);
    }

}
