/*
 * Siren peripheral that adds nothing to BaseUiPeripheral beyond passing its siren list icon.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

class SirenPeripheral extends BaseUiPeripheral {

    public SirenPeripheral(IPeripheralInternal.ConstructionParameters constructionParameters, Home home) {
        super(constructionParameters, home, R.drawable.accessory_list_siren);
    }
}
