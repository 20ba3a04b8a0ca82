/*
 * Adds a humidity reading to a history record; toString prints the reading, then the bracketed
 * timestamp from the base class, then a trailing space.
 */
package com.raltatro.athome.gattlib.services;

public class DataHistoryHumidity extends DataHistory {

    private double mHumidity;

    public DataHistoryHumidity(long timeStamp, double humidity) {
        super(timeStamp);
        mHumidity = humidity;
    }

    public double getHumidity() {
        return mHumidity;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Stored humidity ").append(mHumidity);
        builder.append(super.toString());
        builder.append(" ");
        return builder.toString();
    }
}
