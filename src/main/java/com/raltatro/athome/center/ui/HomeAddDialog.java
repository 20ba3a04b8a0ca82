/*
 * Asks the user to type a home token in a single-field dialog and hands the text back to a
 * fragment. newInstance stores the id of the receiving fragment in the arguments. onCreateDialog
 * reads that id and builds an alert with the edit field and OK and Cancel buttons. This object
 * handles both buttons. onClick finds the receiver by the stored id and, if it implements
 * PairDialogResultListener, passes the current text to the okay or cancel callback. onCancel
 * reports the text through the cancel callback to the parent fragment.
 */
package com.raltatro.athome.center.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.google.common.base.Strings;

/**
 * Dialog asking for the token of a home to add
 */
public class HomeAddDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /** The unique tag for this dialog fragment. */
    public static final String FRAGMENT_TAG = "dialog_home_add";

    /** The argument key for the id of the fragment that receives the result. */
    private static final String ARG_PARENT_FRAGMENT_ID = "fragment_id";

    /**
     * Read in onCreateDialog; stays -1 when the argument is missing, which makes the later lookup
     * find nothing.
     */
    private int mParentFragmentId;

    private EditText mEditText;

    public interface PairDialogResultListener {
        public void onHomeAddDialogOkay(String token);
        public void onHomeAddDialogCancel(String token);
    }

    /**
     * Keeps the receiver id in the fragment arguments instead of a field, so it can be read back
     * whenever the dialog is built.
     */
    public static HomeAddDialog newInstance(int parentFragmentId) {
        final HomeAddDialog frag = new HomeAddDialog();
        final Bundle args = new Bundle();
        args.putInt(ARG_PARENT_FRAGMENT_ID, parentFragmentId);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Show this dialog
     */
    public void show(final FragmentManager fragmentManager) {
        show(fragmentManager, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(context);

        // Must run before any button click, because onClick uses this id to find the receiver.
        mParentFragmentId = getArguments().getInt(ARG_PARENT_FRAGMENT_ID, -1);

        final View dialogView = inflater.inflate(R.layout.dialog_edit_text, null /* root */);

        final TextView above = (TextView) dialogView.findViewById(R.id.above);
        above.setVisibility(View.VISIBLE);
        above.setText("Enter the 32 digits number");
        mEditText = (EditText) dialogView.findViewById(R.id.edittext);
        {
            String hint;
                hint = "Token";
            mEditText.setHint(Strings.nullToEmpty(hint));
            // Places the cursor after any existing text in the field.
            mEditText.setSelection(mEditText.getText().length());
        }


        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        {
            String title;
                title = "Add Home";
            builder.setTitle(title);
        }
        builder.setView(dialogView);
        builder.setCancelable(true);

        // Add action buttons
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mEditText = null;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Looks the receiver up through the activity's fragment manager by id. If it is absent or
        // does not implement the listener interface, the click has no callback.
        Fragment parentFragment = getActivity().getFragmentManager().findFragmentById(mParentFragmentId);
        Log.e("PairDialog", "onClick "+parentFragment);
        if (parentFragment instanceof PairDialogResultListener) {
            final PairDialogResultListener listener = (PairDialogResultListener) parentFragment;

            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Both callbacks get the field's current text, even when the user cancels.
                    listener.onHomeAddDialogCancel(mEditText.getText().toString());
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    listener.onHomeAddDialogOkay(mEditText.getText().toString());
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Unlike onClick, this takes the receiver from the nesting parent fragment, not from the
        // stored id.
        Fragment parentFragment = getParentFragment();

        if (parentFragment instanceof PairDialogResultListener) {
            final PairDialogResultListener listener = (PairDialogResultListener) parentFragment;
            listener.onHomeAddDialogCancel(mEditText.getText().toString());
        }
    }

    /**
     * Returns a string either from a resource id stored in the bundle or from a plain string
     * entry. A missing or non-positive id, or a missing string, yields null.
     */
    private static String getString(boolean useResId, Bundle bundle, String textKey, String textResIdKey,
            Context context) {
        String result = null;
        if (useResId) {
            final int resId = bundle.getInt(textResIdKey, 0);
            if (resId > 0) {
                result = context.getString(resId);
            }
        } else {
            result = bundle.getString(textKey, null);
        }

        return result;
    }
}
