/*
 * Camera peripheral that differs from the base UI peripheral only in the list icon it passes up.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class FoscamPeripheral extends BaseUiPeripheral {

    public FoscamPeripheral(IPeripheralInternal.ConstructionParameters p, Home home) {
        super(p, home, R.drawable.accessory_list_wifi_camera);
    }

}
