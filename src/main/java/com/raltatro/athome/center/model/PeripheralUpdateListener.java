/*
 * Declares a callback that receives the peripheral that was updated.
 */
package com.raltatro.athome.center.model;

public interface PeripheralUpdateListener {
	public void onPeripheralUpdate(IPeripheral peripheral);
}
