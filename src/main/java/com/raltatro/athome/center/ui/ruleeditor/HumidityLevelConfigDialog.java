/*
 * Sets up the level dialog for humidity: values run from 0 to 100 and are shown with a "%" suffix.
 * The first value defaults to 70 and the second to 90 (70 + 20).
 */
package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;

public class HumidityLevelConfigDialog extends LevelConfigDialog {

    @Override
    protected int getMin() {
        return 0;
    }

    @Override
    protected int getMax() {
        return 100;
    }

    @Override
    protected int getDefault() {
        return 70;
    }

    @Override
    protected int getDefaultDelta() {
        return 20;
    }

    @Override
    protected int getDescriptionBeginningResId() {
        return R.string.rule_configure_humidity0;
    }

    @Override
    protected int getSpinnerTextArrayResId() {
        return R.array.levelspinner_entries;
    }

    @Override
    protected String getValueWithUnit(int value) {
        return Integer.toString(value) + "%";
    }
}
