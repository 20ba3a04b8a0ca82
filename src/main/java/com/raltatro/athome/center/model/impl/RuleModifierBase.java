package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.RuleModifierType;
import com.raltatro.athome.center.model.IRuleModifier;
import com.raltatro.athome.center.model.IRuleModifierProvider;

/**
 * Base class to implement {@link IRuleModifier}, to take care of generic interface methods and
 * help leverage multiple interface implementations.
 *
 * @param <TParent> type of Provider for this modifier
 */
public abstract class RuleModifierBase<TParent extends IRuleModifierProvider>
        extends RuleElementVirtualBase
        implements IRuleModifier, IRuleElementInternal {
    private final TParent mParent;
    private final RuleModifierType mRuleModifierType;
    private final RuleElementType mElementType;


    public RuleModifierBase(TParent parent) {
        // The modifier takes its provider's id, so every modifier from one provider shares that
        // id.
        super(parent.getId());
        mParent = parent;

        // cached from the provider, as these values are constant
        mRuleModifierType = parent.getRuleModifierType();
        mElementType = parent.getElementType();
    }

    @Override
    public final boolean isModifier() {
        return true;
    }

    @Override
    public final boolean isProvider() {
        return false;
    }

    @Override
    public final RuleElementType getElementType() {
        return mElementType;
    }

    @Override
    public final TParent getRuleModifierProvider() {
        return mParent;
    }

    @Override
    public final TParent getProvider() {
        return mParent;
    }

    @Override
    public final RuleModifierType getRuleModifierType() {
        return mRuleModifierType;
    }

    @Override
    public Integer getColorMarker() {
        return null; // modifiers cannot have a Color Marker
    }
}
