package com.raltatro.athome.center.ui.utils;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time helpers for rules and history: times in the day and durations are counted in milliseconds
 * from midnight, day and month starts are local times.
 */
public final class TimeFormat {

    private static final long MS_PER_SECOND = 1000L;
    private static final long MS_PER_MINUTE = 60 * MS_PER_SECOND;
    private static final long MS_PER_HOUR = 60 * MS_PER_MINUTE;

    private TimeFormat() {
    }

    public static long getMsFromHourMinuteSeconds(int hours, int minutes, int seconds) {
        return hours * MS_PER_HOUR + minutes * MS_PER_MINUTE + seconds * MS_PER_SECOND;
    }

    /**
     * Splits a number of milliseconds into {hours, minutes, seconds}; the remaining milliseconds
     * are dropped.
     */
    public static int[] getHourMinuteSecondsFromMs(long ms) {
        final int hours = (int) (ms / MS_PER_HOUR);
        final int minutes = (int) ((ms % MS_PER_HOUR) / MS_PER_MINUTE);
        final int seconds = (int) ((ms % MS_PER_MINUTE) / MS_PER_SECOND);
        return new int[] { hours, minutes, seconds };
    }

    /**
     * A duration as its non-zero hours, minutes and seconds, e.g. 5400000 gives "1 h 30 min" and
     * 10000 gives "10 s".
     */
    public static String getDuration(Context context, long ms) {
        final int[] hms = getHourMinuteSecondsFromMs(ms);
        final StringBuilder sb = new StringBuilder();
        if (hms[0] != 0) {
            sb.append(hms[0]).append(" h");
        }
        if (hms[1] != 0) {
            sb.append(sb.length() > 0 ? " " : "").append(hms[1]).append(" min");
        }
        if (hms[2] != 0 || sb.length() == 0) {
            sb.append(sb.length() > 0 ? " " : "").append(hms[2]).append(" s");
        }
        return sb.toString();
    }

    /**
     * A time in the day, given in milliseconds from midnight, in the user's 12/24-hour format,
     * e.g. 28800000 gives "08:00" or "8:00 AM".
     */
    public static String getTimeInTheDay(Context context, long msFromMidnight) {
        final DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(msFromMidnight));
    }

    /**
     * Local midnight starting the day daysAgo days before today (0 is today, 1 yesterday).
     */
    public static long getStartTimeOfDay(int daysAgo) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return calendar.getTimeInMillis();
    }

    /**
     * The last millisecond of the day daysAgo days before today.
     */
    public static long getEndTimeOfDay(int daysAgo) {
        return getStartTimeOfDay(daysAgo - 1) - 1;
    }

    /**
     * Local midnight starting the first day of the current month.
     */
    public static long getStartTimeOfMonth() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
