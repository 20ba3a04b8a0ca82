package com.raltatro.athome.center.model;

/** The PictureAction interface */
public interface IActionPicture extends IAction {
    /** Returns the picture feature of this action */
    IPictureFeature getFeature();

    /** Configure the action to send pictures to the users active augvision */
    void configure();

    /**
     * Both provider accessors are narrowed to the picture provider, so callers need no cast.
     */
    @Override
    IActionProviderPicture getActionProvider();

    @Override
    IActionProviderPicture getProvider();

    @Override
    IActionPicture getConfigurable();
}
