/*
 * Models an Rfy action on one peripheral. configure stores a device type and optional start and
 * stop values, getDescription turns them into plug or shutter text, and addToPbRule writes them as
 * a button action keyed by the peripheral uid into a protocol rule. clone builds a sibling through
 * the provider and copies the three values into it.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionProviderRfy;
import com.raltatro.athome.center.model.IActionRfy;
import com.raltatro.athome.center.model.IRfyFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.RfyDeviceType;

public class ActionRfy extends ActionFeatureBase<IActionProviderRfy, IRfyFeature> implements IActionRfy {

    /**
     * Only RFY_PLUG and RFY_SHUTTER have wording in getDescription; any other type makes it throw.
     */
    private RfyDeviceType mType;
    /**
     * Start and stop are nullable. A null value is skipped in addToPbRule, and in the text a start
     * of 0 means on or open while any other start means off or close.
     */
    private Integer mStart;
    private Integer mStop;

    public ActionRfy(IActionProviderRfy rfyActionProvider) {
        super(rfyActionProvider, rfyActionProvider.getFeature());
    }

    @Override
    public Object clone() {
        // The copy is created by the provider so that it gets the matching action type, and then
        // it receives this action's type, start and stop.
        IActionRfy a = getProvider().newAction();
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
            case RFY_PLUG:
                // A set stop turns the wording into the two-phase start-on or start-open form. For
                // example, start 0 with no stop gives the plain on text for a plug.
                if (mStop != null) {
                    r = context.getString(mStart == 0 ? R.string.item_switch_starton_text : R.string.item_switch_startoff_text, peripheralName);
                } else {
                    r = context.getString(mStart == 0 ? R.string.item_switch_on_text : R.string.item_switch_off_text, peripheralName);
                }
                break;

            case RFY_SHUTTER:
                if (mStop != null) {
                    r = context.getString(mStart == 0 ? R.string.item_shutter_startopen_text : R.string.item_shutter_startclose_text, peripheralName);
                } else {
                    r = context.getString(mStart == 0 ? R.string.item_shutter_open_text : R.string.item_shutter_close_text, peripheralName);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown rfy peripheral type");
        }

        return r;
    }

    @Override
    public IActionRfy getConfigurable() {
        // Returns this same object, so configuring the result reconfigures this action.
        return this;
    }

    @Override
    public void configure(RfyDeviceType type, Integer start, Integer stop) {
        mType = type;
        mStart = start;
        mStop = stop;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbButtonAction.Builder button = AppProtocol.PbButtonAction.newBuilder();
        // Writes only the values that are present, so a single-phase action carries no stop.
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
    public RfyDeviceType getRfyDeviceType() {
        return mType;
    }
}
