/*
 * Base for actions bound to a peripheral feature. It keeps the provider that created the action
 * and copies that provider's action type and element type once at construction, so they stay fixed
 * for the action's life. The action and provider flags are final, marking every subclass as an
 * action and not a provider.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IAction;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IFeature;

public abstract class ActionFeatureBase<TProvider extends IActionProvider, TFeature extends IFeature>
        extends RuleElementFeatureBase<TFeature>
        implements IAction, IRuleElementInternal {

    private final ActionType        mType;
    private final RuleElementType   mElementType;

    /**
     * Provider that created this action; getActionProvider and getProvider both return it.
     */
    private final TProvider         mParent;

    public ActionFeatureBase(TProvider parent, TFeature feature) {
        super(feature);
        mParent = parent;
        mType = parent.getActionType();
        mElementType = parent.getElementType();
    }

    @Override
    public Object clone() {
        // Default returns null; ActionDimmer and ActionPicture override it to build a new action
        // through their provider.
        return null;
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
    public final RuleElementType getElementType() {
        return mElementType;
    }

    @Override
    public final ActionType getActionType() {
        return mType;
    }

    @Override
    public final TProvider getActionProvider() {
        return mParent;
    }

    @Override
    public final TProvider getProvider() {
        return mParent;
    }

    @Override
    public Integer getColorMarker() {
        // No color marker unless a subclass supplies one.
        return null;
    }
}
