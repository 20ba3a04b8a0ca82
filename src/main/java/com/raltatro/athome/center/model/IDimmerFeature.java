package com.raltatro.athome.center.model;

public interface IDimmerFeature extends IFeature {
    /**
     * @return The dimmer state or null if not yet available.
     */
    TimedInt getState();

    /**
     * Request a state change.
     *
     * @param state 0 means off and 100 means on.
     */
    void requestState(int state);

    /**
     * Narrows IFeature.getActionProvider to the dimmer action provider.
     */
    IActionProviderDimmer getActionProvider();
}
