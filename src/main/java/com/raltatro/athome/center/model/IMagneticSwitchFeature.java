/*
 * Declares a magnetic switch feature: its TimedBool state, a trigger provider and a history data
 * source.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.history.DataSource;

public interface IMagneticSwitchFeature extends IFeature {

    public ITriggerProviderMagnetSwitch getTriggerProvider();

    public boolean hasState();

    public TimedBool getState();

    public DataSource createDataSource();
}
