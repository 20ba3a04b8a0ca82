/*
 * RF433 presence (PIR) emitter peripheral: emitter base behavior with the RF433 PIR list icon.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.Home;

public class RF433PresencePeripheral extends RF433EmitterPeripheral{

    public RF433PresencePeripheral(IPeripheralInternal.ConstructionParameters parameters, Home home) {
        super(parameters, home, R.drawable.accessory_list_rf433_pir);
    }
}
