/*
 * Shows a 24-hour time picker for choosing how often a rule repeats, converting between a period
 * in milliseconds and hours plus minutes. The starting period comes from the arguments and
 * defaults to one hour. On OK the picked time is converted back and sent with the provider id to
 * the host activity, which must implement IConfigurationDialogReceiver.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.raltatro.athome.center.R;

public class RepeatConfigDialog extends DialogFragment {

    public static final String TAG_PERIOD_IN_MS = "periodInMs";

    private static final long ONE_HOUR_IN_MS = 60*60*1000;
    private static final long ONE_MINUTE_IN_MS = 60*1000;
    private static final long DEFAULT_PERIOD_MS = ONE_HOUR_IN_MS;

    protected String mProviderId;

    TimePicker mTimePicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        mProviderId = args.getString("provider_id");

        // get display layout from xml file
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.rule_config_dialog_repeat, null);

        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker1);
        mTimePicker.setIs24HourView(true);

        // set values to view
        long periodInMs = args.getLong(TAG_PERIOD_IN_MS, DEFAULT_PERIOD_MS);
        // Splits the period into whole hours and the remaining whole minutes, dropping any
        // seconds. Example: 5,430,000 ms gives 1 hour, then (5,430,000 − 3,600,000) / 60,000 = 30
        // minutes, with the extra 30 seconds lost.
        long hour = periodInMs / ONE_HOUR_IN_MS;
        long minute = (periodInMs - hour * ONE_HOUR_IN_MS) / ONE_MINUTE_IN_MS;
        mTimePicker.setCurrentHour((int)hour);
        mTimePicker.setCurrentMinute((int)minute);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);

        // cancel button
        // - cancel the dialog
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent data = new Intent();
                data.putExtra("provider_id", mProviderId);
                int hour = mTimePicker.getCurrentHour();
                int minute = mTimePicker.getCurrentMinute();
                // ONE_HOUR_IN_MS and ONE_MINUTE_IN_MS are longs, so the products are computed in
                // long arithmetic; 2 h 15 min gives 7,200,000 + 900,000 = 8,100,000 ms.
                long periodInMs = hour * ONE_HOUR_IN_MS + minute * ONE_MINUTE_IN_MS;
                data.putExtra(TAG_PERIOD_IN_MS, periodInMs);
                ((IConfigurationDialogReceiver)getActivity()).onRuleElementConfigureDone(data);
            	dismiss();
            }
        });

        return builder.create();
    }
}
