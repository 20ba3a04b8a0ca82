package com.raltatro.athome.center.model;

/**
 * User rule modifier for duration.
 */
public interface IRuleModifierDuration extends IRuleModifier {
    /** Get the duration. */
    long getDuration();

    /** Configure the modifier. */
    void configure(long durationMs);

    /** Get the corresponding provider. */
    IRuleModifierProviderDuration getProvider();

    /** Get the corresponding provider. */
    IRuleModifierProviderDuration getRuleModifierProvider();

    /**
     * Narrows the return type to the duration modifier; configure takes the duration in
     * milliseconds.
     */
    @Override
    IRuleModifierDuration getConfigurable();
}
