/*
 * Preference fragment that fills its screen from the UI-test preference XML resource when it is
 * created.
 */
package com.raltatro.athome.center.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.raltatro.athome.center.R;

@SuppressWarnings("deprecation")
public class UiTestPreferencesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.uitest_preferences);
    }

}
