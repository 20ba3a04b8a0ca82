package com.raltatro.athome.center.model;

/** Defines an action which will control the dimmer of a peripheral */
public interface IActionDimmer extends IAction {
    /**
     * getActionProvider and getProvider are both narrowed to the dimmer provider, so callers need
     * no cast.
     */
    @Override
    IActionProviderDimmer getActionProvider();

    /** Return the parent dimmer feature */
    IDimmerFeature getFeature();

    /** Start intensity when action is executed */
    int getStart();

    /** The intensity when action is stopped */
    int getStop();

    /** True in the case the original intensity will be used when action stopped */
    boolean getRestore();

    /** Configure the action according to the supplied parameters */
    void configure(int start, int stop, boolean restore);

    @Override
    IActionProviderDimmer getProvider();

    /**
     * Returns the action typed as a dimmer action, exposing configure and the intensity getters.
     */
    @Override
    IActionDimmer getConfigurable();
}
