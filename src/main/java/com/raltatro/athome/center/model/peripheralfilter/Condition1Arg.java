package com.raltatro.athome.center.model.peripheralfilter;

import com.raltatro.athome.center.model.IPeripheral;

/**
 * The caller's argument is passed unchanged for every peripheral tested.
 */
public interface Condition1Arg<Arg1> {
    /** Return true if the condition matches */
    public boolean isTrue(IPeripheral peripheral, Arg1 arg1);
}
