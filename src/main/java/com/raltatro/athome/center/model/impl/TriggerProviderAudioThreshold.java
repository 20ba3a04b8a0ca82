/*
 * Serves as the factory and catalog entry for audio-threshold triggers on one peripheral feature.
 * The metadata methods return fixed enum constants and a localized title, and the description is
 * the peripheral's name. newTrigger and getConfigurable each return a fresh TriggerAudioThreshold
 * bound to this provider, so every call yields a separate, unconfigured trigger. getProvider
 * returns this object itself.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IAudioThresholdFeature;
import com.raltatro.athome.center.model.ITriggerAudioThreshold;
import com.raltatro.athome.center.model.ITriggerProviderAudioThreshold;

public class TriggerProviderAudioThreshold extends TriggerProviderFeatureBase<IAudioThresholdFeature> implements ITriggerProviderAudioThreshold
{

    /**
     * Constructor
     *
     * @param feature
     *            The parent feature for the provider.
     */
    public TriggerProviderAudioThreshold(IAudioThresholdFeature feature)
    {
        super(feature);
    }

    @Override
    public RuleElementType getElementType()
    {
        return RuleElementType.TRIGGER_PRESENCE;
    }

    @Override
    public TriggerType getTriggerType()
    {
        return TriggerType.PRESENCE;
    }

    @Override
    public String getTitle(Context ctx)
    {
        return ctx.getString(R.string.trigger_audio_threshold);
    }

    @Override
    public String getDescription(Context ctx)
    {
        // Reads the name on each call, so a renamed peripheral shows its current name.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerAudioThreshold newTrigger()
    {
        return new TriggerAudioThreshold(this);
    }

    @Override
    public ITriggerProviderAudioThreshold getProvider()
    {
        return this;
    }

    @Override
    public ITriggerAudioThreshold getConfigurable()
    {
        // A new instance on every call, so configuring one returned trigger does not affect the
        // next one.
        return new TriggerAudioThreshold(this);
    }

}
