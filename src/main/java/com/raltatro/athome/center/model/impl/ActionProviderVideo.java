/*
 * Supplies video-recording actions for one video feature. It reports the take-video action and
 * rule-element types, takes its title from a string resource and its description from the
 * peripheral name, and hands out ActionVideo instances bound to itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderVideo;
import com.raltatro.athome.center.model.IActionVideo;
import com.raltatro.athome.center.model.IVideoFeature;

public class ActionProviderVideo extends ActionProviderFeatureBase<IVideoFeature> implements IActionProviderVideo {

    public ActionProviderVideo(IVideoFeature peripheralFeature) {
        super(peripheralFeature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.TAKE_VIDEO;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_TAKE_VIDEO;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.record_video_title);
    }

    @Override
    public String getDescription(Context context) {
        // The description is the peripheral's current name, so it changes when the peripheral is
        // renamed.
        return getPeripheral().getName();
    }

    @Override
    public IActionVideo newAction() {
        // Each call builds a separate ActionVideo tied to this provider.
        return new ActionVideo(this);
    }

    @Override
    public IActionProviderVideo getProvider() {
        return this;
    }

    @Override
    public IActionVideo getConfigurable() {
        // Returns a fresh ActionVideo on every call, the same as newAction.
        return new ActionVideo(this);
    }

}
