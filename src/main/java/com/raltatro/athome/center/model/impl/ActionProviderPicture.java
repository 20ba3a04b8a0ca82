/*
 * Provider of take-picture actions for one picture feature. Each ActionPicture it creates gets
 * this provider and its feature, and reports the take-picture action and element types copied from
 * here.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionPicture;
import com.raltatro.athome.center.model.IActionProviderPicture;
import com.raltatro.athome.center.model.IPictureFeature;

public class ActionProviderPicture extends ActionProviderFeatureBase<IPictureFeature> implements IActionProviderPicture {

    public ActionProviderPicture(IPictureFeature feature) {
        super(feature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.TAKE_PICTURE;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_TAKE_PICTURE;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.take_picture_title);
    }

    @Override
    public String getDescription(Context context) {
        // The description is the peripheral name, which sets apart the providers of different
        // peripherals with a picture feature.
        return getPeripheral().getName();
    }

    @Override
    public IActionPicture newAction() {
        return new ActionPicture(this);
    }

    @Override
    public IActionProviderPicture getProvider() {
        return this;
    }

    @Override
    public IActionPicture getConfigurable() {
        // Returns a fresh action on each call; nothing is cached.
        return new ActionPicture(this);
    }

}
