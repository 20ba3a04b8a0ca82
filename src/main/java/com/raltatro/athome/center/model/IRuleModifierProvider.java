package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.RuleModifierType;

/**
 * Provider for a rule modifier.
 *
 * The provider allows to create new instances of the modifier.
 */
public interface IRuleModifierProvider extends IRuleElementProvider {

    /** Get the modifier type. */
    RuleModifierType getRuleModifierType();

    /**
     * Create a new instance of the corresponding modifier.
     */
    IRuleModifier newModifier();

    /** Get the configurable interface. */
    IRuleModifier getConfigurable();

    /** Get this provider instance. */
    IRuleModifierProvider getProvider();
}
