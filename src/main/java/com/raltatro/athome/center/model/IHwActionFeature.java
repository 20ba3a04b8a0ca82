package com.raltatro.athome.center.model;

public interface IHwActionFeature extends IFeature {

    /**
     * requests the gateway to display the state with LEDs.
     */
    void showStateWithLED();

    /**
     * Result of the most recent showStateWithLED call.
     */
    int getLatestShowStateResult();

}
