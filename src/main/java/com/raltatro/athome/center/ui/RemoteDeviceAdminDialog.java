/*
 * Shows a dialog where the user edits a remote device's name and admin flag, then reports the
 * choice back. newInstance packs the target fragment id, name and flags into the arguments bundle,
 * and onCreateDialog reads them back to fill the text field and checkbox. The OK and Cancel
 * buttons both call onClick. onClick looks up the target fragment by id in the activity's fragment
 * manager and, if it implements RemoteDeviceAdminDialogResultListener, passes it the edited text
 * and checkbox state or a cancel. Dismissing with back or a touch outside goes through onCancel
 * instead, which notifies the parent fragment. Callers create the dialog with newInstance and then
 * call show.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.google.common.base.Strings;

public class RemoteDeviceAdminDialog extends DialogFragment implements DialogInterface.OnClickListener {

	/**
	 * Bundle keys written by newInstance and read back in onCreateDialog; both sides must use the
	 * same constants.
	 */
	private static final String ARG_PARENT_FRAGMENT_ID 		= "fragment_id";
	private static final String ARG_PARENT_NAME_ID 		= "Name";
	private static final String ARG_PARENT_IS_ADMIN_ID 		= "IsAdmin";
	private static final String ARG_PARENT_IS_ADMIN_MODIFIABLE_ID 		= "IsAdminModifiable";

    /**
     * Tag used by show(FragmentManager), so the dialog can be found again in the fragment manager
     * under this fixed name.
     */
    public static final String FRAGMENT_TAG = "dialog_remote_device_admin";

	private EditText 	mEditText;
    private CheckBox mCheckBox;
	/**
	 * Id of the fragment that receives the result; it is -1 when the bundle lacks the key.
	 */
	private int			mParentFragmentId;
	private String	mName;
	private boolean mIsAdmin;
	private boolean mIsAdminModifiable;
	
	public static RemoteDeviceAdminDialog newInstance(
			int parentFragmentId,
			String name, 
			boolean isAdmin,
			boolean isAdminModifiable) {
        // Values go into the arguments bundle rather than constructor fields because the framework
        // re-creates fragments through the no-argument constructor and restores only the
        // arguments.
        final RemoteDeviceAdminDialog f = new RemoteDeviceAdminDialog();

        // Supply parameters as arguments.
        final Bundle args = new Bundle();
        args.putInt(ARG_PARENT_FRAGMENT_ID, parentFragmentId);
        args.putString(ARG_PARENT_NAME_ID, name);
        args.putBoolean(ARG_PARENT_IS_ADMIN_ID, isAdmin);
        args.putBoolean(ARG_PARENT_IS_ADMIN_MODIFIABLE_ID, isAdminModifiable);
        f.setArguments(args);

        return f;
	}

    public void show(FragmentManager fm) {
        show(fm, FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        Bundle args = getArguments();
        mParentFragmentId = args.getInt(ARG_PARENT_FRAGMENT_ID, -1);
        mName = args.getString(ARG_PARENT_NAME_ID);
        mIsAdmin = args.getBoolean(ARG_PARENT_IS_ADMIN_ID);
        mIsAdminModifiable = args.getBoolean(ARG_PARENT_IS_ADMIN_MODIFIABLE_ID);
        // Inflated with a null root because the AlertDialog supplies the container through
        // setView.
        final View view = layoutInflater.inflate(R.layout.dialog_input_form, null);
        
        final TextView tv = (TextView) view.findViewById(R.id.dialog_title);
        tv.setVisibility(View.VISIBLE);
        tv.setText("Name");
        
        mEditText = (EditText) view.findViewById(R.id.dialog_input);
        mCheckBox = (CheckBox) view.findViewById(R.id.is_admin);
        
        String hint = "Name";
        mEditText.setHint(Strings.nullToEmpty(hint));
        mEditText.setText(mName);

        // Place the cursor at the end of the text
        mEditText.setSelection(mEditText.getText().length());
        
        mCheckBox.setChecked(mIsAdmin);
        // When not modifiable, the box still shows the current value and its checked state is
        // still reported on OK.
        mCheckBox.setEnabled(mIsAdminModifiable);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = "Remote Device Administration";
        builder.setTitle(title);
        builder.setView(view);
        builder.setCancelable(true);
        // Both buttons route to onClick with which set to BUTTON_POSITIVE or BUTTON_NEGATIVE.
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
    public void onClick(DialogInterface dialog, int which) {
       	// The target is looked up again on every click, so the result reaches whichever fragment
       	// currently holds that id.
       	final Fragment parentFragment = 
       			getActivity().getFragmentManager().findFragmentById(mParentFragmentId);
       	Log.e("AdminDialog", "onClick " + mParentFragmentId + ", " + parentFragment + ", checked: " + mCheckBox.isChecked());
        // If no fragment matches or it does not implement the listener, the button press only
        // closes the dialog.
        if (parentFragment instanceof RemoteDeviceAdminDialogResultListener) {
        	final RemoteDeviceAdminDialogResultListener listener = 
        				(RemoteDeviceAdminDialogResultListener) parentFragment;
            switch (which) {
                case Dialog.BUTTON_NEGATIVE:
                    listener.onRemoteDeviceAdminDialogCancel();
                    break;
                case Dialog.BUTTON_POSITIVE:
                    // The text is read at click time and can be an empty string.
                    listener.onRemoteDeviceAdminDialogOkay(mEditText.getText().toString(), mCheckBox.isChecked());
                    break;
                default:
                    // Nothing.
                    break;
            }
        }
    }

    /**
     * getParentFragment needs a newer API level than the project minimum, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
	@Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Unlike onClick, this path uses the fragment that hosted the dialog through its child
        // fragment manager. So a back-press cancel reaches a listener only when the dialog was
        // shown from such a fragment.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof RemoteDeviceAdminDialogResultListener) {
        	final RemoteDeviceAdminDialogResultListener listener = 
        				(RemoteDeviceAdminDialogResultListener) parentFragment;
            listener.onRemoteDeviceAdminDialogCancel();
        }
    }

    /**
     * Interface to implement to get the dialog result.
     */
    public interface RemoteDeviceAdminDialogResultListener {

        /**
         * Method called when the user press OK.
         */
    	void onRemoteDeviceAdminDialogOkay(String newName, boolean isAdmin);

        /**
         * Method called when the user cancels the dialog (either by pressing cancel,
         * or by using the hardware back button).
         */
    	void onRemoteDeviceAdminDialogCancel();
    }

}
