package com.raltatro.athome.center.model;

/**
 * Narrows inherited return types to rgb color types and exposes the color feature.
 */
public interface IActionProviderRgbColor extends IActionProvider {
    @Override
    IActionProviderRgbColor getProvider();

    @Override
    IActionRgbColor getConfigurable();

    /** Returns the rgb color feature of this action provider */
    public IRgbColorFeature getFeature();

    /** Create a new rgb color action instance */
    public IActionRgbColor newAction();
}
