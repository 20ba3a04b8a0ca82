package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;

/**
 * Boolean-state dialog for a manual trigger; its description receives the off and on labels as
 * format arguments, in that order.
 */
public class ManualTriggerConfigDialog extends BooleanStateConfigDialog {
    /* manual trigger has no "switch back" feature */
    @Override
    protected boolean hasSwitchBackCheckbox() { return false; }
    /* description specific to this type of sensor */
    @Override
    protected String getDescription() { return getString(R.string.manual_trigger_description_pre_condition, getStringOff(), getStringOn()); }
    /* specific "off" string */
    @Override
    protected String getStringOff() { return getString(R.string.manual_trigger_off); }
    /* specific "on" string */
    @Override
    protected String getStringOn() { return getString(R.string.manual_trigger_on); }
}
