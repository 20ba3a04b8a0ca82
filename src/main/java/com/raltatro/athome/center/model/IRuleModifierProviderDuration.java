package com.raltatro.athome.center.model;

/**
 * Provider for a duration modifier.
 *
 * The corresponding modifer provides a duration.
 */
public interface IRuleModifierProviderDuration extends IRuleModifierProvider {
    /** Get the configurable interface. */
    IRuleModifierDuration getConfigurable();

    /**
     * Create a new instance of the corresponding modifier.
     */
    IRuleModifierDuration newModifier();

    /** Get this provider instance. */
    @Override
    IRuleModifierProviderDuration getProvider();
}
