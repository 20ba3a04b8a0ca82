package com.raltatro.athome.center.ui.history;

/**
 * One sample of a feature's history: a time in milliseconds and its value. Points sort by time,
 * oldest first, which is the order the data sources keep them in.
 */
public class DataPoint implements Comparable<DataPoint> {

    private final long mTime;
    private final float mValue;

    public DataPoint(long time, float value) {
        mTime = time;
        mValue = value;
    }

    public long getTime() {
        return mTime;
    }

    public float getValue() {
        return mValue;
    }

    @Override
    public int compareTo(DataPoint other) {
        return mTime < other.mTime ? -1 : (mTime == other.mTime ? 0 : 1);
    }
}
