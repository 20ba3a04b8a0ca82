package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.protocol.Home;

/**
 * Class representing a object/device we don't know yet.
 */
class GenericPeripheral extends BaseUiPeripheral {

    /**
     * Used for devices of unknown type; passes 0 as the third base argument.
     */
    public GenericPeripheral(IPeripheralInternal.ConstructionParameters parameters, Home home) {
        super(parameters, home, 0);
    }
}
