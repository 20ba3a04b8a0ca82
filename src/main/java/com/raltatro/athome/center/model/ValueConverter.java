package com.raltatro.athome.center.model;

/**
 * TemperatureUnit implements this by treating the raw value as Kelvin.
 */
public interface ValueConverter {
    /**
     * Converts a raw value from the backend to something usable by the UI.
     * This allows us to define that the backend only works with a specific unit (C, K, F, ...),
     * while the UI can input and display values to the user in different units.
     */
    float convert(float rawValue);
}
