/*
 * A rule trigger on a peripheral's integer battery level. It compares the level against one or two
 * values under a LevelCondition. configure sets the condition and both values, and addToPbRule
 * writes them as a level trigger carrying two battery data entries.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.LevelCondition;
import com.raltatro.athome.center.model.IBatteryFeature;
import com.raltatro.athome.center.model.ITriggerBattery;
import com.raltatro.athome.center.model.ITriggerProviderBattery;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;

public class TriggerBattery
        extends TriggerFeatureBase<ITriggerProviderBattery, IBatteryFeature>
        implements ITriggerBattery {

    /**
     * Default condition until configure is called. The values default to 0.
     */
    private LevelCondition mCondition = LevelCondition.LESS_THAN;
    private int mValue1;
    private int mValue2;
    
    public TriggerBattery(ITriggerProviderBattery parent) {
        super(parent, parent.getFeature());
    }
    
    @Override
    public Object clone() {
        ITriggerBattery t = getProvider().newTrigger();
        t.configure(mCondition, mValue1, mValue2);
        return t;
    }
    
    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {
        throw new IllegalArgumentException("NOT IMPLEMENTED YET");
    }
    
    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // The condition is translated into its protobuf form through LevelCondition.MAPPING. Both
        // values are always written, even when the condition uses only one of them.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addLevelTrigger(AppProtocol.PbPeripheralLevelTrigger.newBuilder()
                        .setCondition(LevelCondition.MAPPING.getByKey(mCondition))
                        .setBattery(AppProtocol.PbBattery.PbBatteryData.newBuilder()
                                .setLevel(mValue1))
                        .setBattery2(AppProtocol.PbBattery.PbBatteryData.newBuilder()
                                .setLevel(mValue2))));
    }
    
    //////////////////////////////////////
    // ITriggerBattery
    //////////////////////////////////////
    
    @Override
    public void configure(LevelCondition condition, int value1, int value2) {
        // A null condition throws a NullPointerException with this message. The values are stored
        // without any range check.
        mCondition = Preconditions.checkNotNull(condition, "Condition must be != null");
        mValue1 = value1;
        mValue2 = value2;
    }

    @Override
    public ITriggerBattery getConfigurable() {
        return this;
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
        // Hides the second value when the condition uses only one. For example, a single-value
        // condition returns 0 here even if mValue2 holds 50.
        return mCondition.getValuesUsed() > 1 ? mValue2 : 0;
    }
}
