/*
 * A rule trigger tied to the audio-threshold feature of one peripheral. mSourceState selects which
 * threshold state the rule reacts to, and that same flag drives the localized description and the
 * event trigger written into a protobuf rule.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IAudioThresholdFeature;
import com.raltatro.athome.center.model.ITriggerAudioThreshold;
import com.raltatro.athome.center.model.ITriggerProviderAudioThreshold;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class TriggerAudioThreshold
        extends TriggerFeatureBase<ITriggerProviderAudioThreshold, IAudioThresholdFeature>
        implements ITriggerAudioThreshold {
    
    /**
     * Threshold state the rule reacts to. It defaults to false until configure is called.
     */
    private boolean mSourceState;

    public TriggerAudioThreshold(ITriggerProviderAudioThreshold parent) {
        super(parent, parent.getFeature());
    }
    
    @Override
    public Object clone() {
        // Cloning goes through the provider's newTrigger, so the copy is bound to the same
        // provider and feature and carries over only the configured state.
        ITriggerAudioThreshold t = getProvider().newTrigger();
        t.configure(mSourceState);
        return t;
    }
    
    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        // Picks one of two description strings by state and fills in the peripheral name.
        return context.getString(mSourceState
                ? R.string.strTriggerAondDesc
                : R.string.strTriggerAoffDesc, getPeripheral().getName());
    }
    
    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Adds a peripheral trigger identified by the peripheral's uid, with one event trigger
        // carrying the threshold state.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addEventTrigger(AppProtocol.PbPeripheralEventTrigger.newBuilder()
                        .setAudioThreshold(mSourceState)));
   }
    
    //////////////////////////////////////
    // ITriggerAudioThreshold
    //////////////////////////////////////

    @Override
    public void configure(boolean sourceState) {
        mSourceState = sourceState;
    }

    @Override
    public ITriggerAudioThreshold getConfigurable() {
        return this;
    }

    @Override
    public boolean getSourceState() {
        return mSourceState;
    }
    

}
