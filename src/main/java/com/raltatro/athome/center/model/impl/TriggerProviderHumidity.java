/*
 * Describes a humidity trigger tied to one humidity feature, which the feature-based parent keeps.
 * The title comes from a string resource, and the description is the name of the peripheral that
 * the parent associates with the feature. newTrigger and getConfigurable each build a new
 * TriggerHumidity that points back to this provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IHumidityFeature;
import com.raltatro.athome.center.model.ITriggerHumidity;
import com.raltatro.athome.center.model.ITriggerProviderHumidity;

public class TriggerProviderHumidity
    extends TriggerProviderFeatureBase<IHumidityFeature>
    implements ITriggerProviderHumidity
{
    /**
     * @param feature Feature this trigger uses.
     */
    public TriggerProviderHumidity(IHumidityFeature feature) {
        super(feature);
    }

    /** {@inheritDoc} */
    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_HUMIDITY;
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.HUMIDITY;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_humidity);
    }

    @Override
    public String getDescription(Context context) {
        // The description is the peripheral name rather than fixed text, so providers on different
        // peripherals read differently in a list.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerHumidity newTrigger() {
        return new TriggerHumidity(this);
    }

    @Override
    public ITriggerProviderHumidity getProvider() {
        return this;
    }

    @Override
    public ITriggerHumidity getConfigurable() {
        // A new trigger on every call, not this provider itself.
        return new TriggerHumidity(this);
    }
}
