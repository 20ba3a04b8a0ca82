/*
 * Holds one temperature condition on a single peripheral's temperature feature and turns it into
 * display text and a protocol rule entry. configure converts the caller's thresholds into Kelvin
 * and stores them. getValue1 and getValue2 convert them back into whatever unit is asked for, and
 * getDescription formats them in the unit chosen in Preferences. addToPbRule writes the stored
 * Kelvin values straight into the rule, and clone rebuilds a copy through the provider's
 * newTrigger followed by configure.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.LevelCondition;
import com.raltatro.athome.center.model.ITemperatureFeature;
import com.raltatro.athome.center.model.ITriggerProviderTemperature;
import com.raltatro.athome.center.model.ITriggerTemperature;
import com.raltatro.athome.center.model.TemperatureUnit;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;

public class TriggerTemperature
    extends TriggerFeatureBase<ITriggerProviderTemperature, ITemperatureFeature>
    implements ITriggerTemperature
{
    /** Base unit to use internally. */
    private static final TemperatureUnit INTERNAL_UNIT = TemperatureUnit.KELVIN;


    /**
     * The comparison to apply. It starts as LESS_THAN, and configure rejects null, so it is never
     * null.
     */
    private LevelCondition mCondition;
    /**
     * First threshold, stored in Kelvin; it stays 0f until configure runs.
     */
    private float mValue1;
    /**
     * Second threshold in Kelvin. It matters only when the condition uses two values, such as
     * IN_BETWEEN, but it is still stored and sent otherwise.
     */
    private float mValue2;

    public TriggerTemperature(ITriggerProviderTemperature parent) {
        // The feature is taken from the provider, so the trigger and its provider always refer to
        // the same feature.
        super(parent, parent.getFeature());
        this.mCondition = LevelCondition.LESS_THAN;
    }

    @Override
    public Object clone() {
        ITriggerTemperature t = getProvider().newTrigger();
        // The stored values are passed with INTERNAL_UNIT as their unit, which matches how they
        // are kept, so the copy gets the same thresholds and condition.
        t.configure(mCondition, INTERNAL_UNIT, mValue1, mValue2);

        return t;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        // The display unit is read from Preferences on each call, so a changed setting shows up
        // the next time the description is built.
        TemperatureUnit displayUnit = Preferences.getTemperatureUnit(context);
        // mValue1 is converted from Kelvin into the display unit and formatted once, before the
        // text is chosen.
        String val1 = displayUnit.formatValue(mValue1, INTERNAL_UNIT);
        String val2;
        final String out;

        switch (mCondition) {
        case IN_BETWEEN:
            // Only the range case formats mValue2, and the single-threshold cases ignore it.
            val2 = displayUnit.formatValue(mValue2, INTERNAL_UNIT);
            out = context.getString(R.string.trigger_desc_temperature_inside, getPeripheral().getName(), val1, val2);
            break;
        case GREATER_THAN:
            out = context.getString(R.string.trigger_desc_temperature_gt, getPeripheral().getName(), val1);
            break;
        case LESS_THAN:
            out = context.getString(R.string.trigger_desc_temperature_lt, getPeripheral().getName(), val1);
            break;
        case EQUALS:
            out = context.getString(R.string.trigger_desc_temperature_eq, getPeripheral().getName(), val1);
            break;
        case NOT_EQUALS:
            out = context.getString(R.string.trigger_desc_temperature_noteq, getPeripheral().getName(), val1);
            break;
        default:
            // Any condition without a case here throws, so adding a LevelCondition also needs a
            // matching string and case.
            throw new IllegalArgumentException("Hey you, developper! You must had a case for the condition you added!");
        }

        return out;
    }

    /** {@inheritDoc} */
    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Both thresholds are sent in Kelvin without conversion, and the second one is included
        // even when the condition uses only the first.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
            .setUid(getPeripheral().getUid())
            .addLevelTrigger(AppProtocol.PbPeripheralLevelTrigger.newBuilder()
                .setCondition(LevelCondition.MAPPING.getByKey(mCondition))
                .setTemperature(AppProtocol.PbTemperature.PbTemperatureData.newBuilder()
                    .setValue(mValue1))
                .setTemperature2(AppProtocol.PbTemperature.PbTemperatureData.newBuilder()
                    .setValue(mValue2))
            )
        );
    }

    /** {@inheritDoc} */
    @Override
    public void configure(LevelCondition condition, TemperatureUnit unit, float value1, float value2) {
        // The condition is checked first, so a null condition throws before either value is
        // changed.
        this.mCondition = Preconditions.checkNotNull(condition, "Condition must be != null");
        // Each value is converted to Kelvin once and narrowed to float, so a value read back may
        // differ slightly through rounding.
        this.mValue1 = (float)unit.convertTo(INTERNAL_UNIT, value1);
        this.mValue2 = (float)unit.convertTo(INTERNAL_UNIT, value2);
    }

    /** {@inheritDoc} */
    @Override
    public LevelCondition getLevelCondition() {
        return mCondition;
    }

    /** {@inheritDoc} */
    @Override
    public float getValue1(TemperatureUnit unit) {
        return (float)INTERNAL_UNIT.convertTo(unit, mValue1);
    }

    /** {@inheritDoc} */
    @Override
    public float getValue2(TemperatureUnit unit) {
        // Returns 0 when the condition uses a single value, so callers never see the unused second
        // threshold; otherwise it is converted from Kelvin into the requested unit.
        return mCondition.getValuesUsed() > 1 ? (float)INTERNAL_UNIT.convertTo(unit, mValue2) : 0;
    }


    /** {@inheritDoc} */
    @Override
    public ITriggerTemperature getConfigurable() {
        return this;
    }
}
