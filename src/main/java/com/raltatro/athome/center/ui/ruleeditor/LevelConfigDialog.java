/*
 * Base dialog for picking a numeric level condition: a comparator spinner plus one or two seek
 * bars. Subclasses supply the range, defaults, description, spinner labels and value formatting
 * through abstract getters. Because a SeekBar always starts at 0, progress is stored as value
 * minus getMin and turned back by adding it. The spinner position and LevelCondition are mapped in
 * both directions by two switches that must match the order of the subclass's label array. On OK,
 * both values and the condition go to the hosting activity with the provider id, even when only
 * one value is shown.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.LevelCondition;

public abstract class LevelConfigDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener{

    /**
     * Keys shared by the arguments bundle and the result intent. The condition is stored as a
     * Serializable LevelCondition.
     */
    public static final String TAG_CONDITION = "condition";
    public static final String TAG_VALUE_1 = "value1";
    public static final String TAG_VALUE_2 = "value2";

    protected abstract int getMin();
    protected abstract int getMax();
    protected abstract int getDefault();
    protected abstract int getDefaultDelta();
    protected abstract int getDescriptionBeginningResId();
    protected abstract int getSpinnerTextArrayResId();
    protected abstract String getValueWithUnit(int value);

    protected String mProviderId;

    protected SeekBar mSeekBar1;
    protected SeekBar mSeekBar2;
    protected TextView mLevel1;
    protected TextView mLevel2;
    private Spinner mComparatorSpinner;

    protected Button validate;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //nothing
    }

    /**
     * Both seek bars share this listener, told apart by view id. It refreshes the matching label,
     * for example min 0 and progress 70 displays getValueWithUnit(70).
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress /*this is bounded between 0 and max-min*/,
                                  boolean fromUser) {
        switch (seekBar.getId())
        {
            case R.id.seekBar_level_1:
                mLevel1.setText(getValueWithUnit(getMin() + progress));
                break;
            case R.id.seekBar_level_2:
                mLevel2.setText(getValueWithUnit(getMin() + progress));
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mProviderId = args.getString("provider_id");

        // load the layout for this dialog from xml
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_level_config, null);
        // configure the layout according to the given configuration.
        TextView description = (TextView) view.findViewById(R.id.description);
        // The resource id is passed as is, so the description shows that string resource.
        description.setText(getDescriptionBeginningResId());



        mSeekBar1 = (SeekBar) view.findViewById(R.id.seekBar_level_1);
        mSeekBar2 = (SeekBar) view.findViewById(R.id.seekBar_level_2);
        mLevel1 = (TextView) view.findViewById(R.id.textView_level_1);
        mLevel2 = (TextView) view.findViewById(R.id.textView_level_2);

        final TextView andSeparator = (TextView)view.findViewById(R.id.textViewAnd);

        mComparatorSpinner = (Spinner) view.findViewById(R.id.level_comparator);

        // for the Spinner, create an array adapter containing the displayed labels
        ArrayAdapter<CharSequence> spinnerArrayAdapter =
                ArrayAdapter.createFromResource(getActivity(), getSpinnerTextArrayResId(), android.R.layout.simple_spinner_dropdown_item);

        mComparatorSpinner.setAdapter(spinnerArrayAdapter);
        // Only IN_BETWEEN needs the second value, so the second seek bar, its label and the "and"
        // separator are shown for that condition and hidden for all others.
        mComparatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                boolean isBetweenCondition = getConditionFromSpinnerPosition(i) == LevelCondition.IN_BETWEEN;
                int visibility = isBetweenCondition ? View.VISIBLE : View.GONE;
                mSeekBar2.setVisibility(visibility);
                mLevel2.setVisibility(visibility);

                visibility = isBetweenCondition ? View.VISIBLE : View.GONE;
                andSeparator.setVisibility(visibility);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The listeners are attached before the progress is set, so setting a non-zero progress
        // fires onProgressChanged and fills the labels.
        mSeekBar1.setOnSeekBarChangeListener(this);
        mSeekBar2.setOnSeekBarChangeListener(this);

        //Set max and progress. SeekBar min is always 0, so we have to add an offset
        mSeekBar1.setMax(getMax() - getMin());
        mSeekBar2.setMax(getMax() - getMin());
        // Missing arguments fall back to the subclass defaults. The second value defaults to
        // default plus delta, for example 70 + 20 = 90 for humidity, so the range starts
        // non-empty.
        mSeekBar1.setProgress(args.getInt(TAG_VALUE_1, getDefault()) - getMin());
        mSeekBar2.setProgress(
                args.getInt(TAG_VALUE_2, getDefault() + getDefaultDelta()) - getMin());


        LevelCondition conditionValue = (LevelCondition) args.getSerializable(TAG_CONDITION);
        // With no condition given, LESS_THAN, at spinner position 2, is preselected.
        if(conditionValue == null)
        {
            conditionValue = LevelCondition.LESS_THAN;
        }
        mComparatorSpinner.setSelection(getSpinnerPositionFromCondition(conditionValue));

        // here we create the AlertDialog according to the configuration above
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setView(view);
        adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });

        adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                // Progress is turned back into a value by adding the minimum. Both values are sent
                // whatever the condition, and a receiver that only needs one can ignore value2.
                int value1 = mSeekBar1.getProgress() + getMin();
                int value2 = mSeekBar2.getProgress() + getMin();
                int spinnerPosition = mComparatorSpinner.getSelectedItemPosition();
                // This throws IllegalArgumentException if the position is outside 0..4, including
                // when nothing is selected.
                LevelCondition condition = getConditionFromSpinnerPosition(spinnerPosition);

                Intent data = new Intent();
                // The intent _always_ contains the provider id
                data.putExtra("provider_id", mProviderId);
                data.putExtra(TAG_VALUE_1, value1);
                data.putExtra(TAG_VALUE_2, value2);
                data.putExtra(TAG_CONDITION, condition);

                ((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);

                dismiss();
            }
        });

        return adb.create();
    }


    /**
     * Positions 0..4 must follow the order of the entries in the subclass's spinner array, and
     * getSpinnerPositionFromCondition must stay its exact inverse.
     */
    private static LevelCondition getConditionFromSpinnerPosition(int spinnerPosition)
    {
        LevelCondition condition;
        switch (spinnerPosition)
        {
            case 0:
                condition = LevelCondition.EQUALS;
                break;
            case 1:
                condition = LevelCondition.NOT_EQUALS;
                break;
            case 2:
                condition = LevelCondition.LESS_THAN;
                break;
            case 3:
                condition = LevelCondition.GREATER_THAN;
                break;
            case 4:
                condition = LevelCondition.IN_BETWEEN;
                break;
            default:
                throw new IllegalArgumentException("Invalid condition spinner position "+spinnerPosition);
        }
        return condition;
    }

    /**
     * Inverse of getConditionFromSpinnerPosition. A LevelCondition not listed here throws, so
     * adding an enum value needs a new case in both methods and a new label entry.
     */
    private static int getSpinnerPositionFromCondition(LevelCondition condition)
    {
        int position;
        switch (condition)
        {
            case EQUALS:
                position = 0;
                break;
            case NOT_EQUALS:
                position = 1;
                break;
            case LESS_THAN:
                position = 2;
                break;
            case GREATER_THAN:
                position = 3;
                break;
            case IN_BETWEEN:
                position = 4;
                break;
            default:
                throw new IllegalArgumentException("Invalid condition "+condition);
        }
        return  position;
    }
}
