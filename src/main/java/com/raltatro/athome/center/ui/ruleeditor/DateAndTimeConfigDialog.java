/*
 * Shows a dialog with a date picker and a time picker so the user can pick a moment, to the
 * minute, for a rule element. The arguments bundle gives a provider id and, optionally, a start
 * time in epoch milliseconds. Both pickers start from that time, or from the current time if none
 * is given. On OK the picked fields are rebuilt into a Calendar, and an intent with the provider
 * id and the chosen time goes to the hosting activity before the dialog closes. Cancel only closes
 * the dialog.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.raltatro.athome.center.R;

import java.util.Calendar;

public class DateAndTimeConfigDialog extends DialogFragment{

    /**
     * Key for the chosen time in epoch milliseconds, used both in the arguments bundle and in the
     * result intent.
     */
    public static final String TAG_TIME_IN_MS = "timeInMs";

    protected String mProviderId;

    Button mValidate_button;
    DatePicker mDatePicker;
    TimePicker mTimePicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // The provider id is not used inside the dialog; it is copied unchanged into the result
        // intent so the receiver can tell which element was configured.
        mProviderId = args.getString("provider_id");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_date_and_time, null);

        mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
        // The time picker follows the device's 12/24-hour setting.
        mTimePicker.setIs24HourView(is24HourFormat);

        //Initialize with the given time, or the current time and date if none is given
        long timeInMs = args.getLong(TAG_TIME_IN_MS, -1);
        // -1 is the "no time given" value returned by getLong above, so a stored time of exactly
        // -1 ms would also be replaced by now.
        if(timeInMs == -1) {
            timeInMs = System.currentTimeMillis();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMs);
        // Seconds and milliseconds are cleared because the pickers only show minutes.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, and DatePicker.init uses the same base, so the value is
        // passed through without adjustment. No change listener is needed because values are read
        // only when OK is pressed.
        mDatePicker.init(year, monthOfYear, dayOfMonth, null);

        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minute);


        // here we create the AlertDialog according to the configuration above
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(view);
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Cancel the dialog
                dismiss();
            }
        });

        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The trigger dialog is configured with the result of the dialog in an intent
                Intent data = new Intent();
                // The intent _always_ contains the provider id
                data.putExtra("provider_id", mProviderId);


                int year = mDatePicker.getYear();
                int monthOfYear = mDatePicker.getMonth();
                int dayOfMonth = mDatePicker.getDayOfMonth();
                int hourOfDay = mTimePicker.getCurrentHour();
                int minute = mTimePicker.getCurrentMinute();

                // Calendar.getInstance starts at the current instant in the default time zone.
                // Every field from year down to millisecond is then overwritten, so the result
                // depends only on the pickers. For example, 2024-03-05 14:07 picked gives the
                // epoch ms of 14:07:00.000 local time that day.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // After this extra is added, the hosting activity receives the intent. The
                // activity must implement IConfigurationDialogReceiver, or the cast throws
                // ClassCastException.
                data.putExtra(TAG_TIME_IN_MS, calendar.getTimeInMillis());

                ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);

                dismiss();
            }
        });

        return adb.create();
    }

}
