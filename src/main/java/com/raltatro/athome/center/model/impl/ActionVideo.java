/*
 * Rule action that turns video on for the feature's peripheral. It has no settings, so configure
 * does nothing and a clone is just a fresh action from the provider. In the protobuf rule it
 * becomes a peripheral action keyed by the peripheral's UID with the video flag set to true.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionProviderVideo;
import com.raltatro.athome.center.model.IActionVideo;
import com.raltatro.athome.center.model.IVideoFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionVideo extends ActionFeatureBase<IActionProviderVideo, IVideoFeature> implements IActionVideo {

    public ActionVideo(IActionProviderVideo parent) {
        super(parent, parent.getFeature());
    }

    @Override
    public Object clone() {
        IActionVideo action = getProvider().newAction();
        action.configure();
        return action;
    }

    @Override
    public boolean mayHaveDurationSet() {
        // False: a video action cannot carry a duration.
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.item_video_text, getPeripheral().getName());
    }

    @Override
    public IActionVideo getConfigurable() {
        return this;
    }

    @Override
    public void configure() {
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // The flag is always true, and nothing else about the video is sent.
        AppProtocol.PbPeripheralAction.Builder builder = AppProtocol.PbPeripheralAction.newBuilder()
                .setUid(getPeripheral().getUid())
                .setVideo(true);
        rule.addPeripheralAction(builder);
    }

}
