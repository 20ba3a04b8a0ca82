package com.raltatro.athome.center.preferences;

import android.os.Bundle;

import com.raltatro.athome.center.BasePreferenceActivity;

/**
 * Activity wrapper that shows the Debug settings (DebugPreferencesFragment), opened from the
 * Debug screen.
 */
public class PreferencesDebugActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DebugPreferencesFragment())
                    .commit();
        }
    }
}
