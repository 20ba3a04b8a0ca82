/*
 * Base record for a stored sample that holds only a timestamp in milliseconds since the epoch and
 * renders it as a bracketed date for subclass toString output.
 */
package com.raltatro.athome.gattlib.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataHistory {

    private long mTimeStamp;

    public DataHistory(long timeStamp) {
        mTimeStamp = -1;
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" [timestamps ");
        // Negative timestamps are printed as the raw number instead of a date.
        if (mTimeStamp >= 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd . HH:mm:ss", Locale.US);
            builder.append(sdf.format(new Date(mTimeStamp)));
        } else {
            builder.append(mTimeStamp);
        }
        builder.append("]");

        return builder.toString();
    }
}
