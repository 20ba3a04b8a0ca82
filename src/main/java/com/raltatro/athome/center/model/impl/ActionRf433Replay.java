/*
 * Models an Rf433 replay action on one peripheral. configure stores a device type and optional
 * start and stop values, getDescription turns them into plug or shutter text, and addToPbRule
 * writes them as a button action keyed by the peripheral uid into a protocol rule. clone builds a
 * sibling through the provider and copies the three values, so the copy holds its own
 * configuration.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionProviderRf433Replay;
import com.raltatro.athome.center.model.IActionRf433Replay;
import com.raltatro.athome.center.model.IRf433ReplayFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.Rf433Type;

public class ActionRf433Replay extends ActionFeatureBase<IActionProviderRf433Replay, IRf433ReplayFeature>
        implements IActionRf433Replay {

    /**
     * Selects plug or shutter wording in getDescription; any other type makes that method throw.
     */
    private Rf433Type mType;
    /**
     * Start and stop may be null, and a null value is left out of the protocol message. In the
     * text, a start of 0 reads as on or open and any other start as off or close.
     */
    private Integer mStart;
    private Integer mStop;

    public ActionRf433Replay(IActionProviderRf433Replay rf433ActionProvider) {
        // The feature comes from the provider, so the action targets the provider's own peripheral
        // feature.
        super(rf433ActionProvider, rf433ActionProvider.getFeature());
    }

    @Override
    public Object clone() {
        // Going through the provider gives the copy the provider's concrete action type; the three
        // configured values are then copied across.
        IActionRf433Replay a = getProvider().newAction();
        a.configure(mType, mStart, mStop);
        return a;
    }

    @Override
    public boolean mayHaveDurationSet() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        String peripheralName = getPeripheral().getName();
        String r = null;

        switch (mType) {
            case PLUG:
                // A stop value marks a two-phase action and selects the start-on or start-off
                // text. For example, start 0 with stop 1 gives the start-on text, and start 1 with
                // no stop gives the plain off text.
                if (mStop != null) {
                    r = context.getString(mStart == 0 ? R.string.item_switch_starton_text : R.string.item_switch_startoff_text, peripheralName);
                } else {
                    r = context.getString(mStart == 0 ? R.string.item_switch_on_text : R.string.item_switch_off_text, peripheralName);
                }
                break;

            case SHUTTER:
                if (mStop != null) {
                    r = context.getString(mStart == 0 ? R.string.item_shutter_startopen_text : R.string.item_shutter_startclose_text, peripheralName);
                } else {
                    r = context.getString(mStart == 0 ? R.string.item_shutter_open_text : R.string.item_shutter_close_text, peripheralName);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown rf433 peripheral type");
        }

        return r;
    }

    @Override
    public IActionRf433Replay getConfigurable() {
        // The action is its own configurable, so configure on the result changes this instance.
        return this;
    }

    @Override
    public void configure(Rf433Type type, Integer start, Integer stop) {
        mType = type;
        mStart = start;
        mStop = stop;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbButtonAction.Builder button = AppProtocol.PbButtonAction.newBuilder();
        // Only the values that were set are written, so fields that were never set stay absent
        // from the message.
        if (mStart != null) {
            button.setStart(mStart);
        }
        if (mStop != null) {
            button.setStop(mStop);
        }

        rule.addPeripheralAction(AppProtocol.PbPeripheralAction.newBuilder().setUid(getPeripheral().getUid()).setButton(button));
    }

    @Override
    public Integer getStart() {
        return mStart;
    }

    @Override
    public Integer getStop() {
        return mStop;
    }

    @Override
    public Rf433Type getRf433Type() {
        return mType;
    }
}
