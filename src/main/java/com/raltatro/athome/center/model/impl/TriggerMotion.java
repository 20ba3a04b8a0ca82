/*
 * Holds an event trigger on a peripheral's motion detection, configured with one boolean source
 * state. getDescription picks the detected text when the state is true and the undetected text
 * otherwise, inserting the peripheral's name. addToPbRule adds a peripheral event trigger carrying
 * the boolean as the motion flag under the peripheral's uid. clone copies the state into a new
 * trigger from the same provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IMotionFeature;
import com.raltatro.athome.center.model.ITriggerMotion;
import com.raltatro.athome.center.model.ITriggerProviderMotion;
import com.raltatro.athome.lib.protocol.AppProtocol;

/**
 * Trigger on motion detection.
 *
 */
public class TriggerMotion
        extends TriggerFeatureBase<ITriggerProviderMotion, IMotionFeature>
        implements ITriggerMotion
{
    /**
     * True selects the detected case and false, the default before configure, selects the
     * undetected case.
     */
    private boolean mSourceState;

    public TriggerMotion(ITriggerProviderMotion provider)
    {
        super(provider, provider.getFeature());
    }

    @Override
    public Object clone() {
        ITriggerMotion triggerMotion = getProvider().newTrigger();
        triggerMotion.configure(mSourceState);
        return triggerMotion;
    }

    @Override
    public String getTitle(Context ctx) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context ctx) {
        int resId = mSourceState?R.string.trigger_desc_motion_detected:R.string.trigger_desc_motion_undetected;
        return ctx.getString(resId, getPeripheral().getName());
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Each call adds a new peripheral trigger entry to the rule, so repeated calls on one
        // builder produce duplicates.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addEventTrigger(AppProtocol.PbPeripheralEventTrigger.newBuilder().setMotion(mSourceState)));
    }

    @Override
    public void configure(boolean sourceState) {
        mSourceState = sourceState;
    }

    @Override
    public ITriggerMotion getConfigurable() {
        // Returns this trigger, so configuring the result changes this instance.
        return this;
    }

    @Override
    public boolean getSourceState() {
        return mSourceState;
    }
}
