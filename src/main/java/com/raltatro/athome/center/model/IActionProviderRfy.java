package com.raltatro.athome.center.model;

/**
 * Narrows getProvider, getConfigurable and newAction to the RFY action types.
 */
public interface IActionProviderRfy extends IActionProvider {
    @Override
    IActionProviderRfy getProvider();

    @Override
    IActionRfy getConfigurable();

    /** Returns the rfy feature of this action provider */
    IRfyFeature getFeature();

    /** Creates a new RFY action instance */
    IActionRfy newAction();
}
