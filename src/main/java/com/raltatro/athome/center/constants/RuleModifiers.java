/*
 * Exposes one shared provider instance per rule modifier kind. Each field is typed as the provider
 * interface, so callers depend on the interfaces while the instances come from the implementation
 * classes.
 */
package com.raltatro.athome.center.constants;

import com.raltatro.athome.center.model.IRuleModifierProviderDuration;
import com.raltatro.athome.center.model.IRuleModifierProviderTimeRange;
import com.raltatro.athome.center.model.IRuleModifierProviderWeekday;
import com.raltatro.athome.center.model.impl.RuleModifierProviderDuration;
import com.raltatro.athome.center.model.impl.RuleModifierProviderTimeRange;
import com.raltatro.athome.center.model.impl.RuleModifierProviderWeekday;

public final class RuleModifiers
{
    public static final IRuleModifierProviderTimeRange TIME_RANGE = RuleModifierProviderTimeRange.INSTANCE;
    public static final IRuleModifierProviderWeekday WEEK_DAY = RuleModifierProviderWeekday.INSTANCE;
    public static final IRuleModifierProviderDuration DURATION = RuleModifierProviderDuration.INSTANCE;

    /**
     * Private so the class cannot be instantiated; it only holds constants.
     */
    private RuleModifiers()
    {
    }
}
