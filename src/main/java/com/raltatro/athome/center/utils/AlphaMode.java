package com.raltatro.athome.center.utils;

import android.content.Context;

/**
 * Static feature switches. Methods that return isAlphaModeOn() follow a flag saved in shared
 * preferences; the others return a fixed value.
 */
public final class AlphaMode {
    private static final String PREF_FILE = "alpha_mode";
    private static final String PREF_ALPHA_MODE_ENABLED = "alpha_mode_enabled";

    /**
     * Stays false until readAlphaMode or setAlphaMode runs, so checks made earlier see alpha mode
     * off even if it was saved as on.
     */
    private static boolean sIsAlphaMode = false;

    public static boolean isAlphaModeOn() {
        return sIsAlphaMode;
    }

    public static void readAlphaMode(Context context) {
        // A missing preference reads as false.
        sIsAlphaMode = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(PREF_ALPHA_MODE_ENABLED, false);
    }

    public static void setAlphaMode(Context context, boolean alphaMode) {
        // The in-memory flag changes before saving, so callers see the new value at once; apply()
        // writes the preference asynchronously.
        sIsAlphaMode = alphaMode;
        saveAlphaMode(context);
    }

    private static void saveAlphaMode(Context context) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_ALPHA_MODE_ENABLED, sIsAlphaMode).apply();
    }

    /**
     * Enable/disable the 433MHz modules
     */
    public static boolean is433MHzEnabled() {
        return true;
    }

    /**
     * Enable/disable the blyss emitter
     */
    public static boolean is433MHzBlyssEmitterEnabled() {
        return isAlphaModeOn();
    }

    /**
     * Enable/disable the 433MHz RFY support
     */
    public static boolean isRfyEnabled() {
        return true;
    }

    /**
     * Enable/disable the notification fragment
     */
    public static boolean isNotificationFragmentEnabled() {
        return true;
    }
    /**
     * Enable/disable the audio player
     */
    public static boolean isAudioPlayerEnabled() {
        return isAlphaModeOn();
    }

    /**
     * Enable/disable the manual trigger
     */
    public static boolean isManualTriggerEnabled() {
        return true;
    }

    /**
     * Enable/disable the rule ui elements
     */
    public static boolean isRuleUiElementEnabled() {
        return true;
    }

    /**
     * Enable/disable graph check min width feature
     */
    public static boolean isDetectGraphMinWidthEnabled() {
        return true;
    }

    /**
     * Enable/disable remote bluetooth toggle feature
     */
    public static boolean isRemoteBluetoothToggleEnabled() {
        return true;
    }

    /**
     * Enable/disable generate logs UI
     */
    public static boolean isGenerateLogsEnabled() {
        return true;
    }

    /**
     * Enable/disable matching update order
     */
    public static boolean isMatchUpdateOrderEnabled() {
        return true;
    }

    /**
     * Update accessories in wizard
     */
    public static boolean isUpdateAccessoryInWizard() {
        return true;
    }

    /**
     * Enable/disable color bulb support
     */
    public static boolean isColorBulbEnabled() {
        return isAlphaModeOn();
    }

    /**
     * Enable/disable foscam camera
     */
    public static boolean isFoscamEnabled() {
        return true;
    }

    /**
     * Enable/disable wifi avatar support
     */
    public static boolean isWifiAvatarEnabled() {
        return true;
    }

    /**
     * Enable/disable gateway hardware notification
     */
    public static boolean isGatewayHardwareNotificationEnabled() {
        return true;
    }
}
