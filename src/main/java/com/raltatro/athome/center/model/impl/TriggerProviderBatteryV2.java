/*
 * Serves as the factory and catalog entry for the V2 battery triggers on one peripheral feature.
 * It reports its own V2 element and trigger types but shares the battery title string with the
 * other battery provider, and it uses the peripheral's name as the description. newTrigger and
 * getConfigurable each return a fresh TriggerBatteryV2 bound to this provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.ITriggerBatteryV2;
import com.raltatro.athome.center.model.ITriggerProviderBatteryV2;

public class TriggerProviderBatteryV2
        extends TriggerProviderFeatureBase<IBatteryV2Feature>
        implements ITriggerProviderBatteryV2
{
    public TriggerProviderBatteryV2(IBatteryV2Feature feature)
    {
        super(feature);
    }

    @Override
    public RuleElementType getElementType()
    {
        return RuleElementType.TRIGGER_BATTERYV2;
    }

    @Override
    public TriggerType getTriggerType()
    {
        return TriggerType.BATTERYV2;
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
    public ITriggerBatteryV2 newTrigger()
    {
        return new TriggerBatteryV2(this);
    }

    @Override
    public ITriggerProviderBatteryV2 getProvider()
    {
        return this;
    }

    @Override
    public ITriggerBatteryV2 getConfigurable()
    {
        // A new trigger per call; configuring one result leaves the others unchanged.
        return new TriggerBatteryV2(this);
    }

}
