/*
 * A rule trigger on one button of a peripheral. It reacts to that button's number and pushed or
 * released state, and optionally to a channel. A negative mChannel means no channel: the
 * two-argument configure sets -1, and addToPbRule then leaves the channel out of the protobuf
 * button trigger.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IButtonFeature;
import com.raltatro.athome.center.model.ITriggerButton;
import com.raltatro.athome.center.model.ITriggerProviderButton;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.Locale;

public class TriggerButton
        extends TriggerFeatureBase<ITriggerProviderButton, IButtonFeature>
        implements ITriggerButton {

    private int mButtonNumber;
    private boolean mState;
    /**
     * -1 marks "no channel". Any negative value is treated the same by addToPbRule.
     */
    private int mChannel = -1;

    public TriggerButton(ITriggerProviderButton parent) {
        super(parent, parent.getFeature());
    }

    @Override
    public Object clone() {
        ITriggerButton t = getProvider().newTrigger();
        t.configure(mButtonNumber, mState, mChannel);
        return t;
    }
    
    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        // The state text is uppercased with Locale.US, so the result does not change with the
        // device locale, for example the Turkish dotted and dotless i.
        String state = (mState
                ? context.getString(R.string.strButtonPushed)
                : context.getString(R.string.strButtonReleased)).toUpperCase(Locale.US);
        // The description is filled with the peripheral name, the button number and the state
        // text, in that order.
        return context.getString(R.string.strTriggerButtonsDesc,
                getPeripheral().getName(), mButtonNumber, state);
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbButtonTrigger.Builder pbButtonTrigger = AppProtocol.PbButtonTrigger.newBuilder();
        pbButtonTrigger.setNumber(mButtonNumber);
        pbButtonTrigger.setState(mState);
        // A channel of 0 is still written. Only negative values are left out.
        if (mChannel >= 0) {
            pbButtonTrigger.setChannel(mChannel);
        }
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addEventTrigger(AppProtocol.PbPeripheralEventTrigger.newBuilder()
                        .setButton(pbButtonTrigger)));
   }
    
    //////////////////////////////////////
    // ITriggerButton
    //////////////////////////////////////

    @Override
    public void configure(int buttonNumber, boolean state) {
        // Delegating with -1 clears any channel set by an earlier three-argument call.
        configure(buttonNumber, state, -1);
    }

    @Override
    public void configure(int buttonNumber, boolean state, int channel) {
        mButtonNumber = buttonNumber;
        mState = state;
        mChannel = channel;
    }

    @Override
    public ITriggerButton getConfigurable() {
        return this;
    }

    @Override
    public int getButtonNumber() {
        return mButtonNumber;
    }

    @Override
    public boolean getState() {
        return mState;
    }

    @Override
    public int getChannel() {
        return mChannel;
    }
    
}
