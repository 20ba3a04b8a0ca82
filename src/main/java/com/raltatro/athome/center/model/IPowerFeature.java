package com.raltatro.athome.center.model;

import com.raltatro.athome.center.ui.history.MultiScalePowerDataSource;

/**
 * Interface modeling the power feature
 */
public interface IPowerFeature extends IFeature {

    /**
     * Gets the latest power value
     * @return the latest timed long value
     */
    TimedLong getLatestValue();

    /**
     * Gets the latest value
     * @return true if there is an latest value, false otherwise
     */
    boolean hasLatestValue();

    /**
     * Gets the latest instant power value
     * @return the latest instant power value
     */
    Long getLatestInstantValue();

    /**
     * Gets the latest instant power value
     * @return true if there is a latest instant power value, false otherwise
     */
    boolean hasLatestInstantValue();

    /**
     * Returns the trigger provider associated to the power feature
     * @return the trigger provider
     */
    ITriggerProviderPower getTriggerProvider();

    /**
     * Enable the instant power reporting state  
     * @param state
     */
    public void enableInstantPowerReport(boolean state);

    /**
     * Gets the result for the request of the instant power report operation,
     * modified by {@link #enableInstantPowerReport(boolean)}
     */
    public IPeripheral.RequestStatus getInstantPowerReportResult();

    /**
     * Creates a power data source
     * @return the created data source
     */
    MultiScalePowerDataSource createMultiScalePowerDataSource();

    /**
     * Gets the formatted power value
     * @return the formatted power value
     */
    String getFormattedValue(boolean abbreviated);

    /**
     * Gets the formatted instant power value
     * @return the formatted instant power value
     */
    String getFormattedInstantValue(boolean abbreviated);
}
