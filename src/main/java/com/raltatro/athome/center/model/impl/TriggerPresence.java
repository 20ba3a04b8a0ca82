/*
 * Holds an event trigger on a peripheral's presence detection, configured with one boolean source
 * state. getDescription picks the detected text when the state is true and the undetected text
 * otherwise, inserting the peripheral's name. addToPbRule adds a peripheral event trigger carrying
 * the boolean as the presence flag under the peripheral's uid. clone copies the state into a new
 * trigger from the same provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IPresenceFeature;
import com.raltatro.athome.center.model.ITriggerPresence;
import com.raltatro.athome.center.model.ITriggerProviderPresence;
import com.raltatro.athome.lib.protocol.AppProtocol;

/**
 * Trigger on presence detection.
 *
 */
public class TriggerPresence
        extends TriggerFeatureBase<ITriggerProviderPresence, IPresenceFeature>
        implements ITriggerPresence
{
    /**
     * True selects the detected case and false, the default before configure, selects the
     * undetected case.
     */
    private boolean mSourceState;

    public TriggerPresence(ITriggerProviderPresence provider)
    {
        super(provider, provider.getFeature());
    }

    @Override
    public Object clone() {
        ITriggerPresence triggerPresence = getProvider().newTrigger();
        triggerPresence.configure(mSourceState);
        return triggerPresence;
    }

    @Override
    public String getTitle(Context ctx) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context ctx) {
        int resId = mSourceState?R.string.trigger_desc_presence_detected:R.string.trigger_desc_presence_undetected;
        return ctx.getString(resId, getPeripheral().getName());
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Each call adds another peripheral trigger entry, so calling it twice on one builder
        // yields two entries.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addEventTrigger(AppProtocol.PbPeripheralEventTrigger.newBuilder().setPresence(mSourceState)));
    }

    @Override
    public void configure(boolean sourceState) {
        mSourceState = sourceState;
    }

    @Override
    public ITriggerPresence getConfigurable() {
        // Returns this trigger, so configuring the result changes this instance.
        return this;
    }

    @Override
    public boolean getSourceState() {
        return mSourceState;
    }
}
