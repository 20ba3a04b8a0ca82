/*
 * Same shape as the magnetic switch feature, for motion: TimedBool state, trigger provider and
 * data source.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.history.DataSource;

public interface IMotionFeature extends IFeature {

    public ITriggerProviderMotion getTriggerProvider();

    public boolean hasState();

    public TimedBool getState();

    public DataSource createDataSource();
}
