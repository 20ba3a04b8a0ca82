/*
 * Describes a temperature trigger tied to one temperature feature, which the feature-based parent
 * stores. The title is a fixed resource string and the description is the peripheral name.
 * newTrigger and getConfigurable both build a new TriggerTemperature. That trigger takes its
 * feature from this provider and starts with the LESS_THAN condition.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITemperatureFeature;
import com.raltatro.athome.center.model.ITriggerProviderTemperature;
import com.raltatro.athome.center.model.ITriggerTemperature;

public class TriggerProviderTemperature
    extends TriggerProviderFeatureBase<ITemperatureFeature>
    implements ITriggerProviderTemperature
{
    /**
     * @param feature Feature this trigger uses.
     */
    public TriggerProviderTemperature(ITemperatureFeature feature) {
        // The stored feature is read back by TriggerTemperature's constructor through getFeature.
        super(feature);
    }

    /** {@inheritDoc} */
    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_TEMPERATURE;
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.TEMPERATURE;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_temperature);
    }

    @Override
    public String getDescription(Context context) {
        // The peripheral name, so temperature triggers are told apart by device.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerTemperature newTrigger() {
        return new TriggerTemperature(this);
    }

    @Override
    public ITriggerProviderTemperature getProvider() {
        return this;
    }

    @Override
    public ITriggerTemperature getConfigurable() {
        // A fresh trigger on each call, not a shared one.
        return new TriggerTemperature(this);
    }
}
