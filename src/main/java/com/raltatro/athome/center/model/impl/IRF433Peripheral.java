/*
 * Minimal view of an RF433 peripheral: its uid and type, a status update and a drop request.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;

public interface IRF433Peripheral {

    String getUid();

    PeripheralType getType();

    void updateStatus(IPeripheral.Status status);

    void requestDrop();

}
