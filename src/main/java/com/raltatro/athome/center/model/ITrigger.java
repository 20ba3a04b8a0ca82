/*
 * Declares a configurable rule trigger with its type, its provider, and a clone operation for
 * copying it.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.TriggerType;

public interface ITrigger extends IRuleElementConfigurable {

	public TriggerType getTriggerType();
	public ITrigger getConfigurable();
	public ITriggerProvider getProvider();

	public ITriggerProvider getTriggerProvider();

	public Object clone();

}
