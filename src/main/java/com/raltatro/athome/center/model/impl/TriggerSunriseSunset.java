/*
 * Virtual trigger that fires either at sunrise or at sunset, chosen by one boolean: true means
 * sunrise and false means sunset. That flag decides both the description text and which of the two
 * rule flags addToPbRule sets.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.ITriggerProviderSunriseSunset;
import com.raltatro.athome.center.model.ITriggerSunriseSunset;
import com.raltatro.athome.lib.protocol.AppProtocol;

/**
 * Trigger firing either at sunrise or at sunset.
 */
public class TriggerSunriseSunset
    extends TriggerVirtualBase<ITriggerProviderSunriseSunset>
    implements ITriggerSunriseSunset
{
    /**
     * Package-private flag that stays false until configure is called, so an unconfigured trigger
     * describes and sends sunset.
     */
    boolean mRiseOrSet;

    /**
     * @param parent Parent of this instance.
     */
    public TriggerSunriseSunset(ITriggerProviderSunriseSunset parent) {
        super(parent);
    }

    /** {@inheritDoc} */
    @Override
    public Object clone() {
        // Builds the copy through the provider and then copies the flag, because the base clone
        // returns null.
        ITriggerSunriseSunset t = getProvider().newTrigger();
        t.configure(this.mRiseOrSet);

        return t;
    }

    /** {@inheritDoc} */
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.trigger_sunrise_sunset_title);
    }

    /** {@inheritDoc} */
    @Override
    public String getDescription(Context context) {
        // For example, a flag of true gives the sunrise text and false gives the sunset text.
        return mRiseOrSet ? context.getString(R.string.trigger_desc_sunrise) : context.getString(R.string.trigger_desc_sunset);
    }

    /** {@inheritDoc} */
    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Exactly one of the two rule flags is set here, and the other is left untouched.
        if (mRiseOrSet)
            rule.setSunriseTrigger(true);
        else
            rule.setSunsetTrigger(true);
    }

    /** {@inheritDoc} */
    @Override
    public void configure(boolean riseOrSet) {
        mRiseOrSet = riseOrSet;
    }

    /** {@inheritDoc} */
    @Override
    public ITriggerSunriseSunset getConfigurable() {
        // Returns this trigger itself, whereas the provider's getConfigurable hands out a new
        // trigger.
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public boolean getIsRiseOrSet() {
        return mRiseOrSet;
    }
}
