/*
 * Holds a recurring trigger that is not tied to a peripheral and is defined only by an interval in
 * milliseconds. configure sets the interval, getDescription formats it as a localized duration,
 * and addToPbRule writes it as the rule's repeated trigger. clone copies the interval into a new
 * trigger from the same provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.ITriggerInterval;
import com.raltatro.athome.center.model.ITriggerProviderInterval;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class TriggerInterval
    extends TriggerVirtualBase<ITriggerProviderInterval>
    implements ITriggerInterval
{
    /**
     * Interval in milliseconds; it stays 0 until configure is called, and that 0 is then described
     * and serialized as is.
     */
    private long mIntervalMs;

    public TriggerInterval(ITriggerProviderInterval provider)
    {
        super(provider);
    }

    @Override
    public Object clone() {
        ITriggerInterval triggerInterval = getProvider().newTrigger();
        triggerInterval.configure(mIntervalMs);
        return triggerInterval;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.recurrence);
    }

    @Override
    public String getDescription(Context ctx) {
        return ctx.getString(R.string.trigger_desc_interval, TimeFormat.getDuration(ctx, mIntervalMs));
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // A protobuf set replaces any earlier value, so a rule builder holds only the last
        // repeated interval written to it.
        rule.setRepeatedTrigger(mIntervalMs);
    }

    @Override
    public void configure(long msInterval) {
        mIntervalMs = msInterval;
    }

    @Override
    public long getIntervalInMs() {
        return mIntervalMs;
    }

    @Override
    public ITriggerInterval getConfigurable() {
        // Returns this trigger, so configuring the result changes this instance.
        return this;
    }
}
