/*
 * Translates between rule elements and their Android configuration dialogs, in both directions.
 * getConfigurationDialog picks a DialogFragment subclass from the element's type. It packs the
 * element id into the fragment's argument Bundle, plus the element's current values when an
 * existing one is edited. configureRuleElement reads the dialog's result Intent back with the same
 * string keys and calls the element's configure method. The two methods share only key names and
 * value conventions (inverted booleans, thousand-unit scaling, integer codes), so an encoding
 * change on one side must be matched on the other and in the dialog classes.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.LevelCondition;
import com.raltatro.athome.center.constants.SoundRepeatMode;
import com.raltatro.athome.center.constants.TwoStateAction;
import com.raltatro.athome.center.model.IActionCloudMessaging;
import com.raltatro.athome.center.model.IActionMail;
import com.raltatro.athome.center.model.IActionRf433Replay;
import com.raltatro.athome.center.model.IActionRfy;
import com.raltatro.athome.center.model.IActionRgbColor;
import com.raltatro.athome.center.model.IActionRuleEnable;
import com.raltatro.athome.center.model.IActionSiren;
import com.raltatro.athome.center.model.IActionSound;
import com.raltatro.athome.center.model.IActionSwitch;
import com.raltatro.athome.center.model.IActionTaskerRunTask;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.ISirenFeature;
import com.raltatro.athome.center.model.ITrigger;
import com.raltatro.athome.center.model.ITriggerAvatarLocation;
import com.raltatro.athome.center.model.ITriggerButton;
import com.raltatro.athome.center.model.ITriggerDateAndTime;
import com.raltatro.athome.center.model.ITriggerHumidity;
import com.raltatro.athome.center.model.ITriggerInterval;
import com.raltatro.athome.center.model.ITriggerMagnetSwitch;
import com.raltatro.athome.center.model.ITriggerManual;
import com.raltatro.athome.center.model.ITriggerMotion;
import com.raltatro.athome.center.model.ITriggerPeripheralStatus;
import com.raltatro.athome.center.model.ITriggerPower;
import com.raltatro.athome.center.model.ITriggerPresence;
import com.raltatro.athome.center.model.ITriggerSunriseSunset;
import com.raltatro.athome.center.model.ITriggerTemperature;
import com.raltatro.athome.center.model.impl.AvatarLocationData;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.Rf433Type;
import com.raltatro.athome.lib.protocol.RfyCmd;
import com.raltatro.athome.lib.protocol.RfyDeviceType;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static helpers and no state of its own; each call works on the arguments it is given
 * plus Preferences and PeripheralManager lookups.
 */
public class ConfigurationDialogFactory {
    /**
     * Argument key for the provider id of the rule element. It is put into the bundle before the
     * type switch, so every dialog built here receives it, even when no initial values are given.
     */
    public static final String TAG_PROVIDER_ID = "provider_id";

    /**
     * Not implemented, always returns null.
     */
    public static ITrigger getNewTriggerById() {
        return null;
    }

