/*
 * Builds the dialog that explains a UPnP issue, built like the cloud registration dialog but with
 * its own layout and preference owner. A "do not show me again" checkbox mirrors
 * UpnpNotificationProvider's hide preference: it starts from the stored value and each change is
 * written back immediately, so the OK button only closes the dialog.
 */
package com.raltatro.athome.center.systemnotification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.systemnotification.providers.UpnpNotificationProvider;

public class ShowUpnpIssueDialog extends NotificationDialogFragment {
    public static final String FRAGMENT_TAG = "ShowUpnpIssueDialog";

    /**
     * @return an instance of this dialog fragment
     */
    public static ShowUpnpIssueDialog newInstance() {
        final ShowUpnpIssueDialog dialog = new ShowUpnpIssueDialog();
        return dialog;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; it fixes
     * the custom tag to FRAGMENT_TAG.
     */
    public ShowUpnpIssueDialog() {
        super(FRAGMENT_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        final Context context = getActivity();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final View layout = inflater.inflate(R.layout.dialog_upnp_issue, null);
        CheckBox mDoNotShowMeAgain = (CheckBox)layout.findViewById(R.id.do_no_show_me_again_checkbox);
        mDoNotShowMeAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                UpnpNotificationProvider.setHideNotificationPreference(getActivity(), isChecked);
            }
        });
        // Runs after the listener is attached; if the stored value differs from the inflated
        // default, the listener fires and stores that same value again.
        mDoNotShowMeAgain.setChecked(UpnpNotificationProvider.getHideNotificationPreference(getActivity()));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
