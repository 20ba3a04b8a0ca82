package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.FeatureType;

/**
 * Every feature is data-queryable; providesTriggers and providesActions tell whether the two
 * provider getters apply.
 */
public interface IFeature extends IDataQuery {
    /** Returns the peripheral this feature belongs to */
    IPeripheral getPeripheral();

    /** Return the type of this feature */
    FeatureType getType();

    /** True if this feature provides triggers */
    public boolean providesTriggers();

    /** True if this feature provides actions */
    public boolean providesActions();

    /** Returns the trigger provider for this feature if it's provided */
    ITriggerProvider getTriggerProvider();

    /** Returns the action provider for this feature if it's provided */
    IActionProvider getActionProvider();
}
