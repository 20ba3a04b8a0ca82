package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;

/**
 * Boolean-state dialog for the sunrise/sunset trigger. ConfigurationDialogFactory passes the
 * inverted rise/set flag as "state", so the "on" side is sunset and the "off" side sunrise.
 */
public class SunriseOrSunsetConfigDialog extends BooleanStateConfigDialog {
    /* a trigger has no "switch back" feature */
    @Override
    protected boolean hasSwitchBackCheckbox() { return false; }
    @Override
    protected String getDescription() { return getString(R.string.rule_dialog_sunrise_sunset_description); }
    /* state false: sunrise */
    @Override
    protected String getStringOff() { return getString(R.string.rule_dialog_sunrise); }
    /* state true: sunset */
    @Override
    protected String getStringOn() { return getString(R.string.rule_dialog_sunset); }
}
