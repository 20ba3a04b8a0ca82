/*
 * Configures LevelConfigDialog for power readings: a 0 to 300 range, a default value and a default
 * delta of 50 each, power-specific description and condition text resources, and values shown with
 * a w suffix, so 120 becomes 120w.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;

public class PowerLevelConfigDialog extends LevelConfigDialog {
    @Override
    protected int getMin() { return 0; }
    @Override
    protected int getMax() { return 300; }
    @Override
    protected int getDefault() { return 50; }
    @Override
    protected int getDefaultDelta() { return 50; }
    @Override
    protected int getDescriptionBeginningResId() { return R.string.power_sensor_description_pre_condition; }
    @Override
    protected int getSpinnerTextArrayResId() { return R.array.power_level_condition; }
    @Override
    protected String getValueWithUnit(int value) { return Integer.toString(value) + "w"; }
}
