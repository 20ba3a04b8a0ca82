package com.raltatro.athome.center.model;

public interface IActionProviderSound extends IActionProvider {

    @Override
    IActionProviderSound getProvider();

    @Override
    IActionSound getConfigurable();

    /**
     * Narrowed to sound actions; this provider may exist without a feature, see getFeature.
     */
    IActionSound newAction();

    /**
     *
     * @return The audioFeature the action is bind to or null if not bind to a feature.
     */
    IAudioPlayerFeature getFeature();
}
