/*
 * RF433 plug peripheral: all behavior comes from the RF433 base, and this class only supplies the
 * plug list icon.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class RF433PlugPeripheral extends RF433BasePeripheral {

    public RF433PlugPeripheral(IPeripheralInternal.ConstructionParameters parameters, Home home) {
        super(parameters, home, R.drawable.accessory_list_plug);
    }

}
