package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.ActionType;

/**
 * Supplies actions of a single ActionType; subinterfaces narrow newAction and the returned types.
 */
public interface IActionProvider extends IRuleElementProvider {
    @Override
    IActionProvider getProvider();

    @Override
    IAction getConfigurable();

    /** Returns the type of actions provided here */
    ActionType getActionType();

    /** Creates a new action instance */
    IAction newAction();
}
