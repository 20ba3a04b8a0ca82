/*
 * Declares a battery trigger for the V2 battery feature. It is configured by a level condition and
 * two BatteryLevel values instead of integers, with matching getters.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.LevelCondition;

public interface ITriggerBatteryV2 extends ITrigger {

	ITriggerBatteryV2 getConfigurable();
	ITriggerProviderBatteryV2 getProvider();

	ITriggerProviderBatteryV2 getTriggerProvider();

	LevelCondition getLevelCondition();
	IBatteryV2Feature.BatteryLevel getValue1();
	IBatteryV2Feature.BatteryLevel getValue2();
	IBatteryV2Feature getFeature();
	void configure(LevelCondition newLevelLogic, IBatteryV2Feature.BatteryLevel newLevelValue1, IBatteryV2Feature.BatteryLevel newLevelValue2);
	
}
