/*
 * Shows a seek bar for a battery threshold and echoes its value as "Less than N %" while the bar
 * moves. On validate, it passes the value under the key progress, with RESULT_OK, to the target
 * fragment's onActivityResult, then closes itself. The caller must set a target fragment before
 * showing it, because onClick reads that fragment.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltatro.athome.center.R;

public class BatteryLevelConfigDialog extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    SeekBar seekBar;
    TextView percentage;
    Button validate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // title and the outside-touch behaviour are set only in dialog mode.
        if (getDialog() !=null) {
            getDialog().setTitle("Set the trigger level");
            getDialog().setCanceledOnTouchOutside(true);
        }
        View rootView = inflater.inflate(R.layout.dialog_battery_level_config, null);
             seekBar = (SeekBar) rootView.findViewById(R.id.batteryLevelConfigSeekBar);
            percentage = (TextView) rootView.findViewById(R.id.batteryLevelConfigTextPercentage);
            validate = (Button) rootView.findViewById(R.id.batteryLevelConfigValidate);
            seekBar.setOnSeekBarChangeListener(this);
            validate.setOnClickListener(this);
            // Shows the bar's starting value before any change arrives through onProgressChanged.
            percentage.setText("Less than "+seekBar.getProgress()+" %");
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.batteryLevelConfigValidate) {
            Intent intent = new Intent();
            intent.putExtra("progress", seekBar.getProgress());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        percentage.setText("Less than "+progress+" %");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
