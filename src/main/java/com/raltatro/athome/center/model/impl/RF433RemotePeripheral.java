package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.protocol.Home;

public class RF433RemotePeripheral extends RF433EmitterPeripheral{

    public RF433RemotePeripheral(IPeripheralInternal.ConstructionParameters parameters, Home home) {
        // Passed as the icon resource of the emitter peripheral.
        super(parameters, home, 2130837506);
    }
}
