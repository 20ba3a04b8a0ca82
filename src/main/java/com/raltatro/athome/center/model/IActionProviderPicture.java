package com.raltatro.athome.center.model;

/**
 * Narrows inherited return types to picture types and exposes the picture feature.
 */
public interface IActionProviderPicture extends IActionProvider {
    @Override
    IActionProviderPicture getProvider();

    @Override
    IActionPicture getConfigurable();

    /** Returns the picture feature of this action provider */
    IPictureFeature getFeature();

    /** Creates a new picture action instace */
    IActionPicture newAction();
}
