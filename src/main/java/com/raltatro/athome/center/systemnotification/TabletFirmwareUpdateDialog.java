package com.raltatro.athome.center.systemnotification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.raltatro.athome.center.R;

/**
 * Tells the user that the tablet of the home is applying a firmware update. Every instance shares
 * FRAGMENT_TAG as event tag and fragment tag.
 */
public class TabletFirmwareUpdateDialog extends NotificationDialogFragment {
    public static final String FRAGMENT_TAG = "TabletFirmwareUpdateDialog";

    /**
     * @return an instance of this dialog fragment
     */
    public static TabletFirmwareUpdateDialog newInstance() {
        final TabletFirmwareUpdateDialog dialog = new TabletFirmwareUpdateDialog();
        return dialog;
    }

    public TabletFirmwareUpdateDialog() {
        super(FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.upgrading_title);
        builder.setMessage(R.string.tablet_upgrading);
        builder.setCancelable(true);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
