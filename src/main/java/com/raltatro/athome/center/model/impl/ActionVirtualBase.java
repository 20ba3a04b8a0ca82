/*
 * Common base for rule actions without a peripheral feature. It copies the id, action type and
 * element type from its provider once at construction. It answers the fixed identity questions: an
 * action, not a provider, with no color marker. Subclasses add configuration, text and protobuf
 * output.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IAction;
import com.raltatro.athome.center.model.IActionProvider;

/**
 * Base class for actions which don't implement {@link IPeripheralInternal}.
 */
public abstract class ActionVirtualBase<TProvider extends IActionProvider> extends RuleElementVirtualBase implements IAction, IRuleElementInternal {

    private final TProvider mParent;
    private final ActionType mType;
    private final RuleElementType mElementType;

    public ActionVirtualBase(TProvider parent) {
        // The element id is the provider's id, so every action built from one provider carries the
        // same id.
        super(parent.getId());

        mParent = parent;
        mType = parent.getActionType();
        mElementType =parent.getElementType();
    }

    @Override
    public Object clone() { return null; }

    @Override
    public final RuleElementType getElementType() {
        return mElementType;
    }

    @Override
    public final ActionType getActionType() {
        return mType;
    }

    @Override
    public final TProvider getActionProvider() {
        // This and getProvider return the same parent.
        return mParent;
    }

    @Override
    public final TProvider getProvider() {
        return mParent;
    }

    @Override
    public final boolean isAction() {
        return true;
    }

    @Override
    public final boolean isProvider() {
        return false;
    }

    @Override
    public Integer getColorMarker() {
        return null;
    }

}
