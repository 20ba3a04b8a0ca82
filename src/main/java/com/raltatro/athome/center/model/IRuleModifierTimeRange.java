package com.raltatro.athome.center.model;

/**
 * User rule modifier for time range.
 */
public interface IRuleModifierTimeRange extends IRuleModifier {
    /** Get the start time. */
    long getStartTime();

    /** Get the end time. */
    long getEndTime();

    /** Configure the modifier. */
    void setTimeRange(long startTimeMs, long endTimeMs);

    /** Get the corresponding provider. */
    IRuleModifierProviderTimeRange getProvider();

    /** Get the corresponding provider. */
    IRuleModifierProviderTimeRange getRuleModifierProvider();

    /**
     * Narrows the return type to the time range modifier; setTimeRange takes start and end in
     * milliseconds.
     */
    @Override
    IRuleModifierTimeRange getConfigurable();
}
