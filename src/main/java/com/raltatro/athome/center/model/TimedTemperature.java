/*
 * Float temperature reading with a timestamp, stored raw in Kelvin and displayed in Celsius.
 */
package com.raltatro.athome.center.model;

import java.text.DateFormat;

public class TimedTemperature extends TimedFloat {

    public TimedTemperature(long milliseconds, float rawValue) {
        super(milliseconds, rawValue);
    }

    /**
     * The raw value is read as Kelvin. For example, asking for 293.15 in CELSIUS gives (293.15 /
     * 1.0) - 273.15 = 20.0.
     */
    public double getValueIn(TemperatureUnit unit) {
        return unit.convertFrom(getValue(), TemperatureUnit.KELVIN);
    }

    @Override
    public String toString() {
        return "time:"
            + DateFormat.getTimeInstance().format(Long.valueOf(getTimeInMs()))
            + " value:"
            + TemperatureUnit.CELSIUS.formatValue(getValue(), TemperatureUnit.KELVIN)
            ;
    }

}
