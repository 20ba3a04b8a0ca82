package com.raltatro.athome.center.model;

import com.raltatro.athome.lib.protocol.RfyDeviceType;

/** Defines an action which will control the an RFY peripheral */
public interface IActionRfy extends IAction {
    /**
     * Provider accessors are narrowed to the RFY provider. Start and stop commands are boxed
     * Integers, so they can hold null.
     */
    @Override
    IActionProviderRfy getActionProvider();

    /** Return the parent rfy feature */
    IRfyFeature getFeature();

    /** RFY device type when action is executed */
    RfyDeviceType getRfyDeviceType();

    /** Start command when action is executed */
    Integer getStart();

    /** Stop command when action is executed */
    Integer getStop();

    /** Configure the action according to the supplied parameters */
    void configure(RfyDeviceType deviceType, Integer start, Integer stop);

    @Override
    IActionProviderRfy getProvider();

    @Override
    IActionRfy getConfigurable();
}
