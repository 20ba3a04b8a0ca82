/*
 * Reports an optional timed threshold state, provides triggers, and creates data sources for
 * history views.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.history.DataSource;

public interface IAudioThresholdFeature extends IFeature {
    boolean hasState();
    TimedBool getState();
    ITriggerProviderAudioThreshold getTriggerProvider();

    DataSource createDataSource();
}