    /**
     * @param ruleId        rule id
     * @param RuleElementId provider id of the trigger or action
     * @return The configuration dialog or null if this trigger has no configuration
     */
    public static DialogFragment getConfigurationDialog(Context context, long ruleId, IRuleElement ruleElement, String RuleElementId, IRuleElement initValue, boolean hasManualTrigger) {
        DialogFragment d = null;
        Bundle b = new Bundle();
        b.putString(TAG_PROVIDER_ID, RuleElementId);
        switch (ruleElement.getElementType()) {
            case TRIGGER_TEMPERATURE:
                d = new TemperatureLevelConfigDialog();
                if (initValue != null) {
                    ITriggerTemperature trigger = (ITriggerTemperature) initValue;
                    // The Celsius/Fahrenheit choice is applied here and again in
                    // configureRuleElement, so the dialog works in the user's unit. Math.round
                    // rounds to the nearest degree, e.g. 21.6 becomes 22 and -3.7 becomes -4.
                    b.putInt("value1", Math.round(trigger.getValue1(Preferences.getTemperatureUnit(context))));
                    b.putInt("value2", Math.round(trigger.getValue2(Preferences.getTemperatureUnit(context))));
                    b.putSerializable("condition", trigger.getLevelCondition());
                }
                break;
            case TRIGGER_HUMIDITY:
                d = new HumidityLevelConfigDialog();
                if (initValue != null) {
                    ITriggerHumidity trigger = (ITriggerHumidity) initValue;
                    b.putInt("value1", trigger.getValue1());
                    b.putInt("value2", trigger.getValue2());
                    b.putSerializable("condition", trigger.getLevelCondition());
                }
                break;
            case TRIGGER_MAGNET_SWITCH:
                d = new MagneticSwitchConfigDialog();
                if (initValue != null) {
                    ITriggerMagnetSwitch trigger = (ITriggerMagnetSwitch) initValue;
                    // Magnet switch state is stored inverted: the dialog's state is the negation
                    // of getSourceState, and configureRuleElement negates it again. A source state
                    // of true therefore shows as false and comes back as true.
                    b.putBoolean("state", !trigger.getSourceState());
                }
                break;
            case TRIGGER_POWER:
                d = new PowerLevelConfigDialog();
                if (initValue != null) {
                    ITriggerPower trigger = (ITriggerPower) initValue;
                    // Power is shown in thousands of the stored value. The cast applies before the
                    // integer division, which truncates, so a stored 2500 shows as 2 and, if saved
                    // unchanged, returns as 2000 through the multiplication in
                    // configureRuleElement.
                    b.putInt("value1", (int) trigger.getValue1() / 1000);
                    b.putInt("value2", (int) trigger.getValue2() / 1000);
                    b.putSerializable("condition", trigger.getLevelCondition());
                }
                break;
            case TRIGGER_MOTION:
                d = new MotionSensorConfigDialog();
                if (initValue != null) {
                    ITriggerMotion trigger = (ITriggerMotion) initValue;
                    boolean state = trigger.getSourceState();
                    b.putBoolean("state", state);
                }
                break;
            case TRIGGER_PRESENCE:
                d = new PresenceSensorConfigDialog();
                if (initValue != null) {
                    ITriggerPresence trigger = (ITriggerPresence) initValue;
                    boolean state = trigger.getSourceState();
                    b.putBoolean("state", state);
                }
                break;
            case ACTION_RF433_REPLAY:
                d = new Rf433ConfigDialog();
                // has_manual_trigger is passed to each dialog that offers a switch-back option. It
                // sits outside the initValue check, so new elements get it too.
                b.putBoolean("has_manual_trigger", hasManualTrigger);
                if (initValue != null) {
                    IActionRf433Replay action = (IActionRf433Replay) initValue;
                    Integer actionStart = action.getStart();
                    Integer actionStop = action.getStop();
                    if (actionStart == null)
                        throw new IllegalArgumentException("IActionSwitch with null start action!");
                    // Start code 0 is the dialog's true state, matching configureRuleElement,
                    // which writes 0 for true and 1 for false.
                    b.putBoolean("state", actionStart == 0);
                    // A missing stop code gives switch_back false, mirroring configureRuleElement,
                    // which leaves the stop null when switch-back is off.
                    if (actionStop == null || actionStart == actionStop)
                        b.putBoolean("switch_back", false);
                    else
                        b.putBoolean("switch_back", true);
                }
                // The RF433 device kind comes from the element's peripheral, not from initValue,
                // so it is set for new elements as well. A peripheral of any other type throws,
                // and a null peripheral leaves rf433_type unset.
                IPeripheral peripheral = ruleElement.getPeripheral();
                if (peripheral != null) {
                    switch (peripheral.getType()) {
                        case RF433_PLUG:
                            b.putSerializable("rf433_type", AppProtocol.PbRf433Config.PbRf433Type.PLUG);
                            break;
                        case RF433_SHUTTER:
                            b.putSerializable("rf433_type", AppProtocol.PbRf433Config.PbRf433Type.SHUTTER);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknow rf433 peripheral type");
                    }
                }
                break;
            case ACTION_RFY:
                d = new RfyConfigDialog();
                // Reassigns the peripheral variable declared in the RF433 case, which stays in
                // scope across the whole switch.
                peripheral = ruleElement.getPeripheral();
                b.putBoolean("has_manual_trigger", hasManualTrigger);
                if (initValue != null) {
                    IActionRfy action = (IActionRfy) initValue;
                    Integer actionStart = action.getStart();
                    Integer actionStop = action.getStop();
                    if (actionStart == null)
                        throw new IllegalArgumentException("IActionSwitch with null start action!");
                    if (peripheral != null) {
                        switch (peripheral.getType()) {
                            case RFY_PLUG:
                                // For both RFY kinds, the dialog's true state means a start
                                // command equal to the ordinal of CMD_RFY_ON_UP. With a null
                                // peripheral, the state key is not written at all.
                                b.putBoolean("state", actionStart == RfyCmd.CMD_RFY_ON_UP.ordinal());
                                break;
                            case RFY_SHUTTER:
                                b.putBoolean("state", actionStart == RfyCmd.CMD_RFY_ON_UP.ordinal());
                                break;
                            default:
                                throw new IllegalArgumentException("Unknow rfy peripheral type");
                        }
                    }
                    if (actionStop == null || actionStart == actionStop)
                        b.putBoolean("switch_back", false);
                    else
                        b.putBoolean("switch_back", true);
                }
                // As with RF433, rfy_type comes from the peripheral and is written for new and
                // existing elements alike.
                if (peripheral != null) {
                    switch (peripheral.getType()) {
                        case RFY_PLUG:
                            b.putSerializable("rfy_type", AppProtocol.PbRfyConfig.PbRfyDeviceType.RFY_PLUG);
                            break;
                        case RFY_SHUTTER:
                            b.putSerializable("rfy_type", AppProtocol.PbRfyConfig.PbRfyDeviceType.RFY_SHUTTER);
                            break;
                        default:
                            throw new IllegalArgumentException("Unknow rfy peripheral type");
                    }
                }
                break;
            case ACTION_SIREN:
                d = new SirenConfigDialog();
                b.putBoolean("has_manual_trigger", hasManualTrigger);
                if (initValue != null) {
                    IActionSiren action = (IActionSiren) initValue;
                    TwoStateAction actionStart = action.getStart();
                    TwoStateAction actionStop = action.getStop();
                    if (actionStart == null)
                        throw new IllegalArgumentException("IActionSiren with null start action!");
                    // Siren state is true only for a start of ON; OFF gives false.
                    b.putBoolean("state", actionStart == TwoStateAction.ON ? true : false);

                    // switch_back requires the stop to be the opposite of the start; a null stop,
                    // or a stop equal to the start, gives false. configureRuleElement produces
                    // exactly such opposite pairs when switch-back is chosen.
                    if ((actionStart == TwoStateAction.ON && actionStop == TwoStateAction.OFF) || (actionStart == TwoStateAction.OFF && actionStop == TwoStateAction.ON)) {
                        b.putBoolean("switch_back", true);
                    } else {
                        b.putBoolean("switch_back", false);
                    }
                }
                break;
            case ACTION_SWITCH:
                d = new SwitchTagConfigDialog();
                b.putBoolean("has_manual_trigger", hasManualTrigger);
                if (initValue != null) {
                    IActionSwitch action = (IActionSwitch) initValue;
                    TwoStateAction actionStart = action.getStart();
                    TwoStateAction actionStop = action.getStop();
                    if (actionStart == null)
                        throw new IllegalArgumentException("IActionSwitch with null start action!");
                    // The switch action uses the same ON/OFF start and opposite-stop encoding as
                    // the siren case.
                    b.putBoolean("state", actionStart == TwoStateAction.ON ? true : false);

                    if ((actionStart == TwoStateAction.ON && actionStop == TwoStateAction.OFF) || (actionStart == TwoStateAction.OFF && actionStop == TwoStateAction.ON)) {
                        b.putBoolean("switch_back", true);
                    } else {
                        b.putBoolean("switch_back", false);
                    }
                }
                break;
            case ACTION_RGBCOLOR:
                d = new RGBConfigDialog();
                if (initValue != null) {
                    IActionRgbColor action = (IActionRgbColor) initValue;
                    b.putBoolean("state", action.getState());

                    // Hue, saturation and brightness are written only when the action has them, so
                    // the dialog sees missing keys rather than placeholder values.
                    // configureRuleElement reads any missing one back as -1.
                    if (action.hasHue()) {
                        b.putFloat("tag_hue_state", action.getHue());
                    }
                    if (action.hasSaturation()) {
                        b.putFloat("tag_saturation_state", action.getSaturation());
                    }
                    if (action.hasBrightness()) {
                        b.putFloat("tag_brightness_state", action.getBrightness());
                    }
                } else {
                    // New RGB actions get the use_init_values flag instead of any colour keys.
                    b.putBoolean("use_init_values", true);
                }
                break;
            case TRIGGER_PERIPHERAL_STATUS:
                d = new DisconnectConfigDialog();
                if (initValue != null) {
                    ITriggerPeripheralStatus trigger = (ITriggerPeripheralStatus) initValue;
                    AppProtocol.PbPeripheral.PbPeripheralStatus status = trigger.getSourceStatus();
                    // Peripheral status state is true only for OFFLINE; any other status maps to
                    // false, which configureRuleElement turns into ONLINE. The watched
                    // peripheral's uid goes under selected, while the result is read back under
                    // uid.
                    b.putBoolean("state", status == AppProtocol.PbPeripheral.PbPeripheralStatus.OFFLINE);
                    b.putString("selected", trigger.getPeripheralUid());
                }
                break;
            case TRIGGER_SUNRISE_SUNSET:
                d = new SunriseOrSunsetConfigDialog();
                if (initValue != null) {
                    ITriggerSunriseSunset trigger = (ITriggerSunriseSunset) initValue;
                    // Sunrise/sunset is inverted like the magnet switch: state is the negation of
                    // getIsRiseOrSet, and the result side negates it back.
                    b.putBoolean("state", !trigger.getIsRiseOrSet());
                }
                break;
            // Modifier types throw IllegalArgumentException instead of returning null, so callers
            // must not pass them here.
            case MODIFIER_DURATION:
            case MODIFIER_TIME_RANGE:
            case MODIFIER_WEEK_DAY:
                throw new IllegalArgumentException("No configuration dialog for MODIFIERS!");
            case TRIGGER_DATE:
                d = new DateAndTimeConfigDialog();
                if (initValue != null) {
                    // Date and interval triggers pass a single long in milliseconds each way; a
                    // missing result reads back as 0.
                    b.putLong("timeInMs", ((ITriggerDateAndTime) initValue).getTimeMilliseconds());
                }
                break;
            case TRIGGER_INTERVAL:
                d = new RepeatConfigDialog();
                if (initValue != null) {
                    b.putLong("periodInMs", ((ITriggerInterval) initValue).getIntervalInMs());
                }
                break;
            case ACTION_PLAY_SOUND:
                d = new SoundConfigDialog();
                if (initValue != null) {
                    IActionSound action = (IActionSound) initValue;

                    Uri ringtone = action.getRingtoneUri();
                    SoundRepeatMode repeatMode = action.getRepeatMode();
                    String ringtoneName = action.getRingtoneName();
                    // Repeat mode travels as its enum ordinal and is turned back through
                    // SoundRepeatMode.values() in configureRuleElement, so reordering that enum
                    // changes which mode an ordinal denotes. getRepeatMode must return non-null
                    // here.
                    b.putInt("repeat_mode", repeatMode.ordinal());
                    b.putParcelable("ringtone", ringtone);
                    b.putString("name", ringtoneName);
                }

                break;
            case ACTION_NOTIFY_CLOUD_MESSAGING:
                d = new MessagingComposerDialog();
                if (initValue != null) {
                    IActionCloudMessaging action = (IActionCloudMessaging) initValue;

                    b.putString("message", action.getMessage());
                    b.putInt("color", action.getColor());
                }
                break;
            case ACTION_NOTIFY_MAIL:
                d = new MailComposerDialog();
                if (initValue != null) {
                    // Recipients are packed into one comma-separated string; for example, two
                    // entries a and b become "a,b". The account is passed by id, so getAccount
                    // must be non-null.
                    b.putString("recipients", Joiner.on(",").join(((IActionMail) initValue).getRecipients()));
                    b.putString("subject", ((IActionMail) initValue).getSubject());
                    b.putString("message", ((IActionMail) initValue).getMessage());
                    b.putBoolean("attachments", ((IActionMail) initValue).getAttachments());
                    b.putString("account_id", ((IActionMail) initValue).getAccount().getId());
                }
                break;
            case TRIGGER_MANUAL:
                d = new ManualTriggerConfigDialog();
                if (initValue != null) {
                    // Manual trigger mode 0 is the dialog's true state; configureRuleElement maps
                    // true to 0 and false to 1.
                    b.putBoolean("state", ((ITriggerManual) initValue).getMode() == 0);
                }
                break;
            case ACTION_TASKER_RUN_TASK:
                d = new TaskerRunTaskConfigDialog();
                if (initValue != null) {
                    b.putString("task_name", ((IActionTaskerRunTask) initValue).getTaskName());
                }
                break;
            case ACTION_ENABLE_RULE:
                d = new RuleEnableConfigDialog();
                b.putBoolean("has_manual_trigger", hasManualTrigger);
                if (initValue != null) {
                    IActionRuleEnable action = (IActionRuleEnable) initValue;
                    b.putLong("selected", action.getRuleId());
                    // own_id gives the dialog the id of the rule being edited, next to the
                    // selected target rule id; both are written only for an existing action.
                    b.putLong("own_id", ruleId);

                    Boolean enableOnStart = action.getEnableOnStart();
                    // A null enableOnStart shows as state true.
                    b.putBoolean("state", enableOnStart == null ? true : enableOnStart);
                    Boolean disableOnStop = action.getDisableOnStop();

                    // switch_back is true only when both flags are non-null and equal, the pair
                    // configureRuleElement writes when switch-back is on. A null on either side
                    // gives false.
                    if (enableOnStart == null || disableOnStop == null || enableOnStart != disableOnStop)
                        b.putBoolean("switch_back", false);
                    else
                        b.putBoolean("switch_back", true);
                }
                break;
            case TRIGGER_AVATAR_LOCATION:
                d = new AvatarTriggerConfigDialog();
                if (initValue != null) {
                    ITriggerAvatarLocation trigger = (ITriggerAvatarLocation) initValue;
                    b.putString("USER", trigger.getUser());

                    // Location statuses are encoded as the integers 0 to 3 (home, close, away,
                    // unknown), the same codes the decoding in configureRuleElement expects. List
                    // order is kept.
                    ArrayList<Integer> location = new ArrayList<>();
                    for (AvatarLocationData.AvatarLocationStatus als : trigger.getLocations()) {
                        switch (als) {
                            case LOCATION_HOME:
                                location.add(0);
                                break;
                            case LOCATION_CLOSE:
                                location.add(1);
                                break;
                            case LOCATION_AWAY:
                                location.add(2);
                                break;
                            case LOCATION_UNKNOWN:
                                location.add(3);
                                break;
                        }
                    }
                    b.putIntegerArrayList("LOCATION", location);
                }
                break;
            // Both battery trigger types throw IllegalArgumentException, so no dialog is returned
            // for them.
            case TRIGGER_BATTERYV2:
            case TRIGGER_BATTERY:
                d = new BatteryLevelConfigDialog();
                throw new IllegalArgumentException("TRIGGER_BATTERY is not handled yet");
            case TRIGGER_BUTTON:
                d = new ButtonTriggerConfigDialog();
                if (initValue != null) {
                    ITriggerButton trigger = (ITriggerButton) initValue;
                    // Button number, state and channel are copied unchanged; on the way back their
                    // defaults are 0, true and 0.
                    b.putInt("button_number", trigger.getButtonNumber());
                    b.putBoolean("button_state", trigger.getState());
                    b.putInt("channel", trigger.getChannel());
                }
                break;
        }
        // Arguments are attached only when a dialog was chosen; for a type with no case, the
        // bundle is dropped and null is returned.
        if (d != null) {
            d.setArguments(b);
        }
        return d;
    }

