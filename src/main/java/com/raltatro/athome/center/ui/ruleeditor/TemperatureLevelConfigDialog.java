package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.TemperatureUnit;
import com.raltatro.athome.center.preferences.Preferences;

/**
 * Temperature thresholds in the user's unit (see Preferences.getTemperatureUnit), as
 * ConfigurationDialogFactory passes and reads them: -20 to 50 in Celsius, default 20 and second
 * level 25; the same range converted and rounded in Fahrenheit (-4 to 122, default 68, delta 9).
 */
public class TemperatureLevelConfigDialog extends LevelConfigDialog {

    private static final int MIN_CELSIUS = -20;
    private static final int MAX_CELSIUS = 50;
    private static final int DEFAULT_CELSIUS = 20;
    private static final int DEFAULT_DELTA_CELSIUS = 5;

    private TemperatureUnit getUnit() {
        return Preferences.getTemperatureUnit(getActivity());
    }

    private int fromCelsius(double value) {
        return (int) Math.round(TemperatureUnit.CELSIUS.convertTo(getUnit(), value));
    }

    @Override
    protected int getMin() {
        return fromCelsius(MIN_CELSIUS);
    }

    @Override
    protected int getMax() {
        return fromCelsius(MAX_CELSIUS);
    }

    @Override
    protected int getDefault() {
        return fromCelsius(DEFAULT_CELSIUS);
    }

    @Override
    protected int getDefaultDelta() {
        // A difference, so the unit's offset does not apply.
        return (int) Math.round(DEFAULT_DELTA_CELSIUS / getUnit().getMultiplier());
    }

    @Override
    protected int getDescriptionBeginningResId() {
        return R.string.rule_dialog_temperature_description;
    }

    @Override
    protected int getSpinnerTextArrayResId() {
        return R.array.levelspinner_entries;
    }

    @Override
    protected String getValueWithUnit(int value) {
        return Integer.toString(value) + (getUnit() == TemperatureUnit.FAHRENHEIT ? "\u00B0F" : "\u00B0C");
    }
}
