/*
 * Provider of play-sound actions for one audio player feature, creating ActionSound instances
 * bound to itself and reporting the play-sound action and element types. Unlike the other feature
 * providers shown, its description is a fixed short string, not the peripheral name.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IActionProviderSound;
import com.raltatro.athome.center.model.IActionSound;
import com.raltatro.athome.center.model.IAudioPlayerFeature;

public class ActionProviderSound extends ActionProviderFeatureBase<IAudioPlayerFeature> implements IActionProviderSound {

    public ActionProviderSound(IAudioPlayerFeature feature) {
        super(feature);
    }

    @Override
    public ActionType getActionType() {
        return ActionType.PLAY_SOUND;
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.ACTION_PLAY_SOUND;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.play_sound_title);
    }

    @Override
    public String getDescription(Context context) {
        // A fixed string, so providers for different audio players have the same description.
        return context.getString(R.string.play_sound_title_short);
    }

    @Override
    public IActionSound newAction() {
        return new ActionSound(this);
    }

    @Override
    public IActionProviderSound getProvider() {
        return this;
    }

    @Override
    public IActionSound getConfigurable() {
        // Returns a fresh action on each call; nothing is cached.
        return new ActionSound(this);
    }

}
