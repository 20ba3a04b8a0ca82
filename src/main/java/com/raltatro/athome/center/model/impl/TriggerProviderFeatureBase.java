package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.ITriggerProvider;

/**
 * Parent class to create any triggers that are feature based.
 * To ease the creation of such triggers, the parent can take care of remembering which peripheral correspond
 * to this trigger.
 *
 * @param <TFeature> Type of the feature this trigger is based on.
 */
public abstract class TriggerProviderFeatureBase<TFeature extends IFeature>
    extends RuleElementFeatureBase<TFeature>
    implements ITriggerProvider
{
    /**
     * @param feature Feature this trigger uses.
     */
    public TriggerProviderFeatureBase(TFeature feature) {
        super(feature);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isTrigger() {
        // Final, like isProvider: every feature-based provider reports itself as both a trigger
        // and a provider, and subclasses cannot change that.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean isProvider() {
        return true;
    }
}
