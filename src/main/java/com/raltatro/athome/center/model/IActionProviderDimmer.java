package com.raltatro.athome.center.model;

/**
 * Narrows inherited return types to dimmer types and exposes the dimmer feature.
 */
public interface IActionProviderDimmer extends IActionProvider {
    @Override
    IActionProviderDimmer getProvider();

    @Override
    IActionDimmer getConfigurable();

    /** Returns the dimmer feature of this action provider */
    IDimmerFeature getFeature();

    /** Creates a new dimmer action instace */
    IActionDimmer newAction();
}
