/*
 * Declares a power trigger configured by a level condition and two long values, wider than the int
 * values of the battery and humidity triggers.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.LevelCondition;

public interface ITriggerPower extends ITrigger {

	ITriggerPower getConfigurable();
	ITriggerProviderPower getProvider();

	ITriggerProviderPower getTriggerProvider();

	LevelCondition getLevelCondition();
	long getValue1();
	long getValue2();
	IPowerFeature getFeature();
	void configure(LevelCondition levelCondition, long value1, long value2);
	
}
