/*
 * Holds an immutable float paired with a millisecond time passed to BaseTimedValue, and adds the
 * float to the base class's hashing and equality.
 */
package com.raltatro.athome.center.model;

public class TimedFloat extends BaseTimedValue
{
    private final float mValue;

    public TimedFloat(long milliseconds, float value)
    {
        super(milliseconds);
        this.mValue = value;
    }

    public float getValue()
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
        // Hashing the bit pattern keeps this consistent with equals below.
        result = (prime * result) + Float.floatToIntBits(mValue);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares bit patterns rather than using ==, so NaN equals NaN while 0.0f and -0.0f are
        // unequal.
        return (obj == this) ? true : ((obj instanceof TimedFloat) ? (super.equals(obj) && (Float.floatToIntBits(mValue) == Float.floatToIntBits(((TimedFloat)obj).mValue))) : false);
    }
}
