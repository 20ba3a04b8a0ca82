/*
 * Switch action of a rule: it stores a start state and an optional stop state for the feature's
 * peripheral, renders them as text, and writes them into a protobuf rule as a switch action keyed
 * by the peripheral's UID. A null stop means a single switch to the start state. A non-null stop
 * means start-and-stop mode, which changes the description wording. The title is the peripheral's
 * name, and clones are made by the provider and given the same start and stop.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.TwoStateAction;
import com.raltatro.athome.center.model.IActionProviderSwitch;
import com.raltatro.athome.center.model.IActionSwitch;
import com.raltatro.athome.center.model.ISwitchFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionSwitch extends ActionFeatureBase<IActionProviderSwitch, ISwitchFeature> implements IActionSwitch {

    private TwoStateAction mStart;
    private TwoStateAction mStop;

    public ActionSwitch(IActionProviderSwitch parent) {
        super(parent, parent.getFeature());
    }

    public boolean mayHaveDurationSet() {
        return true;
    }

    @Override
    public Object clone() {
        IActionSwitch action = getProvider().newAction();
        action.configure(mStart, mStop);
        return action;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        final String description;

        if (mStop == null) {
            // Without a stop state the text names only the target. ON picks the on text, and any
            // other start, null included, picks the off text.
            description = context.getString((mStart == TwoStateAction.ON) ? R.string.item_switch_on_text : R.string.item_switch_off_text, getPeripheral().getName());
        } else {
            // start + stop mode
            description = context.getString((mStart == TwoStateAction.ON) ? R.string.item_switch_starton_text : R.string.item_switch_startoff_text, getPeripheral().getName());
        }
        return description;
    }

    @Override
    public IActionSwitch getConfigurable() { return this; }

    @Override
    public void configure(boolean targetState) {
        // Only the start state is set. mStop keeps whatever it held, so an action already in
        // start-and-stop mode stays in that mode.
        mStart = targetState ? TwoStateAction.ON : TwoStateAction.OFF;
    }

    @Override
    public void configure(final TwoStateAction start, final TwoStateAction stop) {
        mStart = start;
        mStop = stop;
    }

    @Override
    public TwoStateAction getStart() {
        return mStart;
    }

    @Override
    public TwoStateAction getStop() {
        return mStop;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {

        AppProtocol.PbSwitchAction.Builder builder = AppProtocol.PbSwitchAction.newBuilder();

        // A state the mapping does not resolve gives null here, and the checks below then leave
        // that field out of the switch action.
        AppProtocol.PbTwoStateAction start = TwoStateAction.MAPPING.getByKey(mStart);
        AppProtocol.PbTwoStateAction stop = TwoStateAction.MAPPING.getByKey(mStop);

        if(start != null) { builder.setStart(start); }
        if(stop != null) { builder.setStop(stop); }

        // The switch settings are wrapped in a peripheral action keyed by this peripheral's UID
        // and appended to the rule.
        AppProtocol.PbPeripheralAction.Builder action = AppProtocol.PbPeripheralAction.newBuilder()
                .setUid(getPeripheral().getUid())
                .setSwitch(builder);

        rule.addPeripheralAction(action);
    }
}
