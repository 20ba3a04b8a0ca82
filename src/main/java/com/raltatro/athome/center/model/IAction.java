package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.ActionType;

/**
 * Narrows the provider and configurable return types of the rule element to action types.
 */
public interface IAction extends IRuleElementConfigurable {
    @Override
    IActionProvider getProvider();

    @Override
    IAction getConfigurable();

    /**
     * Declared public so callers can copy an action; Object.clone itself is protected.
     */
    Object clone();

    /** Returns the type of this action */
    ActionType getActionType();

    /** Returns the action provider of this action */
    IActionProvider getActionProvider();

    /** True if this action may use duration */
    boolean mayHaveDurationSet();
}
