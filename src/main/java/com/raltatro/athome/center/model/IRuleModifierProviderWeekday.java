package com.raltatro.athome.center.model;

/**
 * Provider for a week days modifier.
 *
 * The corresponding modifer provides week days.
 */
public interface IRuleModifierProviderWeekday extends IRuleModifierProvider {
    /** Get the configurable interface. */
    IRuleModifierWeekday getConfigurable();

    /**
     * Create a new instance of the corresponding modifier.
     */
    IRuleModifierWeekday newModifier();

    /** Get this provider instance. */
    @Override
    IRuleModifierProviderWeekday getProvider();
}
