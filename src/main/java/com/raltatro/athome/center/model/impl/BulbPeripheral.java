/*
 * A connected bulb that only supplies its list icon; its views come from BaseUiPeripheral
 * according to its features.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

/**
 * Simple connected bulb.
 */
public class BulbPeripheral extends BaseUiPeripheral {

	public BulbPeripheral(IPeripheralInternal.ConstructionParameters params, Home home) {
		super(params, home, R.drawable.accessory_list_bulb);
	}

}
