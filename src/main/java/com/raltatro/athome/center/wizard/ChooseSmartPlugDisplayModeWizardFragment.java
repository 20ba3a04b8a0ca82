/*
 * Wizard-step form of the smart plug display choice, using the same layout as the activity. The
 * initial mode comes from the arguments, only when they hold the key, and then from saved state.
 * On Done, when hosted by ChooseSmartPlugDisplayModeWizardActivity, it returns the mode as an
 * activity result. Otherwise it copies the arguments, adds the mode under
 * AssignPeripheralGroupFragment.KEY_SMART_PLUG_DISPLAY_MODE and advances. The group step then uses
 * that mode to choose a POWER or SWITCH element.
 */
package com.raltatro.athome.center.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.R;

public class ChooseSmartPlugDisplayModeWizardFragment extends WizardFragment implements View.OnClickListener {

    /**
     * Differs in case from KEY_SMART_PLUG_DISPLAY_MODE, so the value read here and the value
     * written for the group step sit under separate keys.
     */
    public static final String KEY_DISPLAY_MODE = "DISPLAY_MODE";

    View mSwitchMode, mPowermeterMode;

    DisplayMode mDisplayMode = DisplayMode.SWITCH;

    public static enum DisplayMode {
        SWITCH, POWER
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(KEY_DISPLAY_MODE)) {
            // Arguments without the key keep the default SWITCH mode.
            mDisplayMode = (DisplayMode) bundle.getSerializable(KEY_DISPLAY_MODE);
        }

        if (savedInstanceState != null) {
            mDisplayMode = (DisplayMode) savedInstanceState.getSerializable(KEY_DISPLAY_MODE);
        }

        // With a null parent, the root's layout attributes are not applied; the wizard host
        // attaches the returned view.
        View v = inflater.inflate(R.layout.activity_choose_smart_plug_display_mode_wizard, null);

        mSwitchMode = v.findViewById(R.id.activity_choose_smart_plug_display_mode_wizard_switch_graphic);
        mSwitchMode.setOnClickListener(this);
        mPowermeterMode = v.findViewById(R.id.activity_choose_smart_plug_display_mode_wizard_power_graphic);
        mPowermeterMode.setOnClickListener(this);

        mSwitchMode.setSelected(mDisplayMode == DisplayMode.SWITCH);
        mPowermeterMode.setSelected(mDisplayMode == DisplayMode.POWER);

        v.findViewById(R.id.activity_choose_smart_plug_display_mode_wizard_button_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The intent is used only in the activity branch, and the bundle only in the
                // wizard branch.
                Intent i = new Intent();
                i.putExtra(KEY_DISPLAY_MODE, mDisplayMode);

                Bundle bundle = new Bundle();
                bundle.putAll(getArguments());
                // Stores this fragment's DisplayMode, the type AssignPeripheralGroupFragment
                // imports and casts to.
                bundle.putSerializable(AssignPeripheralGroupFragment.KEY_SMART_PLUG_DISPLAY_MODE, mDisplayMode);

                // Inside the activity the fragment ends the screen with a result instead of
                // advancing the wizard.
                if (getActivity() instanceof ChooseSmartPlugDisplayModeWizardActivity) {
                    getActivity().setResult(Activity.RESULT_OK, i);
                    getActivity().finish();
                } else {
                    goToNextStep(bundle);
                }
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreateView, where it overrides the argument value.
        outState.putSerializable(KEY_DISPLAY_MODE, mDisplayMode);
    }

    @Override
    public void onClick(View v) {
        // Both tiles are recomputed right after, so only the tile matching mDisplayMode stays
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
