/*
 * Groups rule element types into display categories and maps each category to a name string and a
 * color resource. getCategory switches on the element type and consults the peripheral type for
 * RF433 and RFY actions. RuleElementAdapter passes its result to getColorResId for row
 * backgrounds.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IRuleElement;

public enum RuleElementCategory {
	UNKNOWN,
	SCHEDULE,
	NOTIFICATION,
	DETECTION,
	POWER,
	WEATHER,
	ANDROID,
	RULE;

	/**
	 * Never returns null: each case assigns or throws. Modifiers throw, and element types not
	 * listed become UNKNOWN.
	 */
	public static RuleElementCategory getCategory(IRuleElement element) {
		RuleElementCategory cat = null;
		switch(element.getElementType()) {
			// DETECTION
			case TRIGGER_AVATAR_LOCATION:
			case TRIGGER_MAGNET_SWITCH:
			case TRIGGER_MOTION:
			case TRIGGER_PRESENCE:
			case TRIGGER_PERIPHERAL_STATUS:
			case ACTION_TAKE_PICTURE:
			case ACTION_TAKE_VIDEO:
				// Camera actions share DETECTION with sensor triggers, so they get the same color
				// and name.
				cat = RuleElementCategory.DETECTION;
				break;

			// NOTIFICATION
			case ACTION_NOTIFY_CLOUD_MESSAGING:
			case ACTION_NOTIFY_MAIL:
			case ACTION_SIREN:
			case ACTION_PLAY_SOUND:
				cat = RuleElementCategory.NOTIFICATION;
				break;

			// POWER
            case TRIGGER_BUTTON:
			case TRIGGER_POWER:
			case ACTION_RGBCOLOR:
            case ACTION_DIMMER:
			case ACTION_SWITCH:
				cat = RuleElementCategory.POWER;
				break;

			// WEATHER
			case TRIGGER_HUMIDITY:
			case TRIGGER_TEMPERATURE:
				cat = RuleElementCategory.WEATHER;
				break;

			// SCHEDULE
			case TRIGGER_DATE:
			case TRIGGER_INTERVAL:
			case TRIGGER_SUNRISE_SUNSET:
			case TRIGGER_MANUAL:
				cat = RuleElementCategory.SCHEDULE;
				break;

			// ANDROID
			case ACTION_TASKER_RUN_TASK:
				cat = RuleElementCategory.ANDROID;
				break;

			// RULE
			case ACTION_ENABLE_RULE:
				cat = RuleElementCategory.RULE;
                break;

			case MODIFIER_DURATION:
			case MODIFIER_TIME_RANGE:
			case MODIFIER_WEEK_DAY:
				throw new IllegalArgumentException("Should not get a modifier here!");

			// Plug and shutter peripherals split between POWER and WEATHER, so the element must
			// have a peripheral; other peripheral types throw.
			case ACTION_RF433_REPLAY:
				switch (element.getPeripheral().getType()) {
					case RF433_PLUG:
						cat = POWER;
						break;
					case RF433_SHUTTER:
						cat = WEATHER;
						break;
					default:
						throw new IllegalArgumentException("Unknown rf433 peripheral type");
				}
				break;

			case ACTION_RFY:
				switch (element.getPeripheral().getType()) {
                    case RFY_PLUG:
                        cat = POWER;
                        break;
					case RFY_SHUTTER:
						cat = WEATHER;
						break;
					default:
						throw new IllegalArgumentException("Unknown rfy peripheral type");
				}
				break;

			default:
				cat = RuleElementCategory.UNKNOWN;
				break;
		}

		return cat;
	}

	/**
	 * Returns -1 for UNKNOWN, so callers need a check before resolving the string.
	 */
	public static int getNameResId(RuleElementCategory category) {
		int res = -1;
		switch(category) {
			case ANDROID:
				res = R.string.category_android;
				break;
			case DETECTION:
				res = R.string.category_detection;
				break;
			case NOTIFICATION:
				res = R.string.category_notification;
				break;
			case POWER:
				res = R.string.category_power;
				break;
			case RULE:
				res = R.string.category_rule;
				break;
			case SCHEDULE:
				res = R.string.category_schedule;
				break;
			case WEATHER:
				res = R.string.category_weather;
				break;
			case UNKNOWN:
				break;
		}
		return res;
	}
	/**
	 * Unlike getNameResId, always yields a real color resource: UNKNOWN and anything else fall
	 * back to category_unknown.
	 */
	public static int getColorResId(RuleElementCategory category) {
		int res = -1;
		switch(category) {
			case NOTIFICATION:
				res = R.color.category_notification;
				break;
			case SCHEDULE:
				res = R.color.category_schedule;
				break;
			case DETECTION:
				res = R.color.category_detection;
				break;
			case POWER:
				res = R.color.category_power;
				break;
			case WEATHER:
				res = R.color.category_weather;
				break;
			case ANDROID:
				res = R.color.category_android;
				break;
			case RULE:
				res = R.color.category_rule;
				break;
			case UNKNOWN:
			default:
				res = R.color.category_unknown;
				break;
		}
		return res;
	}
}
