package com.raltatro.athome.center.model;

/**
 * Narrows getProvider, getConfigurable and newAction to the mail action types.
 */
public interface IActionProviderMail extends IActionProvider {
    @Override
    IActionProviderMail getProvider();

    @Override
    IActionMail getConfigurable();

    /** Creates a new mail action instance */
    IActionMail newAction();
}
