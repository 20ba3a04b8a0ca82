/*
 * Enumerates the kinds of trigger; it carries no values, mapping or behavior of its own.
 */
package com.raltatro.athome.center.constants;

public enum TriggerType {
    BATTERY,
    BATTERYV2,
    TEMPERATURE,
    HUMIDITY,
    POWER,
    BUTTON,
    MOTION,
    PRESENCE,
    MAGNET_SWITCH,
    INTERVAL,
    DATE_AND_TIME,
    PERIPHERAL_STATUS,
    SUNRISE_SUNSET,
    MANUAL,
    AVATAR_LOCATION
}
