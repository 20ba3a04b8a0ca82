/*
 * Shows the alpha mode settings screen, whose single checkbox mirrors and controls the state held
 * by AlphaMode. The checkbox is not driven by the stored preference value alone.
 */
package com.raltatro.athome.center.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.utils.AlphaMode;

/**
 * Manages the preferences for the Alpha Mode.
 *
 */
public class AlphaModePreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	CheckBoxPreference mAlphaModeOn;

	@Override
	public void onCreate(Bundle savedInstanceState) {    

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.alpha_preferences);
		
		mAlphaModeOn = (CheckBoxPreference)findPreference("alpha_mode_on_checkbox_key");
		// The box is set from AlphaMode each time the screen is created, so it shows the live
		// setting. Every later change is forwarded to AlphaMode.setAlphaMode, and returning true
		// lets the framework accept the new value.
		mAlphaModeOn.setChecked(AlphaMode.isAlphaModeOn());		
		mAlphaModeOn.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference == mAlphaModeOn) {
			boolean checked = (Boolean) newValue;
			
			AlphaMode.setAlphaMode(getActivity(), checked);
		}
		return true;
	}

}
