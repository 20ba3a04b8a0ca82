/*
 * Serves as the factory and catalog entry for button triggers on one peripheral feature. It
 * reports fixed button enum constants and a localized title, and uses the peripheral's current
 * name as its description. newTrigger and getConfigurable each return a fresh TriggerButton bound
 * to this provider, so each call yields a separate, unconfigured trigger.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.IButtonFeature;
import com.raltatro.athome.center.model.ITriggerButton;
import com.raltatro.athome.center.model.ITriggerProviderButton;

public class TriggerProviderButton
        extends TriggerProviderFeatureBase<IButtonFeature>
        implements ITriggerProviderButton
{
    public TriggerProviderButton(IButtonFeature feature)
    {
        super(feature);
    }

    @Override
    public RuleElementType getElementType()
    {
        return RuleElementType.TRIGGER_BUTTON;
    }

    @Override
    public TriggerType getTriggerType()
    {
        return TriggerType.BUTTON;
    }

    @Override
    public String getTitle(Context ctx)
    {
        return ctx.getString(R.string.trigger_button);
    }

    @Override
    public String getDescription(Context ctx)
    {
        // Read on each call, so the text follows any rename of the peripheral.
        return getPeripheral().getName();
    }

    @Override
    public ITriggerButton newTrigger()
    {
        return new TriggerButton(this);
    }

    @Override
    public ITriggerProviderButton getProvider()
    {
        return this;
    }

    @Override
    public ITriggerButton getConfigurable()
    {
        // A new trigger per call; configuring one result leaves the others unchanged.
        return new TriggerButton(this);
    }

}
