package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.history.DataSource;

/**
 * Interface modeling the presence feature
 */
public interface IPresenceFeature extends IFeature {

    /**
     * Creates a presence data source
     * @return the new presence data source
     */
    DataSource createDataSource();

    /**
     * Gets the current state of the feature
     * @return the current state of the feature
     */
    TimedBool getState();

    /**
     * Gets if the feature has a state value
     * @return true if the feature has a state value, false otherwise
     */
    boolean hasState();

    /**
     * Gets the configuration timer of a feature
     * @return the configuration timer
     */
    int getConfigurationTimer();

    /**
     * Gets if the feature has a configuration timer
     * @return true if the feature has a configuration timer, false otherwise
     */
    boolean hasConfigurationTimer();

    /**
     * Sets a configuration timer to the feature
     * @param configurationTimer
     */
    void setConfigurationTimer(int configurationTimer);

    /**
     * Returns the trigger provider associated to the feature, can be null
     */
    ITriggerProviderPresence getTriggerProvider();
}
