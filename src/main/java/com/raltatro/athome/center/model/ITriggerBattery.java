/*
 * Declares a battery trigger configured by a level condition and two integer values, each of which
 * is read back through a getter.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.LevelCondition;

public interface ITriggerBattery extends ITrigger {

	ITriggerBattery getConfigurable();
	ITriggerProviderBattery getProvider();

	ITriggerProviderBattery getTriggerProvider();

	LevelCondition getLevelCondition();
	int getValue1();
	int getValue2();
	IBatteryFeature getFeature();
	void configure(LevelCondition newLevelLogic, int newLevelValue1, int newLevelValue2);
	
}
