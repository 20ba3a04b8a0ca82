package com.raltatro.athome.center.model;

/**
 * Narrows inherited return types to rf433 replay types and exposes the replay feature.
 */
public interface IActionProviderRf433Replay extends IActionProvider {
    @Override
    IActionProviderRf433Replay getProvider();

    @Override
    IActionRf433Replay getConfigurable();

    /** Returns the rf433 replay feature of this action provider */
    IRf433ReplayFeature getFeature();

    /** Creates a new rf replay action instace */
    IActionRf433Replay newAction();
}
