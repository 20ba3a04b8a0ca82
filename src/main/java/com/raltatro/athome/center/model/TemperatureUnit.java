package com.raltatro.athome.center.model;

/** Every unit has an offset/multiplier to and from Kelvin. */
public enum TemperatureUnit implements ValueConverter {

    /**
     * Kelvin = (value + offset) * multiplier, e.g. 20 °C gives (273.15 + 20) * 1 = 293.15 K.
     */
    KELVIN      (0.0, 1.0, "%.1f\u00B0"),
    CELSIUS     (273.15, 1.0, "%.1f\u00B0"),
    /**
     * 68 °F gives (459.67 + 68) * 5/9 = 293.15 K, the same as 20 °C.
     */
    FAHRENHEIT  (459.67, 5.0/9.0, "%.1f\u00B0");

    private final double mOffset;
    private final double mMultiplier;
    private final String mFormat;

    TemperatureUnit(double offset, double multiplier, String format) {
        this.mOffset = offset;
        this.mMultiplier = multiplier;
        this.mFormat = format;
    }

    public double getOffset() {
        return mOffset;
    }

    public double getMultiplier() {
        return mMultiplier;
    }

    /** Converts any value to Kelvin, from this unit. */
    private double toKelvin(double value) {
        return (mOffset + value) * mMultiplier;
    }

    /** Converts any Kelvin value to this unit. */
    private double fromKelvin(double value) {
        // Inverse of toKelvin, e.g. 293.15 K / (5/9) - 459.67 = 68 °F.
        return (value / mMultiplier) - mOffset;
    }

    /** Converts a value from this unit to another unit. */
    public double convertTo(TemperatureUnit targetUnit, double value) {
        // It's simpler to work in Kelvins all the time
        return targetUnit.fromKelvin(this.toKelvin(value));
    }


    /** Converts a value from another unit into this unit. */
    public double convertFrom(double value, TemperatureUnit otherUnit) {
        return otherUnit.convertTo(this, value);
    }


    public String formatValue(double value) {
        // String.format without a locale uses the default locale, so the decimal separator can be
        // a comma.
        return String.format(mFormat, value);
    }

    public String formatValue(double value, TemperatureUnit otherUnit) {
        return formatValue(otherUnit.convertTo(this, value));
    }

    /**
     * The raw value is treated as Kelvin and returned in this unit, so backend values must be
     * Kelvin.
     */
    @Override
    public float convert(float value) {
        return (float)fromKelvin(value);
    }

}
