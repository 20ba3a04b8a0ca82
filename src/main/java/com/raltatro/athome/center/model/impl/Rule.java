/*
 * Keeps the app-side model of one automation rule that the gateway stores as an
 * AppProtocol.PbRule, and converts it in both directions. updatePbRule reads a received PbRule,
 * first taking the newest running state from its history. It then rebuilds the trigger, action and
 * modifier lists, resolving peripherals, features and accounts through PeripheralManager and
 * reusing existing element objects by provider id. commit goes the other way: each element in
 * mElements writes its part into a fresh builder, and the result is sent as a tracked set query.
 * The gateway's reply comes back through onQueryResult, which feeds the accepted rule into
 * updatePbRule again. mElements is an id index over the three lists and is rebuilt whenever they
 * are replaced or cleared; registered listeners are told after every update.
 */
package com.raltatro.athome.center.model.impl;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.LevelCondition;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.RuleModifiers;
import com.raltatro.athome.center.constants.SoundRepeatMode;
import com.raltatro.athome.center.constants.TwoStateAction;
import com.raltatro.athome.center.constants.Weekday;
import com.raltatro.athome.center.model.IAction;
import com.raltatro.athome.center.model.IActionCloudMessaging;
import com.raltatro.athome.center.model.IActionMail;
import com.raltatro.athome.center.model.IActionPicture;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IActionProviderCloudMessaging;
import com.raltatro.athome.center.model.IActionProviderMail;
import com.raltatro.athome.center.model.IActionProviderRuleEnable;
import com.raltatro.athome.center.model.IActionProviderTaskerRunTask;
import com.raltatro.athome.center.model.IActionRf433Replay;
import com.raltatro.athome.center.model.IActionRfy;
import com.raltatro.athome.center.model.IActionRgbColor;
import com.raltatro.athome.center.model.IActionRuleEnable;
import com.raltatro.athome.center.model.IActionSiren;
import com.raltatro.athome.center.model.IActionSound;
import com.raltatro.athome.center.model.IActionSwitch;
import com.raltatro.athome.center.model.IActionTaskerRunTask;
import com.raltatro.athome.center.model.IActionVideo;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.INotificationAccount;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.IRuleElementConfigurable;
import com.raltatro.athome.center.model.IRuleElementProvider;
import com.raltatro.athome.center.model.IRuleModifier;
import com.raltatro.athome.center.model.IRuleModifierProvider;
import com.raltatro.athome.center.model.ISirenFeature;
import com.raltatro.athome.center.model.ITrigger;
import com.raltatro.athome.center.model.ITriggerAvatarLocation;
import com.raltatro.athome.center.model.ITriggerBattery;
import com.raltatro.athome.center.model.ITriggerBatteryV2;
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
import com.raltatro.athome.center.model.ITriggerProvider;
import com.raltatro.athome.center.model.ITriggerProviderAvatarLocation;
import com.raltatro.athome.center.model.ITriggerSunriseSunset;
import com.raltatro.athome.center.model.ITriggerTemperature;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.RuleUpdateListener;
import com.raltatro.athome.center.model.TemperatureUnit;
import com.raltatro.athome.center.model.TimedBool;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.CallbackHelper;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.Rf433Type;
import com.raltatro.athome.lib.protocol.RfyDeviceType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.Descriptors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Rule implements IRule, QueryCallback {
    private static final Logger LOG = Logger.getInstance("Rule");

    /**
     * Index from element id to element, covering triggers, modifiers and actions together.
     * getOrCreate looks here to reuse the same object when a provider id reappears. commit writes
     * elements in this map's iteration order, so the insertion order set by rebuildMap or
     * addOrReplaceId is also the order in which elements fill the outgoing builder.
     */
    private final Map<String,IRuleElementConfigurable> mElements = Maps.newLinkedHashMap();

    /**
     * Last PbRule known for this rule. The constructor sets it, updatePbRule replaces it only when
     * the message carries configuration, and commit replaces it with the locally built rule before
     * the gateway answers. getId and the manual trigger methods read it.
     */
    private AppProtocol.PbRule mRule;
    /**
     * Assigned in commit to the builder that produced mRule, and set back to null once a
     * configuration update has been applied.
     */
    private AppProtocol.PbRule.Builder mRuleBuilder;

    private final List<ITrigger> mTriggers = Lists.newArrayList();
    private final List<IAction> mActions = Lists.newArrayList();
    private final List<IRuleModifier> mModifiers = Lists.newArrayList();

    /**
     * Running flag with the timestamp it was reported at, taken from rule history entries.
     * requestUpdate uses its needsRequest/setRequested pair to avoid repeating the history query.
     */
    private RemoteTimedValue<TimedBool> mRunning = new RemoteTimedValue<TimedBool>(true, null);
    /**
     * On/off state of a manual trigger. It starts false and changes only when a decoded ONOFF
     * manual trigger carries the flag.
     */
    private RemoteBool mManualTriggerOnOffState=new RemoteBool(false);
    /**
     * Outcome of the last configuration decode. It is false when any referenced peripheral,
     * feature or account could not be resolved, or when a required field was missing.
     */
    private boolean mValid = false;
    /**
     * Overwritten only when an incoming rule sets the disabled field; otherwise the earlier value,
     * or false for a new object, is kept.
     */
    private boolean mDisabled;
    /**
     * Unlike mDisabled, this is reset to false whenever a configuration update lacks the field.
     */
    private boolean mHiddenFromUser;

    /**
     * Stays null until a name is received or set; getName turns null into an empty string.
     */
    private String mName;

    /**
     * Listener registry built with a Handler on the main Looper; call() is the per-listener step,
     * and it passes this rule to onRuleUpdate.
     */
    private final CallbackHelper<RuleUpdateListener> mListeners = new CallbackHelper<RuleUpdateListener>(new Handler(Looper.getMainLooper())) {
        @Override
        public void call(RuleUpdateListener cb) {
            cb.onRuleUpdate(Rule.this);
        }
    };

    /**
     * mRule is set before updatePbRule because that method assigns mRule only for messages with
     * configuration fields. Without this line, a history-only message would leave mRule null and
     * getId would fail.
     */
    public Rule(AppProtocol.PbRule rule) {
        mRule = rule;
        updatePbRule(rule);
    }

    @Override
    public long getId() {

        // A rule created locally and not yet accepted by the gateway has no id. commit then leaves
        // the id out, and delete, requestUpdate and the manual trigger methods skip sending.
        return mRule.hasId() ? mRule.getId() : ID_UNASSIGNED;
    }

    @Override
    public boolean involvesPeripheral(IPeripheral peripheral) {
        // A null peripheral fails here with a NullPointerException carrying this message.
        Preconditions.checkNotNull(peripheral, "peripheral=null");

        // Only triggers and actions are scanned; modifiers are not. Elements without a peripheral
        // return null, and equals(null) is false, so they never match.
        for (IRuleElement element : mTriggers) {
            if (peripheral.equals(element.getPeripheral())) {
                return true;
            }
        }

        for (IRuleElement element : mActions) {
            if (peripheral.equals(element.getPeripheral())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<IPeripheral> getInvolvedPeripherals() {
        // The LinkedHashSet drops repeats but keeps first-seen order, triggers before actions.
        // Example: a trigger on A and actions on B and A give [A, B].
        LinkedHashSet<IPeripheral> peripherals = Sets.newLinkedHashSet();

        for (IRuleElement element : mTriggers) {
            IPeripheral p = element.getPeripheral();
            if (p != null) {
                peripherals.add(p);
            }
        }

        for (IRuleElement element : mActions) {
            IPeripheral p = element.getPeripheral();
            if (p != null) {
                peripherals.add(p);
            }
        }

        return Lists.newArrayList(peripherals);
    }

    @Override
    public boolean onQueryResult(AppProtocol.PbQuery request, AppProtocol.PbQuery reply, AppProtocol.PbMessage entireReply) {
        // A reply with no rules means the gateway rejected the set query. That is only logged, and
        // mRule keeps the locally built rule that commit stored.
        if (reply.getRuleCount() == 0) {
            LOG.e("Gateway did not accept rule.\nRequested:%s\nResult:%s", request, reply);
        } else {
            // Any reply with more than one rule, or a rule without an id, throws
            // IllegalArgumentException instead of being applied.
            Preconditions.checkArgument(reply.getRuleCount() == 1, "reply does not have extactly 1 rule. \nRequested:%s\nResult:%s", request, reply);

            AppProtocol.PbRule rule = reply.getRule(0);
            Preconditions.checkArgument(rule.hasId(), "Rule has no id.\nRequested:%s\nResult:%s", request, reply);

            // The rule is decoded before putRule, so the manager receives this object with the
            // gateway-assigned id already in mRule. updatePbRule notifies listeners itself, so
            // this path notifies them twice.
            updatePbRule(rule);
            PeripheralManager.getInstance().putRule(this);

            notifyAllListeners();
        }
        return true;
    }

    public void requestUpdate() {
        // Sends at most one history query until mRunning asks for another, and never for a rule
        // without an id. The request carries only the id and a history limit of 1, so the reply
        // should hold just the latest running entry.
        if (mRunning.needsRequest() && mRule.hasId()) {
            mRunning.setRequested();
            AppProtocol.PbRule.Builder ruleBuilder = AppProtocol.PbRule.newBuilder();
            ruleBuilder.setId(mRule.getId());
            ruleBuilder.setHistoryLimit(AppProtocol.PbDataLimit.newBuilder().setLimit(1));
            PeripheralManager.getInstance().send(Queries.newGetQuery(ruleBuilder.build()));
        }
    }

    public void updatePbRule(AppProtocol.PbRule pbRule) {
        // Each history entry visited is applied only when mRunning reports being older than that
        // entry's time, so a stale entry cannot overwrite a newer state. Example: stored time 150,
        // entries at 100 and 200; only the entry at 200 is applied.
        List<AppProtocol.PbRule.PbRuleHistory> historyList = pbRule.getHistoryList();
        for (AppProtocol.PbRule.PbRuleHistory history : EndsOnlyIteration.ofList(historyList)) {
            long time = history.getTime();
            boolean running = history.getRunning();
            if (mRunning.isOlderThan(time)) {
                mRunning.update(new TimedBool(time, running));
            }
        }

        // A message holding only id, history limit or history, such as a reply to requestUpdate,
        // counts zero here. It updates the running state and notifies listeners, and the element
        // lists stay untouched.
        if (ruleConfigFieldCount(pbRule) == 0) {
            notifyAllListeners();
        } else {
            // New elements are collected in these local lists and swapped into the fields only
            // after the whole message has been read. Reused element objects, however, are
            // reconfigured in place as soon as they are decoded.
            List<IRuleModifier> updatedModifiers = Lists.newArrayList();
            List<IAction> updatedActions = Lists.newArrayList();
            List<ITrigger> updatedTriggers = Lists.newArrayList();

            mRule = pbRule;

            // The name is kept when absent, so a partial message does not erase it.
            if (pbRule.hasName()) {
                mName = pbRule.getName();
            }

            if (pbRule.hasDisabled()) {
                mDisabled = pbRule.getDisabled();
            }

            if (pbRule.hasHiddenFromUser()) {
                mHiddenFromUser = pbRule.getHiddenFromUser();
            } else {
                mHiddenFromUser = false;
            }

            // The rule-wide action duration is modelled as the DURATION modifier rather than as a
            // field on the actions.
            if (pbRule.hasActionDuration()) {
                long duration = pbRule.getActionDuration();
                RuleModifierDuration modifier = (RuleModifierDuration)getOrCreate(RuleModifiers.DURATION);
                modifier.configure(duration);
                updatedModifiers.add(modifier);
            }

            if (pbRule.hasRepeatedTrigger()) {
                long repeatPeriod = pbRule.getRepeatedTrigger();
                // This takes a new instance straight from the provider instead of using
                // getOrCreate, so an interval trigger is never reused across updates.
                ITriggerInterval trigger = TriggerProviderInterval.INSTANCE.newTrigger();
                trigger.configure(repeatPeriod);
                updatedTriggers.add(trigger);
            }

            if (pbRule.getTimeRangeCount() > 0) {
                List<AppProtocol.PbWeekTimeRange> timeRangeConditionList = pbRule.getTimeRangeList();

                // Only the first time range is used; any others are logged and ignored.
                if (timeRangeConditionList.size() > 1) {
                    LOG.e("Cant' handle multiple (%d) timeRange conditions", timeRangeConditionList.size());
                }
                AppProtocol.PbWeekTimeRange pbTimeRange = timeRangeConditionList.get(0);

                // A start time without an end is a date/time trigger, otherwise it restricts the rule to a range
                if (pbTimeRange.hasFrom() && !pbTimeRange.hasTo()) {
                    ITriggerDateAndTime trigger = TriggerProviderDateAndTime.INSTANCE.newTrigger();
                    trigger.configure(pbTimeRange.getFrom());
                    updatedTriggers.add(trigger);
                } else {
                    // Any other combination lands here: both bounds, only an end, or neither.
                    // setTimeRange receives whatever getFrom and getTo return, which is protobuf's
                    // default value for an unset field.
                    RuleModifierTimeRange modifier = (RuleModifierTimeRange)getOrCreate(RuleModifierProviderTimeRange.INSTANCE);
                    modifier.setTimeRange(pbTimeRange.getFrom(), pbTimeRange.getTo());
                    updatedModifiers.add(modifier);
                }
            }

            // Sunrise and sunset use the same provider; configure(true) selects sunrise here, and
            // the sunset block below passes false.
            if (pbRule.hasSunriseTrigger() && pbRule.getSunriseTrigger()) {
                ITriggerProvider triggerProvider = TriggerProviderSunriseSunset.INSTANCE;
                ITriggerSunriseSunset trigger = (ITriggerSunriseSunset)getOrCreate(triggerProvider);
                trigger.configure(true);
                updatedTriggers.add(trigger);
            }

                // Each location entry becomes one avatar-location trigger for that entry's user.
                // The loop below turns each protobuf status into the AvatarLocationStatus of the
                // same name; a status outside those four is skipped.
                for (int i=0; i < pbRule.getLocationTriggerCount(); i++) {
                    ITriggerProviderAvatarLocation triggerProvider = TriggerProviderAvatarLocation.INSTANCE;
                    ITriggerAvatarLocation trigger = (ITriggerAvatarLocation)getOrCreate(triggerProvider);
                    ArrayList<AvatarLocationData.AvatarLocationStatus> loc = new ArrayList<AvatarLocationData.AvatarLocationStatus>();

                for (int j=0; j < pbRule.getLocationTrigger(i).getStatusCount(); j++) {

                    pbRule.getLocationTrigger(i).getStatus(j);
                    if (pbRule.getLocationTrigger(i).getStatus(j) == AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_AWAY)
                    {
                        loc.add(AvatarLocationData.AvatarLocationStatus.LOCATION_AWAY);
                    }
                    pbRule.getLocationTrigger(i).getStatus(j);
                    if (pbRule.getLocationTrigger(i).getStatus(j) == AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_CLOSE)
                    {
                        loc.add(AvatarLocationData.AvatarLocationStatus.LOCATION_CLOSE);
                    }
                    pbRule.getLocationTrigger(i).getStatus(j);
                    if (pbRule.getLocationTrigger(i).getStatus(j) == AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_HOME)
                    {
                        loc.add(AvatarLocationData.AvatarLocationStatus.LOCATION_HOME);
                    }
                    pbRule.getLocationTrigger(i).getStatus(j);
                    if (pbRule.getLocationTrigger(i).getStatus(j) == AppProtocol.PbAvatarLocation.PbAvatarLocationData.PbLocationStatus.LOCATION_UNKNOWN)
                    {
                        loc.add(AvatarLocationData.AvatarLocationStatus.LOCATION_UNKNOWN);
                    }
                }

                // The status list keeps message order and any repeats. Example: statuses HOME then
                // AWAY give [LOCATION_HOME, LOCATION_AWAY].
                trigger.configure(pbRule.getLocationTrigger(i).getUser(), loc);
                updatedTriggers.add(trigger);
            }

            if (pbRule.hasSunsetTrigger() && pbRule.getSunsetTrigger()) {
                ITriggerProvider triggerProvider = TriggerProviderSunriseSunset.INSTANCE;
                ITriggerSunriseSunset trigger = (ITriggerSunriseSunset)getOrCreate(triggerProvider);
                trigger.configure(false);
                updatedTriggers.add(trigger);
            }

            if (pbRule.getWeekDayConditionCount() > 0) {
                List<AppProtocol.PbWeekDay> weekDayConditionList = pbRule.getWeekDayConditionList();
                // EnumSet collapses repeated days into one entry and iterates in Weekday
                // declaration order, whatever order the message used.
                EnumSet<Weekday> weekdays = EnumSet.noneOf(Weekday.class);

                for (AppProtocol.PbWeekDay pbDay : weekDayConditionList) {
                    weekdays.add(Weekday.MAPPING.getByValue(pbDay));
                }

                RuleModifierWeekday modifier = (RuleModifierWeekday)getOrCreate(RuleModifierProviderWeekday.INSTANCE);
                modifier.configure(weekdays);
                updatedModifiers.add(modifier);
            }

            PeripheralManager pm = PeripheralManager.getInstance();

            // Decoding goes on after a failure, so the rule keeps every element that could be
            // built, and this flag records that something was dropped.
            boolean ruleValid = true;

            // Store triggers
            if (pbRule.getPeripheralTriggerCount() > 0) {
                for (AppProtocol.PbPeripheralTrigger peripheralTrigger : pbRule.getPeripheralTriggerList()) {
                    // Unknown UIDs, and peripherals that report status UNKNOWN, invalidate the
                    // rule and skip all of that peripheral's events. A peripheral without a status
                    // is accepted.
                    IPeripheral peripheral = pm.getPeripheralByUid(peripheralTrigger.getUid());
                    if (peripheral != null) {
                        if (peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.UNKNOWN) {
                            LOG.e("Rule involving UID %s but status UNKNOWN", peripheralTrigger.getUid());
                            ruleValid = false;
                        } else {
                            for (AppProtocol.PbPeripheralEventTrigger peripheralEvent : peripheralTrigger.getEventTriggerList()) {
                                // One event message can set several of button, magnet, motion,
                                // presence and status; each is checked on its own and may add its
                                // own trigger.
                                if (peripheralEvent.hasButton()) {
                                    ITriggerButton trigger = (ITriggerButton)getOrCreateTrigger(peripheral, FeatureType.BUTTON);
                                    if (trigger != null) {
                                        AppProtocol.PbButtonTrigger button = peripheralEvent.getButton();
                                        // Number and state are required; the channel is optional
                                        // and selects the three-argument overload.
                                        if (button.hasNumber() && button.hasState()) {
                                            if(button.hasChannel()) {
                                                trigger.configure(button.getNumber(), button.getState(), button.getChannel());
                                            }
                                            else {
                                                trigger.configure(button.getNumber(), button.getState());
                                            }
                                            updatedTriggers.add(trigger);
                                        } else {
                                            ruleValid = false;
                                        }
                                    } else {
                                        ruleValid = false;
                                    }
                                }
                                if (peripheralEvent.hasMagnet()) {
                                    ITriggerMagnetSwitch trigger = (ITriggerMagnetSwitch)getOrCreateTrigger(peripheral, FeatureType.MAGNETICSWITCH);
                                    if (trigger != null) {
                                        trigger.configure(peripheralEvent.getMagnet());
                                        updatedTriggers.add(trigger);
                                    } else {
                                        ruleValid = false;
                                    }
                                }
                                if (peripheralEvent.hasMotion()) {
                                    ITriggerMotion trigger = (ITriggerMotion)getOrCreateTrigger(peripheral, FeatureType.MOTION);
                                    if (trigger != null) {
                                        trigger.configure(peripheralEvent.getMotion());
                                        updatedTriggers.add(trigger);
                                    } else {
                                        ruleValid = false;
                                    }
                                }
                                if (peripheralEvent.hasPresence()) {
                                    ITriggerPresence trigger = (ITriggerPresence)getOrCreateTrigger(peripheral, FeatureType.PRESENCE);
                                    if (trigger != null) {
                                        trigger.configure(peripheralEvent.getPresence());
                                        updatedTriggers.add(trigger);
                                   } else {
                                        ruleValid = false;
                                    }
                                }
                                if (peripheralEvent.hasStatus()) {
                                    // The status trigger comes from a shared provider rather than
                                    // from a peripheral feature, and it receives the peripheral's
                                    // UID and name through configure.
                                    ITriggerProvider provider = TriggerProviderPeripheralStatus.INSTANCE;
                                    ITriggerPeripheralStatus trigger = (ITriggerPeripheralStatus)getOrCreate(provider);

                                    if (trigger != null) {
                                        trigger.configure(peripheral.getUid(), peripheral.getName(), peripheralEvent.getStatus());
                                        updatedTriggers.add(trigger);
                                   } else {
                                        ruleValid = false;
                                    }
                                }
                            }
                            for (AppProtocol.PbPeripheralLevelTrigger levelTrigger : peripheralTrigger.getLevelTriggerList())
                            {
                                // A level trigger without a condition is dropped and marks the
                                // rule invalid. Otherwise every sensor kind it sets is compared
                                // with that same condition.
                                if (levelTrigger.hasCondition())
                                {
                                    LevelCondition condition = LevelCondition.MAPPING.getByValue(levelTrigger.getCondition());

                                    if (levelTrigger.hasBattery())
                                    {
                                        ITriggerBattery trigger = (ITriggerBattery) getOrCreateTrigger(peripheral, FeatureType.BATTERY);
                                        if (trigger != null) {
                                            AppProtocol.PbBattery.PbBatteryData battery = levelTrigger.getBattery();
                                            // The second bound comes from the *2 field whether or
                                            // not it is set; an unset message is the default
                                            // instance, so its level is the field default.
                                            AppProtocol.PbBattery.PbBatteryData battery2 = levelTrigger.getBattery2();
                                            if (battery.hasLevel()) {
                                                int value1 = battery.getLevel();
                                                int value2 = battery2.getLevel();
                                                trigger.configure(condition, value1, value2);
                                                updatedTriggers.add(trigger);
                                            }
                                            else
                                            {
                                                LOG.e("Battery has no level %s", levelTrigger);
                                                ruleValid = false;
                                            }
                                        }
                                        else
                                        {
                                            ruleValid = false;
                                        }
                                    }

                                    if (levelTrigger.hasBatteryV2())
                                    {
                                        ITriggerBatteryV2 trigger = (ITriggerBatteryV2) getOrCreateTrigger(peripheral, FeatureType.BATTERYV2);
                                        if (trigger != null) {
                                            AppProtocol.PbBatteryV2.PbBatteryV2Data battery = levelTrigger.getBatteryV2();
                                            AppProtocol.PbBatteryV2.PbBatteryV2Data battery2 = levelTrigger.getBatteryV22();
                                            if (battery.hasLevel()) {
                                                // Raw V2 battery levels are turned into BatteryLevel
                                                // enum values by key, for both bounds.
                                                IBatteryV2Feature.BatteryLevel value1 = IBatteryV2Feature.BatteryLevel.MAPPING.getByKey(battery.getLevel());
                                                IBatteryV2Feature.BatteryLevel value2 = IBatteryV2Feature.BatteryLevel.MAPPING.getByKey(battery2.getLevel());
                                                trigger.configure(condition, value1, value2);
                                                updatedTriggers.add(trigger);
                                            }
                                            else
                                            {
                                                LOG.e("Battery has no level %s", levelTrigger);
                                                ruleValid = false;
                                            }
                                        }
                                        else
                                        {
                                            ruleValid = false;
                                        }
                                    }

                                    if (levelTrigger.hasHumidity())
                                    {
                                        ITriggerHumidity trigger = (ITriggerHumidity) getOrCreateTrigger(peripheral, FeatureType.HUMIDITY);
                                        if (trigger != null) {
                                            AppProtocol.PbHumidity.PbHumidityData humidity = levelTrigger.getHumidity();
                                            AppProtocol.PbHumidity.PbHumidityData humidity2 = levelTrigger.getHumidity2();
                                            if (humidity.hasValue()) {
                                                int value1 = humidity.getValue();
                                                int value2 = humidity2.getValue();
                                                trigger.configure(condition, value1, value2);
                                                updatedTriggers.add(trigger);
                                            }
                                            else
                                            {
                                                LOG.e("Humidity has no value %s", levelTrigger);
                                                ruleValid = false;
                                            }
                                        }
                                        else
                                        {
                                            ruleValid = false;
                                        }
                                    }
                                    if (levelTrigger.hasTemperature())
                                    {
                                        ITriggerTemperature trigger = (ITriggerTemperature) getOrCreateTrigger(peripheral, FeatureType.TEMPERATURE);
                                        if (trigger != null)
                                        {
                                            AppProtocol.PbTemperature.PbTemperatureData temperature = levelTrigger.getTemperature();
                                            AppProtocol.PbTemperature.PbTemperatureData temperature2 = levelTrigger.getTemperature2();
                                            if (temperature.hasValue())
                                            {
                                                float value1 = temperature.getValue();
                                                float value2 = temperature2.getValue();
                                                // Both bounds are tagged as Kelvin, so the trigger
                                                // receives them in that unit rather than in the
                                                // user's display unit.
                                                trigger.configure(condition, TemperatureUnit.KELVIN, value1, value2);
                                                updatedTriggers.add(trigger);
                                            }
                                            else
                                            {
                                                LOG.e("Temperature has no value %s", levelTrigger);
                                                ruleValid = false;
                                            }
                                        }
                                        else
                                        {
                                            ruleValid = false;
                                        }
                                    }
                                    if (levelTrigger.hasPower())
                                    {
                                        ITriggerPower trigger = (ITriggerPower) getOrCreateTrigger(peripheral, FeatureType.POWER);
                                        if (trigger != null)
                                        {
                                            AppProtocol.PbPower.PbPowerData power = levelTrigger.getPower();
                                            AppProtocol.PbPower.PbPowerData power2 = levelTrigger.getPower2();
                                            if (power.hasValue())
                                            {
                                                // Power values are passed as longs, unlike humidity,
                                                // which uses int, and temperature, which uses float.
                                                long value1 = power.getValue();
                                                long value2 = power2.getValue();
                                                trigger.configure(condition, value1, value2);
                                                updatedTriggers.add(trigger);
                                            }
                                            else
                                            {
                                                LOG.e("Power has no value %s", levelTrigger);
                                                ruleValid = false;
                                            }
                                        }
                                        else
                                        {
                                            ruleValid = false;
                                        }


                                    }
                                }
                                else
                                {
                                    ruleValid = false;
                                }
                            }
                        }

                    } else {
                        LOG.e("Rule involving UID %s but not known", peripheralTrigger.getUid());
                        ruleValid = false;
                    }
                }
            }

            // Store actions
            if (pbRule.getPeripheralActionCount() > 0) {
                for (AppProtocol.PbPeripheralAction pbPeripheralAction : pbRule.getPeripheralActionList()) {
                    // Action peripherals follow the same rules as trigger peripherals: an unknown
                    // UID or UNKNOWN status invalidates the rule and skips every action for that
                    // peripheral.
                    IPeripheral peripheral = pm.getPeripheralByUid(pbPeripheralAction.getUid());
                    if (peripheral != null) {

                        if (peripheral.hasStatus() && peripheral.getStatus() == IPeripheral.Status.UNKNOWN) {
                            LOG.e("Rule involving UID %s but status UNKNOWN", pbPeripheralAction.getUid());
                            ruleValid = false;
                        } else {

                            if (pbPeripheralAction.hasSwitch()) {
                                IActionSwitch action = (IActionSwitch)getOrCreateAction(peripheral, FeatureType.SWITCH);
                                if (action != null) {
                                    AppProtocol.PbSwitchAction pbSwitch = pbPeripheralAction.getSwitch();
                                    // Either state may stay null when its field is absent, but at
                                    // least one must be present. configure receives the null for a
                                    // missing state.
                                    TwoStateAction start = null, stop = null;
                                    if (pbSwitch.hasStart()) {
                                        start = TwoStateAction.MAPPING.getByValue(pbSwitch.getStart());
                                    }
                                    if (pbSwitch.hasStop()) {
                                        stop = TwoStateAction.MAPPING.getByValue(pbSwitch.getStop());
                                    }
                                    if (start == null && stop == null) {
                                        LOG.e("SwitchAction has no state %s", pbPeripheralAction);
                                        ruleValid = false;
                                    } else {
                                        action.configure(start, stop);
                                        updatedActions.add(action);
                                    }
                                }
                                else
                                {
                                    ruleValid = false;
                                }
                            }

                            // The flag must be true; a picture field set to false adds nothing and
                            // leaves the rule valid.
                            if (pbPeripheralAction.hasPicture() && pbPeripheralAction.getPicture()) {
                                IActionPicture action = (IActionPicture)getOrCreateAction(peripheral, FeatureType.PICTURE);
                                if (action!=null) {
                                    action.configure();
                                    updatedActions.add(action);
                                }
                                else
                                {
                                    ruleValid = false;
                                }
                            }

                            if (pbPeripheralAction.hasRgbColor()) {
                                IActionRgbColor action = (IActionRgbColor)getOrCreateAction(peripheral, FeatureType.RGBCOLOR);
                                if (action!=null) {
                                    AppProtocol.PbRgbColorAction pbRgbColor = pbPeripheralAction.getRgbColor();
                                    // Components left at UNSET tell the action that no value was
                                    // given for them.
                                    float hue = ActionRgbColor.UNSET, saturation = ActionRgbColor.UNSET, value = ActionRgbColor.UNSET;
                                    if (pbRgbColor.hasState()) {
                                        boolean on = pbRgbColor.getState();
                                        if (pbRgbColor.hasColor()) {
                                            int color = pbRgbColor.getColor();
                                            float[] hsv = new float[3];
                                            hsv[0] = 0;
                                            hsv[1] = 0;
                                            hsv[2] = 0;
                                            // colorToHSV yields hue in degrees 0 to 360 and
                                            // saturation and value in 0 to 1. Example: opaque pure
                                            // red gives (0, 1, 1).
                                            Color.colorToHSV(color, hsv);
                                            hue = hsv[0];
                                            saturation = hsv[1];
                                            value = hsv[2];
                                        }
                                        // An explicit hue replaces the one derived from the color.
                                        // Example: color red plus hue 120 gives (120, 1, 1).
                                        if (pbRgbColor.hasHue()) {
                                            hue = pbRgbColor.getHue();
                                        }
                                        if (pbRgbColor.hasSaturation()) {
                                            // Saturation and value arrive as percentages and are
                                            // divided by 100 to match colorToHSV's 0 to 1 range.
                                            // Example: 50 becomes 0.5.
                                            saturation = pbRgbColor.getSaturation()/100f;
                                        }
                                        if (pbRgbColor.hasValue()) {
                                            value = pbRgbColor.getValue()/100f;
                                        }
                                        // Two configure calls are needed because one overload
                                        // takes hue and saturation and the other takes brightness
                                        // value; both get the same on state.
                                        action.configure(on, hue, saturation);
                                        action.configure(on, value);
                                        updatedActions.add(action);
                                    } else ruleValid = false;
                                }
                                else
                                {
                                    ruleValid = false;
                                }
                            }

                            if (pbPeripheralAction.hasVideo() && pbPeripheralAction.getVideo()) {
                                IActionVideo action = (IActionVideo)getOrCreateAction(peripheral, FeatureType.VIDEO);
                                if (action!=null) {
                                    action.configure();
                                    updatedActions.add(action);
                                }
                                else
                                {
                                    ruleValid = false;
                                }
                            }

                            if (pbPeripheralAction.hasSiren()) {
                                IActionSiren action = (IActionSiren)getOrCreateAction(peripheral, FeatureType.SIREN);
                                if (action!=null) {
                                    AppProtocol.PbSirenAction pbSiren = pbPeripheralAction.getSiren();
                                    TwoStateAction start = null, stop = null;
                                    // Duration, period, mode and frequency are read without
                                    // presence checks, so unset fields give protobuf defaults.
                                    // Only start and stop decide validity.
                                    long duration = pbSiren.getDuration();
                                    long period = pbSiren.getPeriod();
                                    ISirenFeature.SirenMode mode = ISirenFeature.SirenMode.MAPPING.getByValue(pbSiren.getMode());
                                    long freq = pbSiren.getFreq();
                                    if (pbSiren.hasStart()) {
                                        start = TwoStateAction.MAPPING.getByValue(pbSiren.getStart());
                                    }
                                    if (pbSiren.hasStop()) {
                                        stop = TwoStateAction.MAPPING.getByValue(pbSiren.getStop());
                                    }
                                    if (start == null && stop == null) {
                                        LOG.e("SirenAction has no state %s", pbPeripheralAction);
                                        ruleValid = false;
                                    } else {
                                        action.configure(start, stop, duration, period, mode,freq);
                                        updatedActions.add(action);
                                    }
                                }
                                else
                                {
                                    ruleValid = false;
                                }
                            }

                            if (pbPeripheralAction.hasButton()) {
                                // RF433 is tried first. getOrCreateAction logs an error and
                                // returns null when the peripheral lacks the RF433REPLAY feature,
                                // and that null leads to the RFY branch below.
                                IActionRf433Replay action = (IActionRf433Replay)getOrCreateAction(peripheral, FeatureType.RF433REPLAY);
                                if (action != null) {
                                    AppProtocol.PbButtonAction pbButton = pbPeripheralAction.getButton();
                                    Integer start = null, stop = null;
                                    if (pbButton.hasStart()) {
                                        start = pbButton.getStart();
                                    }
                                    if (pbButton.hasStop()) {
                                        stop = pbButton.getStop();
                                    }

                                    // The peripheral type selects the RF433 device kind. Any other
                                    // type is only logged, and the action is still added without
                                    // this configure call.
                                    switch(peripheral.getType()) {
                                        case RF433_PLUG:
                                            action.configure(Rf433Type.PLUG, start, stop);
                                            break;
                                        case RF433_SHUTTER:
                                            action.configure(Rf433Type.SHUTTER, start, stop);
                                            break;
                                        default:
                                            LOG.e("Unknown rf433 peripheral type %s", pbPeripheralAction);
                                    }
                                    updatedActions.add(action);
                                } else {
                                    // Button actions without an RF433 feature are RFY actions
                                    IActionRfy actionRfy = (IActionRfy)getOrCreateAction(peripheral, FeatureType.RFY);
                                    if (actionRfy != null) {
                                        AppProtocol.PbButtonAction pbButton = pbPeripheralAction.getButton();
                                        Integer start = null, stop = null;
                                        if (pbButton.hasStart()) {
                                            start = pbButton.getStart();
                                        }
                                        if (pbButton.hasStop()) {
                                            stop = pbButton.getStop();
                                        }

                                        // Same mapping for RFY devices. An unexpected type logs
                                        // and still adds the unconfigured action.
                                        switch(peripheral.getType()) {
                                            case RFY_PLUG:
                                                actionRfy.configure(RfyDeviceType.RFY_PLUG, start, stop);
                                                break;
                                            case RFY_SHUTTER:
                                                actionRfy.configure(RfyDeviceType.RFY_SHUTTER, start, stop);
                                                break;
                                            default:
                                                LOG.e("Unknown rfy peripheral type %s", pbPeripheralAction);
                                        }
                                        updatedActions.add(actionRfy);
                                    } else {
                                        ruleValid = false;
                                    }
                                }
                            }

                            if (pbPeripheralAction.hasAudio())
                            {
                                IActionSound action = (IActionSound)getOrCreateAction(peripheral, FeatureType.AUDIOPLAYER);
                                if (action != null) {
                                    AppProtocol.PbDeviceAudioAction pbAudio = pbPeripheralAction.getAudio();
                                    SoundRepeatMode mode = null;
                                    Uri uri = null;
                                    // The friendly name is optional and defaults to an empty
                                    // string. The repeat mode and URI are both required.
                                    String friendlyName = "";

                                    if (pbAudio.hasRepeat()) {
                                        mode = SoundRepeatMode.getRepateMode(pbAudio.getRepeat());
                                    }
                                    else
                                    {
                                        LOG.e("SoundAction has no repeat mode %s", pbPeripheralAction);
                                    }

                                    if (pbAudio.hasUri()) {
                                        uri = Uri.parse(pbAudio.getUri());
                                    }
                                    else
                                    {
                                        LOG.e("SoundAction has no uri %s", pbPeripheralAction);
                                    }

                                    if (pbAudio.hasFriendlyName()) {
                                        friendlyName = pbAudio.getFriendlyName();
                                    }

                                    if (mode != null && uri != null) {
                                        action.configure(uri, mode, friendlyName);
                                        updatedActions.add(action);
                                    } else {
                                        ruleValid = false;
                                    }
                                }
                                else
                                {
                                    ruleValid = false;
                                }
                            }
                        }
                    } else {
                        LOG.e("Rule involving UID %s but not known", pbPeripheralAction.getUid());
                        ruleValid = false;
                    }
                }
            }

            for (AppProtocol.PbNotificationAction pbAction : pbRule.getNotificationActionList()) {
                INotificationAccount account = pm.getAccountById(pbAction.getAccountId());
                if (account != null) {
                	// The account id chooses the action kind: "cloudmessaging" gives a push
                	// message with message and color, and any other known account gives a mail
                	// action.
                	if (account.getId().equals("cloudmessaging")) {
						IActionProviderCloudMessaging actionProvider = ActionProviderCloudMessaging.INSTANCE;
	                    IActionCloudMessaging action = (IActionCloudMessaging)getOrCreate(actionProvider);
	                    action.configure(pbAction.getMessage(), pbAction.getColor());
	                    updatedActions.add(action);
                	} else {
						IActionProviderMail actionProvider = ActionProviderMail.INSTANCE;
	                    IActionMail action = (IActionMail)getOrCreate(actionProvider);
	                    action.configure(account, pbAction.getRecipientList(), pbAction.getTitle(), pbAction.getMessage(), pbAction.getAttachments());
	                    updatedActions.add(action);
                	}
                } else {
                    LOG.e("Rule involving Account %s but not known", pbAction.getAccountId());
                    ruleValid = false;
                }
            }

            // Tasker actions need no peripheral or account lookup, so each entry is added without
            // a validity check.
            for (AppProtocol.PbTaskerAction pbAction : pbRule.getTaskerActionList()) {
				IActionProviderTaskerRunTask actionProvider = ActionProviderTaskerRunTask.INSTANCE;
				IActionTaskerRunTask action = (IActionTaskerRunTask)getOrCreate(actionProvider);
				action.configure(pbAction.getTask());
				updatedActions.add(action);
            }

            for(AppProtocol.PbRuleEnableAction pbAction : pbRule.getRuleEnableActionList()){
            	IActionProviderRuleEnable actionProvider=ActionProviderRuleEnable.INSTANCE;
            	IActionRuleEnable action=(IActionRuleEnable)getOrCreate(actionProvider);
            	// Absent flags become null rather than false, so the action can tell "not set"
            	// from "explicitly false".
            	Boolean onStart = (pbAction.hasEnableOnStart()) ? pbAction.getEnableOnStart() : null;
            	Boolean onStop = (pbAction.hasDisableOnStop()) ? pbAction.getDisableOnStop() : null;
            	action.configure(pbAction.getRuleId(), onStart, onStop);
            	updatedActions.add(action);
            }

    		// A manual trigger is used only when no other trigger was decoded, which keeps
    		// isManualTriggerable true only for rules whose sole trigger is manual. Other manual
    		// types add nothing.
    		if (pbRule.hasManualTrigger() && pbRule.getManualTrigger().hasType()) {
    			if (updatedTriggers.isEmpty()) {
	    			ITriggerProvider triggerProvider = TriggerProviderManual.INSTANCE;
	    			ITriggerManual trigger = (ITriggerManual)getOrCreate(triggerProvider);
	    			AppProtocol.PbRuleManual.PbRuleManualType type = pbRule.getManualTrigger().getType();
	    			// manual trigger modes: 1 = on/off, 0 = single tap
	    			if (type == AppProtocol.PbRuleManual.PbRuleManualType.ONOFF) {
	    				trigger.configure(1);
	    				updatedTriggers.add(trigger);
	    				if (pbRule.getManualTrigger().hasManualTriggerOnOff()) {
	    					mManualTriggerOnOffState.update(pbRule.getManualTrigger().getManualTriggerOnOff());
	    				}
	    			} else if (type == AppProtocol.PbRuleManual.PbRuleManualType.SINGLETAP) {
	    				trigger.configure(0);
	    				updatedTriggers.add(trigger);
	    			}
    			}
			}

            Log.d("updatedActions", "" + updatedActions.size());
            // Lists are swapped only after decoding, so readers see either the old set of elements
            // or the complete new one.
            mActions.clear();
            mActions.addAll(updatedActions);

            mTriggers.clear();
            mTriggers.addAll(updatedTriggers);

            mModifiers.clear();
            mModifiers.addAll(updatedModifiers);

            mValid = ruleValid;
            LOG.d("Rule update complete, valid:" + mValid);

            // The map is rebuilt after the swap, so elements from the previous state that were not
            // decoded again drop out of the index and out of the next commit.
            rebuildMap();

            notifyAllListeners();

            // drop the builder of the last commit
            mRuleBuilder = null;
        }
    }

	/**
	 * Resolves a trigger through the peripheral's feature of the given type. It returns null and
	 * logs when the peripheral lacks that feature or the feature has no trigger provider; callers
	 * then mark the rule invalid.
	 */
	private IRuleElementConfigurable getOrCreateTrigger(IPeripheral peripheral, FeatureType type) {
		IFeature feature = peripheral.getFeature(type);
        if (feature != null) {
            ITriggerProvider triggerProvider = feature.getTriggerProvider();
            if (triggerProvider != null) {
                return getOrCreate(triggerProvider);
            }
        }
        LOG.e("Failed finding trigger for UID %s, Feature %s", peripheral.getUid(), type.name());
        return null;
	}

	/**
	 * Same as getOrCreateTrigger but through the feature's action provider. Its error log also
	 * appears when the button branch then falls back to RFY successfully.
	 */
	private IRuleElementConfigurable getOrCreateAction(IPeripheral peripheral, FeatureType type) {
		IFeature feature = peripheral.getFeature(type);
        if (feature != null) {
            IActionProvider actionProvider = feature.getActionProvider();
            if (actionProvider != null) {
                return getOrCreate(actionProvider);
            }
        }
        LOG.e("Failed finding action for UID %s, Feature %s", peripheral.getUid(), type.name());
        return null;
	}

	/**
	 * Reuses the element already indexed under the provider's id, so repeated updates reconfigure
	 * the same object that other code may still hold. Otherwise it asks the provider for a new
	 * configurable. It does not add the result to mElements; rebuildMap or addOrReplaceId does
	 * that.
	 */
	private IRuleElementConfigurable getOrCreate(IRuleElementProvider provider) {
		IRuleElementConfigurable result = mElements.get(provider.getId());
		if (result == null) {
			LOG.d("Creating new element for ID " + provider.getId());
			result = provider.getConfigurable();
		} else {
			LOG.d("Reconfiguring element with ID " + provider.getId());
		}
		return result;
	}

    @Override
    public List<IAction> getActionList() {
        // This is a read-only view of the live list, so it reflects later updates; mutations must
        // go through the add, remove and clear methods.
        return Collections.unmodifiableList(mActions);
    }

    @Override
    public void removeAction(IAction action) {
        // Removes the entry indexed under this element's id and the first list entry whose id
        // matches.
        removeId(mActions, action);
    }

    @Override
    public void clearActions() {
        // After clearing, the map is rebuilt from the two remaining lists so it drops the removed
        // actions.
        clear(mActions);
    }

    @Override
    public IAction addAction(IActionProvider actionProvider) {
        // Unlike getOrCreate, this always takes a fresh configurable from the provider, even if
        // one with the same id already exists.
        IAction action = actionProvider.getConfigurable();
        return addAction(action);
    }

    @Override
    public IAction addAction(IAction action) {
        // An action with the same id replaces the old one at its position; otherwise it is
        // appended.
        addOrReplaceId(mActions, action);
        return action;
    }

    @Override
    public List<ITrigger> getTriggerList() {
        return Collections.unmodifiableList(mTriggers);
    }

    @Override
    public void removeTrigger(ITrigger trigger) {
        removeId(mTriggers, trigger);
    }

    @Override
    public void clearTriggers() {
        clear(mTriggers);
    }

    @Override
    public ITrigger addTrigger(ITriggerProvider triggerProvider) {
        ITrigger trigger = triggerProvider.getConfigurable();
        return addTrigger(trigger);
    }

    @Override
    public ITrigger addTrigger(ITrigger trigger) {
        addOrReplaceId(mTriggers, trigger);
        return trigger;
    }

	@Override
	public boolean hasElementType(RuleElementType type) {
		// All three lists are searched, so modifiers count as well as triggers and actions.
		for (ITrigger t : mTriggers) {
			if (t.getElementType() == type) {
				return true;
			}
		}
		for (IAction a : mActions) {
			if (a.getElementType() == type) {
				return true;
			}
		}
		for (IRuleModifier m : mModifiers) {
			if (m.getElementType() == type) {
				return true;
			}
		}
		return false;
	}

    @Override
    public List<IRuleModifier> getModifierList() {
        return Collections.unmodifiableList(mModifiers);
    }

    @Override
    public void removeModifer(IRuleModifier modifier) {
        removeId(mModifiers, modifier);
    }

    @Override
    public void clearModifiers() {
        clear(mModifiers);
    }

    @Override
    public IRuleModifier addModifier(IRuleModifierProvider modifierProvider) {
        IRuleModifier result = modifierProvider.getConfigurable();
        return addModifier(result);
    }

    @Override
    public IRuleModifier addModifier(IRuleModifier modifier) {
        addOrReplaceId(mModifiers, modifier);
        return modifier;
    }

	@Override
	public void addRuleElement(IRuleElement ruleElement) {
		// The element's own kind flags choose the branch. A provider is turned into a new
		// configurable, and a configured element is added as is. The casts rely on those flags
		// matching the interfaces, and an element with no known kind throws
		// IllegalArgumentException.
		if (ruleElement.isAction()) {
			if (ruleElement.isProvider()) {
				addAction((IActionProvider)ruleElement);
			} else {
				addAction((IAction)ruleElement);
			}
		} else if (ruleElement.isTrigger()) {
			if (ruleElement.isProvider()) {
				addTrigger((ITriggerProvider)ruleElement);
			} else {
				addTrigger((ITrigger)ruleElement);
			}
		} else if (ruleElement.isModifier()) {
			if (ruleElement.isProvider()) {
				addModifier((IRuleModifierProvider)ruleElement);
			} else {
				addModifier((IRuleModifier)ruleElement);
			}
		} else {
			throw new IllegalArgumentException("ruleElement not a known type");
		}
	}

	@Override
	public IRuleElementConfigurable getRuleElementById(String id) {
		// Returns null for an id that has no element.
		return mElements.get(id);
	}

    @Override
    public void commit() {
        // The id is copied only when assigned, so a new rule is sent without one and the gateway's
        // reply supplies it through onQueryResult.
        long id = getId();

        AppProtocol.PbRule.Builder builder = AppProtocol.PbRule.newBuilder();
        if (id != ID_UNASSIGNED) {
            builder.setId(id);
        }
        builder.setName(getName());
        builder.setDisabled(mDisabled);
        builder.setHiddenFromUser(mHiddenFromUser);

        // Every element must also implement IRuleElementInternal, or this cast throws. Each one
        // writes its own fields into the shared builder.
        for (IRuleElementConfigurable element : mElements.values()) {
        	IRuleElementInternal internal = (IRuleElementInternal)element;
        	internal.addToPbRule(builder);
        }

        mRuleBuilder = builder;
        // mRule takes the locally built rule right away, before the gateway confirms it. The
        // element lists are decoded again only when the reply arrives.
        mRule = mRuleBuilder.build();
        AppProtocol.PbQuery setQuery = Queries.newSetQuery(mRule);
        PeripheralManager.getInstance().sendTrackedQuery(setQuery, this);
    }

    @Override
    public boolean isManualTriggerable() {
		// True only for exactly one trigger that is manual; a manual trigger next to any other
		// trigger does not count.
		return (mTriggers.size() == 1
		         && mTriggers.get(0) instanceof ITriggerManual);
    }

	@Override
	public int getManualTriggerMode() {
		// Returns MODE_INVALIDE when the rule is not manually triggerable, so callers need no
		// separate check.
		return !isManualTriggerable() ? TriggerManual.MODE_INVALIDE : ((ITriggerManual)mTriggers.get(0)).getMode();
	}

    @Override
    public void triggerActions() {
    	if (!isManualTriggerable()) {
    		LOG.d("Cann't trigger actions manually, rule is not triggerable.");
    		return;
    	}
    	long id = getId();
    	if (id == ID_UNASSIGNED) {
    		LOG.e("Cann't trigger actions manually, rule id is unassigned.");
    		return;
    	}

    	int mode = getManualTriggerMode();
    	// Starts from a copy of mRule so the rest of the rule is sent unchanged. Local mDisabled
    	// is not touched; the reply updates state through onQueryResult.
    	AppProtocol.PbRule.Builder builder = AppProtocol.PbRule.newBuilder(mRule);
    	builder.setDisabled(false);
    	// On/off mode sends the on flag as true; single-tap mode sends only the type. Any other
    	// mode logs and sends nothing.
    	if (mode == TriggerManual.MODE_ON_OFF) {
    		builder.setManualTrigger(AppProtocol.PbRuleManual.newBuilder()
    				.setType(AppProtocol.PbRuleManual.PbRuleManualType.ONOFF)
    				.setManualTriggerOnOff(true));
    	} else if (mode == TriggerManual.MODE_SINGLE_TAP) {
    		builder.setManualTrigger(AppProtocol.PbRuleManual.newBuilder()
    				.setType(AppProtocol.PbRuleManual.PbRuleManualType.SINGLETAP));
    	} else {
    		LOG.e("Cann't trigger actions manually, mode does not support triggerActions.");
    		return;
    	}
    	AppProtocol.PbQuery setQuery = Queries.newSetQuery(builder.build());
    	PeripheralManager.getInstance().sendTrackedQuery(setQuery, this);
    }

    @Override
    public void stopActions() {
    	if (!isManualTriggerable()) {
    		LOG.d("Cann't stop actions manually, rule is not triggerable.");
    		return;
    	}
    	long id = getId();
    	if (id == ID_UNASSIGNED) {
    		LOG.e("Cann't stop actions manually, rule id is unassigned.");
    		return;
    	}

    	int mode = getManualTriggerMode();
    	// Stopping disables the copied rule and clears the on flag. Only on/off mode sends
    	// anything; single-tap rules just log.
    	AppProtocol.PbRule.Builder builder = AppProtocol.PbRule.newBuilder(mRule);
    	builder.setDisabled(true);
    	if (mode == TriggerManual.MODE_ON_OFF) {
    		builder.setManualTrigger(AppProtocol.PbRuleManual.newBuilder()
    				.setType(AppProtocol.PbRuleManual.PbRuleManualType.ONOFF)
    				.setManualTriggerOnOff(false));
    		AppProtocol.PbQuery setQuery = Queries.newSetQuery(builder.build());
    		PeripheralManager.getInstance().sendTrackedQuery(setQuery, this);
    	} else {
    		LOG.e("Cann't trigger actions manually, mode does not support stopActions");
    	}
    }

    @Override
    public String getName() {
        return Strings.nullToEmpty(mName);
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public boolean isRunning() {
        TimedBool value = mRunning.getValue();
        // Returns false while no history entry has been received.
        return value != null ? value.getValue() : false;
    }

    @Override
    public boolean manualTriggerOnOffState() {
    	return mManualTriggerOnOffState.getValue();
    }

    @Override
    public void delete() {
        long id = getId();
        // The delete query is sent only for a rule the gateway knows. Groups are notified and the
        // manager drops the rule either way.
        if (id != ID_UNASSIGNED) {
            AppProtocol.PbQuery query = Queries.newSetQuery(AppProtocol.PbRule.newBuilder().setId(id).setDelete(true).build());
            PeripheralManager.getInstance().send(query);
        }

        // The groups containing this rule are found and notified before removeRule, while the rule
        // is still registered with the manager.
        for (IGroup group : getGroups()) {
            GroupBase groupBase = (GroupBase)group;
            groupBase.onMembersChanged();
        }

        PeripheralManager.getInstance().removeRule(this);
    }

	@Override
	public void addAllRuleElements(Collection<? extends IRuleElement> elements) {
		// Elements are added in the collection's order. If one throws, the ones before it stay
		// added.
		for (IRuleElement element : elements) {
			addRuleElement(element);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Changes only local state; the gateway sees it at the next commit.
		mDisabled = !enabled;
	}

	@Override
	public boolean isEnabled() {
		return !mDisabled;
	}

	@Override
	public void setHiddenFromUser(boolean hidden) {
		// Changes only local state until commit; an incoming update without the field resets it to
		// false.
		mHiddenFromUser = hidden;
	}

	@Override
	public boolean isHiddenFromUser() {
		return mHiddenFromUser;
	}

	@Override
	public Collection<IGroup> getGroups() {
	    // Builds a new list on each call by asking every group in the manager whether it involves
	    // this rule.
	    List<IGroup> result = Lists.newArrayList();
	    for (IGroup group : PeripheralManager.getInstance().getGroups()) {
	        if (group.involvesRule(this)) {
	            result.add(group);
	        }
	    }
	    return result;
	}

	private void clear(List<? extends IRuleElementConfigurable> list) {
		list.clear();
		// The map is rebuilt rather than edited so it keeps only the elements in the remaining
		// lists.
		rebuildMap();
	}

	private <T extends IRuleElementConfigurable> void addOrReplaceId(List<T> list, T element) {
		// The map entry is written first, so a replaced element's id now points at the new object.
		mElements.put(element.getId(), element);
		ListIterator<T> iterator = list.listIterator();
		while (iterator.hasNext()) {
			T existing = iterator.next();
			// Matching uses equalsId, not equals, so a different object with the same id counts as
			// the same element.
			if (existing.equalsId(element)) {
				iterator.set(element);
				return;
			}
		}
		list.add(element);
	}

	private <T extends IRuleElementConfigurable> void removeId(List<T> list, T element) {
		// The map entry is removed by id even when no list entry matches.
		mElements.remove(element.getId());
		ListIterator<T> iterator = list.listIterator();
		while (iterator.hasNext()) {
			T existing = iterator.next();
			if (existing.equalsId(element)) {
				iterator.remove();
				break;
			}
		}
	}

	private void addToMap(IRuleElementConfigurable element) {
		mElements.put(element.getId(), element);
	}

	/**
	 * Filled in the order triggers, modifiers, actions, which is the order commit serializes. If
	 * two elements share an id, the later one wins the map entry.
	 */
	private void rebuildMap() {
		mElements.clear();

        for (IRuleElementConfigurable element : mTriggers) {
        	addToMap(element);
        }

        for (IRuleElementConfigurable element : mModifiers) {
        	addToMap(element);
        }

        for (IRuleElementConfigurable element : mActions) {
        	addToMap(element);
        }
	}

    // Number of fields set in the rule that are not id or history related
    public static int ruleConfigFieldCount(AppProtocol.PbRule rule) {
        // getAllFields lists only fields that are set, and repeated fields only when non-empty.
        // The three bookkeeping fields are then subtracted. Example: id, history and name give 3 -
        // 1 - 1 = 1; a requestUpdate reply with only id and history gives 0.
        Map<Descriptors.FieldDescriptor, Object> allFields = rule.getAllFields();
        int configFields = allFields.size();
        if(rule.hasId()) {
            configFields--;
        }
        if (rule.hasHistoryLimit()) {
            configFields--;
        }
        if (rule.getHistoryCount() > 0) {
            configFields--;
        }
        return configFields;
    }

    private void notifyAllListeners() {
        // Runs from both the history-only and the configuration paths of updatePbRule, and again
        // from onQueryResult.
        mListeners.notifyAllListeners();
    }

    @Override
    public void registerRuleUpdateListener(RuleUpdateListener listener) {
        // Listeners are told after every updatePbRule, including history-only updates.
        mListeners.addListener(listener);
    }

    @Override
    public void unregisterRuleUpdateListener(RuleUpdateListener listener) {
        mListeners.removeListener(listener);
    }
}
