package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.protocol.Home;

class PirMotionBallPeripheral extends BaseUiPeripheral {

    public PirMotionBallPeripheral(IPeripheralInternal.ConstructionParameters params, Home home) {
        // drawable resource id
        super(params, home, 2130837517);
    }
}
