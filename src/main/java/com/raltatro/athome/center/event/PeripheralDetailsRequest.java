/*
 * Event holding a list of peripherals whose details are requested; the list reference is kept
 * exactly as passed in.
 */
package com.raltatro.athome.center.event;

import com.raltatro.athome.center.model.IPeripheral;

import java.util.List;

public class PeripheralDetailsRequest implements Event {
    private final List<IPeripheral> mPeripherals;

    public PeripheralDetailsRequest(List<IPeripheral> peripherals) {
        mPeripherals = peripherals;
    }

    public List<IPeripheral> getPeripherals() {
        return mPeripherals;
    }
}
