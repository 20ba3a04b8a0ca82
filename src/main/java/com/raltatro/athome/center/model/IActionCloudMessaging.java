package com.raltatro.athome.center.model;

/** The CloudMessagingAction interface */
public interface IActionCloudMessaging extends IAction {
    /**
     * Narrowed to the cloud messaging provider, as getProvider is below, so callers need no cast.
     */
    IActionProviderCloudMessaging getActionProvider();

    /** Get the message */
    String getMessage();

    /** Get the color*/
    int getColor();

    /** Configure the action with the message and color to send */
    void configure(String message, int color);

    @Override
    IActionProviderCloudMessaging getProvider();

    @Override
    IActionCloudMessaging getConfigurable();
}
