/*
 * Formats timestamps for display and for file names. smarterDate builds a relative label: just the
 * time for today, a localized yesterday label plus the time, or else abbreviated weekday, month
 * and day, then the time in the user's format. The file stamp pair gives each thread its own
 * SimpleDateFormat, because that class is not thread-safe, and timeFromFileTimeStamp parses what
 * utcFileTimeStamp writes back into epoch milliseconds.
 */
package com.raltatro.athome.center.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.raltatro.athome.center.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtils {
    private static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss.SSS";

    public static String formatDate(Date date, Context context) {
        DateFormat timeFormat;
        // getTimeFormat follows the device's 12/24-hour setting taken from the context.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return timeFormat.format(date);
    }

    public static String smartDate(long alarmTimeInMillis, Context context) {
        return smarterDate(new Date(alarmTimeInMillis), context);
    }

    public static String smarterDate(Date alarmDate, Context context) {
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTime(alarmDate);
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        // Days are compared as calendar days in the default time zone, not as elapsed time, so
        // 23:59 yesterday and 00:01 today differ by 1.
        boolean sameYear = (alarmTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR));
        GregorianCalendar alarmDateCalendar = new GregorianCalendar();
        boolean alarmIsInALeapYear = (alarmDateCalendar.isLeapYear(alarmTime.get(Calendar.YEAR)));

        int dayDiff;
        if (sameYear) {
            dayDiff = currentTime.get(Calendar.DAY_OF_YEAR) - alarmTime.get(Calendar.DAY_OF_YEAR);
        } else if (currentTime.get(Calendar.YEAR) - alarmTime.get(Calendar.YEAR) != 1) {
            dayDiff = (currentTime.get(Calendar.YEAR) - alarmTime.get(Calendar.YEAR)) * 365;
        } else {
            // Across a single year boundary the days left in the alarm's year are added: an alarm
            // on day 365 of a non-leap year checked on day 1 gives 1 + 365 - 365 = 1, which means
            // yesterday.
            if (alarmIsInALeapYear) {
                dayDiff = currentTime.get(Calendar.DAY_OF_YEAR) + 366 - alarmTime.get(Calendar.DAY_OF_YEAR);
            } else {
                dayDiff = currentTime.get(Calendar.DAY_OF_YEAR) + 365 - alarmTime.get(Calendar.DAY_OF_YEAR);
            }
        }

        String dateString;
        // Negative differences, meaning future dates in the same year, also take the dated branch.
        if (dayDiff == 0) {
            dateString = "";
        } else if (dayDiff == 1) {
            dateString = context.getString(R.string.label_yesterday) + " ";
        } else {
            String date = DateUtils.formatDateTime(context, alarmTime.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            // EE is the abbreviated weekday name in the default locale, placed before the month
            // and day and then the time.
            SimpleDateFormat df = new SimpleDateFormat("EE", Locale.getDefault());
            dateString = df.format(alarmTime.getTime());
            dateString += " " + date;
            dateString += " ";
        }
        DateFormat timeFormat;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        dateString += timeFormat.format(alarmTime.getTime());
        return dateString;
    }

    /**
     * Formats into UTC time
     */
    private static final ThreadLocal<DateFormat> DATEFORMAT_UTC_FILE =
            new ThreadLocal<DateFormat>() {
                @Override
                protected DateFormat initialValue() {
                    // Locale.ROOT keeps digits and separators fixed whatever the device locale is,
                    // and UTC removes any time-zone dependence, so a stamp parses back to the same
                    // instant.
                    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return df;
                }
            };

    public static String utcFileTimeStamp(long timeInMs) {
        return DATEFORMAT_UTC_FILE.get().format(new Date(timeInMs));
    }

    public static long timeFromFileTimeStamp(String timeStamp) {
        // reverse of utcFileTimeStamp
        long timeInMs = 0L;
        // The pattern is 23 characters long; a string of any other length returns 0 without being
        // parsed.
        if (timeStamp.length() == DATE_FORMAT.length()) {
            Date date;
            try {
                date = DATEFORMAT_UTC_FILE.get().parse(timeStamp);
            } catch (ParseException e) {
                // An unparseable stamp also yields 0, so callers cannot tell it apart from one of
                // the wrong length.
                return timeInMs;
            }
            // Passing through the Calendar keeps the same instant as the parsed Date; the zone set
            // here does not shift the epoch value.
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
            calendar.setTime(date);
            timeInMs = calendar.getTimeInMillis();
        }
        return timeInMs;
    }

    private DateFormatUtils() {
    }
}
