/*
 * A camera ball that only supplies its list icon; BaseUiPeripheral picks its views from its
 * features, such as picture or video.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

/**
 * Simple cameraBall
 */
class CameraBallPeripheral extends BaseUiPeripheral {

	public CameraBallPeripheral(IPeripheralInternal.ConstructionParameters params, Home home) {
		super(params, home, R.drawable.accessory_list_camera_ball);
	}

}
