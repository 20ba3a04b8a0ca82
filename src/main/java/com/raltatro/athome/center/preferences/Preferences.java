package com.raltatro.athome.center.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.TemperatureUnit;

import java.util.Locale;

/**
 * Preferences class
 * 
 * This class contains the preference keys and accessor methods for the preferences.
 */
public class Preferences {
	
	// All preferences are stored in the default shared preferences
	
	// Main preferences
	
	public static final String KEY_HELP_OVERLAY_MAIN_ICONS = "help_overlay_main_icons";
	
    public static final String KEY_HELP_OVERLAY_MAIN_SLIDE = "help_overlay_main_slide";

    public static final String KEY_LAST_TIME_EXIT_HISTORY_FRAGMENT = "last_time_exit_history_fragment";

    // Usability preferences
	
    public static final String KEY_TEMPERATURE_UNIT = "temperature_unit";

    public static final String TEMPERATURE_UNIT_CELSIUS = "c";
    public static final String TEMPERATURE_UNIT_FAHRENHEIT = "f";

    /** Connection preferences */
    public static final String KEY_CONNECTION_BACKGROUND_DELAY = "connection_background_delay";
    public static final String KEY_CONNECTION_BACKGROUND_DELAY_DEFAULT = "60";

    // Privacy preferences
    public static final String KEY_COLLECT_USAGE_LOGS = "collect_usage_logs";
    public static final boolean KEY_COLLECT_USAGE_LOGS_DEFAULT = true;

	// Notification preferences
	public static final String KEY_NOTIFICATION_SOUND = "notification_sound";
	public static final String KEY_NOTIFICATION_VIBRATE = "notification_vibrate";
	public static final String KEY_NOTIFICATION_DEFAULT_EMAIL_SUBJECT = "notification_default_email_subject";
	public static final String KEY_NOTIFICATION_GATEWAY_POWER_DETECTION = "notification_gateway_power_detection";
    public static final String KEY_NOTIFICATION_GATEWAY_BATTERY_LOW = "notification_gateway_battery_low";

	/**
	 * Set default preference values
	 * 
	 * Sets the preferences to their default value if they haven't been already
	 * @param context Context
	 */
	public static void setDefaultValues(Context context) {
	    // With readAgain false, the XML defaults are applied only once per resource. Keys that
	    // already have values are not overwritten.
	    PreferenceManager.setDefaultValues(context, R.xml.preferences_main, false);

        PreferenceManager.setDefaultValues(context, R.xml.preferences_notifications, false);
        PreferenceManager.setDefaultValues(context, R.xml.preferences_privacy, false);
        PreferenceManager.setDefaultValues(context, R.xml.preferences_usability, false);
        PreferenceManager.setDefaultValues(context, R.xml.general_preferences, false);

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	    // Temperature unit default on the locale
        String temperatureUnit = prefs.getString(KEY_TEMPERATURE_UNIT, "");
	    // Filled only when no unit is stored. It follows the default locale's country: "US" stores
	    // "f", and any other country, such as "FR", stores "c".
	    if (temperatureUnit.length() < 1) {
		    SharedPreferences.Editor ed = prefs.edit();
		    if (Locale.getDefault().getCountry().equals("US")) {
			    ed.putString(KEY_TEMPERATURE_UNIT, TEMPERATURE_UNIT_FAHRENHEIT);
		    } else {
			    ed.putString(KEY_TEMPERATURE_UNIT, TEMPERATURE_UNIT_CELSIUS);
		    }
		    // apply writes to disk asynchronously. The new value can be read from prefs right
		    // away.
		    ed.apply();
	    }

        // Notification sound default in the system parameter
        if (prefs.getString(KEY_NOTIFICATION_SOUND, "NO_VALUE_SET")=="NO_VALUE_SET") {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(KEY_NOTIFICATION_SOUND, Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            ed.apply();
        }
	}
	
	/**
	 * Get the temperature unit
	 * @param context Context
	 * @return TemperatureUnit
	 */
	public static TemperatureUnit getTemperatureUnit(Context context) {
        // Any stored value other than "f", including a missing key, reads as Celsius.
        String temperatureUnit = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TEMPERATURE_UNIT, TEMPERATURE_UNIT_CELSIUS);
        if (TEMPERATURE_UNIT_FAHRENHEIT.equals(temperatureUnit)) {
            return TemperatureUnit.FAHRENHEIT;
        } else {
            return TemperatureUnit.CELSIUS;
        }
	}

    /**
     * Get connection background activation delay in seconds
     * @param context
     * @return connection background activation delay in second
     */
    public static int getConnectionBackgroundDelayInSeconds(Context context) {
        // The delay is stored as a string. For example, "60" gives 60 seconds. A non-numeric value
        // makes parseInt throw NumberFormatException.
        String delayStr = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CONNECTION_BACKGROUND_DELAY, KEY_CONNECTION_BACKGROUND_DELAY_DEFAULT);
        return Integer.parseInt(delayStr);
    }

    /**
     * Get notification sound preference
     * @param context
     * @return notification sound preference URI
     */
    public static Uri getNotificationSound(Context context) {
        // A missing key yields an empty Uri, not null.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOTIFICATION_SOUND, "");
        return Uri.parse(value);
    }

    /**
     * Get notification vibrate preference
     * @param context
     * @return notification vibrate preference
     */
    public static boolean getNotificationVibrate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_NOTIFICATION_VIBRATE, false);
    }

    /**
     * Get notification default email preference
     * @param context
     * @return notification default email preference
     */
    public static String getNotificationDefaultEmailSubject(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_NOTIFICATION_DEFAULT_EMAIL_SUBJECT, "");
    }

}
