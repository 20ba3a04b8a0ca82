/*
 * A rule trigger on a peripheral's battery level expressed as BatteryLevel enum values, not
 * integers. It compares against one or two levels under a LevelCondition. Both the condition and
 * the levels are translated through their MAPPING tables when the trigger is written into a
 * protobuf rule.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.LevelCondition;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.ITriggerBatteryV2;
import com.raltatro.athome.center.model.ITriggerProviderBatteryV2;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;

public class TriggerBatteryV2
        extends TriggerFeatureBase<ITriggerProviderBatteryV2, IBatteryV2Feature>
        implements ITriggerBatteryV2 {

    /**
     * Default condition until configure is called. Both levels stay null until then.
     */
    private LevelCondition mCondition = LevelCondition.LESS_THAN;
    private IBatteryV2Feature.BatteryLevel mValue1;
    private IBatteryV2Feature.BatteryLevel mValue2;
    
    public TriggerBatteryV2(ITriggerProviderBatteryV2 parent) {
        super(parent, parent.getFeature());
    }
    
    @Override
    public Object clone() {
        ITriggerBatteryV2 t = getProvider().newTrigger();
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
        // Each level is turned into its protobuf value through BatteryLevel.MAPPING.getByValue,
        // and the condition through LevelCondition.MAPPING. Both level entries are always written,
        // whatever the condition.
        rule.addPeripheralTrigger(AppProtocol.PbPeripheralTrigger.newBuilder()
                .setUid(getPeripheral().getUid())
                .addLevelTrigger(AppProtocol.PbPeripheralLevelTrigger.newBuilder()
                        .setCondition(LevelCondition.MAPPING.getByKey(mCondition))
                        .setBatteryV2(AppProtocol.PbBatteryV2.PbBatteryV2Data.newBuilder()
                                .setLevel(IBatteryV2Feature.BatteryLevel.MAPPING.getByValue(mValue1)))
                        .setBatteryV22(AppProtocol.PbBatteryV2.PbBatteryV2Data.newBuilder()
                                .setLevel(IBatteryV2Feature.BatteryLevel.MAPPING.getByValue(mValue2)))));  
   }
    
    //////////////////////////////////////
    // ITriggerBatteryV2
    //////////////////////////////////////
    
    @Override
    public void configure(LevelCondition condition, IBatteryV2Feature.BatteryLevel value1, IBatteryV2Feature.BatteryLevel value2) {
        // Only the condition is null-checked. Either level may be stored as null.
        mCondition = Preconditions.checkNotNull(condition, "Condition must be != null");
        mValue1 = value1;
        mValue2 = value2;
    }

    @Override
    public ITriggerBatteryV2 getConfigurable() {
        return this;
    }

    @Override
    public LevelCondition getLevelCondition() {
        return mCondition;
    }

    @Override
    public IBatteryV2Feature.BatteryLevel getValue1() {
        return mValue1;
    }

    @Override
    public IBatteryV2Feature.BatteryLevel getValue2() {
        // When the condition uses a single value, the second level reads as BATTERY_LEVEL_UNKNOWN
        // regardless of what was stored.
        return mCondition.getValuesUsed() > 1 ? mValue2 : IBatteryV2Feature.BatteryLevel.BATTERY_LEVEL_UNKNOWN;
    }
}
