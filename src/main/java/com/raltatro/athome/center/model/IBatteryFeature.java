package com.raltatro.athome.center.model;

/** The BatteryFeature interface */
public interface IBatteryFeature extends IFeature {
    /**
     * Callback for requestLevel; requestId lets a reply be paired with the int that call returned.
     */
    interface BatteryValueCb {
        void onBatteryValue(IBatteryFeature feature, int percent, int requestId);
    }

    /** We have a level-value */
    boolean hasLevel();

    ITriggerProviderBattery getTriggerProvider();

    /** Returns the battery level percent it range [0...100] or null if not available */
    TimedInt getLevel();

    /** Request the battery level. Must have register callback to get level */
    int requestLevel(BatteryValueCb callback);
}
