/*
 * Stores one timestamp in milliseconds plus a Date built from it once; equality and hashing use
 * only the milliseconds, so two values with equal times compare equal.
 */
package com.raltatro.athome.center.model;

import java.text.DateFormat;
import java.util.Date;

public class BaseTimedValue implements ITimed {

    private final long mTimeMs;
    private final Date mTime;

    public BaseTimedValue(long timeMs) {
        mTimeMs = timeMs;
        mTime  = new Date(timeMs);
    }

    @Override
    public long getTimeInMs() {
        return mTimeMs;
    }

    @Override
    public Date getTime() {
        return mTime;
    }

    @Override
    public String toString() {
        return "time:" + DateFormat.getTimeInstance().format(mTime);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into an int by XORing its high and low halves, the same way
        // Long.hashCode does.
        return (int)(mTimeMs >>> 32) ^ (int)mTimeMs;
    }

    @Override
    public boolean equals(Object other) {
        return other == this ||
                (other instanceof BaseTimedValue
                        && mTimeMs == ((BaseTimedValue)other).mTimeMs);
    }
}
