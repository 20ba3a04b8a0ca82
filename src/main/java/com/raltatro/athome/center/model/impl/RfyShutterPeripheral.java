package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.protocol.Home;

class RfyShutterPeripheral extends RfyBasePeripheral {

    public RfyShutterPeripheral(final IPeripheralInternal.ConstructionParameters params, final Home home) {
        // This constant goes to RfyBasePeripheral and differs from the one the plug passes.
        super(params, home, 2130837507);
    }

}
