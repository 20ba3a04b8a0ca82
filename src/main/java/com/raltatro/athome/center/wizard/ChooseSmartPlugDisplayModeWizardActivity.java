/*
 * Standalone screen where the user picks either switch or power-meter display for a smart plug.
 * The choice is returned as the KEY_DISPLAY_MODE extra with RESULT_OK. The mode starts as SWITCH,
 * then the launch extras replace it, and then saved state replaces that. The two tiles act as a
 * radio pair through their selected state.
 */
package com.raltatro.athome.center.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;

public class ChooseSmartPlugDisplayModeWizardActivity extends BaseActivity implements View.OnClickListener {

    public static final String KEY_DISPLAY_MODE = "DISPLAY_MODE";

    View mSwitchMode, mPowermeterMode;

    /**
     * This is the nested enum declared below, a different type from the fragment's DisplayMode
     * even though the constants are the same.
     */
    DisplayMode mDisplayMode = DisplayMode.SWITCH;

    public static enum DisplayMode {
        SWITCH, POWER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Any extras bundle replaces the default with whatever value is stored under the key.
            mDisplayMode = (DisplayMode) bundle.getSerializable(KEY_DISPLAY_MODE);
        }

        if (savedInstanceState != null) {
            // Read after the extras, so after a recreation the user's last choice wins over the
            // launch value.
            mDisplayMode = (DisplayMode) savedInstanceState.getSerializable(KEY_DISPLAY_MODE);
        }

        setContentView(R.layout.activity_choose_smart_plug_display_mode_wizard);

        mSwitchMode = findViewById(R.id.activity_choose_smart_plug_display_mode_wizard_switch_graphic);
        mSwitchMode.setOnClickListener(this);
        mPowermeterMode = findViewById(R.id.activity_choose_smart_plug_display_mode_wizard_power_graphic);
        mPowermeterMode.setOnClickListener(this);

        mSwitchMode.setSelected(mDisplayMode == DisplayMode.SWITCH);
        mPowermeterMode.setSelected(mDisplayMode == DisplayMode.POWER);

        findViewById(R.id.activity_choose_smart_plug_display_mode_wizard_button_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns the current mode even if no tile was tapped, which gives the initial
                // mode.
                Intent i = new Intent();
                i.putExtra(KEY_DISPLAY_MODE, mDisplayMode);
                setResult(Activity.RESULT_OK, i);
                finish();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_DISPLAY_MODE, mDisplayMode);
    }

    @Override
    public void onClick(View v) {
        // Both tiles are then recomputed from mDisplayMode, so exactly one of the two stays
        // selected.
        v.setSelected(true);
        if (v == mSwitchMode) {
            mDisplayMode = DisplayMode.SWITCH;
        } else if (v == mPowermeterMode) {
            mDisplayMode = DisplayMode.POWER;
        }
        mSwitchMode.setSelected(mDisplayMode == DisplayMode.SWITCH);
        mPowermeterMode.setSelected(mDisplayMode == DisplayMode.POWER);
    }

}
