package com.raltatro.athome.center.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IRuleGroup;
import com.raltatro.athome.center.ui.utils.ColorCheck;

/**
 * Dialog that renames the given group, or creates a new one when the group is null. OK is enabled
 * only while the name field is non-empty.
 */
public class ProgramGroupCreateRenameDialog extends DialogFragment implements TextWatcher{

    /**
     * 0 marks "no swatch picked yet"; Android resource ids are never 0.
     */
    private static final int NO_PREVIOUS_ID = 0;
    private static final String ARG_GROUP_ID = "group_id";
    /**
     * Every id here must be a ColorCheck in the creator layout, or setColorCheckerListener fails
     * on the cast or the click listener.
     */
    private static final int[] COLOR_CHECKS_ID = new int[]{
        R.id.color_0,
        R.id.color_1,
        R.id.color_2,
        R.id.color_3,
        R.id.color_4,
        R.id.color_5,
        R.id.color_6,
        R.id.color_7,
        R.id.color_8,
        R.id.color_9,
        R.id.color_10,
        R.id.color_11
    };

    private EditText groupNameEditText;

    private int previousId = NO_PREVIOUS_ID;

    /** Set once the name field and color have been loaded from the group. */
    private boolean mFieldsLoaded = false;
    /**
     * Opaque red (ARGB) is used for a new group when no swatch is picked.
     */
    private int mGroupColor = 0xffff0000;

    /** If set, user is renaming the given group. Otherwise he is creating a new group.*/
    private IRuleGroup renameGroup;

    public ProgramGroupCreateRenameDialog(){
    }

    /**
     * A null group means create mode. The group's id is kept in the arguments, so a dialog
     * recreated by the framework renames the same group.
     */
    public ProgramGroupCreateRenameDialog(IRuleGroup ruleGroup){
        renameGroup = ruleGroup;
        if (ruleGroup != null) {
            Bundle args = new Bundle();
            args.putLong(ARG_GROUP_ID, ruleGroup.getId());
            setArguments(args);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d("dialoglifecycle", "on create dialog");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View groupCreator = inflater.inflate(R.layout.ui_program_group_creator, null);

        setColorCheckersListener(groupCreator);
        groupNameEditText = (EditText)groupCreator.findViewById(R.id.group_name_edittext);
        groupNameEditText.addTextChangedListener(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(groupCreator)
        // Add action buttons
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // save the renamed or new group
                if (renameGroup != null) {
                    // The name is saved as typed. The color is the last picked swatch, or the
                    // group's color as loaded in onResume.
                    renameGroup.setColor(mGroupColor).
                    setName(groupNameEditText.getText().toString()).saveOnGateway();
                } else {
                    // A new group is only created when OK is pressed, so Cancel leaves nothing
                    // behind.
                    IRuleGroup rg = ProgramsFragment.getRuleGroupManager().newUnsavedRuleGroup();
                    rg.setColor(mGroupColor).
                    setName(groupNameEditText.getText().toString()).saveOnGateway();
                }

            }
        })
        .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        Log.d("dialoglifecycle", "on show");
        super.show(manager, tag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("dialoglifecycle", "on create");
        if (renameGroup == null && getArguments() != null) {
            renameGroup = ProgramsFragment.getRuleGroupById(getArguments().getLong(ARG_GROUP_ID));
        }
    }

    @Override
    public void onStart() {
        Log.d("dialoglifecycle", "on start");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d("dialoglifecycle", "on resume");
        // The fields are loaded on the first resume only. setText triggers onTextChanged, which sets OK's enabled
        // state, so OK starts disabled when creating with an empty name. The dialog's buttons
        // already exist by then, because onStart has shown the dialog.
        if (!mFieldsLoaded) {
            mFieldsLoaded = true;
            if (renameGroup != null) {
                groupNameEditText.setText(renameGroup.getName());
                mGroupColor = renameGroup.getColor();
            } else {
                groupNameEditText.setText("");
            }
        }
        super.onResume();
    }

    private void setColorCheckersListener(final View parent) {
        for (int colorCheckerId: COLOR_CHECKS_ID) {
            setColorCheckerListener(parent, colorCheckerId);
        }
    }

    /**
     * Selects the clicked swatch and deselects the previous one unless it is the same. Clicking
     * the same swatch twice leaves it selected.
     */
    private void setColorCheckerListener(final View parent, final int colorCheckerId) {
        final ColorCheck colorCheck = (ColorCheck) parent.findViewById(colorCheckerId);
        colorCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                colorCheck.setSelected(true);

                if (previousId != NO_PREVIOUS_ID) {
                    ColorCheck previousColorCheck = (ColorCheck)parent.findViewById(previousId);
                    if (previousId != colorCheckerId)
                        previousColorCheck.setSelected(false);
                }

                mGroupColor = colorCheck.getColor();
                previousId = colorCheckerId;
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // here we know that text has changed
        Log.d("ontextchanged", s + " "+ start + " " + before + " " + count);
        updatePositiveButtonState(s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void updatePositiveButtonState(CharSequence s){
        // Only valid once the dialog is shown; before that getButton returns null.
        Button positiveButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

        if(TextUtils.isEmpty(s))
            positiveButton.setEnabled(false);
        else
            positiveButton.setEnabled(true);
    }
}
