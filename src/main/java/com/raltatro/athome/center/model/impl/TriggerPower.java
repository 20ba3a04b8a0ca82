/*
 * Holds a power-level trigger for one peripheral feature: a level condition plus one or two long
 * values, set through configure. getDescription divides the stored values by 1000 and appends a
 * localized unit before inserting them into the condition's text. addToPbRule writes the raw
 * values and the mapped condition into a protocol level trigger under the peripheral's uid. clone
 * builds a fresh trigger through the provider and copies the configuration into it.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.LevelCondition;
import com.raltatro.athome.center.model.IPowerFeature;
import com.raltatro.athome.center.model.ITriggerPower;
import com.raltatro.athome.center.model.ITriggerProviderPower;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;

/**
 * Trigger on the power level of a peripheral.
 *
 */
public class TriggerPower
        extends TriggerFeatureBase<ITriggerProviderPower, IPowerFeature>
        implements ITriggerPower
{
    /**
     * Defaults to LESS_THAN so a new trigger has a condition before configure; configure never
     * lets it become null.
     */
    private LevelCondition mCondition = LevelCondition.LESS_THAN;
    /**
     * Raw values exactly as sent in the rule; only the description scales them down by 1000.
     */
    private long mValue1;
    private long mValue2;

    public TriggerPower(ITriggerProviderPower provider)
    {
        super(provider, provider.getFeature());
    }

    @Override
    public Object clone() {
        ITriggerPower triggerPower = getProvider().newTrigger();
        triggerPower.configure(mCondition, mValue1, mValue2);
        return triggerPower;
    }

    @Override
    public String getTitle(Context ctx) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context ctx) {
        String string;
        String unit = ctx.getString(R.string.trigger_desc_power_unit_w);
        // Integer division truncates, so 2500 becomes "2" followed by the unit and 999 becomes
        // "0"; both strings are built up front even when only the first is used.
        String value1Str = (mValue1 / 1000)+unit;
        String value2Str = (mValue2 / 1000)+unit;

        switch (mCondition) {
            case EQUALS:
                string = ctx.getString(R.string.trigger_desc_power_eq, getPeripheral().getName(), value1Str);
                break;

            case NOT_EQUALS:
                string = ctx.getString(R.string.trigger_desc_power_noteq, getPeripheral().getName(), value1Str);
                break;

            case LESS_THAN:
                string = ctx.getString(R.string.trigger_desc_power_lt, getPeripheral().getName(), value1Str);
                break;

            case GREATER_THAN:
                string = ctx.getString(R.string.trigger_desc_power_gt, getPeripheral().getName(), value1Str);
                break;

            // The only case whose text includes the second value.
            case IN_BETWEEN:
                string = ctx.getString(R.string.trigger_desc_power_inside, getPeripheral().getName(), value1Str, value2Str);
                break;

            // Reached if LevelCondition gains a constant that has no case here.
            default:
                throw new IllegalArgumentException("Hey you, developper! You must had a case for the condition you added!");
        }
        return string;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Both power values are always written, undivided, whatever the condition.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addLevelTrigger(AppProtocol.PbPeripheralLevelTrigger.newBuilder()
                        .setCondition(LevelCondition.MAPPING.getByKey(mCondition))
                        .setPower(AppProtocol.PbPower.PbPowerData.newBuilder().setValue(mValue1))
                        .setPower2(AppProtocol.PbPower.PbPowerData.newBuilder().setValue(mValue2))
                ));
    }

    @Override
    public void configure(LevelCondition condition, long value1, long value2) {
        // A null condition makes Guava throw NullPointerException before any field is assigned,
        // leaving the previous configuration intact.
        mCondition = Preconditions.checkNotNull(condition, "Condition must be != null");
        mValue1 = value1;
        mValue2 = value2;
    }

    @Override
    public LevelCondition getLevelCondition() {
        return mCondition;
    }

    @Override
    public long getValue1() {
        return mValue1;
    }

    @Override
    public long getValue2() {
        // Reports 0 instead of the stored second value when the condition uses a single value,
        // although clone and addToPbRule still carry the stored value.
        return (mCondition.getValuesUsed() > 1) ? mValue2 : 0;
    }

    @Override
    public ITriggerPower getConfigurable() {
        // Returns this trigger, so configuring the result changes this instance.
        return this;
    }
}
