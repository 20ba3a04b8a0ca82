package com.raltatro.athome.center.model;

/**
 * Provider for a time range modifier.
 *
 * The corresponding modifer provides a time range.
 */
public interface IRuleModifierProviderTimeRange extends IRuleModifierProvider {
    /** Get the configurable interface. */
    IRuleModifierTimeRange getConfigurable();

    /**
     * Create a new instance of the corresponding modifier.
     */
    IRuleModifierTimeRange newModifier();

    /** Get this provider instance. */
    @Override
    IRuleModifierProviderTimeRange getProvider();
}
