/*
 * Shows the About settings screen by inflating its entries from the about_preferences XML resource
 * when the fragment is created, with no listeners of its own.
 */
package com.raltatro.athome.center.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.raltatro.athome.center.R;

/**
 * Manages the preferences for the About.
 *
 */
public class AboutPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {    

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_preferences);        
    }

}
