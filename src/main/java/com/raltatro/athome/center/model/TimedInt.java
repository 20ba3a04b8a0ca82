/*
 * Holds an immutable int paired with a millisecond time passed to BaseTimedValue, and adds the int
 * to the base class's hashing and equality.
 */
package com.raltatro.athome.center.model;

public class TimedInt extends BaseTimedValue
{
    private final int mValue;

    public TimedInt(long milliseconds, int value)
    {
        super(milliseconds);
        this.mValue = value;
    }

    public int getValue()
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
        // The int serves as its own hash, mixed into the inherited hash with the prime 31.
        result = (prime * result) + mValue;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal only when the inherited comparison and the int both match.
        return (obj == this) ? true : ((obj instanceof TimedInt) ? (super.equals(obj) && (mValue == ((TimedInt)obj).mValue)) : false);
    }
}
