/*
 * Rule action that makes a peripheral's picture feature take a picture. It carries no settings:
 * configure does nothing, and addToPbRule writes only the peripheral uid and a picture flag set to
 * true. Title and summary both come from the peripheral name.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionPicture;
import com.raltatro.athome.center.model.IActionProviderPicture;
import com.raltatro.athome.center.model.IPictureFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionPicture extends ActionFeatureBase<IActionProviderPicture, IPictureFeature> implements IActionPicture {

    public ActionPicture(IActionProviderPicture parent) {
        super(parent, parent.getFeature());
    }

    @Override
    public Object clone() {
        IActionPicture a = getProvider().newAction();
        // configure takes no arguments and does nothing, so the new action is already complete.
        a.configure();
        return a;
    }

    @Override
    public boolean mayHaveDurationSet() {
        // Returns false, so no duration can be attached to this action.
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {

        return context.getString(R.string.take_picture_done_summary, getPeripheral().getName());

    }

    @Override
    public IActionPicture getConfigurable() {
        return this;
    }

    @Override
    public void configure() {
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Only the uid and the picture flag are sent; there are no other parameters.
        rule.addPeripheralAction(AppProtocol.PbPeripheralAction.newBuilder()
                .setUid(getPeripheral().getUid())
                .setPicture(true));
    }
}
