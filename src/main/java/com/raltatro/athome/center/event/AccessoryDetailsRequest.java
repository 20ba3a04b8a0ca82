/*
 * Event that carries one peripheral to subscribers of this type; the peripheral is stored exactly
 * as given.
 */
package com.raltatro.athome.center.event;

import com.raltatro.athome.center.model.IPeripheral;

public class AccessoryDetailsRequest implements Event {
    private final IPeripheral mPeripheral;

    public AccessoryDetailsRequest(IPeripheral peripheral) {
        mPeripheral = peripheral;
    }

    public IPeripheral getPeripheral() {
        return mPeripheral;
    }
}
