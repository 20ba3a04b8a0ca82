package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.RuleModifierType;

/**
 * User rule modifier.
 */
public interface IRuleModifier extends IRuleElementConfigurable {
    /** Get the modifier type. */
    RuleModifierType getRuleModifierType();

    /**
     * Narrows the inherited return type so callers get an IRuleModifier without casting.
     */
    @Override
    IRuleModifier getConfigurable();

    /** Get the corresponding provider. */
    IRuleModifierProvider getProvider();

    /** Get the corresponding provider. */
    IRuleModifierProvider getRuleModifierProvider();
}
