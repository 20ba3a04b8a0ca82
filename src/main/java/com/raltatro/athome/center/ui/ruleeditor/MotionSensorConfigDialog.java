package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;

/**
 * Boolean-state dialog for a motion sensor, with its own description and on/off labels.
 */
public class MotionSensorConfigDialog extends BooleanStateConfigDialog {
    /* description specific to this type of sensor */
    @Override
    protected String getDescription() { return getString(R.string.motion_sensor_description_pre_condition); }
    /* specific "off" string */
    @Override
    protected String getStringOff() { return getString(R.string.motion_sensor_off); }
    /* specific "on" string */
    @Override
    protected String getStringOn() { return getString(R.string.motion_sensor_on); }
}
