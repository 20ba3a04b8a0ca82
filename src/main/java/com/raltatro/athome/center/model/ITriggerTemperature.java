/*
 * Declares a temperature trigger configured by a level condition and two float values given in a
 * stated unit. Its getters take a unit for reading those values back.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.LevelCondition;

public interface ITriggerTemperature extends ITrigger {

	ITriggerTemperature getConfigurable();
	ITriggerProviderTemperature getProvider();

	ITriggerProviderTemperature getTriggerProvider();

	LevelCondition getLevelCondition();
	float getValue1(TemperatureUnit unit);
	float getValue2(TemperatureUnit unit);
	ITemperatureFeature getFeature();
	void configure(LevelCondition newLevelLogic, TemperatureUnit unit, float newLevelValue1, float newLevelValue2);
	
}
