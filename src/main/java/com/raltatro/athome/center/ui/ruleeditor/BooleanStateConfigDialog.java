package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.ui.utils.CustomSwitch;

/**
 * Abstract dialog that can be configured with:
 * <ul>
 * <li>An 'ON' and an 'OFF' state button (@see CustomSwitch)
 * <li>A Description
 * <li>An optional "switch back" checkbox with an "OFF value text" and an "ON value text"
 * </ul>
 */
public abstract class BooleanStateConfigDialog extends DialogFragment {

    /**
     * These keys are read from the arguments and written to the result Intent.
     */
    public static final String TAG_STATE = "state";
    public static final String TAG_SWITCH_BACK = "switch_back";
    public static final String TAG_HAS_MANUAL_TRIGGER = "has_manual_trigger";

    CustomSwitch mStateSwitch;
    CheckBox mSwitchBackCheckbox;

    /**
     * To be implemented to set the description of the dialog
     * @return the description of the dialog
     */
    protected abstract String getDescription();

    /**
     * To be implemented to set the string of the 'OFF' state button
     * @return the string of the 'OFF' state button
     */
    protected abstract String getStringOff();

    /**
     * To be implemented to set the string of the 'ON' state button
     * @return the string of the 'ON' state button
     */
    protected abstract String getStringOn();

    /**
     * Optional.
     * To be implemented to display an optional "switch back" checkbox. If this methods returns true,
     * then getStringSwitchBackOff() and getStringSwitchBackOn() must not return null.
     * @return true if a "switch back" checkbox should be displayed (default value: false)
     */
    protected boolean hasSwitchBackCheckbox() {
        return false;
    }
    /**
     * Optional.
     * To be implemented to set the text of the "switch back" checkbox when the switch
     * is in ON state
     * @return the checkbox text for the ON state
     */
    protected String getStringSwitchBackOff() {
        return null;
    }

    /**
     * Optional.
     * To be implemented to set the text of the "switch back" checkbox when the switch
     * is in OFF state
     * @return the checkbox text for the OFF state
     */
    protected String getStringSwitchBackOn() {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Arguments must be present; they are read without a null check.
        final String providerId = args.getString("provider_id");

        // get the view for the layout
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_boolean_state_config, null);

        mStateSwitch = (CustomSwitch) rootView.findViewById(R.id.switch_state);
        mStateSwitch.setTextOff(getStringOff());
        mStateSwitch.setTextOn(getStringOn());

        TextView description = (TextView) rootView.findViewById(R.id.tv_description);
        description.setText(getDescription());

        mSwitchBackCheckbox = (CheckBox) rootView.findViewById(R.id.cb_switch_back);

        // hide the "switch back" checkbox if requested
        final boolean hasManualTrigger = args.getBoolean(TAG_HAS_MANUAL_TRIGGER, false);
        // The checkbox is shown only when the subclass asks for it and the arguments do not report
        // a manual trigger. A hidden checkbox still contributes its checked state to the result.
        mSwitchBackCheckbox.setVisibility( (hasSwitchBackCheckbox() && !hasManualTrigger) ? View.VISIBLE : View.GONE);

        mStateSwitch.setOnCheckChangedListener(new CustomSwitch.OnCheckChangedListener() {
            @Override
            public void checkChanged(boolean isChecked) {
                // handle the checkbox text depending on the ON/OFF state
                String msg = isChecked ? getStringSwitchBackOff() : getStringSwitchBackOn();
                if (msg != null) {
                    final String msg1 = msg;
                    // The text changes 400 ms after the toggle. A null string leaves the previous
                    // text in place.
                    mSwitchBackCheckbox.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mSwitchBackCheckbox.setText(msg1);
                        }
                    }, 400);
                }
            }
        });

        // initialize the switch
        boolean initState = args.getBoolean(TAG_STATE, true);
        if (savedInstanceState != null) {
            // A saved switch state overrides the argument. With neither present, the switch starts
            // ON.
            initState = savedInstanceState.getBoolean("stateSwitch", initState);
        }
        mStateSwitch.setChecked(initState);

        // handle the checkbox text depending on the initial switch state
        mSwitchBackCheckbox.setText(initState ? getStringSwitchBackOff() : getStringSwitchBackOn());

        // initialize the checkbox
        boolean initSwitchBack = args.getBoolean(TAG_SWITCH_BACK, false);
        if (savedInstanceState != null) {
            initSwitchBack = savedInstanceState.getBoolean("switchBackCheckbox", initState);
        }
        mSwitchBackCheckbox.setChecked(initSwitchBack);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BooleanStateConfigDialog.this.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("provider_id", providerId);
                // The result reuses the argument keys TAG_STATE and TAG_SWITCH_BACK.
                data.putExtra(TAG_STATE, mStateSwitch.isChecked());
                data.putExtra(TAG_SWITCH_BACK, mSwitchBackCheckbox.isChecked());

                ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
                BooleanStateConfigDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * The key names here must match the ones read back in onCreateDialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // state of the switch
        outState.putBoolean("stateSwitch", mStateSwitch.isChecked());
        // state of the "switch back" checkbox
        outState.putBoolean("switchBackCheckbox", mSwitchBackCheckbox.isChecked());
    }

}
