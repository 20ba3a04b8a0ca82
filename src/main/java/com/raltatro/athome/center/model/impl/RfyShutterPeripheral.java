/*
 * An RFY peripheral shown with the shutter icon; everything else comes from RfyBasePeripheral.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class RfyShutterPeripheral extends RfyBasePeripheral {

    public RfyShutterPeripheral(final IPeripheralInternal.ConstructionParameters params, final Home home) {
        super(params, home, R.drawable.accessory_list_shutter);
    }

}
