/*
 * Supplies the labels for a boolean on/off rule dialog for an RF433 device. It picks plug wording
 * (off/on) or shutter wording (close/open) from the device type passed in the arguments. The
 * labels are returned through overrides of the base dialog's hooks, and the switch-back checkbox
 * is requested.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.os.Bundle;

import com.raltatro.athome.center.R;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class Rf433ConfigDialog extends BooleanStateConfigDialog {
    public static final String TAG_RF433_TYPE = "rf433_type";

    AppProtocol.PbRf433Config.PbRf433Type mRf433Type;

    @Override
    public void onCreate(Bundle savedInstance) {
        // The type is read before super.onCreate, so it is already set when the base class's
        // creation step runs; the cast requires the argument to be a PbRf433Type or absent.
        mRf433Type = (AppProtocol.PbRf433Config.PbRf433Type) getArguments().getSerializable(TAG_RF433_TYPE);
        super.onCreate(savedInstance);

    }

    @Override
    protected String getDescription(){
        String text = "";

        // A missing type, or any type other than PLUG and SHUTTER, leaves the description empty;
        // every getter below follows the same rule.
        if(mRf433Type==null) {
            text = "";
        } else switch(mRf433Type) {
            case PLUG:
                text = getString(R.string.rf433_rule_type_plug);
                break;
            case SHUTTER:
                text = getString(R.string.rf433_rule_type_shutter);
                break;
        }

        return text;
    }

    @Override
    protected String getStringOff(){
        String text = "";

        if(mRf433Type==null) {
            text = "";
        } else switch(mRf433Type) {
            case PLUG:
                text = getString(R.string.rule_off);
                break;
            case SHUTTER:
                text = getString(R.string.shutter_close);
                break;
        }
        return text;
    }

    @Override
    protected String getStringOn(){
        String text = "";

        if(mRf433Type==null) {
            text = "";
        } else switch(mRf433Type) {
            case PLUG:
                text = getString(R.string.rule_on);
                break;
            case SHUTTER:
                text = getString(R.string.rule_config_dialog_open);
                break;
        }
        return text;
    }

    @Override
    protected boolean hasSwitchBackCheckbox() {
        // Requested for every type; its labels come from the two switch-back getters below.
        return true;
    }

    @Override
    protected String getStringSwitchBackOff(){
        String text = "";

        // For a plug the switch-back text uses off wording, for a shutter close wording, matching
        // getStringOff.
        if(mRf433Type==null) {
            text = ("");
        } else switch(mRf433Type) {
            case PLUG:
                text = getString(R.string.rule_config_dialog_check_box_switch_back_off);
                break;
            case SHUTTER:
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
        if(mRf433Type==null) {
            text = "";
        } else switch(mRf433Type) {
            case PLUG:
                text = getString(R.string.rule_config_dialog_check_box_switch_back_on);
                break;
            case SHUTTER:
                text = getString(R.string.rule_config_dialog_check_box_switch_back_open);
                break;
        }
        return text;
    }
}
