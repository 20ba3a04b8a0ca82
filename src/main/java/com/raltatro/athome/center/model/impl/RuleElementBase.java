package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IRuleElement;
import com.google.common.base.Objects;

public abstract class RuleElementBase implements IRuleElement {

    /**
     * Compares equality of 2 RulElements based on ID only.
     * @param other     Other element to compare with
     * @return true iif both elements have the same ID
     */
    @Override
    public final boolean equalsId(final IRuleElement other) {
        // The same instance matches at once. Otherwise the IDs are compared in a null-tolerant
        // way, so two null IDs count as equal.
        return other == this || Objects.equal(getId(), other.getId());
    }

}
