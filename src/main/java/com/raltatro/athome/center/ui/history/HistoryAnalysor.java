/*
 * Turns protocol query replies from the home hub into history rows, one ContentValues per
 * timestamped event, each built through HistoryTable.build with a TYPE_ code that tags the kind of
 * event. analyzeQuery and analyzeResultQuery both walk the peripherals of a PbQuery, then its
 * rules, then its notifications, and hand each data entry to the private helper for its feature. A
 * helper returns null when the entry has no positive time, and in some cases for other missing
 * data; the callers add only non-null rows. analyzeQuery keeps at most the first entry of each
 * feature, while analyzeResultQuery converts every entry it is given. Both read shared state from
 * the PeripheralManager singleton (home name, peripheral and rule lookups), and the temperature
 * helper reads the display unit from Preferences.
 */
package com.raltatro.athome.center.ui.history;

import android.content.ContentValues;
import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.db.HistoryTable;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.TemperatureUnit;
import com.raltatro.athome.center.model.TimedTemperature;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.preferences.Preferences;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.CloudNotificationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static; the only static state is the battery label map, which is filled once
 * when the class loads.
 */
public class HistoryAnalysor {


    /**
     * Row kind codes, passed as the last argument of HistoryTable.build. Each value from 0 to 20
     * is distinct, and a helper picks one per row; for example, analyzeHumidityData writes
     * TYPE_FEATURE_HUMIDITY, which is 2.
     */
    public static final int TYPE_FEATURE_BATTERY = 0;
    public static final int TYPE_FEATURE_TEMPERATURE = 1;
    public static final int TYPE_FEATURE_HUMIDITY = 2;
    public static final int TYPE_FEATURE_BUTTON = 3;
    public static final int TYPE_FEATURE_SWITCH = 4;
    public static final int TYPE_FEATURE_PICTURE = 5;
    public static final int TYPE_FEATURE_VIDEO = 6;
    public static final int TYPE_FEATURE_MOTION = 7;
    public static final int TYPE_FEATURE_PRESENCE = 8;
    public static final int TYPE_FEATURE_MAGNET = 9;
    public static final int TYPE_FEATURE_SIREN = 10;
    /**
     * Rule rows, from analyzeRuleHistory, carry the rule label in place of a group or peripheral
     * name.
     */
    public static final int TYPE_RULE = 11;
    /**
     * analyzePbNotification picks between TYPE_NOTIF and TYPE_EMAIL, depending on whether the
     * notification has a recipient.
     */
    public static final int TYPE_NOTIF = 12;
    /**
     * Used only for ONLINE and OFFLINE status entries from a peripheral's history.
     */
    public static final int TYPE_PERIPHERAL_STATUS = 13;
    public static final int TYPE_FEATURE_POWER = 14;
    public static final int TYPE_EMAIL = 15;
    /**
     * The RF433 and RFY codes are chosen from the type of the peripheral known to
     * PeripheralManager, not from the query data, so a peripheral it cannot find yields no row.
     */
    public static final int TYPE_RF433_PLUG = 16;
    public static final int TYPE_RF433_SHUTTER = 17;
    public static final int TYPE_LOCAL_AUDIO = 18;
    public static final int TYPE_RFY_PLUG = 19;
    public static final int TYPE_RFY_SHUTTER = 20;

    /**
     * Maps each battery level to a string resource id; analyzeBatteryV2Data turns the id into the
     * localized label stored as the row's action.
     */
    private static final Map<AppProtocol.PbBatteryV2.PbBatteryLevelType, Integer> BatteryStatus;

    static {
        // Filled once in this static initializer with the five levels listed, and only read
        // afterwards.
        BatteryStatus = new HashMap<AppProtocol.PbBatteryV2.PbBatteryLevelType, Integer>();
        BatteryStatus.put(AppProtocol.PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_HIGH, R.string.message_history_battery_high);
        BatteryStatus.put(AppProtocol.PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_MEDIUM, R.string.message_history_battery_medium);
        BatteryStatus.put(AppProtocol.PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_LOW, R.string.message_history_battery_low);
        BatteryStatus.put(AppProtocol.PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_CRITICAL, R.string.message_history_battery_critical);
        BatteryStatus.put(AppProtocol.PbBatteryV2.PbBatteryLevelType.BATTERY_LEVEL_UNKNOWN, R.string.message_history_battery_unknown);
    }

    /**
     * Formats a temperature for display. The value is wrapped in a TimedTemperature with time 0,
     * so that its getValueIn conversion to the chosen unit can be reused, and the unit then
     * formats the converted number.
     */
    private static String getFormattedValue(TemperatureUnit displayUnit, double value) {
        // The double is narrowed to float here, so any precision beyond float is lost before the
        // conversion.
        TimedTemperature timedTemperature = new TimedTemperature(0, (float) value);
        double displayValue = timedTemperature.getValueIn(displayUnit);
        return displayUnit.formatValue(displayValue);
    }

    /**
     * Builds a list of the peripheral's group display names, joined through StringUtils with the
     * localized comma resource as separator. It returns an empty string when the peripheral has no
     * groups.
     */
    private static String getGroupsString(Context context, IPeripheral peripheral){
        String groupString="";
        Collection<IGroup> groups = peripheral.getGroups();
        // size() is called directly, so getGroups must not return null here; an empty collection
        // keeps the empty result.
        if (groups.size()>0){
            ArrayList<String> string = new ArrayList<String>(groups.size());
            for(IGroup group: groups){
                string.add(group.getDisplayName(context));
            }
            groupString = StringUtils.concatStringsWithSeparator(string, context.getString(R.string.comma));
        }
        return groupString;
    }

