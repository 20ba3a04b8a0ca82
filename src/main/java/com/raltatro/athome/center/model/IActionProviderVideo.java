package com.raltatro.athome.center.model;

/**
 * Narrows getProvider, getConfigurable and newAction to the video action types.
 */
public interface IActionProviderVideo extends IActionProvider {
    @Override
    IActionProviderVideo getProvider();

    @Override
    IActionVideo getConfigurable();

    /** Returns the video feature of this action provider */
    IVideoFeature getFeature();

    /** Creates a new video action instace */
    IActionVideo newAction();
}
