/*
 * Holds an immutable boolean paired with a millisecond time that is passed to BaseTimedValue, and
 * adds the flag to the base class's hashing and equality.
 */
package com.raltatro.athome.center.model;

public class TimedBool extends BaseTimedValue
{
    private final boolean mValue;

    public TimedBool(long milliseconds, boolean value)
    {
        super(milliseconds);
        this.mValue = value;
    }

    public boolean getValue()
    {
        return mValue;
    }

    @Override
    public String toString()
    {
        return super.toString() + " value:" + mValue;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Uses the same 1231/1237 constants as Boolean.hashCode, so true and false mix differently
        // into the inherited hash.
        result = (prime * result) + (mValue ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when both the inherited comparison and the flag match; instanceof also lets
        // subclass instances through the type check.
        return (obj == this) ? true : ((obj instanceof TimedBool) ? (super.equals(obj) && (mValue == ((TimedBool)obj).mValue)) : false);
    }
}
