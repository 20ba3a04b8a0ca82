/*
 * Describes a power trigger built on one power feature. The parent class holds the feature and the
 * peripheral behind it. The title is a fixed resource string and the description is the peripheral
 * name. newTrigger and getConfigurable both create a new TriggerPower whose provider is this
 * object.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IPowerFeature;
import com.raltatro.athome.center.model.ITriggerPower;
import com.raltatro.athome.center.model.ITriggerProviderPower;

public class TriggerProviderPower
    extends TriggerProviderFeatureBase<IPowerFeature>
    implements ITriggerProviderPower
{
    /**
     * @param feature Feature this trigger uses.
     */
    public TriggerProviderPower(IPowerFeature feature) {
        // The feature is stored in the parent, and getDescription reads the peripheral from there.
        super(feature);
    }

    /** {@inheritDoc} */
    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_POWER;
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.POWER;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_power);
    }

    @Override
    public String getDescription(Context context) {
        // The peripheral name identifies which device this power trigger watches.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerPower newTrigger() {
        return new TriggerPower(this);
    }

    @Override
    public ITriggerProviderPower getProvider() {
        return this;
    }

    @Override
    public ITriggerPower getConfigurable() {
        // A fresh trigger each time, not a cached one.
        return new TriggerPower(this);
    }
}
