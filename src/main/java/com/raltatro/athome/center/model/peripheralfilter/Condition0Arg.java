/*
 * A predicate on a single peripheral, used to keep or drop it while filtering.
 */
package com.raltatro.athome.center.model.peripheralfilter;

import com.raltatro.athome.center.model.IPeripheral;

public interface Condition0Arg {
    public boolean isTrue(IPeripheral peripheral);
}
