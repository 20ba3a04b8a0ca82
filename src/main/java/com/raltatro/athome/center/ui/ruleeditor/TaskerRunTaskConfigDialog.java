/*
 * Edits the Tasker task name of a rule action. onCreateDialog fills an edit text from the
 * TAG_TASK_NAME argument. On OK it sends the provider id and the typed name to the host activity
 * through IConfigurationDialogReceiver, then hides the keyboard and dismisses the dialog.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.center.R;

/**
 * Dialog for a Tasker action: the name of the task that the gateway runs, returned to the hosting
 * activity.
 */
public class TaskerRunTaskConfigDialog extends DialogFragment {
    public static final String TAG_TASK_NAME = "task_name";
    protected String mProviderId;
    EditText mTaskName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Passed unchanged into the result intent under the same "provider_id" key.
        mProviderId = b.getString("provider_id");
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
        TextView description = (TextView) v.findViewById(R.id.above);
        description.setText(R.string.rule_dialog_tasker_description);
        mTaskName = (EditText) v.findViewById(R.id.edittext);
        // Without TAG_TASK_NAME in the arguments, the field starts empty.
        mTaskName.setText(b.getString(TAG_TASK_NAME, ""));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.item_tasker_title)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent data = new Intent();
                        data.putExtra("provider_id", mProviderId);
                        // The text is sent exactly as typed, with no trimming, so an empty field
                        // gives an empty name.
                        data.putExtra(TAG_TASK_NAME, mTaskName.getText().toString());
                        ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
                        // The keyboard is hidden before dismiss, while the edit text is still
                        // attached and has a window token, so it does not stay on screen.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mTaskName.getWindowToken(), 0);
                        dismiss();
                    }
                });

        return builder.create();
    }
}
