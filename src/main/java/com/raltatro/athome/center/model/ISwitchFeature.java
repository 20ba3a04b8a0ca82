/*
 * Declares a switchable feature with a timestamped on/off state, a request to change it, a
 * temperature alert level and an action provider. The alert states carry a mapping to the app
 * protocol's switch temperature alerts.
 */
package com.raltatro.athome.center.model;

import com.raltatro.athome.center.utils.EnumMapping;
import com.raltatro.athome.lib.protocol.AppProtocol;

public interface ISwitchFeature extends IFeature {

    /**
     * Ordinals run from unknown through normal and high to emergency. NB_SWITCH_TEMP_STATES comes
     * last, and its ordinal equals the count of the four states before it.
     */
    public enum SwitchTempAlertState {
        SWITCH_TEMP_UNKWOWN, // Temperature unknown
        SWITCH_TEMP_NORMAL, // Normal operation
        SWITCH_TEMP_HIGH, // Temperature too high
        SWITCH_TEMP_EMERGENCY, // Overheating
        NB_SWITCH_TEMP_STATES;

        /**
         * Pairs each state with the protocol constant of the same name, with SWITCH_TEMP_UNKWOWN
         * set as the default on both sides.
         */
        public static EnumMapping<SwitchTempAlertState, AppProtocol.PbSwitch.PbSwitchTemperatureAlert> MAPPING =
                EnumMapping.buildNew(SwitchTempAlertState.class, AppProtocol.PbSwitch.PbSwitchTemperatureAlert.class)
                        .setDefaults(SWITCH_TEMP_UNKWOWN, AppProtocol.PbSwitch.PbSwitchTemperatureAlert.SWITCH_TEMP_UNKWOWN)
                        .addMapping(SWITCH_TEMP_UNKWOWN,     AppProtocol.PbSwitch.PbSwitchTemperatureAlert.SWITCH_TEMP_UNKWOWN)
                        .addMapping(SWITCH_TEMP_NORMAL,      AppProtocol.PbSwitch.PbSwitchTemperatureAlert.SWITCH_TEMP_NORMAL)
                        .addMapping(SWITCH_TEMP_HIGH,        AppProtocol.PbSwitch.PbSwitchTemperatureAlert.SWITCH_TEMP_HIGH)
                        .addMapping(SWITCH_TEMP_EMERGENCY,   AppProtocol.PbSwitch.PbSwitchTemperatureAlert.SWITCH_TEMP_EMERGENCY)
                        .addMapping(NB_SWITCH_TEMP_STATES,   AppProtocol.PbSwitch.PbSwitchTemperatureAlert.NB_SWITCH_TEMP_STATES)
                        .build();
    }

	TimedBool getState();
	SwitchTempAlertState getTempAlert();
	void requestState(boolean on);
	
	public IActionProviderSwitch getActionProvider();

}
