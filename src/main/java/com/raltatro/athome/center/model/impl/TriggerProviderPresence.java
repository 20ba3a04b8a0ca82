/*
 * Describes a presence trigger tied to a single presence feature, whose peripheral is remembered
 * by the feature-based parent. The title comes from a string resource and the description is that
 * peripheral's name. Each trigger requested from it is a new TriggerPresence linked back to this
 * provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.ITriggerPresence;
import com.raltatro.athome.center.model.ITriggerProviderPresence;

public class TriggerProviderPresence
    extends TriggerProviderFeatureBase<IPresenceFeature>
    implements ITriggerProviderPresence
{
    /**
     * @param feature Feature this trigger uses.
     */
    public TriggerProviderPresence(IPresenceFeature feature) {
        // Passes the feature on to the parent, which later supplies the peripheral for
        // getDescription.
        super(feature);
    }

    /** {@inheritDoc} */
    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_PRESENCE;
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.PRESENCE;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_presence);
    }

    @Override
    public String getDescription(Context context) {
        // The device name, so presence triggers on different peripherals are distinguishable.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerPresence newTrigger() {
        return new TriggerPresence(this);
    }

    @Override
    public ITriggerProviderPresence getProvider() {
        return this;
    }

    @Override
    public ITriggerPresence getConfigurable() {
        // A new trigger per call; changes to it do not affect this provider.
        return new TriggerPresence(this);
    }
}