    /**
     * Finishes configuring ruleElement and sets its value according to the configuration data
     *
     * @param ruleElement the Trigger, ActionResult or modifier to configure
     * @param data        the result of the configuration dialog
     */
    public static void configureRuleElement(Context context, IRuleElement ruleElement, Intent data) {
        // Each case reads the result Intent with the keys getConfigurationDialog used, casts
        // ruleElement to the interface for its type and calls configure; a wrong interface throws
        // ClassCastException. Missing extras fall back to the defaults given in each get call.
        // data must be non-null for every type except the avatar trigger, which checks it.
        switch (ruleElement.getElementType()) {
            case TRIGGER_TEMPERATURE:
                // Missing values default to 0, and a missing condition to null, which is passed on
                // to configure as is.
                int value1 = data.getIntExtra("value1", 0);
                int value2 = data.getIntExtra("value2", 0);
                LevelCondition condition = (LevelCondition) data.getSerializableExtra("condition");
                ITriggerTemperature trigger = (ITriggerTemperature) (ruleElement);
                trigger.configure(condition, Preferences.getTemperatureUnit(context), value1, value2);
                break;
            case TRIGGER_HUMIDITY:
                value1 = data.getIntExtra("value1", 0);
                value2 = data.getIntExtra("value2", 0);
                condition = (LevelCondition) data.getSerializableExtra("condition");
                ITriggerHumidity trig = (ITriggerHumidity) (ruleElement);
                trig.configure(condition, value1, value2);
                break;
            case TRIGGER_PERIPHERAL_STATUS:
                String uid = data.getStringExtra("uid");
                String name = data.getStringExtra("name");
                // A missing state defaults to true, which maps to OFFLINE. The peripheral's uid
                // and name come from the result extras.
                boolean state = data.getBooleanExtra("state", true);
                ITriggerPeripheralStatus trigPeriph = (ITriggerPeripheralStatus) (ruleElement);
                trigPeriph.configure(uid, name, state ? AppProtocol.PbPeripheral.PbPeripheralStatus.OFFLINE : AppProtocol.PbPeripheral.PbPeripheralStatus.ONLINE);
                break;
            case TRIGGER_SUNRISE_SUNSET:
                // Negated back, so a missing state (default true) yields isRiseOrSet false.
                boolean isRiseOrSet = !data.getBooleanExtra("state", true);
                ITriggerSunriseSunset trigSun = (ITriggerSunriseSunset) (ruleElement);
                trigSun.configure(isRiseOrSet);
                break;
            case TRIGGER_MAGNET_SWITCH:
                // Negated before configure to undo the inversion applied when the dialog was
                // filled; a missing state leads to configure(true).
                state = data.getBooleanExtra("state", false);
                ITriggerMagnetSwitch trigMag = (ITriggerMagnetSwitch) (ruleElement);
                trigMag.configure(!state);
                break;
            case TRIGGER_POWER:
                value1 = data.getIntExtra("value1", 0);
                value2 = data.getIntExtra("value2", 0);
                condition = (LevelCondition) data.getSerializableExtra("condition");
                ITriggerPower trigPower = (ITriggerPower) (ruleElement);
                // Multiplying by the long literal 1000l widens to long before the product, so a
                // dialog value of 3 becomes 3000 and large inputs do not overflow int.
                trigPower.configure(condition, value1 * 1000l, value2 * 1000l);
                break;
            case TRIGGER_MOTION:
                state = data.getBooleanExtra("state", false);
                ITriggerMotion trigMotion = (ITriggerMotion) (ruleElement);
                trigMotion.configure(state);
                break;
            case TRIGGER_PRESENCE:
                state = data.getBooleanExtra("state", false);
                ITriggerPresence trigPresence = (ITriggerPresence) (ruleElement);
                trigPresence.configure(state);
                break;
            case ACTION_RFY:
                state = data.getBooleanExtra("state", false);
                boolean switchBack = data.getBooleanExtra("switch_back", false);
                IActionRfy actionRfy = (IActionRfy) (ruleElement);
                // Configuring an RFY action requires a peripheral. On (plug) and open (shutter) are
                // CMD_RFY_ON_UP, as the dialog is filled above.
                switch (ruleElement.getPeripheral().getType()) {
                    case RFY_PLUG: {
                        // State true starts with CMD_RFY_ON_UP and false with CMD_RFY_OFF_DOWN.
                        // With switch-back, the stop is the other command (true gives start ON_UP,
                        // stop OFF_DOWN); without it, the stop stays null.
                        Integer actionStart = state ? RfyCmd.CMD_RFY_ON_UP.ordinal() : RfyCmd.CMD_RFY_OFF_DOWN.ordinal();
                        Integer actionStop = null; // no switch back
                        if (switchBack)
                            actionStop = state ? RfyCmd.CMD_RFY_OFF_DOWN.ordinal() : RfyCmd.CMD_RFY_ON_UP.ordinal();
                        actionRfy.configure(RfyDeviceType.RFY_PLUG, actionStart, actionStop);
                        return;
                    }
                    case RFY_SHUTTER: {
                        // Same encoding as the plug case; only the device type passed to configure
                        // differs.
                        Integer actionStart = state ? RfyCmd.CMD_RFY_ON_UP.ordinal() : RfyCmd.CMD_RFY_OFF_DOWN.ordinal();
                        Integer actionStop = null; // no switch back
                        if (switchBack)
                            actionStop = state ? RfyCmd.CMD_RFY_OFF_DOWN.ordinal() : RfyCmd.CMD_RFY_ON_UP.ordinal();
                        actionRfy.configure(RfyDeviceType.RFY_SHUTTER, actionStart, actionStop);
                        return;
                    }
                    default:
                        throw new IllegalArgumentException("Unknown rfy peripheral type");
                }
            case ACTION_RF433_REPLAY:
                state = data.getBooleanExtra("state", false);
                switchBack = data.getBooleanExtra("switch_back", false);
                IActionRf433Replay actionRf433 = (IActionRf433Replay) (ruleElement);
                // State true starts with code 0 and false with 1. With switch-back, the stop is
                // the other code (true gives 0 then 1), so getConfigurationDialog can read the
                // state back as start equal to 0.
                Integer actionStart = state ? 0 : 1;
                Integer actionStop = null;
                if (switchBack) actionStop = state ? 1 : 0;
                // The device kind passed to configure follows the peripheral type; the peripheral
                // must be non-null, and any other type throws.
                switch (ruleElement.getPeripheral().getType()) {
                    case RF433_PLUG:
                        actionRf433.configure(Rf433Type.PLUG, actionStart, actionStop);
                        return;
                    case RF433_SHUTTER:
                        actionRf433.configure(Rf433Type.SHUTTER, actionStart, actionStop);
                        return;
                    default:
                        throw new IllegalArgumentException("Unknown rf433 peripheral type");
                }
            case ACTION_SIREN:
                state = data.getBooleanExtra("state", false);
                switchBack = data.getBooleanExtra("switch_back", false);
                // Same start/stop scheme as the switch action: state picks ON or OFF, switch-back
                // adds the opposite as the stop, and otherwise the stop stays null.
                TwoStateAction twoStateAction2Start, twoStateAction2Stop = null;
                twoStateAction2Start = state ? TwoStateAction.ON : TwoStateAction.OFF;
                if (switchBack)
                    twoStateAction2Stop = state ? TwoStateAction.OFF : TwoStateAction.ON;
                IActionSiren actionSiren = (IActionSiren) (ruleElement);
                // The remaining siren parameters are fixed at 0, with the mode from
                // MAPPING.getByValue(null), so this dialog sets only start and stop.
                actionSiren.configure(twoStateAction2Start, twoStateAction2Stop, 0L, 0L, ISirenFeature.SirenMode.MAPPING.getByValue(null), 0L);
                break;
            case ACTION_SWITCH:
                state = data.getBooleanExtra("state", false);
                switchBack = data.getBooleanExtra("switch_back", false);
                TwoStateAction twoStateActionStart, twoStateActionStop = null;
                twoStateActionStart = state ? TwoStateAction.ON : TwoStateAction.OFF;
                if (switchBack)
                    twoStateActionStop = state ? TwoStateAction.OFF : TwoStateAction.ON;
                IActionSwitch actionSwitch = (IActionSwitch) (ruleElement);
                actionSwitch.configure(twoStateActionStart, twoStateActionStop);
                break;
            case ACTION_RGBCOLOR:
                state = data.getBooleanExtra("state", false);

                // Missing colour components read as -1. Both configure overloads get the same
                // state: the first carries hue and saturation, the second brightness.
                float hue = data.getFloatExtra("tag_hue_state", -1);
                float saturation = data.getFloatExtra("tag_saturation_state", -1);
                float brightness = data.getFloatExtra("tag_brightness_state", -1);


                IActionRgbColor actionColor = (IActionRgbColor) (ruleElement);
                actionColor.configure(state, hue, saturation);
                actionColor.configure(state, brightness);
                break;
            case MODIFIER_DURATION:
            case MODIFIER_TIME_RANGE:
            case MODIFIER_WEEK_DAY:
                throw new IllegalArgumentException("No configuration dialog for MODIFIERs");
            case TRIGGER_DATE:
                long timeInMs = data.getLongExtra("timeInMs", 0);
                ITriggerDateAndTime triggerDate = (ITriggerDateAndTime) (ruleElement);
                triggerDate.configure(timeInMs);
                break;
            case TRIGGER_INTERVAL:
                long periodInMs = data.getLongExtra("periodInMs", 0);
                ITriggerInterval triggerInterval = (ITriggerInterval) (ruleElement);
                triggerInterval.configure(periodInMs);
                break;
            case ACTION_PLAY_SOUND:
                int repeat_mode = data.getIntExtra("repeat_mode", 0);
                Uri ringtone = data.getParcelableExtra("ringtone");
                String ringtoneName = data.getStringExtra("name");
                IActionSound actionSound = (IActionSound) (ruleElement);
                // The ordinal indexes values() directly, so a repeat_mode outside the enum's range
                // throws ArrayIndexOutOfBoundsException; a missing one selects the first mode.
                actionSound.configure(ringtone, SoundRepeatMode.values()[repeat_mode], ringtoneName);
                break;
            case ACTION_NOTIFY_CLOUD_MESSAGING:
                String message = data.getStringExtra("message");
                // Without a color extra, the default is the rule_item_default_color resource, read
                // through the context.
                int color = data.getIntExtra("color", context.getResources().getColor(R.color.rule_item_default_color));
                ((IActionCloudMessaging) ruleElement).configure(message, color);
                break;
            case ACTION_NOTIFY_MAIL:
                String accountId = data.getStringExtra("account_id");
                // Recipients come back as a string array, unlike the comma-joined string the
                // dialog was given, and are wrapped as a fixed-size list by Arrays.asList. The
                // account is looked up by id through the PeripheralManager singleton.
                String[] str_recipients = data.getStringArrayExtra("recipients");

                String subject = data.getStringExtra("subject");
                String mailMessage = data.getStringExtra("message");

                boolean attach_file = data.getBooleanExtra("attachments", false);
                ((IActionMail) ruleElement).configure(PeripheralManager.getInstance().getAccountById(accountId), Arrays.asList(str_recipients), subject, mailMessage, attach_file);
                break;
            case TRIGGER_MANUAL:
                state = data.getBooleanExtra("state", false);
                ITriggerManual trigger_manual = (ITriggerManual) (ruleElement);
                // Inverse of the dialog mapping: true becomes mode 0 and false mode 1.
                trigger_manual.configure(state ? 0 : 1);
                break;
            case ACTION_TASKER_RUN_TASK:
                String taskName = data.getStringExtra("task_name");
                ((IActionTaskerRunTask) ruleElement).configure(taskName);
                break;
            case ACTION_ENABLE_RULE:
                long enable_rule_id = data.getLongExtra("selected", 0);
                boolean enableState = data.getBooleanExtra("state", false);
                switchBack = data.getBooleanExtra("switch_back", false);
                IActionRuleEnable actionRule = (IActionRuleEnable) (ruleElement);
                // With switch-back, the same flag is passed for enable-on-start and
                // disable-on-stop, so true gives (id, true, true). Without it, the stop flag is
                // null, which the dialog side reads as switch_back false. A missing selected id
                // gives 0.
                if (switchBack)
                    actionRule.configure(enable_rule_id, enableState, enableState);
                else
                    actionRule.configure(enable_rule_id, enableState, null);
                break;
            case TRIGGER_AVATAR_LOCATION:
                // Only this case checks data for null; if the user or the location list is
                // missing, the trigger is left unchanged.
                if (data != null && data.getStringExtra("USER") != null && data.getIntegerArrayListExtra("LOCATION") != null) {
                    ITriggerAvatarLocation trig_avatar = (ITriggerAvatarLocation) (ruleElement);

                    ArrayList<AvatarLocationData.AvatarLocationStatus> location = new ArrayList<>();
                    // Codes 0 to 3 decode as in getConfigurationDialog; any other integer is
                    // skipped, since the switch has no default.
                    for (Integer als : data.getIntegerArrayListExtra("LOCATION")) {
                        switch (als) {
                            case 0:
                                location.add(AvatarLocationData.AvatarLocationStatus.LOCATION_HOME);
                                break;
                            case 1:
                                location.add(AvatarLocationData.AvatarLocationStatus.LOCATION_CLOSE);

                                break;
                            case 2:
                                location.add(AvatarLocationData.AvatarLocationStatus.LOCATION_AWAY);

                                break;
                            case 3:
                                location.add(AvatarLocationData.AvatarLocationStatus.LOCATION_UNKNOWN);

                                break;
                        }
                    }
                    trig_avatar.configure(data.getStringExtra("USER"), location);
                }
                break;
            case TRIGGER_BATTERYV2:
            case TRIGGER_BATTERY:
                throw new IllegalArgumentException("TRIGGER_BATTERY not implemented");
            case TRIGGER_BUTTON:
                int button_nb = data.getIntExtra("button_number", 0);
                // button_state defaults to true when missing, while most other booleans in this
                // method default to false.
                boolean button_state = data.getBooleanExtra("button_state", true);
                int button_channel = data.getIntExtra("channel", 0);
                ITriggerButton triggerButton = (ITriggerButton) (ruleElement);
                triggerButton.configure(button_nb, button_state, button_channel);
                break;
            // Any element type without a case is left unchanged.
            default:
                break;
        }
    }
}
