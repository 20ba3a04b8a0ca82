/*
 * Peripheral shown in the UI with the camera action icon; all behavior otherwise comes from
 * BaseUiPeripheral.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

public class LocalCameraPeripheral extends BaseUiPeripheral {

	public LocalCameraPeripheral(
			IPeripheralInternal.ConstructionParameters parameters,
			Home home) {
		super(parameters, home, R.drawable.ic_action_camera);
	}
}
