package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;

/**
 * Boolean-state dialog for a siren action: on or off, with the "switch back" checkbox.
 */
public class SirenConfigDialog extends BooleanStateConfigDialog {
    /* description specific to the siren */
    @Override
    protected String getDescription() { return getString(R.string.rule_dialog_siren_description); }
    /* specific "off" string */
    @Override
    protected String getStringOff() { return getString(R.string.rule_off); }
    /* specific "on" string */
    @Override
    protected String getStringOn() { return getString(R.string.rule_on); }
    /* the siren can be switched back when the rule ends */
    @Override
    protected boolean hasSwitchBackCheckbox() { return true; }
    @Override
    protected String getStringSwitchBackOff() { return getString(R.string.rule_config_dialog_check_box_switch_back_off); }
    @Override
    protected String getStringSwitchBackOn() { return getString(R.string.rule_config_dialog_check_box_switch_back_on); }
}
