/*
 * Lists the three rule modifier kinds: time range, week day and duration.
 */
package com.raltatro.athome.center.constants;

public enum RuleModifierType 
{
    TIME_RANGE,
    WEEK_DAY,
    DURATION,
}
