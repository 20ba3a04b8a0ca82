/*
 * Holds a humidity trigger for one peripheral feature: a level condition plus one or two
 * percentage values, set through configure. getDescription turns that state into localized text
 * that names the peripheral. addToPbRule writes the same state into a protocol rule as a level
 * trigger under the peripheral's uid. clone builds a fresh trigger through the provider and copies
 * the configuration into it, so the copy is bound to the same provider and feature but keeps its
 * own fields.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.LevelCondition;
import com.raltatro.athome.center.model.IHumidityFeature;
import com.raltatro.athome.center.model.ITriggerHumidity;
import com.raltatro.athome.center.model.ITriggerProviderHumidity;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;

/**
 * Trigger on the humidity level of a peripheral.
 *
 */
public class TriggerHumidity
        extends TriggerFeatureBase<ITriggerProviderHumidity, IHumidityFeature>
        implements ITriggerHumidity
{
    /**
     * Defaults to LESS_THAN so a trigger made by the provider has a non-null condition before
     * configure is ever called; configure keeps it non-null afterwards.
     */
    private LevelCondition mCondition = LevelCondition.LESS_THAN;
    /**
     * Percent values; mValue2 is only read for display when the condition is IN_BETWEEN, and
     * getValue2 hides it for single-value conditions.
     */
    private int mValue1;
    private int mValue2;

    public TriggerHumidity(ITriggerProviderHumidity provider)
    {
        super(provider, provider.getFeature());
    }

    @Override
    public Object clone() {
        // Going through newTrigger rather than Object.clone wires the copy to the same provider
        // and feature as this trigger.
        ITriggerHumidity triggerHumidity = getProvider().newTrigger();
        triggerHumidity.configure(mCondition, mValue1, mValue2);
        return triggerHumidity;
    }

    @Override
    public String getTitle(Context ctx) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context ctx) {
        String string;
        // Rendered as a plain integer followed by a percent sign, so 45 becomes "45%".
        String value1Str = mValue1+"%";
        switch (mCondition) {
            case EQUALS:
                string = ctx.getString(R.string.trigger_desc_humidity_eq, getPeripheral().getName(), value1Str);
                break;

            case NOT_EQUALS:
                string = ctx.getString(R.string.trigger_desc_humidity_noteq, getPeripheral().getName(), value1Str);
                break;

            case LESS_THAN:
                string = ctx.getString(R.string.trigger_desc_humidity_lt, getPeripheral().getName(), value1Str);
                break;

            case GREATER_THAN:
                string = ctx.getString(R.string.trigger_desc_humidity_gt, getPeripheral().getName(), value1Str);
                break;

            // Only this case reads the second value, formatting both bounds into the range text.
            case IN_BETWEEN:
                String value2Str = mValue2+"%";
                string = ctx.getString(R.string.trigger_desc_humidity_inside, getPeripheral().getName(), value1Str, value2Str);
                break;

            // Reached if LevelCondition gains a constant that has no case above.
            default:
                throw new IllegalArgumentException("Hey you, developper! You must had a case for the condition you added!");
        }
        return string;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Both humidity values are always written, whatever the condition; the condition is
        // converted to its protocol form through LevelCondition.MAPPING.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addLevelTrigger(AppProtocol.PbPeripheralLevelTrigger.newBuilder()
                        .setCondition(LevelCondition.MAPPING.getByKey(mCondition))
                        .setHumidity(AppProtocol.PbHumidity.PbHumidityData.newBuilder().setValue(mValue1))
                        .setHumidity2(AppProtocol.PbHumidity.PbHumidityData.newBuilder().setValue(mValue2))
                ));
    }

    @Override
    public void configure(LevelCondition condition, int value1, int value2) {
        // A null condition makes Guava throw NullPointerException before any field is assigned, so
        // a failed call leaves the previous configuration intact.
        mCondition = Preconditions.checkNotNull(condition, "Condition must be != null");
        mValue1 = value1;
        mValue2 = value2;
    }

    @Override
    public LevelCondition getLevelCondition() {
        return mCondition;
    }

    @Override
    public int getValue1() {
        return mValue1;
    }

    @Override
    public int getValue2() {
        // Hides the stored second value for a condition whose getValuesUsed is 1: with 80 stored,
        // this returns 0, even though clone and addToPbRule still use the stored 80.
        return (mCondition.getValuesUsed() > 1) ? mValue2 : 0;
    }

    @Override
    public ITriggerHumidity getConfigurable() {
        // The trigger is its own configurable object, so calling configure on the result changes
        // this instance.
        return this;
    }
}
