/*
 * Peripheral that adds nothing to BaseUiPeripheral beyond passing its accessory list drawable
 * resource.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class PirMotionBallPeripheral extends BaseUiPeripheral {

    public PirMotionBallPeripheral(IPeripheralInternal.ConstructionParameters params, Home home) {
        // drawable resource id
        super(params, home, R.drawable.accessory_list_motion_ball);
    }
}
