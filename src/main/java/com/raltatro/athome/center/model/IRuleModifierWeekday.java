/*
 * Declares a rule modifier configured with a set of weekdays, exposing the chosen days and the
 * provider that created it.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.Weekday;

import java.util.EnumSet;

public interface IRuleModifierWeekday extends IRuleModifier {
	IRuleModifierWeekday getConfigurable();
	void configure(EnumSet<Weekday> weekday);
	EnumSet<Weekday> getActiveDays();
	IRuleModifierProviderWeekday getProvider();
	IRuleModifierProviderWeekday getRuleModifierProvider();


}
