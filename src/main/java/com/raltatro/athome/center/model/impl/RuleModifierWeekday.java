/*
 * Rule modifier that limits a rule to a set of weekdays. configure replaces the set,
 * getDescription lists the day names, and addToPbRule adds one weekday condition per day to the
 * protocol rule.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.Weekday;
import com.raltatro.athome.center.model.IRuleModifierProviderWeekday;
import com.raltatro.athome.center.model.IRuleModifierWeekday;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.EnumSet;

public class RuleModifierWeekday extends RuleModifierBase<IRuleModifierProviderWeekday> implements IRuleModifierWeekday {

    /**
     * Starts empty. EnumSet iterates in enum declaration order, so descriptions and protocol
     * conditions follow that order.
     */
    private final EnumSet<Weekday> mActiveDays = EnumSet.noneOf(Weekday.class);

    public RuleModifierWeekday(IRuleModifierProviderWeekday provider) {
        super(provider);
    }

    @Override
    public String getTitle(Context ctx) {
        // FIXME l10n
        return "Active only on Weekdays";
    }

    @Override
    public String getDescription(Context ctx) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Active on: ");
        for (final Weekday wd : mActiveDays) {
            // Every name is followed by a comma, the last one included; days A and B give "Active
            // on: A,B,".
            sb.append(wd.name()).append(',');
        }
        return sb.toString();
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder pbRule) {
        for (final Weekday wd : mActiveDays) {
            // Each day is mapped to its protocol value through Weekday.MAPPING.
            pbRule.addWeekDayCondition(Weekday.MAPPING.getByKey(wd));
        }
    }

    @Override
    public void configure(EnumSet<Weekday> activeDays) {
        // Copying first means passing this object's own set, as returned by getActiveDays, is not
        // emptied by clear before it is re-added.
        final EnumSet<Weekday> days = EnumSet.copyOf(activeDays);
        mActiveDays.clear();
        mActiveDays.addAll(days);
    }

    @Override
    public EnumSet<Weekday> getActiveDays() {
        // Returns the live set, not a copy, so changes made by callers alter this modifier.
        return mActiveDays;
    }

    @Override
    public IRuleModifierWeekday getConfigurable() {
        return this;
    }

}
