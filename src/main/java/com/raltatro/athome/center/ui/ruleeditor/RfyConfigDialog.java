/*
 * Supplies the labels for a boolean on/off rule dialog for an RFY device. It uses plug wording
 * (off/on) or shutter wording (close/open) depending on the device type from the arguments. It
 * reuses the string resources of the RF433 dialog, including the RF433 description strings, and
 * also requests the switch-back checkbox.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.os.Bundle;

import com.raltatro.athome.center.R;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class RfyConfigDialog extends BooleanStateConfigDialog {
    public static final String TAG_RFY_TYPE = "rfy_type";

    AppProtocol.PbRfyConfig.PbRfyDeviceType mRfyDeviceType;

    @Override
    public void onCreate(Bundle savedInstance) {
        // The type is read before super.onCreate, so it is already set when the base class's
        // creation step runs; the cast requires the argument to be a PbRfyDeviceType or absent.
        mRfyDeviceType = (AppProtocol.PbRfyConfig.PbRfyDeviceType) getArguments().getSerializable(TAG_RFY_TYPE);
        super.onCreate(savedInstance);

    }

    @Override
    protected String getDescription(){
        String text = "";

        // Null, or any device type besides RFY_PLUG and RFY_SHUTTER, yields an empty string here
        // and in each getter below.
        if(mRfyDeviceType == null) {
            text = "";
        } else switch(mRfyDeviceType) {
            case RFY_PLUG:
                text = getString(R.string.rf433_rule_type_plug);
                break;
            case RFY_SHUTTER:
                text = getString(R.string.rf433_rule_type_shutter);
                break;
        }

        return text;
    }

    @Override
    protected String getStringOff(){
        String text = "";

        if(mRfyDeviceType == null) {
            text = "";
        } else switch(mRfyDeviceType) {
            case RFY_PLUG:
                text = getString(R.string.rule_off);
                break;
            case RFY_SHUTTER:
                text = getString(R.string.shutter_close);
                break;
        }
        return text;
    }

    @Override
    protected String getStringOn(){
        String text = "";

        if(mRfyDeviceType == null) {
            text = "";
        } else switch(mRfyDeviceType) {
            case RFY_PLUG:
                text = getString(R.string.rule_on);
                break;
            case RFY_SHUTTER:
                text = getString(R.string.rule_config_dialog_open);
                break;
        }
        return text;
    }

    @Override
    protected boolean hasSwitchBackCheckbox() {
        // Requested for every device type; its labels come from the two switch-back getters below.
        return true;
    }

    @Override
    protected String getStringSwitchBackOff(){
        String text = "";

        // For a plug the switch-back text uses off wording, for a shutter close wording, matching
        // getStringOff.
        if(mRfyDeviceType == null) {
            text = "";
        } else switch(mRfyDeviceType) {
            case RFY_PLUG:
                text = getString(R.string.rule_config_dialog_check_box_switch_back_off);
                break;
            case RFY_SHUTTER:
                text = getString(R.string.rule_config_dialog_check_box_switch_back_close);
                break;
        }
        return text;
    }

    @Override
    protected String getStringSwitchBackOn(){
        String text = "";

        // For a plug the switch-back text uses on wording, for a shutter open wording, matching
        // getStringOn.
        if(mRfyDeviceType == null) {
            text = "";
        } else switch(mRfyDeviceType) {
            case RFY_PLUG:
                text = getString(R.string.rule_config_dialog_check_box_switch_back_on);
                break;
            case RFY_SHUTTER:
                text = getString(R.string.rule_config_dialog_check_box_switch_back_open);
                break;
        }
        return text;
    }
}
