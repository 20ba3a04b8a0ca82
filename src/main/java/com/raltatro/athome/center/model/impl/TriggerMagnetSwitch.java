/*
 * Holds an event trigger on a peripheral's magnetic switch, configured with a single boolean
 * source state. getDescription picks the open text when the state is true and the close text
 * otherwise, inserting the peripheral's name. addToPbRule adds a peripheral event trigger carrying
 * the same boolean under the peripheral's uid. clone copies the state into a new trigger from the
 * same provider.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.ITriggerMagnetSwitch;
import com.raltatro.athome.center.model.ITriggerProviderMagnetSwitch;
import com.raltatro.athome.lib.protocol.AppProtocol;

/**
 * Trigger on the state of a magnet switch.
 *
 */
public class TriggerMagnetSwitch
        extends TriggerFeatureBase<ITriggerProviderMagnetSwitch, IMagneticSwitchFeature>
        implements ITriggerMagnetSwitch
{
    /**
     * True selects the open case and false, the default before configure, selects the close case.
     */
    private boolean mSourceState;

    public TriggerMagnetSwitch(ITriggerProviderMagnetSwitch provider)
    {
        super(provider, provider.getFeature());
    }

    @Override
    public Object clone() {
        ITriggerMagnetSwitch triggerMagnet = getProvider().newTrigger();
        triggerMagnet.configure(mSourceState);
        return triggerMagnet;
    }

    @Override
    public String getTitle(Context ctx) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context ctx) {
        int resId = mSourceState?R.string.trigger_desc_magnet_open:R.string.trigger_desc_magnet_close;
        return ctx.getString(resId, getPeripheral().getName());
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Each call adds another peripheral trigger entry, so calling it twice on one builder
        // yields two entries.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addEventTrigger(AppProtocol.PbPeripheralEventTrigger.newBuilder().setMagnet(mSourceState)));
    }

    @Override
    public void configure(boolean sourceState) {
        mSourceState = sourceState;
    }

    @Override
    public ITriggerMagnetSwitch getConfigurable() {
        // Returns this trigger, so configuring the result changes this instance.
        return this;
    }

    @Override
    public boolean getSourceState() {
        return mSourceState;

    }
}
