/*
 * Declares a rule element provider that creates new triggers and reports their trigger type.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.TriggerType;

public interface ITriggerProvider extends IRuleElementProvider {

	public ITrigger newTrigger();
	public ITriggerProvider getProvider();
	public ITrigger getConfigurable();

	public TriggerType getTriggerType();

}
