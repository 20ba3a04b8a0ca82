/*
 * Describes the sunrise/sunset trigger kind, which is not tied to any peripheral. It reports its
 * trigger and element type, reads its title and description from resources, and builds
 * TriggerSunriseSunset objects bound to itself. A shared INSTANCE exists, but the public
 * constructor allows more instances.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.TriggerType;
import com.raltatro.athome.center.model.ITriggerProviderSunriseSunset;
import com.raltatro.athome.center.model.ITriggerSunriseSunset;

public class TriggerProviderSunriseSunset
    extends TriggerProviderVirtualBase
    implements ITriggerProviderSunriseSunset
{
    public static final ITriggerProviderSunriseSunset INSTANCE = new TriggerProviderSunriseSunset();

    public TriggerProviderSunriseSunset() {
        // The id becomes this provider's id and is copied into each trigger created from it.
        super("TRIGGER/SunriseSunset");
    }

    /** {@inheritDoc} */
    @Override
    public TriggerType getTriggerType() {
        return TriggerType.SUNRISE_SUNSET;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_sunrise_sunset_title);
    }

    @Override
    public String getDescription(Context context) {
        return context.getString(R.string.trigger_sunrise_sunset_description);
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.TRIGGER_SUNRISE_SUNSET;
    }

    @Override
    public ITriggerSunriseSunset newTrigger() {
        // The new trigger starts with its sunrise flag false, so it describes sunset until
        // configured.
        return new TriggerSunriseSunset(this);
    }

    @Override
    public ITriggerProviderSunriseSunset getProvider() {
        return this;
    }

    @Override
    public ITriggerSunriseSunset getConfigurable() {
        // A new trigger each call rather than this provider.
        return new TriggerSunriseSunset(this);
    }
}
