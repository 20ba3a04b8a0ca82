/*
 * Declares a humidity trigger configured by a level condition and two integer values, each
 * readable through a matching getter.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.LevelCondition;

public interface ITriggerHumidity extends ITrigger {

	ITriggerHumidity getConfigurable();
	ITriggerProviderHumidity getProvider();

	ITriggerProviderHumidity getTriggerProvider();

	LevelCondition getLevelCondition();
	int getValue1();
	int getValue2();
	IHumidityFeature getFeature();
	void configure(LevelCondition newLevelLogic, int newLevelValue1, int newLevelValue2);
	
}
