/*
 * Models a siren action with start and stop states, timing, mode and frequency. configure stores
 * all six values at once. getDescription builds on/off text from the start state and from whether
 * a stop state is set. addToPbRule converts the enum values through their MAPPING tables and
 * writes them, together with the numeric settings, into a siren action keyed by the peripheral
 * uid.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.TwoStateAction;
import com.raltatro.athome.center.model.IActionProviderSiren;
import com.raltatro.athome.center.model.IActionSiren;
import com.raltatro.athome.center.model.ISirenFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionSiren extends ActionFeatureBase<IActionProviderSiren, ISirenFeature> implements IActionSiren {

    /**
     * A null stop means a single-phase action; a set stop selects the start-on or start-off
     * wording.
     */
    private TwoStateAction mStart;
    private TwoStateAction mStop;
    /**
     * Duration, period and frequency are sent exactly as stored, with no range check in this
     * class.
     */
    private long mDuration;
    private long mPeriod;
    private ISirenFeature.SirenMode mMode;
    private long mFrequency;

    public ActionSiren(IActionProviderSiren f) {
        super(f, f.getFeature());
    }

    @Override
    public boolean mayHaveDurationSet() {
        return true;
    }

    @Override
    public Object clone() {
        IActionSiren a = getProvider().newAction();
        // Copies all six settings into a new action from the provider, so the clone keeps its own
        // values.
        a.configure(mStart, mStop, mDuration, mPeriod, mMode, mFrequency);
        return a;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        String description = "";

        if (mStop != null) {
            // Only TwoStateAction.ON gives the on text; any other start value, including null,
            // reads as off.
            description = context.getString(mStart == TwoStateAction.ON ? R.string.item_switch_starton_text
                    : R.string.item_switch_startoff_text, getPeripheral().getName());
        } else {
            description = context.getString(mStart == TwoStateAction.ON ? R.string.item_switch_on_text
                    : R.string.item_switch_off_text, getPeripheral().getName());
        }

        return description;
    }

    @Override
    public IActionSiren getConfigurable() {
        return this;
    }


    @Override
    public void configure(TwoStateAction start, TwoStateAction stop, long duration, long period, ISirenFeature.SirenMode mode, long frequency) {
        mStart = start;
        mStop = stop;
        mDuration = duration;
        mPeriod = period;
        mMode = mode;
        mFrequency = frequency;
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
        AppProtocol.PbSirenAction.Builder siren = AppProtocol.PbSirenAction.newBuilder();

        // Each state is mapped to its protocol enum, and when the mapping yields null that field
        // is left unset rather than written.
        AppProtocol.PbTwoStateAction start = TwoStateAction.MAPPING.getByKey(mStart);
        AppProtocol.PbTwoStateAction stop = TwoStateAction.MAPPING.getByKey(mStop);
        if (start != null) {
            siren.setStart(start);
        }

        if (stop != null) {
            siren.setStop(stop);
        }

        // The numeric fields are always written; they are 0 if configure never ran.
        siren.setDuration(mDuration);
        siren.setPeriod(mPeriod);
        siren.setMode(ISirenFeature.SirenMode.MAPPING.getByKey(mMode));
        siren.setFreq(mFrequency);

        rule.addPeripheralAction(AppProtocol.PbPeripheralAction.newBuilder().setUid(getPeripheral().getUid()).setSiren(siren));
    }
}
