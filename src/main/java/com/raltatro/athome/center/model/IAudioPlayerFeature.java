package com.raltatro.athome.center.model;

/**
 * Unlike most features here, getActionProvider may return null, so check it before creating sound
 * actions.
 */
public interface IAudioPlayerFeature extends IFeature {

    /**
     * The action provider the audio player feature use, may be null if feature has none.
     **/
    IActionProviderSound getActionProvider();

    /**
     * A user friendly name of the sound, never null.
     */
    String getName();

    /**
     * Returns the state of this audio player feature.
     *
     * @return The state or null of not yet available.
     */
    TimedBool getState();

    /**
     * Request a state change.
     *
     * @param state the requested state.
     */

    void requestState(boolean state);
}
