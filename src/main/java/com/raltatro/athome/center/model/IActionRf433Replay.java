package com.raltatro.athome.center.model;

import com.raltatro.athome.lib.protocol.Rf433Type;

/** Defines an action which will replay an RF433 sequence */
public interface IActionRf433Replay extends IAction {
    /**
     * Provider accessors are narrowed to the rf433 replay provider. Start and stop are boxed
     * Integers, so they can hold null.
     */
    @Override
    IActionProviderRf433Replay getActionProvider();

    /** Return the parent rf replay feature */
    IRf433ReplayFeature getFeature();

    /** rf433 sequence type when action is executed */
    Rf433Type getRf433Type();

    /** Start sequence number when action is executed */
    Integer getStart();

    /** Stop sequence number when action is executed */
    Integer getStop();

    /** Configure the action according to the supplied parameters */
    void configure(Rf433Type rf433Type, Integer start, Integer stop);

    @Override
    IActionProviderRf433Replay getProvider();

    @Override
    IActionRf433Replay getConfigurable();
}
