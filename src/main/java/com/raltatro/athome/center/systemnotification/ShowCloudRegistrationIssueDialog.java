/*
 * Builds the dialog that explains a cloud registration issue: an alert with only an OK button,
 * whose layout holds a "do not show me again" checkbox. The checkbox reads and writes the hide
 * preference kept by CloudRegistrationNotificationProvider, so each toggle is saved at once and OK
 * only closes the dialog.
 */
package com.raltatro.athome.center.systemnotification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.systemnotification.providers.CloudRegistrationNotificationProvider;

public class ShowCloudRegistrationIssueDialog extends NotificationDialogFragment {
    public static final String FRAGMENT_TAG = "ShowCloudRegistrationIssueDialog";

    /**
     * @return an instance of this dialog fragment
     */
    public static ShowCloudRegistrationIssueDialog newInstance() {
        final ShowCloudRegistrationIssueDialog dialog = new ShowCloudRegistrationIssueDialog();
        return dialog;
    }

    /**
     * Shows the dialog under FRAGMENT_TAG, the same tag the constructor passes up as the event's
     * custom tag.
     */
    public void show(FragmentManager fragmentManager) {
        this.show(fragmentManager, FRAGMENT_TAG);
    }

    public ShowCloudRegistrationIssueDialog() {
        super(FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        final Context context = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final View layout = inflater.inflate(R.layout.dialog_ok, null);
        CheckBox mDoNotShowMeAgain = (CheckBox)layout.findViewById(R.id.do_no_show_me_again_checkbox);
        mDoNotShowMeAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                CloudRegistrationNotificationProvider.setHideNotificationPreference(getActivity(), isChecked);
            }
        });
        // The listener is attached first, so this call fires it only when the stored value differs
        // from the layout's default state, which writes the same value back.
        mDoNotShowMeAgain.setChecked(CloudRegistrationNotificationProvider.getHideNotificationPreference(getActivity()));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setCancelable(true);
        // A null listener adds no action of its own; the button simply dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
