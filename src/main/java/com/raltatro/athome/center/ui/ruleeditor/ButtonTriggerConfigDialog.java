/*
 * Lets the user pick one of six image buttons, buttons 1 to 3 each in an on and an off form, plus
 * a channel from a spinner, and returns that choice to the host activity. The six buttons act as
 * one radio group: the click listener clears all of them and selects the pressed one, and two
 * lookup methods turn the selection back into a number and a state. Initial values come from the
 * arguments and are then overridden by saved state; onSaveInstanceState stores the live selection
 * under the keys it reads back. On OK the provider id, number, state and channel position go to
 * the activity, which must implement IConfigurationDialogReceiver.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.raltatro.athome.center.R;

import java.util.ArrayList;

/**
 *  Allows to configure the predicate that will validate a button pressed event
 *
 */
public class ButtonTriggerConfigDialog extends DialogFragment {

    public static final String TAG = "ButtonTriggerConfigDialog";

    // parameters of the predicate
    public static final String TAG_BUTTON_NUMBER = "button_number";
    public static final String TAG_BUTTON_STATE= "button_state";
    public static final String TAG_CHANNEL="channel";

    ImageButton mButton1on;
    ImageButton mButton1off;
    ImageButton mButton2on;
    ImageButton mButton2off;
    ImageButton mButton3on;
    ImageButton mButton3off;

    /**
     * Holds all six buttons so they can be wired and cleared in one loop; it is filled in
     * onCreateDialog.
     */
    ArrayList<ImageButton> mButtons = new ArrayList<ImageButton>(6);

    Spinner mChannelSpinner;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        final String providerId = args.getString("provider_id");

        // get the view for the layout
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_button_trigger_config, null);

        mChannelSpinner = (Spinner)rootView.findViewById(R.id.channel_spinner);

        mButton1on = (ImageButton)rootView.findViewById(R.id.button1on);
        mButton1off = (ImageButton)rootView.findViewById(R.id.button1off);
        mButton2on = (ImageButton)rootView.findViewById(R.id.button2on);
        mButton2off = (ImageButton)rootView.findViewById(R.id.button2off);
        mButton3on = (ImageButton)rootView.findViewById(R.id.button3on);
        mButton3off = (ImageButton)rootView.findViewById(R.id.button3off);

        mButtons.add(mButton1on);
        mButtons.add(mButton1off);
        mButtons.add(mButton2on);
        mButtons.add(mButton2off);
        mButtons.add(mButton3on);
        mButtons.add(mButton3off);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View buttonClicked) {
                // Clicking the button that is already selected does nothing, so the user can never
                // leave the group with no selection.
                if(!buttonClicked.isSelected()){
                    // unselect the previously selected button
                    deselectAllButtons();
                    // select the pressed button
                    buttonClicked.setSelected(true);
                }
            }
        };

        for(View button : mButtons){
            button.setOnClickListener(buttonClickListener);
        }

        // initialize the channel list
        ArrayAdapter<CharSequence> channelAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.button_trigger_channels, android.R.layout.simple_spinner_item);
        channelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The channel is kept as a spinner position, an index into the button_trigger_channels
        // array.
        mChannelSpinner.setAdapter(channelAdapter);

        // initialize the state
        int initButtonNumber = args.getInt(TAG_BUTTON_NUMBER, 1);
        // When the arguments give nothing, button 1 in its on form is selected on channel 0, the
        // first array entry.
        boolean initButtonState = args.getBoolean(TAG_BUTTON_STATE, true);
        int initChannel = args.getInt(TAG_CHANNEL, 0);

        // Saved values hold the live selection from onSaveInstanceState, so after recreation they
        // override the arguments.
        if (savedInstanceState != null) {
            initButtonNumber = savedInstanceState.getInt("initButtonNumber", initButtonNumber);
            initButtonState = savedInstanceState.getBoolean("initButtonState", initButtonState);
            initChannel = savedInstanceState.getInt("initChannel", initChannel);
        }

        deselectAllButtons();
        // The number must be 1 to 3, since any other value makes the lookup return null.
        getButtonFromNumberAndState(initButtonNumber, initButtonState).setSelected(true);
        mChannelSpinner.setSelection(initChannel);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ButtonTriggerConfigDialog.this.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent data = new Intent();
                data.putExtra("provider_id", providerId);
                data.putExtra(TAG_BUTTON_NUMBER, getButtonNumberFromSelection());
                data.putExtra(TAG_BUTTON_STATE, getButtonStateFromSelection());
                // Sends the channel as a position, the same form that setSelection reads above.
                data.putExtra(TAG_CHANNEL, mChannelSpinner.getSelectedItemPosition());

                ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
                ButtonTriggerConfigDialog.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selection is read back from the buttons rather than from the initial values, so a
        // recreated dialog reopens on the user's latest choice.
        super.onSaveInstanceState(outState);
        // state of the selected button and channel
        outState.putInt("initButtonNumber", getButtonNumberFromSelection());
        outState.putBoolean("initButtonState", getButtonStateFromSelection());
        outState.putInt("initChannel", mChannelSpinner.getSelectedItemPosition());
    }

    /**
     * Deselect all the buttons
     */
    private void deselectAllButtons() {
        for(View button : mButtons){
            button.setSelected(false);
        }
    }

    /**
     * Get the button matching a specified button number and button state.
     * @param buttonNumber the button number (1 to 3)
     * @param buttonState true for the "on" button, false for the "off" button
     * @return The requested button, or null if the number is not handled.
     */
    private ImageButton getButtonFromNumberAndState(int buttonNumber, boolean buttonState) {
        // Only numbers 1 to 3 match a case; any other number leaves button null.
        ImageButton button = null;
        if(buttonState) {
            // get the "on" button
            switch(buttonNumber) {
            case 1:
                button = mButton1on;
                break;
            case 2:
                button = mButton2on;
                break;
            case 3:
                button = mButton3on;
                break;
            }
        }else{
            // get the "off" button
            switch(buttonNumber) {
            case 1:
                button = mButton1off;
                break;
            case 2:
                button = mButton2off;
                break;
            case 3:
                button = mButton3off;
                break;
            }
        }

        return button;
    }

    /**
     * Get the number associated with the selected button
     * @return the selected button number, 1 if none is selected
     */
    private int getButtonNumberFromSelection() {
        int buttonNumber = 1;

        // Each button number covers the pair of its on and off forms, and the pairs are checked in
        // order 1 to 3; for example, a selected button 2 off gives 2.
        if(mButton1on.isSelected() || mButton1off.isSelected()){
            buttonNumber = 1;
        }else if(mButton2on.isSelected() || mButton2off.isSelected()){
            buttonNumber = 2;
        }else if(mButton3on.isSelected() || mButton3off.isSelected()){
            buttonNumber = 3;
        }else{
            // should not happen, warn about it
            Log.e(TAG, "Error no button selected! fallback to 1");
        }

        return buttonNumber;
    }

    /**
     * Get the state associated with the selected button
     * @return the selected button state, true if none is selected
     */
    private boolean getButtonStateFromSelection() {
        boolean buttonState = true;

        // All on forms are checked before all off forms; a selected button 2 off gives false.
        // Together with getButtonNumberFromSelection, this reverses getButtonFromNumberAndState.
        if(mButton1on.isSelected() || mButton2on.isSelected() || mButton3on.isSelected()){
            buttonState = true;
        }else if(mButton1off.isSelected() || mButton2off.isSelected() || mButton3off.isSelected()){
            buttonState = false;
        }else{
            // should not happen, warn about it
            Log.e(TAG, "Error no button selected! fallback to true");
        }

        return buttonState;
    }
}
