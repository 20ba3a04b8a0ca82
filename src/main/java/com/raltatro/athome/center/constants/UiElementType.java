/*
 * Names each UI element kind with the string sent or stored for it, and groups the kinds into
 * multi, combinable single and rule sets. Static helpers test membership by constant or by string,
 * convert between a single kind and its multi form, and choose the element kinds for a peripheral
 * type or for a rule. The string lists repeat the sets through type(), so the constant and string
 * checks agree only while both are kept in step.
 */
package com.raltatro.athome.center.constants;

import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.TriggerManual;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum UiElementType {
    DEFAULT("default"),
    SWITCH("switch"),
    MULTI_SWITCH("multi-switch"),
    POWER("power"),
    CAMERA("camera"),
    DOOR("door"),
    MULTI_DOOR("multi-door"),
    PRESENCE("presence"),
    MULTI_PRESENCE("multi-presence"),
    WEATHER("weather"),
    MULTI_WEATHER("multi-weather"),
    SIREN("siren"),
    MOTION("motion"),
    RULE_ACTION_TAP("rule-action-tap"),
    RULE_ACTION_SWITCH("rule-action-switch"),
    RULE_SWITCH("rule-switch"),
    RF433_PLUG("rf433-plug"),
    RF433_SHUTTER("rf433-shutter"),
    RFY_PLUG("rfy-plug"),
    RFY_SHUTTER("rfy-shutter"),
    BULB("bulb"),
    COLOR_BULB("color-bulb");
    ;

    /**
     * If one of this UiElement is multivalued by a Device , the multi version of this type must be used
     */
    public final static EnumSet<UiElementType> SET_MULTI_UI_ELEMENT = EnumSet.of(MULTI_SWITCH, MULTI_DOOR, MULTI_PRESENCE, MULTI_WEATHER);

    /**
     * Like {@link #SET_MULTI_UI_ELEMENT} but with name (String)
     */
    public final static List<String> LIST_MULTI_UI_NAME = Lists.newArrayList(MULTI_SWITCH.type(), MULTI_DOOR.type(), MULTI_PRESENCE.type(), MULTI_WEATHER.type());


    /**
     * If there is only one Device with this UiElement, simple version of this type must be used
     */
    public final static EnumSet<UiElementType> SET_COMBINABLE_SINGLE_UI_ELEMENT = EnumSet.of(SWITCH, DOOR, PRESENCE, WEATHER);

    /**
     * Like {@link #SET_COMBINABLE_SINGLE_UI_ELEMENT} but with name (String)
     */
    public final static List<String> LIST_COMBINABLE_SINGLE_UI_NAME = Lists.newArrayList(SWITCH.type(), DOOR.type(), PRESENCE.type(), WEATHER.type());

    /**
     * This set contains all Rule UiElement
     */
    public final static EnumSet<UiElementType> SET_RULE_UI_ELEMENT = EnumSet.of(RULE_ACTION_TAP, RULE_ACTION_SWITCH, RULE_SWITCH);

    /**
     * Lower-case hyphenated string such as "multi-switch"; it differs from name(), which is
     * "MULTI_SWITCH".
     */
    private final String mType;

    UiElementType(String type) {
        mType = type;
    }

    public String type() {
        return mType;
    }

    public static boolean isMultiUiElement(UiElementType type) {
        return SET_MULTI_UI_ELEMENT.contains(type);
    }

    /**
     * Matches the hyphenated type string, so "multi-door" returns true and the enum name
     * "MULTI_DOOR" returns false.
     */
    public static boolean isMultiUiElement(String type) {
        return LIST_MULTI_UI_NAME.contains(type);
    }

    public static boolean isCombinableSingleUiElement(UiElementType type) {
        return SET_COMBINABLE_SINGLE_UI_ELEMENT.contains(type);
    }

    /**
     * Same string rule as the multi check: "weather" matches, "WEATHER" does not.
     */
    public static boolean isCombinableSingleUiElement(String type) {
        return LIST_COMBINABLE_SINGLE_UI_NAME.contains(type);
    }

    /**
     * Maps a combinable single kind to its multi form and keeps a multi kind as is, for example
     * SWITCH gives MULTI_SWITCH and MULTI_DOOR stays MULTI_DOOR. Every other kind, such as CAMERA,
     * gives DEFAULT, so a kind with no multi version comes back as DEFAULT. A null argument throws
     * NullPointerException at the switch.
     */
    public static UiElementType getMultiUiElementType(UiElementType type) {
        switch (type) {
            case MULTI_SWITCH:
            case MULTI_DOOR:
            case MULTI_PRESENCE:
            case MULTI_WEATHER:
                break;
            case SWITCH:
                type = MULTI_SWITCH;
                break;
            case DOOR:
                type = MULTI_DOOR;
                break;
            case PRESENCE:
                type = MULTI_PRESENCE;
                break;
            case WEATHER:
                type = MULTI_WEATHER;
                break;
            case CAMERA:
            case POWER:
            case SIREN:
            case MOTION:
            case RULE_ACTION_TAP:
            case RULE_ACTION_SWITCH:
            case RULE_SWITCH:
            case RF433_PLUG:
            case RF433_SHUTTER:
            case RFY_PLUG:
            case RFY_SHUTTER:
            case BULB:
            case COLOR_BULB:
            case DEFAULT:
                type = DEFAULT;
                break;
            // Reached only by constants that have no case above; they also become DEFAULT.
            default:
               type = DEFAULT;
        }
        return type;
    }

    /**
     * Inverse of getMultiUiElementType for the four multi kinds, so MULTI_WEATHER gives WEATHER;
     * every other listed kind comes back unchanged, and CAMERA stays CAMERA rather than becoming
     * DEFAULT.
     */
    public static UiElementType getSingleUiElementType(UiElementType type) {
        switch (type) {
            case MULTI_SWITCH:
                type = SWITCH;
                break;
            case MULTI_DOOR:
                type = DOOR;
                break;
            case MULTI_PRESENCE:
                type = PRESENCE;
                break;
            case MULTI_WEATHER:
                type = WEATHER;
                break;
            case SWITCH:
            case DOOR:
            case PRESENCE:
            case WEATHER:
            case CAMERA:
            case POWER:
            case SIREN:
            case MOTION:
            case RULE_ACTION_TAP:
            case RULE_ACTION_SWITCH:
            case RULE_SWITCH:
            case RF433_PLUG:
            case RF433_SHUTTER:
            case RFY_PLUG:
            case RFY_SHUTTER:
            case BULB:
            case COLOR_BULB:
            case DEFAULT:
                break;
            // Only constants without a case land here and are turned into DEFAULT.
            default:
                type = DEFAULT;
        }
        return type;
    }

    /**
     * Returns zero, one or two kinds for the peripheral's type; a type with no case below gives an
     * empty list rather than DEFAULT.
     */
    public static List<UiElementType> getUiElementTypeForPeripheral(IPeripheral peripheral){
        // Capacity 2 matches the largest result, from MOTION_TAG or SWITCH_TAG.
        List<UiElementType> result = new ArrayList<>(2);
        switch(peripheral.getType()) {

            case WEATHER_TAG:
            case RF433_WEATHER:
                result.add(UiElementType.WEATHER);
                break;

            // One motion tag yields two elements, a door element first and a motion element
            // second.
            case MOTION_TAG:
                result.add(UiElementType.DOOR);
                result.add(UiElementType.MOTION);
                break;

            case CAMERA_BALL:
            case LOCAL_CAMERA:
                result.add(UiElementType.CAMERA);
                break;

            // A switch tag yields a switch element followed by a power element.
            case SWITCH_TAG:
                result.add(UiElementType.SWITCH);
                result.add(UiElementType.POWER);
                break;

            case PRESENCE_BALL:
            case RF433_PIR:
                result.add(UiElementType.PRESENCE);
                break;

            case SIREN_TAG:
                result.add(UiElementType.SIREN);
                break;

            case LOCAL_WEATHER:
                result.add(UiElementType.WEATHER);
                break;
            case RF433_PLUG:
                result.add(UiElementType.RF433_PLUG);
                break;
            case RF433_SHUTTER:
                result.add(UiElementType.RF433_SHUTTER);
                break;
            case RFY_PLUG:
                result.add(UiElementType.RFY_PLUG);
                break;
            case RFY_SHUTTER:
                result.add(UiElementType.RFY_SHUTTER);
                break;
            case BULB:
                result.add(UiElementType.BULB);
                break;
            case COLOR_BULB:
                result.add(UiElementType.COLOR_BULB);
                break;
            // Being the last case, it needs no break.
            case FOSCAM_CAM:
                result.add(UiElementType.CAMERA);
        }
        return result;
    }

    /**
     * Picks a rule element kind: a manually triggerable rule in single-tap mode gives
     * RULE_ACTION_TAP, any other manual mode gives RULE_ACTION_SWITCH, and a rule without a manual
     * trigger gives RULE_SWITCH.
     */
    public static UiElementType getUiElementTypeForRule(IRule rule) {
        // rule cannot be null
        if (rule == null) {
            throw new NullPointerException();
        }
        return rule.isManualTriggerable() ? ((rule.getManualTriggerMode() == TriggerManual.MODE_SINGLE_TAP) ? UiElementType.RULE_ACTION_TAP : UiElementType.RULE_ACTION_SWITCH) : UiElementType.RULE_SWITCH;
    }


    /**
     * True for every kind outside the three rule kinds, DEFAULT included; a null argument also
     * gives true because EnumSet.contains(null) is false.
     */
    public static boolean isPeripheralUiElement(UiElementType type) {
        return !SET_RULE_UI_ELEMENT.contains(type);
    }

    public static boolean isRuleUiElement(UiElementType type) {
        return SET_RULE_UI_ELEMENT.contains(type);
    }
}
