/*
 * Edits the sound action of a rule. onCreateDialog restores the ringtone and repeat mode from the
 * saved state, or else from the arguments. A button opens the system ringtone picker, and
 * onActivityResult stores the pick together with its display name. OK sends the provider id,
 * repeat mode, ringtone Uri and name to the host activity through IConfigurationDialogReceiver,
 * while Cancel sends nothing. onSaveInstanceState writes the same keys that onCreateDialog reads,
 * so a recreated dialog keeps a choice that was not yet confirmed.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.SoundRepeatMode;
import com.raltatro.athome.center.utils.AudioUtils;

/**
 * Dialog for a sound action: the ringtone to play, picked with the system ringtone picker, and
 * how it repeats. The repeat mode travels as its SoundRepeatMode ordinal, the ringtone as its Uri
 * together with its display name.
 */
public class SoundConfigDialog extends DialogFragment {
    public static final String TAG_REPEAT_MODE = "repeat_mode";
    public static final String TAG_RINGTONE = "ringtone";
    public static final String TAG_NAME = "name";

    private static final int REQUEST_CODE_RINGTONE = 1;

    /**
     * Copied from the "provider_id" argument into the result intent unchanged.
     */
    protected String mProviderId;
    private Uri mRingtone;
    private String mRingtoneName;
    private Button mRingtoneButton;
    private Spinner mRepeatModeSpinner;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mProviderId = args.getString("provider_id");

        // A saved choice wins over the arguments. A new action starts with the default ringtone,
        // played once.
        Bundle state = savedInstanceState != null ? savedInstanceState : args;
        // A missing key gives NO_REPEAT's ordinal, which is also the spinner position selected
        // below.
        int repeatMode = state.getInt(TAG_REPEAT_MODE, SoundRepeatMode.NO_REPEAT.ordinal());
        // Ringtone and name are read as a pair; a Uri stored without TAG_NAME leaves a null name
        // and an empty button label.
        if (state.containsKey(TAG_RINGTONE)) {
            mRingtone = state.getParcelable(TAG_RINGTONE);
            mRingtoneName = state.getString(TAG_NAME);
        } else {
            mRingtone = AudioUtils.getDefaultRingtoneUri();
            mRingtoneName = getString(R.string.sound_default);
        }

        // Null root, because the AlertDialog gives the view its parent through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sound_config, null);
        mRingtoneButton = (Button) view.findViewById(R.id.sound_ringtone);
        mRingtoneButton.setText(mRingtoneName);
        mRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TYPE_ALL lists every kind of sound; the default entry is shown and the current
                // Uri is preselected in the picker.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mRingtone);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with REQUEST_CODE_RINGTONE.
                startActivityForResult(intent, REQUEST_CODE_RINGTONE);
            }
        });

        mRepeatModeSpinner = (Spinner) view.findViewById(R.id.sound_repeat_mode);
        // The entries follow the order of SoundRepeatMode, so a position is an ordinal.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.rule_dialog_sound_repeat_modes, android.R.layout.simple_spinner_dropdown_item);
        mRepeatModeSpinner.setAdapter(adapter);
        // The restored ordinal is used directly as the spinner position.
        mRepeatModeSpinner.setSelection(repeatMode);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.play_sound_title);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel closes the dialog without calling the receiver, so no result is
                // delivered.
                dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent data = new Intent();
                // The intent _always_ contains the provider id
                data.putExtra("provider_id", mProviderId);
                // The receiver reads this spinner position back as the SoundRepeatMode ordinal.
                data.putExtra(TAG_REPEAT_MODE, mRepeatModeSpinner.getSelectedItemPosition());
                data.putExtra(TAG_RINGTONE, mRingtone);
                data.putExtra(TAG_NAME, mRingtoneName);
                ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
                dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, a cancelled picker or a missing intent goes to the superclass
        // and changes nothing here.
        if (requestCode == REQUEST_CODE_RINGTONE && resultCode == Activity.RESULT_OK && data != null) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // Silent is not offered, so a null pick leaves the previous ringtone.
            if (picked != null) {
                mRingtone = picked;
                // The default Uri gets the app's own "default" string, the same label a new action
                // starts with.
                if (picked.equals(AudioUtils.getDefaultRingtoneUri())) {
                    mRingtoneName = getString(R.string.sound_default);
                } else {
                    mRingtoneName = AudioUtils.getRingtoneTitle(getActivity(), picked);
                }
                // Only the label changes now; the choice is returned to the activity only when OK
                // is pressed.
                mRingtoneButton.setText(mRingtoneName);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateDialog prefers this bundle over the arguments, so after recreation the dialog
        // shows the latest pick even though it was never confirmed.
        outState.putInt(TAG_REPEAT_MODE, mRepeatModeSpinner.getSelectedItemPosition());
        outState.putParcelable(TAG_RINGTONE, mRingtone);
        outState.putString(TAG_NAME, mRingtoneName);
    }
}
