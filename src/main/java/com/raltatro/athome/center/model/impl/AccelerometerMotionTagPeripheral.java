/*
 * Motion tag peripheral that adds nothing to BaseUiPeripheral except fixing its thumbnail to the
 * motion tag drawable.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class AccelerometerMotionTagPeripheral extends BaseUiPeripheral {

    public AccelerometerMotionTagPeripheral(IPeripheralInternal.ConstructionParameters params, Home home) {
        super(params, home, R.drawable.thumb_motion_tag);
    }
}
