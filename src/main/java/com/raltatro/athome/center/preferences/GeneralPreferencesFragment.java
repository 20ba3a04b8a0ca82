/*
 * Sets up the general settings screen. The temperature unit and background connection delay
 * entries take their summaries from their saved values and refresh them on every change, and the
 * usage statistics checkbox drives the analytics opt-out. When a local gateway is present, the
 * connection category is removed and the drive account entry opens an activity in the gateway app.
 * Without a local gateway, that entry shows an only-on-gateway dialog instead.
 */
package com.raltatro.athome.center.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

/**
 * Manages the general preferences.
 *
 */
public class GeneralPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Read once in onCreate; the drive account click handler relies on this value rather than
     * asking again.
     */
    boolean mHasLocalGateway;

    @Override
    public void onCreate(Bundle savedInstanceState) {    

        super.onCreate(savedInstanceState);

        mHasLocalGateway = HomeManager.hasLocalGateway(getActivity());
        
        addPreferencesFromResource(R.xml.general_preferences);

        Preference temperaturePref = findPreference("temperature_unit");
        temperaturePref.setOnPreferenceChangeListener(this);
        // Unset values fall back to "c" for the temperature unit and "60" for the background
        // delay, so both summaries are filled before the user changes anything.
        String value = temperaturePref.getSharedPreferences().getString("temperature_unit", "c");
        setTemperatureUnitSummary(temperaturePref, value);

        ListPreference connectionBackgroundDelayPref = (ListPreference) findPreference("connection_background_delay");
        connectionBackgroundDelayPref.setOnPreferenceChangeListener(this);
        String backgroundDelay = connectionBackgroundDelayPref.getSharedPreferences().getString("connection_background_delay", "60");
        setConnectionBackgroundDelaySummary(connectionBackgroundDelayPref, backgroundDelay);
        
        if (HomeManager.hasLocalGateway(getActivity())) {
        	
            PreferenceCategory connectionCategoryPref = (PreferenceCategory) findPreference("connection_category");
            // With a local gateway, the whole connection category is dropped from the screen.
            getPreferenceScreen().removePreference(connectionCategoryPref);
        }
        
        Preference myPref = findPreference("notification_default_google_drive_account");
        myPref.setIcon(R.drawable.googledrive_48x48);
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 
                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     if (mHasLocalGateway) {
                         final Intent intent = new Intent();
                         // Starts the gateway app's activity by explicit package and class name.
                         // This is only attempted when a local gateway was detected.
                         intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.googledrive.GoogleDriveActivity");
                         startActivity(intent);
                     } else {
                         UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), R.string.google_drive_is_only_available_on_gateway);
                     }
                     
                         // Returning true marks the click as handled.
                         return true;
                     }
        });
        
        Preference collectUsageStatistics = findPreference("collect_usage_logs");
        collectUsageStatistics.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only "c" and "f" are accepted as temperature units; anything else throws
        // IllegalArgumentException instead of being saved. For every key, returning true at the
        // end lets the framework store the new value.
        if ("temperature_unit".equals(preference.getKey())) {
            if (newValue.equals("c")) {
                setTemperatureUnitSummary(preference, (String) newValue);
            } else if (newValue.equals("f")) {
                setTemperatureUnitSummary(preference, (String) newValue);
            } else {
                throw new IllegalArgumentException("Invalid temerature unit value: " + newValue);
            }
        } else if ("connection_background_delay".equals(preference.getKey())) {
            setConnectionBackgroundDelaySummary((ListPreference) preference, (String) newValue);
        } else if ("collect_usage_logs".equals(preference.getKey())) {
            boolean checked = (Boolean) newValue;
            // The checkbox means collect, so the opt-out flag is its inverse: checked passes
            // false.
            HAGoogleAnalytics.setAppOptOut(getActivity(), !checked);
        }
        return true;
    }
    
    private void setTemperatureUnitSummary(Preference preference, String value) {
        if (value.equals("c")) {
            preference.setSummary(getString(R.string.temperature_unit_celsius));
        } else if (value.equals("f")) {
            preference.setSummary(getString(R.string.temperature_unit_fahrenheit));
        } else {
            throw new IllegalArgumentException("Invalid temerature unit value: " + value);
        }
    }

    private void setConnectionBackgroundDelaySummary(ListPreference preference, String valueStr) {
        String connectionBackgroundDelaySummary;
        // parseInt throws NumberFormatException for a non-numeric value, and a negative delay
        // gives an empty summary. Otherwise the summary is the entry whose value equals the delay,
        // taking the last match and falling back to index 0. For example, "60" against entry
        // values 30, 60 and 120 picks entries[1], while an unlisted 45 shows entries[0].
        int value = Integer.parseInt(valueStr);

        if (value < 0) {
            connectionBackgroundDelaySummary = "";
        } else {
            CharSequence[] entries = preference.getEntries();
            CharSequence[] entryValues = preference.getEntryValues();
            int index = 0;
            for (int i = 0; i < entryValues.length; i++) {
                int timeout = Integer.parseInt(entryValues[i].toString());
                if (value == timeout) {
                    index = i;
                }
            }
            connectionBackgroundDelaySummary = (String) entries[index];
        }
        preference.setSummary(connectionBackgroundDelaySummary);
    }
}