    /**
     * Builds a battery row. When a level is present, it becomes its localized label via
     * BatteryStatus; without a level, the row is still built with an empty action. A missing or
     * non-positive time returns null.
     */
    private static ContentValues analyzeBatteryV2Data(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbBatteryV2.PbBatteryV2Data pbBatteryData){
        // recTime starts at -1 so that an absent time fails the recTime>0 check below, and a time
        // of 0 fails it too. Every helper in this class uses the same pattern.
        long       recTime = -1;
        String recAction = "";

        if (pbBatteryData.hasTime()) {
            recTime = pbBatteryData.getTime();
        }
        if (pbBatteryData.hasLevel()){
            // The level's resource id from BatteryStatus is resolved in the context's current
            // locale, so the stored text is fixed in that language.
            recAction = "" + context.getString(BatteryStatus.get(pbBatteryData.getLevel()));
        }
        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_BATTERY);
        }else {
            return null;
        }
    }

    /**
     * Builds a temperature row whose action is the reading formatted in the unit chosen in
     * Preferences. Both a positive time and a value of at least 0 are needed, because -1 marks a
     * missing value. A reading such as -2.5 therefore returns null, just like a missing one.
     */
    private static ContentValues analyzeTemperatureData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbTemperature.PbTemperatureData pbTemperatureData){
        long recTime = -1;
        float temperatureValue = -1;
        String recAction="";

        if (pbTemperatureData.hasTime()) {
            recTime = pbTemperatureData.getTime();
        }
        if (pbTemperatureData.hasValue()){
            temperatureValue = pbTemperatureData.getValue();
            // The unit is read from Preferences on every call, so a unit change applies to rows
            // built afterwards but not to rows already stored.
            recAction = getFormattedValue(Preferences.getTemperatureUnit(context), temperatureValue);
        }

        if (temperatureValue>=0 && recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_TEMPERATURE);
        }else {
            return null;
        }

    }

    /**
     * Builds a humidity row that shows the integer reading as a percentage. A negative or missing
     * value, or a non-positive time, returns null.
     */
    private static ContentValues analyzeHumidityData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbHumidity.PbHumidityData pbHumidityData){
        long recTime = -1;
        int humidityValue = -1;
        String recAction="";

        if (pbHumidityData.hasTime()) {
            recTime = pbHumidityData.getTime();
        }
        if (pbHumidityData.hasValue()){
            humidityValue = pbHumidityData.getValue();
            // %2d pads to a minimum width of two: 7 gives " 7%", 45 gives "45%", and 100 gives
            // "100%" because the width is only a minimum.
            recAction = String.format("%2d",humidityValue)+"%";
        }
        if (humidityValue>=0 && recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_HUMIDITY);
        }else {
            return null;
        }
    }

    /**
     * Builds a picture row. Its action is the short picture label, set only when the entry has a
     * file name; the file name itself is not stored in the row. Whether a row is built depends
     * only on a positive time.
     */
    private static ContentValues analyzePictureData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbPicture.PbPictureData pbPictureData){
        long recTime = -1;
        String recAction="";

        if (pbPictureData.hasTime()) {
            recTime = pbPictureData.getTime();
        }
        if (pbPictureData.hasFileName()){
            recAction = context.getString(R.string.picture_short);


        }
        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_PICTURE);
        }else {
            return null;
        }
    }

    /**
     * Builds a video row on the same plan as analyzePictureData: the short video label appears
     * only when a file name is present, and only the time decides whether a row is built.
     */
    private static ContentValues analyzeVideoData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbVideo.PbVideoData pbVideoData){
        long recTime = -1;
        String recAction="";

        if (pbVideoData.hasTime()) {
            recTime = pbVideoData.getTime();
        }
        if (pbVideoData.hasFileName()){
            recAction = context.getString(R.string.video_short);
        }
        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_VIDEO);
        }else {
            return null;
        }
    }

    /**
     * Builds a switch row. A true state maps to the power-on label and false to power-off; an
     * absent state leaves the action empty but still produces a row if the time is positive.
     */
    private static ContentValues analyzeSwitchData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbSwitch.PbSwitchData pbSwitchData){
        long recTime = -1;
        String recAction="";

        if (pbSwitchData.hasTime()) {
            recTime = pbSwitchData.getTime();
        }
        if (pbSwitchData.hasState()){
            if (pbSwitchData.getState()) {
                recAction = context.getString(R.string.message_history_power_on);
            } else {
                recAction = context.getString(R.string.message_history_power_off);
            }
        }

        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_SWITCH);
        }else {
            return null;
        }

    }

    /**
     * Builds a presence row: true and false map to the presence on and off labels. As with the
     * switch, a missing state still yields a row with an empty action.
     */
    private static ContentValues analyzePresenceData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbPresence.PbPresenceData pbPresenceData){
        long recTime = -1;
        String recAction="";

        if (pbPresenceData.hasTime()) {
            recTime = pbPresenceData.getTime();
        }
        if (pbPresenceData.hasState()){
            if (pbPresenceData.getState()) {
                recAction = context.getString(R.string.message_history_presence_on);
            } else {
                recAction = context.getString(R.string.message_history_presence_off);
            }
        }
        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_PRESENCE);
        }else {
            return null;
        }

    }

    /**
     * Builds a motion row: the boolean state selects the motion on or off label, and only a
     * non-positive time returns null.
     */
    private static ContentValues analyzeMotionData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbMotion.PbMotionData pbMotionData){
        long recTime = -1;
        String recAction="";

        if (pbMotionData.hasTime()) {
            recTime = pbMotionData.getTime();
        }
        if (pbMotionData.hasState()){
            if (pbMotionData.getState()) {
                recAction = context.getString(R.string.message_history_motion_on);
            } else {
                recAction = context.getString(R.string.message_history_motion_off);
            }
        }
        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_MOTION);
        }else {
            return null;
        }

    }

    /**
     * Builds a magnet row: the boolean state selects the magnet on or off label, and only a
     * non-positive time returns null.
     */
    private static ContentValues analyzeMagnetData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbMagnet.PbMagnetData pbMagnetData){
        long recTime = -1;
        String recAction="";

        if (pbMagnetData.hasTime()) {
            recTime = pbMagnetData.getTime();
        }
        if (pbMagnetData.hasState()){
            if (pbMagnetData.getState()) {
                recAction = context.getString(R.string.message_history_magnet_on);
            } else {
                recAction = context.getString(R.string.message_history_magnet_off);
            }
        }
        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_MAGNET);
        }else {
            return null;
        }

    }

    /**
     * Builds a siren row. The state uses the same power on/off labels as analyzeSwitchData, so
     * only the TYPE_FEATURE_SIREN code tells the two kinds of row apart.
     */
    private static ContentValues analyzeSirenData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbSiren.PbSirenData pbSirenData){
        long recTime = -1;
        String recAction="";

        if (pbSirenData.hasTime()) {
            recTime = pbSirenData.getTime();
        }
        if (pbSirenData.hasState()){
            if (pbSirenData.getState()) {
                recAction = context.getString(R.string.message_history_power_on);
            } else {
                recAction = context.getString(R.string.message_history_power_off);
            }
        }

        if (recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_SIREN);
        }else {
            return null;
        }
    }

    /**
     * Builds a power row. The raw value is divided by 1000, shown with no decimals and followed by
     * the power unit string. For example, 1500 gives 1.5, which %.0f rounds half up to "2", and
     * 1499 gives "1". A negative or missing value, or a non-positive time, returns null.
     */
    private static ContentValues analyzePowerData(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbPower.PbPowerData pbPowerData){
        long    recTime = -1;
        String  recAction="";
        long    val = -1;

        if (pbPowerData.hasTime()) {
            recTime = pbPowerData.getTime();
        }
        if (pbPowerData.hasValue()){
            val =  pbPowerData.getValue();
            // val/1000.0 is floating-point division, so the fractional part is kept until the
            // format rounds it to a whole number. The value check below still
            // uses the undivided val.
            recAction =  String.format("%.0f", Double.valueOf(val/1000.0))+" "+context.getString(R.string.power_unit);
        }

        // val stays -1 when hasValue is false, which is how a missing value is rejected here.
        if (val>=0 && recTime>0 ) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_FEATURE_POWER);
        }else {
            return null;
        }
    }

    /**
     * Builds an RF433 replay row. A button name in the data takes precedence over the button
     * position. Otherwise, position 0 means power on for a plug and shutter down for a shutter,
     * and any other position means the opposite. Returns null for a non-positive time, an unknown
     * uid, or a peripheral of any other type.
     */
    private static ContentValues analyzeRf433ReplayData(Context context, String peripheralUid, String homeName, String groupName, String peripheralName, AppProtocol.PbRf433Replay.PbRf433ReplayData pbRf433Data){
        long                    recTime = -1;
        String                  recAction="";
        final IPeripheral peripheral;

        // The peripheral is looked up first because both the action label and the row type depend
        // on its type. The lookup runs even for entries that the time check later rejects.
        peripheral = PeripheralManager.getInstance().getPeripheralByUid(peripheralUid);

        if (pbRf433Data.hasTime()) {
            recTime = pbRf433Data.getTime();
        }
        if (pbRf433Data.hasButtonName()){
            recAction += pbRf433Data.getButtonName();

        } else if (pbRf433Data.hasButtonPosition() && peripheral != null){
            // Peripheral types other than RF433_PLUG and RF433_SHUTTER match no case and leave the
            // action empty; the type switch below then returns null for them.
            switch (peripheral.getType()) {
                case RF433_PLUG:
                    recAction += pbRf433Data.getButtonPosition() == 0 ? context.getString(R.string.message_history_power_on) : context.getString(R.string.message_history_power_off);
                    break;

                case RF433_SHUTTER:
                    recAction += pbRf433Data.getButtonPosition() == 0 ? context.getString(R.string.message_history_shutter_down) : context.getString(R.string.message_history_shutter_up);
                    break;
            }
        }

        if (recTime>0 ) {
           // The time is tested first, but even with a valid time an unknown uid gives no row.
           if (peripheral == null) {
                return null;
            }
            switch (peripheral.getType()) {
                case RF433_PLUG:
                    return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_RF433_PLUG);

                case RF433_SHUTTER:
                    return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_RF433_SHUTTER);

                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Builds an RFY row on the same plan as analyzeRf433ReplayData: a command name from the data
     * takes precedence, and otherwise the command enum is translated according to the peripheral
     * type. The row type is TYPE_RFY_PLUG or TYPE_RFY_SHUTTER; any other type, or an unknown uid,
     * returns null.
     */
    private static ContentValues analyzeRfyData(Context context, String peripheralUid, String homeName, String groupName, String peripheralName, AppProtocol.PbRfy.PbRfyData pbRfyData){
        long                    recTime = -1;
        String                  recAction="";
        final IPeripheral peripheral;

        peripheral = PeripheralManager.getInstance().getPeripheralByUid(peripheralUid);

        if (pbRfyData.hasTime()) {
            recTime = pbRfyData.getTime();
        }
        if (pbRfyData.hasCmdName()){
            recAction += pbRfyData.getCmdName();

        } else if (pbRfyData.hasCmd() && peripheral != null){
            switch (peripheral.getType()) {
                case RFY_PLUG:
                    // For a plug, only CMD_RFY_ON_UP reads as power on; every other command,
                    // including CMD_RFY_MY_DIM, reads as power off.
                    recAction += (pbRfyData.getCmd() == AppProtocol.PbRfy.PbRfyCmd.CMD_RFY_ON_UP) ? context.getString(R.string.message_history_power_on) : context.getString(R.string.message_history_power_off);
                    break;

                case RFY_SHUTTER:
                    // For a shutter, OFF_DOWN, ON_UP and MY_DIM map to down, up and stop; any
                    // other command leaves the action empty.
                    switch (pbRfyData.getCmd()) {

                        case CMD_RFY_OFF_DOWN:
                            recAction += context.getString(R.string.message_history_shutter_down);
                            break;

                        case CMD_RFY_ON_UP:
                            recAction += context.getString(R.string.message_history_shutter_up);
                            break;

                        case CMD_RFY_MY_DIM:
                            recAction += context.getString(R.string.message_history_shutter_stop);
                            break;
                    }
                    break;
            }
        }

        if (recTime>0 ) {
            if (peripheral == null) {
                return null;
            }
            switch (peripheral.getType()) {
                case RFY_PLUG:
                    return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_RFY_PLUG);

                case RFY_SHUTTER:
                    return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_RFY_SHUTTER);

                default:
                    break;
            }
        }

        return null;
    }


    /**
     * Builds a connectivity row from one peripheral history entry. Only the ONLINE and OFFLINE
     * statuses set pbStatusDone. Any other status, or no status at all, returns null even when the
     * time is valid, so the flag rather than the action text decides.
     */
    private static ContentValues analyzePeripheralHistory(Context context, String homeName, String groupName, String peripheralName, AppProtocol.PbPeripheral.PbPeripheralHistory pbHistory) {
        long  recTime = -1;
        String recAction ="";
        boolean pbStatusDone = false;

        if (pbHistory.hasTime()) {
            recTime = pbHistory.getTime();
        }
        if (pbHistory.hasStatus()){
            AppProtocol.PbPeripheral.PbPeripheralStatus pbStatus = pbHistory.getStatus();

            switch (pbStatus){
                case ONLINE:
                    pbStatusDone = true;
                    recAction += context.getString(R.string.message_history_peripheral_status_online);
                    break;
                case OFFLINE:
                    pbStatusDone = true;
                    recAction += context.getString(R.string.message_history_peripheral_status_offline);
                    break;
            }
        }
        if (pbStatusDone && recTime>0) {
            return HistoryTable.build(homeName, groupName, peripheralName, "", recTime, recAction, TYPE_PERIPHERAL_STATUS);
        }else{
            return null;
        }

    }

    /**
     * Builds a rule row from one rule history entry. The group and peripheral slots are left
     * empty, and the rule label goes in the fourth argument. The running flag selects the running
     * or not-running label; without it, the action is empty but the row is kept if the time is
     * positive.
     */
    private static ContentValues analyzeRuleHistory(Context context, String homeName, String ruleName, AppProtocol.PbRule.PbRuleHistory pbRuleHistory){
        long       recTime = -1;
        String recAction="";

        if (pbRuleHistory.hasTime()) {
            recTime = pbRuleHistory.getTime();
        }
        if (pbRuleHistory.hasRunning()){
            if (pbRuleHistory.getRunning()) {
                recAction = context.getString(R.string.message_history_rule_running);

            } else {
                recAction = context.getString(R.string.message_history_rule_not_running);
            }
        }

        if (recTime>0 ) {
            return HistoryTable.build(homeName, "", "", ruleName, recTime, recAction, TYPE_RULE);
        }else {
            return null;
        }
    }

    /**
     * Builds a notification row. A recipient selects the mail label and TYPE_EMAIL; otherwise the
     * generic notification label and TYPE_NOTIF are used. The time, the originating rule and the
     * message all come from the embedded cloud notification. The message fills the row's group
     * slot, and the rule label fills the fourth slot that rule rows use. Without a positive time,
     * the result is null.
     */
    private static ContentValues analyzePbNotification(Context context, String homeName, AppProtocol.PbNotification pbNotif) {
        long  recTime = -1;
        String recGroup="";
        String recPeripheral="";
        String recAction ;
        int      recLnkType;
        CloudNotificationMessage.PbCloudNotificationMessage pbCloud;

        if (pbNotif.hasRecipient()) {
            recAction  = context.getString(R.string.message_history_notification_mail);
            recLnkType = TYPE_EMAIL;
        }else{
            recAction  = context.getString(R.string.message_history_notification);
            recLnkType = TYPE_NOTIF;
        }

        // analyzeResultQuery checks hasCloudNotification before calling, but analyzeQuery does
        // not. Generated protobuf getters return the default instance for an unset message, so
        // that case has no time and yields null.
        pbCloud = pbNotif.getCloudNotification();
        if (pbCloud.hasTime()) {
            // The time flag and the time itself are both taken from the cloud notification.
            recTime = pbCloud.getTime();
        }
        if (pbCloud.hasFromRule()){
            IRule rule;
            rule = PeripheralManager.getInstance().getRuleById(pbCloud.getFromRule());
            // A rule id unknown to PeripheralManager leaves this label empty; the bare id is not
            // shown on its own.
            if(rule != null){
                recPeripheral = rule.getName()+" "+pbCloud.getFromRule();
            }
        }
        if (pbCloud.hasMessage()) {
            recGroup = pbCloud.getMessage();
        }

        if (recTime>0 ) {
            return HistoryTable.build(homeName, recGroup, "", recPeripheral, recTime, recAction, recLnkType);
        }else{
            return null;
        }
    }

    /**
     * Builds a local audio row for a device audio player. No group name is passed, so the group
     * slot is always empty. true maps to the audio-playing label, and false to the same stop label
     * that RFY shutters use.
     */
    private static ContentValues analyzeDeviceAudioData(Context context, String homeName, String PeripheralName, AppProtocol.PbDeviceAudioPlayer.PbDeviceAudioData pbAudioData){
        long  recTime = -1;
        String  recAction="";

        if (pbAudioData.hasTime()) {
            recTime = pbAudioData.getTime();
        }
        if (pbAudioData.hasPlaying()){
            if (pbAudioData.getPlaying()) {
                recAction = context.getString(R.string.message_history_audio_playing);
            }else{
                recAction = context.getString(R.string.message_history_shutter_stop);
            }
        }
        if (recTime>0 ) {
            return HistoryTable.build(homeName, "", PeripheralName, "", recTime, recAction, TYPE_LOCAL_AUDIO);
        }else{
            return null;
        }
    }

    /**
     * Converts a PbQuery into rows for the latest state. For each peripheral it first derives a
     * label; then, for each feature that is present and has no data limit, it analyses only entry
     * 0, plus history entry 0. After that it converts every history entry of every rule, then
     * every notification in the flat list. The result is an empty list, not null, when nothing
     * qualifies.
     */
    public static ArrayList<ContentValues> analyzeQuery(Context context, AppProtocol.PbQuery pbQuery){
        ArrayList<ContentValues> cv    = new ArrayList<>();
        // groupName and peripheralName are declared outside the peripheral loop and reset for
        // each peripheral.
        String groupName = "";
        String peripheralName;
        String ruleName;
        // getHome must return a non-null Home, since getHomeName is called on it before any list
        // is read.
        Home   home = PeripheralManager.getInstance().getHome();
        String homeName = home.getHomeName();


        // The count checks skip the loop setup when a list is empty; an empty list would add
        // nothing anyway.
        if (pbQuery.getPeripheralCount()>0){
            peripheralName = "";
            ContentValues toAdd;

            // Only the first entry of each feature is recorded here
            for (AppProtocol.PbPeripheral pbPeripheral : pbQuery.getPeripheralList()) {
                groupName = "";
                peripheralName = "";

                // A named peripheral's label is its name followed by its uid: name "Lamp" and uid
                // "12" give "Lamp 12". Groups are looked up only in the uid-only branch, so a
                // named peripheral's rows carry an empty group string.
                if (pbPeripheral.hasName()) {
                    peripheralName = pbPeripheral.getName();
                    if (pbPeripheral.hasUid()) {
                        peripheralName += " "+pbPeripheral.getUid();
                    }
                } else if (pbPeripheral.hasUid()) {
                    // With only a uid, the name and groups come from the local PeripheralManager.
                    // An unknown uid leaves both empty, but the peripheral's data is still
                    // processed under an empty name.
                    IPeripheral peripheral = PeripheralManager.getInstance().getPeripheralByUid(pbPeripheral.getUid());
                    String name = null;

                    if (peripheral!=null) {
                        // A known peripheral whose status is outside SET_PAIRED is skipped
                        // entirely with continue, so none of its features or history reach the
                        // result. analyzeResultQuery makes no such check.
                        if (!IPeripheral.Status.SET_PAIRED.contains(peripheral.getStatus())) {
                            continue;
                        }
                        name = peripheral.getName();
                        groupName = getGroupsString(context, peripheral);
                    }

                    if (name != null) {
                        peripheralName = name + " " + pbPeripheral.getUid();

                    }
                }

                // Each of the feature blocks below follows the same rule: the feature is present,
                // has no data limit and has at least one entry, and then only entry 0 is analysed.
                // The count check guards the getXxxData(0) call against an empty list.
                if (pbPeripheral.hasBatteryV2()) {
                    AppProtocol.PbBatteryV2 pbBattery = pbPeripheral.getBatteryV2();
                    if ((!pbBattery.hasDataLimit()) && pbBattery.getBatteryDataCount()>0) {
                        AppProtocol.PbBatteryV2.PbBatteryV2Data pbBatteryData = pbBattery.getBatteryData(0);

                        if ((toAdd = analyzeBatteryV2Data(context, homeName, groupName, peripheralName, pbBatteryData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasTemperature()) {
                    AppProtocol.PbTemperature pbTemperature = pbPeripheral.getTemperature();
                    if ((!pbTemperature.hasDataLimit()) && pbTemperature.getTemperatureDataCount()>0) {
                        AppProtocol.PbTemperature.PbTemperatureData pbTemperatureData = pbTemperature.getTemperatureData(0);

                        if ((toAdd = analyzeTemperatureData(context, homeName, groupName, peripheralName, pbTemperatureData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasPicture()) {
                    AppProtocol.PbPicture pbPicture = pbPeripheral.getPicture();
                    if ((!pbPicture.hasDataLimit()) && pbPicture.getPictureDataCount()>0) {
                        AppProtocol.PbPicture.PbPictureData pbPictureData = pbPicture.getPictureData(0);

                        if ((toAdd = analyzePictureData(context, homeName, groupName, peripheralName, pbPictureData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasSwitch()) {
                    AppProtocol.PbSwitch                 pbSwitch = pbPeripheral.getSwitch();
                    if ((!pbSwitch.hasDataLimit()) && pbSwitch.getSwitchDataCount()>0) {
                        AppProtocol.PbSwitch.PbSwitchData pbSwitchData = pbSwitch.getSwitchData(0);

                        if ((toAdd = analyzeSwitchData(context, homeName, groupName, peripheralName, pbSwitchData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasButton()) {

                }
                if (pbPeripheral.hasHumidity()) {
                    AppProtocol.PbHumidity pbHumidity = pbPeripheral.getHumidity();
                    if ((!pbHumidity.hasDataLimit()) && pbHumidity.getHumidityDataCount()>0) {
                        AppProtocol.PbHumidity.PbHumidityData pbHumidityData = pbHumidity.getHumidityData(0);

                        if ((toAdd = analyzeHumidityData(context, homeName, groupName, peripheralName, pbHumidityData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasPresence()) {
                    AppProtocol.PbPresence pbPresence = pbPeripheral.getPresence();
                    if ((!pbPresence.hasDataLimit()) && pbPresence.getPresenceDataCount()>0) {
                        AppProtocol.PbPresence.PbPresenceData pbPresenceData = pbPresence.getPresenceData(0);

                        if ((toAdd = analyzePresenceData(context, homeName, groupName, peripheralName, pbPresenceData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasVideo()) {
                    AppProtocol.PbVideo pbVideo = pbPeripheral.getVideo();
                    if ((!pbVideo.hasDataLimit()) && pbVideo.getVideoDataCount()>0) {
                        AppProtocol.PbVideo.PbVideoData  pbVideoData = pbVideo.getVideoData(0);

                        if ((toAdd = analyzeVideoData(context, homeName, groupName, peripheralName, pbVideoData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasMotion()) {
                    AppProtocol.PbMotion pbMotion = pbPeripheral.getMotion();
                    if ((!pbMotion.hasDataLimit()) && pbMotion.getMotionDataCount()>0) {
                        AppProtocol.PbMotion.PbMotionData pbMotionData = pbMotion.getMotionData(0);

                        if ((toAdd = analyzeMotionData(context, homeName, groupName, peripheralName, pbMotionData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasMagnet()) {
                    AppProtocol.PbMagnet pbMagnet = pbPeripheral.getMagnet();
                    if ((!pbMagnet.hasDataLimit()) && pbMagnet.getMagnetDataCount()>0) {
                        AppProtocol.PbMagnet.PbMagnetData pbMagnetData = pbMagnet.getMagnetData(0);

                        if ((toAdd = analyzeMagnetData(context, homeName, groupName, peripheralName, pbMagnetData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasSiren()) {
                    AppProtocol.PbSiren pbSiren = pbPeripheral.getSiren();
                    if ((!pbSiren.hasDataLimit()) && pbSiren.getSirenDataCount()>0) {
                        AppProtocol.PbSiren.PbSirenData pbSirenData = pbSiren.getSirenData(0);

                        if ((toAdd = analyzeSirenData(context, homeName, groupName, peripheralName, pbSirenData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasPower()) {
                    AppProtocol.PbPower pbPower = pbPeripheral.getPower();
                    if ((!pbPower.hasDataLimit()) && pbPower.getPowerDataCount()>0) {
                        AppProtocol.PbPower.PbPowerData pbPowerData = pbPower.getPowerData(0);

                        if ((toAdd = analyzePowerData(context, homeName, groupName, peripheralName, pbPowerData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                // The RF433 and RFY helpers receive the raw uid from the query rather than the
                // built label, because they look the peripheral up again to choose the row type.
                if (pbPeripheral.hasRf433Replay()) {
                    AppProtocol.PbRf433Replay pbRf433Replay = pbPeripheral.getRf433Replay();
                    if ((!pbRf433Replay.hasDataLimit()) && pbRf433Replay.getRf433DataCount()>0) {
                        AppProtocol.PbRf433Replay.PbRf433ReplayData pbRf433Data = pbRf433Replay.getRf433Data(0);

                        if ((toAdd = analyzeRf433ReplayData(context, pbPeripheral.getUid(), homeName, groupName, peripheralName, pbRf433Data))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                if (pbPeripheral.hasRfy()) {
                    AppProtocol.PbRfy pbRfy = pbPeripheral.getRfy();
                    if ((!pbRfy.hasDataLimit()) && pbRfy.getRfyDataCount()>0) {
                        AppProtocol.PbRfy.PbRfyData pbRfyData = pbRfy.getRfyData(0);

                        if ((toAdd = analyzeRfyData(context, pbPeripheral.getUid(), homeName, groupName, peripheralName, pbRfyData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                // Unlike the other feature helpers, the audio helper takes no group name.
                if (pbPeripheral.hasDeviceAudioPlayer()) {
                    AppProtocol.PbDeviceAudioPlayer pbDeviceAudioPlayer = pbPeripheral.getDeviceAudioPlayer();
                    if ((!pbDeviceAudioPlayer.hasDataLimit()) && pbDeviceAudioPlayer.getDeviceAudioDataCount()>0) {
                        AppProtocol.PbDeviceAudioPlayer.PbDeviceAudioData pbAudiovData = pbDeviceAudioPlayer.getDeviceAudioData(0);

                        if ((toAdd = analyzeDeviceAudioData(context, homeName, peripheralName, pbAudiovData))!=null){
                            cv.add(toAdd);
                        }
                    }
                }
                // Peripheral status history has no data-limit check, and only its first entry is
                // analysed.
                if (pbPeripheral.getHistoryCount()>0) {
                    AppProtocol.PbPeripheral.PbPeripheralHistory pbHistory = pbPeripheral.getHistory(0);

                    if ((toAdd = analyzePeripheralHistory(context, homeName, groupName, peripheralName, pbHistory))!=null){
                        cv.add(toAdd);
                    }
                }

            }
        }

        if (pbQuery.getRuleCount()>0){
            // ruleName is reset for each rule, so a rule with neither a name nor a locally
            // known id gets an empty label.
            ruleName = "";
            ContentValues toAdd;

            // A rule's label is its name plus its id when it is named; otherwise it is the locally
            // known rule's name plus the id. For example, name "Night" and id 3 give "Night 3".
            for (AppProtocol.PbRule pbRule : pbQuery.getRuleList()) {
                ruleName = "";

                if (pbRule.hasName()) {
                    ruleName = pbRule.getName();
                    if (pbRule.hasId()) {
                        ruleName += " "+pbRule.getId();
                    }
                } else if (pbRule.hasId()) {
                    IRule rule;
                    rule = PeripheralManager.getInstance().getRuleById(pbRule.getId());
                    if(rule != null){
                        ruleName = rule.getName()+" "+pbRule.getId();
                    }
                }

                // Unlike peripheral data, every history entry of a rule is converted here, with no
                // data-limit or first-entry restriction.
                for (AppProtocol.PbRule.PbRuleHistory pbHistory : pbRule.getHistoryList()){
                    if ((toAdd = analyzeRuleHistory(context, homeName, ruleName, pbHistory))!=null){
                        cv.add(toAdd);
                    }

                }
            }
        }

        // Notifications come from the flat notification list here, whereas analyzeResultQuery
        // reads them from the nested notification histories.
        if (pbQuery.getNotificationCount()>0){
            ContentValues toAdd;

             for (AppProtocol.PbNotification pbNotif : pbQuery.getNotificationList()) {
                if ((toAdd = analyzePbNotification(context, homeName, pbNotif))!=null){
                    cv.add(toAdd);
                }
            }
        }


        // Rows come out per peripheral in query order, with features in the fixed block order
        // above, then rule rows, then notification rows.
        return cv;
    }

    /**
     * Converts a PbQuery into full history rows. Unlike analyzeQuery, it ignores data limits and
     * converts every entry of every feature, every peripheral and rule history entry, and every
     * notification in each notification history that carries a cloud notification. Peripherals
     * found by uid are not filtered by status. Empty lists simply contribute nothing, and the
     * result is an empty list rather than null.
     */
    public static ArrayList<ContentValues> analyzeResultQuery(Context context, AppProtocol.PbQuery pbQuery) {
        ArrayList<ContentValues> cv    = new ArrayList<>();
        String peripheralName;
        String ruleName;
        Home   home = PeripheralManager.getInstance().getHome();
        // new String makes a separate String with the same characters; home must be non-null,
        // since getHomeName is called on it.
        String homeName = new String(home.getHomeName());


            for (AppProtocol.PbPeripheral pbPeripheral : pbQuery.getPeripheralList()) {
                // groupName is declared inside the loop, so a group string from one peripheral
                // cannot carry over to the next.
                String groupName = "";
                peripheralName = "";
                ContentValues toAdd;

                if (pbPeripheral.hasName()) {
                    // peripheralName has just been reset to "", so += gives the same label as the
                    // assignment in analyzeQuery.
                    peripheralName += pbPeripheral.getName();
                    if (pbPeripheral.hasUid()) {
                        peripheralName += " "+pbPeripheral.getUid();
                    }
                } else if (pbPeripheral.hasUid()) {
                    IPeripheral peripheral = PeripheralManager.getInstance().getPeripheralByUid(pbPeripheral.getUid());
                    String name = null;

                    // There is no SET_PAIRED check here: a locally known peripheral contributes
                    // its rows whatever its status.
                    if (peripheral!=null) {
                        name = peripheral.getName();
                        groupName = getGroupsString(context, peripheral);
                    }

                    if (name != null) {
                        peripheralName = name+" "+pbPeripheral.getUid();
                    }
                }

                if (pbPeripheral.hasBatteryV2()) {
                    AppProtocol.PbBatteryV2 pbBattery = pbPeripheral.getBatteryV2();
                    // Every battery entry is analysed in list order; an entry without a positive
                    // time is dropped on its own, and the loop carries on.
                    for (AppProtocol.PbBatteryV2.PbBatteryV2Data pbBatteryData : pbBattery.getBatteryDataList()){
                        if ((toAdd = analyzeBatteryV2Data(context, homeName, groupName, peripheralName, pbBatteryData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasTemperature()) {
                    AppProtocol.PbTemperature pbTemperature = pbPeripheral.getTemperature();
                    for (AppProtocol.PbTemperature.PbTemperatureData pbTemperatureData : pbTemperature.getTemperatureDataList()){
                        if ((toAdd = analyzeTemperatureData(context, homeName, groupName, peripheralName, pbTemperatureData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasPicture()) {
                    AppProtocol.PbPicture pbPicture = pbPeripheral.getPicture();
                    for (AppProtocol.PbPicture.PbPictureData pbPictureData : pbPicture.getPictureDataList()){
                        if ((toAdd = analyzePictureData(context, homeName, groupName, peripheralName, pbPictureData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasSwitch()) {
                    AppProtocol.PbSwitch                 pbSwitch = pbPeripheral.getSwitch();
                    for (AppProtocol.PbSwitch.PbSwitchData pbSwitchData : pbSwitch.getSwitchDataList()){
                        if ((toAdd = analyzeSwitchData(context, homeName, groupName, peripheralName, pbSwitchData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasButton()) {

                }
                if (pbPeripheral.hasHumidity()) {
                    AppProtocol.PbHumidity pbHumidity = pbPeripheral.getHumidity();
                    for (AppProtocol.PbHumidity.PbHumidityData pbHumidityData : pbHumidity.getHumidityDataList()){
                        if ((toAdd = analyzeHumidityData(context, homeName, groupName, peripheralName, pbHumidityData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasPresence()) {
                    AppProtocol.PbPresence pbPresence = pbPeripheral.getPresence();
                    for (AppProtocol.PbPresence.PbPresenceData pbPresenceData : pbPresence.getPresenceDataList()){
                        if ((toAdd = analyzePresenceData(context, homeName, groupName, peripheralName, pbPresenceData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasVideo()) {
                    AppProtocol.PbVideo                 pbVideo = pbPeripheral.getVideo();
                    for (AppProtocol.PbVideo.PbVideoData pbVideoData : pbVideo.getVideoDataList()){
                        if ((toAdd = analyzeVideoData(context, homeName, groupName, peripheralName, pbVideoData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasMotion()) {
                    AppProtocol.PbMotion pbMotion = pbPeripheral.getMotion();

                    for (AppProtocol.PbMotion.PbMotionData pbMotionData : pbMotion.getMotionDataList()){
                        if ((toAdd = analyzeMotionData(context, homeName, groupName, peripheralName, pbMotionData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasMagnet()) {
                    AppProtocol.PbMagnet pbMagnet = pbPeripheral.getMagnet();

                    for (AppProtocol.PbMagnet.PbMagnetData pbMagnetData : pbMagnet.getMagnetDataList()){
                        if ((toAdd = analyzeMagnetData(context, homeName, groupName, peripheralName, pbMagnetData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasSiren()) {
                    AppProtocol.PbSiren pbSiren = pbPeripheral.getSiren();
                    for (AppProtocol.PbSiren.PbSirenData pbSirenData : pbSiren.getSirenDataList()){
                        if ((toAdd = analyzeSirenData(context, homeName, groupName, peripheralName, pbSirenData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasPower()) {
                    AppProtocol.PbPower pbPower = pbPeripheral.getPower();
                    for (AppProtocol.PbPower.PbPowerData pbPowerData : pbPower.getPowerDataList()){
                        if ((toAdd = analyzePowerData(context, homeName, groupName, peripheralName, pbPowerData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasRf433Replay()) {
                    AppProtocol.PbRf433Replay pbRf433Replay = pbPeripheral.getRf433Replay();
                    for (AppProtocol.PbRf433Replay.PbRf433ReplayData pbRf433Data : pbRf433Replay.getRf433DataList()){
                        if ((toAdd = analyzeRf433ReplayData(context, pbPeripheral.getUid(), homeName, groupName, peripheralName, pbRf433Data))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasRfy()) {
                    AppProtocol.PbRfy pbRfy = pbPeripheral.getRfy();
                    for (AppProtocol.PbRfy.PbRfyData pbRfyData : pbRfy.getRfyDataList()){
                        if ((toAdd = analyzeRfyData(context, pbPeripheral.getUid(), homeName, groupName, peripheralName, pbRfyData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                if (pbPeripheral.hasDeviceAudioPlayer()) {
                    AppProtocol.PbDeviceAudioPlayer pbDeviceAudioPlayer = pbPeripheral.getDeviceAudioPlayer();
                    for (AppProtocol.PbDeviceAudioPlayer.PbDeviceAudioData pbAudiovData : pbDeviceAudioPlayer.getDeviceAudioDataList()){
                        if ((toAdd = analyzeDeviceAudioData(context, homeName, peripheralName, pbAudiovData))!=null){
                            cv.add(toAdd);
                        }

                    }
                }
                // All status history entries are converted, and each gives a row only for ONLINE
                // or OFFLINE.
                for (AppProtocol.PbPeripheral.PbPeripheralHistory pbHistory : pbPeripheral.getHistoryList()){
                    if ((toAdd = analyzePeripheralHistory(context, homeName, groupName, peripheralName, pbHistory))!=null){
                        cv.add(toAdd);
                    }

                }

            }


        // Rule labels are built the same way as in analyzeQuery, before that rule's history
        // entries are converted.
        for (AppProtocol.PbRule pbRule : pbQuery.getRuleList()){
                ruleName = "";
                ContentValues toAdd;

                if (pbRule.hasName()) {
                    ruleName = pbRule.getName();
                    if (pbRule.hasId()) {
                        ruleName += " "+pbRule.getId();
                    }
                } else if (pbRule.hasId()) {
                    IRule rule;
                    rule = PeripheralManager.getInstance().getRuleById(pbRule.getId());
                    if(rule != null){
                        ruleName = rule.getName()+" "+pbRule.getId();
                    }
                }

            for (AppProtocol.PbRule.PbRuleHistory pbHistory : pbRule.getHistoryList()){
                if ((toAdd = analyzeRuleHistory(context, homeName, ruleName, pbHistory))!=null){
                    cv.add(toAdd);
                }

            }
        }

        // Notifications are nested one level deeper here: each notification history holds a list.
        // Only entries that carry a cloud notification are passed on, since analyzePbNotification
        // reads its time, rule and message from it.
        for (AppProtocol.PbNotificationHistory pbHistory : pbQuery.getNotificationHistoryList()) {
            for (AppProtocol.PbNotification pbNotif : pbHistory.getHistoryList()) {
                if (pbNotif.hasCloudNotification()) {
                    ContentValues toAdd;

                    if ((toAdd = analyzePbNotification(context, homeName, pbNotif))!=null){
                        cv.add(toAdd);
                    }
                }
            }
        }



        // Rows come out with peripherals first, then rules, then notifications, each in query
        // order.
        return cv;
    }

}
