/*
 * Hosts a dialog for configuring an RGB light rule: on or off, plus an optional hue and saturation
 * from a color picker and an optional brightness from a slider. Values start from the fragment
 * arguments, either fixed defaults or passed-in ones, and saved instance state overrides them.
 * onCreate then syncs and wires the views and builds the dialog, which onCreateDialog later hands
 * back. A component held at UNSET is left out of the rule, and only the components that are set go
 * into the result Intent sent to the host activity on OK.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.ui.BrightnessSliderView;
import com.raltatro.athome.center.ui.ColorPickerView;
import com.raltatro.athome.center.ui.utils.CustomSwitch;

public class RGBConfigDialog extends DialogFragment {

	public static final String TAG_HUE_STATE = "tag_hue_state";
	public static final String TAG_SATURATION_STATE = "tag_saturation_state";
	public static final String TAG_BRIGHTNESS_STATE = "tag_brightness_state";

	public static final String TAG_USE_INIT_VALUES = "use_init_values";
	public static final String TAG_STATE = "state";
	public static final String TAG_OWN_RULE_ID = "own_id";
	
	/**
	 * Sentinel for a hue, saturation or brightness that is not part of the rule; it is compared
	 * against the float fields as -1.0f, which a float holds exactly.
	 */
	private static final int UNSET = -1;
	
	public static final String TAG_HUE_DISABLED = "tag_hue_disabled";
	public static final String TAG_SATURATION_DISABLED = "tag_saturation_disabled";
	public static final String TAG_BRIGHTNESS_DISABLED = "tag_brightness_disabled";

	private CustomSwitch mStateSwitch;
	private CheckBox mColorChangeCheckBox;
	private CheckBox mBrightnessChangeCheckBox;
	private BrightnessSliderView mBrightnessSliderView;
	private ColorPickerView mColorPickerView;

	private Dialog mDialog;

	private boolean mSwitchState = false;

	private float mH = UNSET;
	private float mS = UNSET;
	private float mV = UNSET;

	/**
	 * Last hue, saturation and brightness shown while a component was active. They give the picker
	 * and slider a position while that component is unchecked and bring it back when it is
	 * rechecked. They start at the same values used for new rules (0, 1, 1).
	 */
	private float mDisabledHvalue = 0.0f;
	private float mDisabledSvalue = 1.0f;
	private float mDisabledVvalue = 1.0f;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_rgb_config, null);
		Bundle args = getArguments();

		// With TAG_USE_INIT_VALUES the rule starts switched on with hue 0, full saturation and
		// full brightness; otherwise a missing argument falls back to off or UNSET, leaving that
		// component out.
		if (args.getBoolean(TAG_USE_INIT_VALUES)) {
			// set some default values to begin with
			mSwitchState = true;
			mH = 0.0f;
			mS = 1.0f;
			mV = 1.0f;
		} else {
			mSwitchState = args.getBoolean(TAG_STATE, false);
			mH = args.getFloat(TAG_HUE_STATE, UNSET);
			mS = args.getFloat(TAG_SATURATION_STATE, UNSET);
			mV = args.getFloat(TAG_BRIGHTNESS_STATE, UNSET);
		}

		// restore state
		if (savedInstance != null) {
			mSwitchState = savedInstance.getBoolean(TAG_STATE, mSwitchState);
			mH = savedInstance.getFloat(TAG_HUE_STATE, mH);
			mS = savedInstance.getFloat(TAG_SATURATION_STATE, mS);
			mV = savedInstance.getFloat(TAG_BRIGHTNESS_STATE, mV);
			mDisabledHvalue = savedInstance.getFloat(TAG_HUE_DISABLED, mDisabledHvalue);
			mDisabledSvalue = savedInstance.getFloat(TAG_SATURATION_DISABLED, mDisabledSvalue);
			mDisabledVvalue = savedInstance.getFloat(TAG_BRIGHTNESS_DISABLED, mDisabledVvalue);
		}
		
		// find the views
		mStateSwitch = (CustomSwitch) view.findViewById(R.id.turn_on_off);
		mStateSwitch.setTextOff(getString(R.string.rule_rgb_turn_light_off));
		mStateSwitch.setTextOn(getString(R.string.rule_rgb_turn_light_on));

		mColorChangeCheckBox = (CheckBox) view.findViewById(R.id.color_change);
		mBrightnessChangeCheckBox = (CheckBox) view.findViewById(R.id.brightness_change);

		mColorPickerView = (ColorPickerView) view.findViewById(R.id.dialog_color_picker);
		// initUI, called next, sets the switch and checkboxes before any listener is attached, so
		// those setChecked calls do not run the handlers below.
		mBrightnessSliderView = (BrightnessSliderView) view.findViewById(R.id.dialog_brightness_slider);

		// initialize UI from the mH, mS and mV values
		initUI();

		// set listener to switch
		mStateSwitch.setOnCheckChangedListener(new CustomSwitch.OnCheckChangedListener() {
			public void checkChanged(boolean checked) {
				mSwitchState = checked;
				setEnableDisabledViews();
			}
		});

		// set listener to checkboxes
		mColorChangeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Brightness to preview with: the rule's value if brightness is part of the rule,
				// otherwise the last remembered one.
				float currentV = (mV != UNSET)? mV : mDisabledVvalue;
				
				// Unchecking drops hue and saturation from the rule and previews the slider with
				// zero hue and saturation, a grey ramp; checking takes both back from the picker's
				// current position.
				if (isChecked == false) {
					mH = UNSET;
					mS = UNSET;
					mBrightnessSliderView.setHSV(new float[] { 0, 0, currentV });
				} else {
					// get the hue and saturation from the color picker
					float[] hsvValues = mColorPickerView.getHSV();
					mH = hsvValues[0];
					mS = hsvValues[1];
					mBrightnessSliderView.setHSV(new float[] { mH, mS, currentV });
				}

				setEnableDisabledViews();
			}
		});

		mBrightnessChangeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {

				if (isChecked == false) {
					// Unchecking only clears mV; the slider keeps its position, so rechecking
					// reads the same brightness back from it.
					mV = UNSET;
				} else {
					// get the brightness level from the brightness slider
					float[] hsvValues = mBrightnessSliderView.getHSV();
					mV = hsvValues[2];
				}

				setEnableDisabledViews();
			}
		});

		// set listener to ColorPickerView
		mColorPickerView.setOnSelectionChangeListener(new ColorPickerView.OnSelectionChangeListener() {
			@Override
			public void onSelectionChange() {
				float[] hsvValues = mColorPickerView.getHSV();
				mH = hsvValues[0];
				mS = hsvValues[1];
				
				// Remembered so the picker returns to this spot if color is later unchecked and
				// rechecked, or the dialog is recreated.
				mDisabledHvalue = mH;
				mDisabledSvalue = mS;
				
				// also to the brightness view
				float[] hsvBrightnessValues = { hsvValues[0], hsvValues[1], 1.0f };
				hsvBrightnessValues[2] = (mV != UNSET )?mV : mDisabledVvalue;
				mBrightnessSliderView.setHSV(hsvBrightnessValues);
				mBrightnessSliderView.postInvalidate();

			}
		});

		// set listener to BrightnessSliderView
		mBrightnessSliderView.setOnSelectionChangeListener(new BrightnessSliderView.OnSelectionChangeListener() {
			public void onSelectionChange() {
				float[] hsvBrightnessValues = mBrightnessSliderView.getHSV();
				mV = hsvBrightnessValues[2];

				// Kept so the slider can show this level again after brightness is unchecked.
				mDisabledVvalue = mV;
			}
		});

		mDialog = createAlertDialog(view);
	}

	/**
	 * Pushes the loaded state into the views. The switch and checkboxes show which components are
	 * set, the picker is placed at the rule's color or the remembered one, and the slider shows
	 * that color (grey when color is unset) at the rule's or the remembered brightness. Color
	 * counts as set only when both hue and saturation are.
	 */
	private void initUI() {
		mStateSwitch.setChecked(mSwitchState);
		mColorChangeCheckBox.setChecked((this.mH != UNSET) && (this.mS != UNSET));
		mBrightnessChangeCheckBox.setChecked(this.mV != UNSET);
		
		// set enabled state of the views
		setEnableDisabledViews();
		
		// initUI the color picker view
		if ((mH != UNSET)&&(mS !=UNSET)) {
			// set init values
			mColorPickerView.setHSVForPointerPosition(new float[] { mH, mS, 1.0f });
			
			mDisabledHvalue = mH;
			mDisabledSvalue = mS;
		} else {
			//set last disabled values
			mColorPickerView.setHSVForPointerPosition(new float[] {mDisabledHvalue, mDisabledSvalue, 1.0f });
		}

		// initUI the brightness slider view
		float[] hsv = new float[3];
		if ((mH != UNSET)&&(mS !=UNSET)) {
			hsv[0] = mH;
			hsv[1] = mS;
		} else {
			hsv[0] = 0.0f;
			hsv[1] = 0.0f;
		}
		if (mV != UNSET) {
			hsv[2] = mV;
			mDisabledVvalue = mV;
		} else {
			hsv[2] = mDisabledVvalue;
		}
		mBrightnessSliderView.setHSV(hsv);
	}

	/**
	 * Disables everything when the switch is off; otherwise it enables the checkboxes, and the
	 * picker and slider only while their component is part of the rule. Example: switch on, hue
	 * and saturation set, brightness UNSET gives an enabled picker and a disabled slider.
	 */
	private void setEnableDisabledViews() {
		// for a nice behaviour enabled and disabled views:
		if (!mSwitchState) {
			// disable checkboxes, color picker and brightness slider
			mColorChangeCheckBox.setEnabled(false);
			mColorPickerView.setEnabled(false);
			mBrightnessChangeCheckBox.setEnabled(false);
			mBrightnessSliderView.setEnabled(false);
		} else {
			// re-enable the checkboxes
			mColorChangeCheckBox.setEnabled(true);
			mBrightnessChangeCheckBox.setEnabled(true);
		}
		mColorPickerView.setEnabled((mH != UNSET)&&(mS != UNSET)&&mSwitchState);
		mBrightnessSliderView.setEnabled((mV != UNSET) &&(mSwitchState));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Returns the dialog built in onCreate, so it relies on onCreate having run first, as the
		// fragment lifecycle ensures.
		return mDialog;
	}

	private AlertDialog createAlertDialog(View view) {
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
				// The provider id is copied unchanged from the arguments into the result; the host
				// activity must implement IConfigurationDialogReceiver or the cast below throws.
				String providerId = getArguments().getString("provider_id");
				Intent data = new Intent();
				data.putExtra("provider_id", providerId);
				// The state is read from the switch itself. Hue, saturation and brightness are
				// added only when set, so a missing extra marks a component left out of the rule.
				data.putExtra(TAG_STATE, mStateSwitch.isChecked());
				if (mH != UNSET) {
					data.putExtra(TAG_HUE_STATE, mH);
				}
				if (mS != UNSET) {
					data.putExtra(TAG_SATURATION_STATE, mS);
				}
				if (mV != UNSET) {
					data.putExtra(TAG_BRIGHTNESS_STATE, mV);
				}

				((IConfigurationDialogReceiver) getActivity()).onRuleElementConfigureDone(data);
				dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves both the rule values, including UNSET markers, and the remembered values, under
		// the same keys onCreate reads back.
		outState.putBoolean(TAG_STATE, mSwitchState);
		outState.putFloat(TAG_HUE_STATE, mH);
		outState.putFloat(TAG_SATURATION_STATE, mS);
		outState.putFloat(TAG_BRIGHTNESS_STATE, mV);
		
		outState.putFloat(TAG_HUE_DISABLED, mDisabledHvalue);
		outState.putFloat(TAG_SATURATION_DISABLED, mDisabledSvalue);
		outState.putFloat(TAG_BRIGHTNESS_DISABLED, mDisabledVvalue);
	}

}
