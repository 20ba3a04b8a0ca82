package com.raltatro.athome.center.model;

/**
 * Narrows getProvider, getConfigurable and newAction to the tasker run task types.
 */
public interface IActionProviderTaskerRunTask extends IActionProvider {
    @Override
    IActionProviderTaskerRunTask getProvider();

    @Override
    IActionTaskerRunTask getConfigurable();

    /** Creates a new tasker action instance */
    IActionTaskerRunTask newAction();
}
