package com.raltatro.athome.center.model;

/** The VideoAction interface */
public interface IActionVideo extends IAction {
    /** Returns the video feature of this action */
    IVideoFeature getFeature();

    /** Configure the action to send video to the users active augvision */
    void configure();

    /**
     * Provider accessors are narrowed to the video provider so callers need no cast.
     */
    @Override
    IActionProviderVideo getActionProvider();

    @Override
    IActionProviderVideo getProvider();

    @Override
    IActionVideo getConfigurable();
}
