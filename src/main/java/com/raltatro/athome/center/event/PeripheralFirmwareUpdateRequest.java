/*
 * Event holding a list of peripherals for a firmware update request; the list reference is stored
 * as given, not copied.
 */
package com.raltatro.athome.center.event;

import com.raltatro.athome.center.model.IPeripheral;

import java.util.List;

public class PeripheralFirmwareUpdateRequest implements Event {
    private final List<IPeripheral> mPeripherals;

    public PeripheralFirmwareUpdateRequest(List<IPeripheral> peripherals) {
        mPeripherals = peripherals;
    }

    public List<IPeripheral> getPeripherals() {
        return mPeripherals;
    }
}
