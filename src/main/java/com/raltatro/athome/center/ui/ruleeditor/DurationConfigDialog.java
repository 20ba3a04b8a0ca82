/*
 * Shows a single-choice list of preset durations plus a last "other" entry, and reports the chosen
 * length in milliseconds. onCreate builds the labels from the static table and finds which row
 * matches the incoming duration. A value that matches no preset selects the "other" row and seeds
 * a time picker with its hours and minutes. Tapping a preset reports it at once. Tapping "other"
 * opens a 24-hour TimePickerDialog whose hours and minutes become the duration. Results go to
 * RuleEditorActivity.onActivityResult with the request code taken from the arguments.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.ui.utils.TimeFormat;

public class DurationConfigDialog extends DialogFragment {

    public static final String TAG_REQUEST_CODE = "requestCode";
    public static final String TAG_DURATION = "duration";

    int mRequestCode;
    /**
     * Index of the row checked when the list opens. It is always set by onCreate, to a matching
     * preset or to the "other" row.
     */
    int mInitValueIndex;
    /**
     * Start values for the custom-duration picker. They stay 0 unless the incoming duration
     * matched no preset.
     */
    int mTimePickerHoursInit;
    int mTimePickerMinutesInit;

    private CharSequence[] mItems;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mItems = new CharSequence[sItemsDefinition.length];
        for(int i = 0; i < sItemsDefinition.length; i++)
        {
            mItems[i] = sItemsDefinition[i].getCharSequence(getActivity());
        }

        // retrieve values
        Bundle args = getArguments();
        mRequestCode = args.getInt(TAG_REQUEST_CODE);
        // A missing duration reads as 0. No preset has 0 ms, so the "other" row is checked with a
        // 0:00 picker.
        long initMsValue = args.getLong(TAG_DURATION);

        mInitValueIndex = -1;

        // Exact millisecond match against the presets. For example, 300000 ms matches the (0, 5,
        // 0) row at index 3, because 5 × 60000 = 300000.
        for(int i = 0; i < sItemsDefinition.length; i++)
        {
            if(sItemsDefinition[i].getMs() == initMsValue)
            {
                mInitValueIndex = i;
                break;
            }
        }

        if(mInitValueIndex < 0) //Not found
        {
            //Others button
            mInitValueIndex = ItemDefinition.getOthersIndex();
            // Only hours and minutes are used to seed the picker, so any seconds part of a custom
            // duration is dropped there.
            int[] hms = TimeFormat.getHourMinuteSecondsFromMs(initMsValue);
            mTimePickerHoursInit = hms[0];
            mTimePickerMinutesInit = hms[1];
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.duration_dialog_title)
                .setSingleChoiceItems(mItems, mInitValueIndex, new DialogInterface.OnClickListener() {
                    // Any tap reports immediately; there is no OK button. The choice dialog stays
                    // open while the time picker is shown. It is dismissed only once a time is
                    // set, so cancelling the picker leaves the list on screen.
                    public void onClick(DialogInterface dialog, int which) {

                        ItemDefinition selected = sItemsDefinition[which];
                        final Intent data = new Intent();
                        if(selected.isOthers())
                        {
                            TimePickerDialog timePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    // The picker is in 24-hour mode, so a custom duration runs
                                    // from 0 to 23 h 59 min. For example, 1:30 gives 5,400,000 ms.
                                    long customDuration = TimeFormat.getMsFromHourMinuteSeconds(hourOfDay,minute,0);
                                    data.putExtra(TAG_REQUEST_CODE, mRequestCode);
                                    data.putExtra(TAG_DURATION,customDuration);
                                    ((RuleEditorActivity) getActivity()).onActivityResult(mRequestCode, Activity.RESULT_OK, data);
                                    DurationConfigDialog.this.dismiss();
                                }
                            }, mTimePickerHoursInit, mTimePickerMinutesInit, true);
                            timePicker.setTitle(R.string.duration_dialog_title);
                            timePicker.show();
                        }
                        else{
                            data.putExtra(TAG_REQUEST_CODE, mRequestCode);
                            data.putExtra(TAG_DURATION,selected.getMs());
                            ((RuleEditorActivity) getActivity()).onActivityResult(mRequestCode, Activity.RESULT_OK, data);
                            DurationConfigDialog.this.dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Order sets list order and indices. The last row, with seconds of -1, marks "other", and
     * getOthersIndex relies on it staying last.
     */
    private static final ItemDefinition[] sItemsDefinition =
            new ItemDefinition[] {new ItemDefinition(0, 0, 10),
    new ItemDefinition(0, 0, 30),
    new ItemDefinition(0, 1, 0),
    new ItemDefinition(0, 5, 0),
    new ItemDefinition(0, 10, 0),
    new ItemDefinition(0, 15, 0),
    new ItemDefinition(0, 30, 0),
    new ItemDefinition(0, 45, 0),
    new ItemDefinition(1, 0, 0),
    new ItemDefinition(2, 0, 0),
    new ItemDefinition(3, 0, 0),
    new ItemDefinition(4, 0, 0),
    new ItemDefinition(5, 0, 0),
    new ItemDefinition(6, 0, 0),
    new ItemDefinition(12, 0, 0),
    new ItemDefinition(24, 0, 0),
    new ItemDefinition(0, 0, -1) //others -> others is last, the index definition is important!
};


    private static class ItemDefinition
    {
        final int hours;
        final int minutes;
        final int seconds;

        public ItemDefinition(int h, int m, int s)
        {
            hours = h;
            minutes = m;
            seconds = s;
        }

        public long getMs()
        {
            // Plain arithmetic on the fields. For the "other" row this gives -1000, which the
            // lookup in onCreate treats like any other value.
            return hours * 3600000L + minutes * 60000L + seconds * 1000L;
        }

        public CharSequence getCharSequence(Context context)
        {
            long ms = TimeFormat.getMsFromHourMinuteSeconds(hours,minutes,seconds);
            // The duration is computed for every row, but for the "other" row only the fixed label
            // is used.
            return isOthers() ? context.getString(R.string.duration_dialog_other) : TimeFormat.getDuration(context, ms);
        }

        public boolean isOthers() { return seconds == -1; }

        static int getOthersIndex() { return sItemsDefinition.length - 1; }
    }


}
