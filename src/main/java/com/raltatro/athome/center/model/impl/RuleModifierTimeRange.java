/*
 * Rule modifier that limits a rule to a span of time. setTimeRange stores the start and end,
 * getDescription formats them for display, and addToPbRule writes them into the protocol rule as a
 * from/to range. It serves as its own configurable object, so changes made through getConfigurable
 * act on this instance.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IRuleModifierProviderTimeRange;
import com.raltatro.athome.center.model.IRuleModifierTimeRange;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class RuleModifierTimeRange extends RuleModifierBase<IRuleModifierProviderTimeRange> implements IRuleModifierTimeRange {

    /**
     * Both times start at -1, meaning not set, until setTimeRange is called.
     */
    private long mStart = -1;
    private long mEnd = -1;

    public RuleModifierTimeRange(IRuleModifierProviderTimeRange provider) {
        super(provider);
    }

    @Override
    public String getTitle(Context ctx) {
        // FIXME l10n
        return "Active only in timerange";
    }

    @Override
    public String getDescription(Context ctx) {
        final String startTime = TimeFormat.getTimeInTheDay(ctx, mStart);
        final String desc;
        // An end of -1 picks the string that shows only the start time.
        if (mEnd == -1) {
            desc = ctx.getString(R.string.rule_time_range_description_no_end_time, startTime);
        } else {
            // Only when an end exists is it formatted and passed as the second argument.
            final String endTime = TimeFormat.getTimeInTheDay(ctx, mEnd);
            desc = ctx.getString(R.string.rule_time_range_description, startTime, endTime);
        }
        return desc;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder pbRule) {
        // Times are sent exactly as stored, so unset values go out as -1.
        pbRule.addTimeRange(AppProtocol.PbWeekTimeRange.newBuilder().setFrom(mStart).setTo(mEnd));
    }

    @Override
    public void setTimeRange(long startTime, long endTime) {
        mStart = startTime;
        mEnd = endTime;
    }

    @Override
    public long getStartTime() {
        return mStart;
    }

    @Override
    public long getEndTime() {
        return mEnd;
    }

    @Override
    public IRuleModifierTimeRange getConfigurable() {
        return this;
    }

}
