/*
 * Single shared provider of time-range modifiers, with the fixed id TIME/TimeRange, a fixed title
 * and description, and the TIME_RANGE modifier type. newModifier and getConfigurable both build a
 * fresh RuleModifierTimeRange from this provider on each call, so each caller gets its own
 * modifier object.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.RuleModifierType;
import com.raltatro.athome.center.model.IRuleModifierProviderTimeRange;
import com.raltatro.athome.center.model.IRuleModifierTimeRange;

public class RuleModifierProviderTimeRange extends RuleModifierProviderBase
        implements IRuleModifierProviderTimeRange {
    /**
     * Because the constructor is private, this field holds the only instance.
     */
    public static final IRuleModifierProviderTimeRange INSTANCE =
            new RuleModifierProviderTimeRange();

    private RuleModifierProviderTimeRange() {
        super("TIME/TimeRange");
    }

    @Override
    public RuleModifierType getRuleModifierType() {
        return RuleModifierType.TIME_RANGE;
    }

    @Override
    public String getTitle(Context context) {
        return "Time: Timerange";
    }

    @Override
    public String getDescription(Context context) {
        return "Rule active only in timerange";
    }

    @Override
    public RuleElementType getElementType() {
        return RuleElementType.MODIFIER_TIME_RANGE;
    }

    @Override
    public IRuleModifierTimeRange newModifier() {
        return new RuleModifierTimeRange(this);
    }

    @Override
    public IRuleModifierProviderTimeRange getProvider() {
        return this;
    }

    @Override
    public IRuleModifierTimeRange getConfigurable() {
        return new RuleModifierTimeRange(this);
    }
}
