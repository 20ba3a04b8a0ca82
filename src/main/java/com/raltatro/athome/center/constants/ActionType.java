package com.raltatro.athome.center.constants;

public enum ActionType {
    SWITCH,
    SIREN,
    TAKE_PICTURE,
    TAKE_VIDEO,
    NOTIFY_MAIL,
    NOTIFY_CLOUD_MESSAGING,
    RF433_REPLAY,
    TASKER_RUN_TASK,
    ENABLE_RULE,
    PLAY_SOUND,
    DIMMER,
    RGBCOLOR,
    RFY;
    
    /**
     * @return true if actions of this type can be used with an on/off manual trigger
     */
    public static boolean isVisibleToOnOffManualTrigger(final ActionType type) {
        // Any type not listed here, including types added later, returns false.
        switch (type) {
            case SWITCH:
            case RF433_REPLAY:
            case RFY:
            case ENABLE_RULE:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * @return true if rule elements of this type can be used with an on/off manual trigger
     */
    public static boolean isVisibleToOnOffManualTrigger(final RuleElementType type) {
        // Keep this list matching the ActionType overload: the same kinds with the ACTION_ prefix.
        switch (type) {
            case ACTION_SWITCH:
            case ACTION_RF433_REPLAY:
            case ACTION_RFY:
            case ACTION_ENABLE_RULE:
                return true;
            default:
                return false;
        }
    }
}
