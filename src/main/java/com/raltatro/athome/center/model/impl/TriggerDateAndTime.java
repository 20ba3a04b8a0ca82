/*
 * A virtual rule trigger that fires at one point in time, stored as epoch milliseconds. The time
 * is shown to the user in the default time zone and locale. It is written into a rule as the start
 * of a week time range.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.ITriggerDateAndTime;
import com.raltatro.athome.center.model.ITriggerProviderDateAndTime;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TriggerDateAndTime
        extends TriggerVirtualBase<ITriggerProviderDateAndTime>
        implements ITriggerDateAndTime {

    /**
     * Epoch milliseconds, 0 until configure is called. The field is package-visible, not private.
     */
    long mTimeMillis;

    public TriggerDateAndTime(ITriggerProviderDateAndTime parent) {
        super(parent);
    }
    
    @Override
    public Object clone() {
        ITriggerDateAndTime t = getProvider().newTrigger();
        t.configure(mTimeMillis);
        return t;
    }
    
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.strRuleElementDateAndTime);
    }

    @Override
    public String getDescription(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(mTimeMillis);
        // localized date/time format
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        dateTimeFormat.setTimeZone(TimeZone.getDefault());
        return context.getString(R.string.strTriggerDateTimeDesc, dateTimeFormat.format(new Date(mTimeMillis)));
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        // Only the start of the time range is set; no end is given.
        rule.addTimeRange(AppProtocol.PbWeekTimeRange.newBuilder()
                .setFrom(mTimeMillis));
    }

    @Override
    public void configure(long timeMillis) {
        mTimeMillis = timeMillis;
    }

    @Override
    public ITriggerDateAndTime getConfigurable() {
        return this;
    }

    @Override
    public long getTimeMilliseconds() {
        return mTimeMillis;
    }

}
