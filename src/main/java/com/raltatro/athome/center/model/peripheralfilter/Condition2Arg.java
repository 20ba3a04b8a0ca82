package com.raltatro.athome.center.model.peripheralfilter;

import com.raltatro.athome.center.model.IPeripheral;

/**
 * Same as Condition1Arg but with two arguments, both fixed for a whole filter pass.
 */
public interface Condition2Arg<Arg1, Arg2> {
    /** Return true if the condition matches */
    public boolean isTrue(IPeripheral peripheral, Arg1 arg1, Arg2 arg2);
}
