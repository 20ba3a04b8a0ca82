/*
 * Holds an immutable long paired with a millisecond time passed to BaseTimedValue, and adds the
 * long to the base class's hashing and equality.
 */
package com.raltatro.athome.center.model;

public class TimedLong extends BaseTimedValue
{
    private final long mValue;

    public TimedLong(long milliseconds, long value)
    {
        super(milliseconds);
        this.mValue = value;
    }

    public long getValue()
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
        // Long.hashCode XORs the upper and lower 32 bits, so both halves of the value affect the
        // result.
        result = (prime * result) + Long.valueOf(mValue).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when the inherited comparison and the long both match.
        return (obj == this) ? true : ((obj instanceof TimedLong) ? (super.equals(obj) && (mValue == ((TimedLong)obj).mValue)) : false);
    }
}
