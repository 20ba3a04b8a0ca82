package com.raltatro.athome.center.model;

import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBatteryV2;

/** Defines a feature which will provid battery info */
public interface IBatteryV2Feature extends IFeature {
    /**
     * Callback for requestLevel; level arrives as an int, and requestId pairs a reply with the int
     * that call returned.
     */
    interface BatteryV2ValueCb {
        void onBatteryV2Value(IBatteryV2Feature feature, int level, int requestId);
    }

    /**
     * Coarse battery levels in place of a percentage, ordered from critical to high after UNKNOWN.
     */
    enum BatteryLevel {
        BATTERY_LEVEL_UNKNOWN,
        BATTERY_LEVEL_CRITICAL,
        BATTERY_LEVEL_LOW,
        BATTERY_LEVEL_MEDIUM,
        BATTERY_LEVEL_HIGH;

        /**
         * Maps each protocol level one-to-one onto a BatteryLevel, with UNKNOWN as the default
         * pair; a new protocol level must be added here too.
         */
        public static final EnumMapping<PbBatteryV2.PbBatteryLevelType, BatteryLevel> MAPPING =
                EnumMapping.buildNew(PbBatteryV2.PbBatteryLevelType.class, BatteryLevel.class)
                        .setDefaults(PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_UNKNOWN,
                                BatteryLevel.BATTERY_LEVEL_UNKNOWN)
                        .addMapping(PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_UNKNOWN,
                                BatteryLevel.BATTERY_LEVEL_UNKNOWN)
                        .addMapping(PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_CRITICAL,
                                BatteryLevel.BATTERY_LEVEL_CRITICAL)
                        .addMapping(PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_LOW,
                                BatteryLevel.BATTERY_LEVEL_LOW)
                        .addMapping(PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_MEDIUM,
                                BatteryLevel.BATTERY_LEVEL_MEDIUM)
                        .addMapping(PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_HIGH,
                                BatteryLevel.BATTERY_LEVEL_HIGH)
                        .build();
    }

    /** True when the device is considered empty */
    boolean isEmpty();

    /** True if battery in cool down period */
    boolean isCoolDownPeriod();

    /** We have a level-value */
    boolean hasLevel();

    /**
     * Narrows IFeature.getTriggerProvider to the version 2 battery trigger provider.
     */
    ITriggerProviderBatteryV2 getTriggerProvider();

    /** Returns the battery level */
    TimedValue<BatteryLevel> getLevel();

    /** Request the battery level. Must have register callback to get level */
    int requestLevel(BatteryV2ValueCb callback);
}
