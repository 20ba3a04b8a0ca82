package com.raltatro.athome.center.model;

/**
 * Narrows getProvider, getConfigurable and newAction to the cloud messaging types.
 */
public interface IActionProviderCloudMessaging extends IActionProvider {
    @Override
    IActionProviderCloudMessaging getProvider();

    @Override
    IActionCloudMessaging getConfigurable();

    /** Creates a new cloud messaging action instance */
    IActionCloudMessaging newAction();
}
