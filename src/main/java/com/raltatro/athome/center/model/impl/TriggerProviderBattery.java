/*
 * Serves as the factory and catalog entry for battery triggers on one peripheral feature. It
 * reports fixed battery enum constants and a localized title, and uses the peripheral's current
 * name as its description. newTrigger and getConfigurable each return a fresh TriggerBattery bound
 * to this provider, so each call yields a separate, unconfigured trigger.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IBatteryFeature;
import com.raltatro.athome.center.model.ITriggerBattery;
import com.raltatro.athome.center.model.ITriggerProviderBattery;

public class TriggerProviderBattery
    extends TriggerProviderFeatureBase<IBatteryFeature>
    implements ITriggerProviderBattery
{
    public TriggerProviderBattery(IBatteryFeature feature)
    {
        super(feature);
    }

    @Override
    public RuleElementType getElementType()
    {
        return RuleElementType.TRIGGER_BATTERY;
    }

    @Override
    public TriggerType getTriggerType()
    {
        return TriggerType.BATTERY;
    }

    @Override
    public String getTitle(Context ctx)
    {
        return ctx.getString(R.string.trigger_battery);
    }

    @Override
    public String getDescription(Context ctx)
    {
        // Read on each call, so the text follows any rename of the peripheral.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerBattery newTrigger()
    {
        return new TriggerBattery(this);
    }

    @Override
    public ITriggerProviderBattery getProvider()
    {
        return this;
    }

    @Override
    public ITriggerBattery getConfigurable()
    {
        // A new trigger per call; configuring one result leaves the others unchanged.
        return new TriggerBattery(this);
    }

}
