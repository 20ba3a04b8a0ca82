/*
 * Exposes the single shared interval and date-and-time trigger providers through their interface
 * types.
 */
package com.raltatro.athome.center.constants;

import com.raltatro.athome.center.model.ITriggerProviderDateAndTime;
import com.raltatro.athome.center.model.ITriggerProviderInterval;
import com.raltatro.athome.center.model.impl.TriggerProviderDateAndTime;
import com.raltatro.athome.center.model.impl.TriggerProviderInterval;

public final class TimeTriggers {

	public final static ITriggerProviderInterval INTERVAL = TriggerProviderInterval.INSTANCE;
	public final static ITriggerProviderDateAndTime DATE_AND_TIME = TriggerProviderDateAndTime.INSTANCE;
	
	/**
	 * Private so the class cannot be instantiated; it only holds constants.
	 */
	private TimeTriggers() {}
	
}
