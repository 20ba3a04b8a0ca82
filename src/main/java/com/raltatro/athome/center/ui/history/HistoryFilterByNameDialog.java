/*
 * Keeps a process-wide record of which paired peripherals and rules, plus two event categories,
 * are shown in the event history, and offers a dialog for editing that record. The static maps and
 * flags are the shared state: other code reads them through the static queries, while the
 * one-argument constructor (or initFromPreferences) syncs the maps with the current peripherals
 * and rules and then loads the saved choices for the selected home. The two-argument constructor
 * builds an AlertDialog whose expandable list groups peripherals by room, with rules and room-less
 * peripherals in their own groups, and the inner adapter keeps a working copy of every checkbox.
 * Only pressing OK after at least one click copies that working copy back into the static state,
 * writes it to the home's SharedPreferences file and sends message 2 to the caller's handler;
 * Cancel discards it.
 */
package com.raltatro.athome.center.ui.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HistoryFilterByNameDialog {

    /**
     * Checked flag per peripheral, true meaning its events are shown; shared by every instance and
     * by the static queries, and kept in step with the paired peripherals by
     * readPeripheralAndRuleData.
     */
    private static Map<IPeripheral, Boolean> PERIPHERAL_CHECKED_LIST = new HashMap<IPeripheral, Boolean>();
    /**
     * Same as the peripheral map but for rules; readPeripheralAndRuleData keeps only rules with a
     * non-blank name here.
     */
    private static Map<IRule, Boolean> RULE_CHECKED_LIST = new HashMap<IRule, Boolean>();
    /**
     * Keys for the two category flags; they share one preferences file with the peripheral uids
     * and rule ids, which are used directly as keys.
     */
    private static String KEY_DISPLAY_BATTERY_EVENTS = "display_battery";
    private static String KEY_DISPALY_WEATHER_POWER_EVENTS = "display_weather_power";
    /**
     * Prefix of the SharedPreferences file name; getPrefsKeyForCurrentGateway appends the selected
     * home's id.
     */
    private static String PREFS_HISTORY_FILTER_CHECK = "history_filter_";
    /**
     * Both categories start hidden; initValuesFromPreferences reloads them and onOkClick
     * overwrites them.
     */
    private static boolean DISPLAY_BATTERY_EVENTS = false;
    private static boolean DISPLAY_WEATHER_POWER_EVENTS = false;

    private Context mContext;
    private MyExpandableListAdapter mAdapter;
    private CheckedTextView mBatteryHeaderCheckView;
    private CheckedTextView mWeatherHeaderCheckView;
    private Handler mHandler;
    private AlertDialog mDialog;
    private ExpandableListView mListView;
    /**
     * Set by any header, group or child click; the OK button commits only when it is true.
     */
    private boolean mIsStateUpdated = false;

    /**
     * Returns "name uid" for each checked peripheral, in the map's iteration order, which HashMap
     * leaves unspecified; unchecked peripherals are omitted.
     */
    public static ArrayList<String> getPeripheralCheckedListWithUid() {
        ArrayList<String> ids = Lists.newArrayList();
        for (Map.Entry<IPeripheral, Boolean> entry : PERIPHERAL_CHECKED_LIST.entrySet()) {
            if (entry.getValue().booleanValue()) { // checked
                IPeripheral peripheral = entry.getKey();
                ids.add(peripheral.getName() + " " + peripheral.getUid());
            }
        }
        return ids;
    }

    /**
     * Same as above for rules, joining the name and the id with one space.
     */
    public static ArrayList<String> getRuleCheckedListWithId() {
        ArrayList<String> ids = Lists.newArrayList();
        for (Map.Entry<IRule, Boolean> entry : RULE_CHECKED_LIST.entrySet()) {
            if (entry.getValue().booleanValue()) {
                IRule rule = entry.getKey();
                ids.add(rule.getName() + " " + rule.getId());
            }
        }
        return ids;
    }

    public static boolean isDisplayBatteryEvents() {
        return DISPLAY_BATTERY_EVENTS;
    }

    public static boolean isDiaplayWeatherPowerEvents() {
        return DISPLAY_WEATHER_POWER_EVENTS;
    }

    /**
     * Matches by display name, not by identity: the first entry with that name decides, so two
     * peripherals sharing a name give the answer of whichever the HashMap yields first. A name
     * with no entry counts as not filtered.
     */
    public static boolean isPeripheralFiltered(String name) {
        boolean isFiltered = false;
        for (Map.Entry<IPeripheral, Boolean> entry : PERIPHERAL_CHECKED_LIST.entrySet()) {
            if (entry.getKey().getName().equals(name)) {
                isFiltered = !entry.getValue();
                break;
            }
        }
        return isFiltered;
    }

    /**
     * Name lookup for rules, with the same first-match and unknown-name behaviour as
     * isPeripheralFiltered.
     */
    public static boolean isRuleFiltered(String name) {
        boolean isFiltered = false;
        for (Map.Entry<IRule, Boolean> entry : RULE_CHECKED_LIST.entrySet()) {
            if (entry.getKey().getName().equals(name)) {
                isFiltered = !entry.getValue();
                break;
            }
        }
        return isFiltered;
    }

    /**
     * True only for a peripheral that is in the map and unchecked; one not yet in the map counts
     * as shown.
     */
    public static boolean isPeripheralNotChecked(IPeripheral peripheral) {
        return PERIPHERAL_CHECKED_LIST.containsKey(peripheral) && !PERIPHERAL_CHECKED_LIST.get(peripheral);
    }

    public static boolean isRuleNotChecked(IRule rule) {
        return RULE_CHECKED_LIST.containsKey(rule) && !RULE_CHECKED_LIST.get(rule);
    }

    // type 0 is the battery event type; 1, 2 and 14 are the weather and power event types
    public static boolean isTypeFiltered(int type) {
        // With both flags false, for example, types 0, 1, 2 and 14 are all filtered, and any other
        // type is never filtered here.
        return (!DISPLAY_BATTERY_EVENTS && type == 0)
                || (!DISPLAY_WEATHER_POWER_EVENTS && (type == 1
                        || type == 2 || type == 14));
    }

    /**
     * Empties both maps while the category flags keep their values; the next
     * readPeripheralAndRuleData refills the maps with every entry checked.
     */
    public static void clearCheckedList() {
        PERIPHERAL_CHECKED_LIST.clear();
        RULE_CHECKED_LIST.clear();
    }

    /**
     * The instance is discarded; the constructor runs only for its side effect of syncing and
     * loading the static state.
     */
    public static void initFromPreferences(Context context) {
        new HistoryFilterByNameDialog(context);
    }

    /**
     * The sync must come first: initValuesFromPreferences only loads values for keys already
     * present in the maps, so new peripherals or rules would otherwise miss their saved state.
     */
    public HistoryFilterByNameDialog(Context context) {
        mContext = context;
        readPeripheralAndRuleData();
        initValuesFromPreferences();
    }

    /**
     * Unlike the one-argument constructor, this one does not reload preferences, so the dialog
     * starts from whatever the static state currently holds.
     */
    public HistoryFilterByNameDialog(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        createFilterDialog(context);
    }

    private Collection<IPeripheral> getPeripherals() {
       // Includes peripherals hidden from the user, so their flags stay in the maps and in saved
       // preferences even though the dialog never lists them.
       return PeripheralManager.getInstance()
                .filterPeripherals(PeripheralFilters.CONDITION_ISPAIRED);
    }

    /**
     * Paired and visible peripherals only; these are the ones the dialog lists.
     */
    private Collection<IPeripheral> getPeripheralsExcludeInvisibleToUser() {
        return PeripheralManager.getInstance()
                .filterPeripherals(PeripheralFilters.CONDITION_ISPAIRED)
                .filter(PeripheralFilters.CONDITION_IS_VISIBLE_TO_USER);
    }

    /**
     * Brings both maps in line with the current data: new peripherals and rules are added as
     * checked, existing entries keep their value, and entries whose key is no longer present are
     * dropped. Rules with a null or blank name are never added, and are removed if already
     * present.
     */
    private void readPeripheralAndRuleData() {
        Collection<IPeripheral> peripherals = getPeripherals();
        List<IRule> rules = Lists.newArrayList();
        Collection<IRule> _rules = PeripheralManager.getInstance().getRules();
        for (Iterator<IRule> it = _rules.iterator(); it.hasNext();) {
            IRule rule = it.next();
            if (isValidName(rule.getName())) {
                rules.add(rule);
            }
        }
        List<IPeripheral> peripheralList = Lists.newArrayList();
        for (Iterator<IPeripheral> iter = peripherals.iterator(); iter.hasNext();) {
            IPeripheral p = iter.next();
            if (!PERIPHERAL_CHECKED_LIST.containsKey(p)) {
                peripheralList.add(p);
            }
        }
        for (Iterator<IPeripheral> iter = peripheralList.iterator(); iter.hasNext();) {
            IPeripheral p = iter.next();
            PERIPHERAL_CHECKED_LIST.put(p, true);
        }

        List<IRule> ruleList = Lists.newArrayList();
        for (Iterator<IRule> iterator = rules.iterator(); iterator.hasNext();) {
            IRule r = iterator.next();
            if (!RULE_CHECKED_LIST.containsKey(r)) {
                ruleList.add(r);
            }
        }
        for (Iterator<IRule> iterator = ruleList.iterator(); iterator.hasNext();) {
            IRule r = iterator.next();
            RULE_CHECKED_LIST.put(r, true);
        }

        // Stale keys are gathered into a list and removed in a second loop, because removing from
        // a HashMap while iterating its entry set throws ConcurrentModificationException; the rule
        // pass below works the same way.
        peripheralList.clear();
        for (Iterator<Map.Entry<IPeripheral, Boolean>> it = PERIPHERAL_CHECKED_LIST
                .entrySet().iterator(); it.hasNext();) {
            Map.Entry<IPeripheral, Boolean> entry = it.next();
            if (!peripherals.contains(entry.getKey())) {
                peripheralList.add(entry.getKey());
            }
        }

        for (Iterator<IPeripheral> iter = peripheralList.iterator(); iter
                .hasNext();) {
            IPeripheral p = iter.next();
            PERIPHERAL_CHECKED_LIST.remove(p);
        }

        ruleList.clear();
        for (Iterator<Map.Entry<IRule, Boolean>> it = RULE_CHECKED_LIST
                .entrySet().iterator(); it.hasNext();) {
            Map.Entry<IRule, Boolean> entry = it.next();
            if (!rules.contains(entry.getKey())) {
                ruleList.add(entry.getKey());
            }
        }

        for (Iterator<IRule> iter = ruleList.iterator(); iter.hasNext();) {
            IRule r = iter.next();
            RULE_CHECKED_LIST.remove(r);
        }
    }

    /**
     * The maps are synced before the list is built, and mListView is only assigned after
     * generateExpandableListView returns, which is why the adapter's expand step polls for it.
     */
    private void createFilterDialog(Context context) {
        readPeripheralAndRuleData();

        mListView = generateExpandableListView();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.history_filter_title);
        builder.setView(mListView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // When nothing was clicked, the static state, preferences and handler are all left
                // untouched. Otherwise the adapter state is copied into the static fields first,
                // so that saveAsPreferences writes the new choices.
                if (mIsStateUpdated) {
                    mAdapter.onOkClick();
                    saveAsPreferences();
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Discards the working copy and cancels the adapter's pending delayed work.
                mAdapter.onCancelClick();
            }
        });

        mDialog = builder.create();
    }

    public void showDialog() {
        // Needs an instance built with the handler constructor; the other constructor never
        // creates mDialog.
        mDialog.show();
    }

    /**
     * A name such as "   " is invalid, while " Lamp " is valid; null is rejected before any method
     * is called on it.
     */
    private boolean isValidName(String name) {
        return name != null && !name.equals("") && !name.trim().equals("");
    }

    /**
     * Decides whether the no-room group is needed; only visible paired peripherals count.
     */
    private boolean hasPeripheralNoGroup() {
        for (IPeripheral p : getPeripheralsExcludeInvisibleToUser()) {
            if (p.getGroups().size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the header list and a map from header text to child objects; the list order is the
     * group order the adapter uses, so positions in mCheckedPositions follow it.
     */
    private ExpandableListView generateExpandableListView() {
        PeripheralManager pm = PeripheralManager.getInstance();
        String GROUP_PREFIX = mContext.getString(R.string.history_filter_room_prefix) + " ";
        List<String> headerList = Lists.newArrayList();
        Map<String, List<Object>> childList = Maps.newHashMap();
        // Room headers are the room prefix plus the group's display name, and a group with an
        // empty display list gets no header. Because the text is also the map key, two rooms with
        // the same display name share one entry.
        for (IGroup group : pm.getGroups()) {
            if (group.getDisplayList().size() > 0) {
                headerList.add(GROUP_PREFIX + group.getDisplayName(mContext));
                childList.put(GROUP_PREFIX + group.getDisplayName(mContext), new ArrayList<Object>());
            }
        }
        if (pm.getRules().size() > 0) {
            String rule = mContext.getString(R.string.history_filter_programs);
            headerList.add(rule);
            childList.put(rule, new ArrayList<Object>());
        }
        if (hasPeripheralNoGroup()) {
            String nogroup = mContext.getString(R.string.history_filter_no_room);
            headerList.add(nogroup);
            childList.put(nogroup, new ArrayList<Object>());
        }

        // A peripheral in several rooms appears once under each of them, which is why child clicks
        // are mirrored into other groups by updateSameChildInOtherGroup.
        for (IPeripheral p : getPeripheralsExcludeInvisibleToUser()) {
            for (IGroup group : p.getGroups()) {
                childList.get(GROUP_PREFIX + group.getDisplayName(mContext)).add(p);
            }
            if (p.getGroups().size() == 0) {
                childList.get(mContext.getString(R.string.history_filter_no_room)).add(p);
            }
        }

        // Rules are added in IRule.sDefaultComparator order; the blank-name check matches
        // readPeripheralAndRuleData, so every listed rule already has an entry in
        // RULE_CHECKED_LIST.
        for (IRule rule : pm.getRules(IRule.sDefaultComparator)) {
            // Trim and check Rule's name here
            if (rule.getName().isEmpty() || rule.getName().trim().isEmpty()) {
                continue;
            }
            childList.get(mContext.getString(R.string.history_filter_programs)).add(rule);
        }

        ExpandableListView listView = new ExpandableListView(mContext);

        // One header row carries the battery and the weather-and-power toggles. Both views must be
        // assigned before the adapter is created at the end of this method, because its
        // constructor sets their checked state from the static flags.
        View header = LayoutInflater.from(mContext).inflate(
                R.layout.history_events_filter_header, null);
        mBatteryHeaderCheckView = (CheckedTextView) header
                .findViewById(R.id.history_events_filter_header_title);
        // Provisional; initCheckedPositions replaces it with DISPLAY_BATTERY_EVENTS.
        mBatteryHeaderCheckView.setChecked(true);
        ImageView icon = (ImageView) header
                .findViewById(R.id.history_events_filter_header_image);
        // Multiplying by gray darkens the icon colours.
        icon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        mBatteryHeaderCheckView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsStateUpdated) {
                    mIsStateUpdated = true;
                }
                mAdapter.onBatteryHeaderClick(mBatteryHeaderCheckView);
            }
        });

        mWeatherHeaderCheckView = (CheckedTextView) header
                .findViewById(R.id.history_events_filter_header_title_weather);
                mWeatherHeaderCheckView.setChecked(true);
        icon = (ImageView) header
                .findViewById(R.id.history_events_filter_header_image_temp);
        icon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        icon = (ImageView) header
                .findViewById(R.id.history_events_filter_header_image_humidity);
        icon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        icon = (ImageView) header
                .findViewById(R.id.history_events_filter_header_image_ac_current);
        icon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        mWeatherHeaderCheckView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mIsStateUpdated) {
                    mIsStateUpdated = true;
                }
                mAdapter.onWeatherHeaderClick(mWeatherHeaderCheckView);
            }
        });

        listView.setHeaderDividersEnabled(true);
        // Added as not selectable, so the list's own click handling ignores it and only the two
        // CheckedTextView listeners react.
        listView.addHeaderView(header, null, false);

        mAdapter = new MyExpandableListAdapter(mContext, headerList, childList);
        listView.setAdapter(mAdapter);

        // Returning true consumes the click, so the list never expands or collapses by itself; the
        // adapter either does that or toggles the group checkbox, depending on where the touch
        // landed.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                    long id) {
                if (!mIsStateUpdated) {
                    mIsStateUpdated = true;
                }
                mAdapter.onGroupClick(parent, v, groupPosition);
                return true;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                if (!mIsStateUpdated) {
                    mIsStateUpdated = true;
                }
                // Changes only the adapter's working copy; the static state changes when OK is
                // pressed.
                mAdapter.onChildClick(parent, v, groupPosition, childPosition);
                // return consumed value
                return true;
            }
        });

        return listView;
    }

    /**
     * The file name is the prefix followed by the two 64-bit halves of the home id in decimal; for
     * example, halves 12 and -5 give history_filter_12-5. With no selected home an empty name is
     * returned.
     */
    private static String getPrefsKeyForCurrentGateway() {
        Home connectedHome=HomeManager.getInstance().getSelectedHome();
        String key = "";
        if(connectedHome==null) {
            return key;
        }
        UUID uuid = connectedHome.getHomeId();
        key = PREFS_HISTORY_FILTER_CHECK
                + uuid.getMostSignificantBits() + uuid.getLeastSignificantBits();
        return key;
    }

    /**
     * Writes both category flags, each peripheral under its uid and each rule under its id as a
     * string, into the selected home's file.
     */
    private void saveAsPreferences() {
        String key = getPrefsKeyForCurrentGateway();
        SharedPreferences pref = mContext.getSharedPreferences(
                key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(KEY_DISPLAY_BATTERY_EVENTS, DISPLAY_BATTERY_EVENTS);
        editor.putBoolean(KEY_DISPALY_WEATHER_POWER_EVENTS,
                DISPLAY_WEATHER_POWER_EVENTS);

        for (Map.Entry<IPeripheral, Boolean> entry : PERIPHERAL_CHECKED_LIST
                .entrySet()) {
            // use uid of the peripheral
            editor.putBoolean(entry.getKey().getUid(), entry.getValue());
        }

        for (Map.Entry<IRule, Boolean> entry : RULE_CHECKED_LIST.entrySet()) {
            editor.putBoolean(String.valueOf(entry.getKey().getId()),
                    entry.getValue());
        }

        // commit applies clear() before this editor's puts no matter where clear is called, so the
        // file ends up holding exactly the current entries and the keys of removed peripherals and
        // rules disappear; commit writes synchronously.
        editor.clear();
        editor.commit();
    }

    /**
     * Defaults: both categories hidden, and every peripheral or rule without a saved value is
     * checked. Only keys already in the maps are read, so the maps must have been synced first.
     */
    public void initValuesFromPreferences() {
        String key = getPrefsKeyForCurrentGateway();
        SharedPreferences pref = mContext.getSharedPreferences(
                key, Context.MODE_PRIVATE);

        DISPLAY_BATTERY_EVENTS = pref.getBoolean(KEY_DISPLAY_BATTERY_EVENTS, false);
        DISPLAY_WEATHER_POWER_EVENTS = pref.getBoolean(KEY_DISPALY_WEATHER_POWER_EVENTS, false);

        // Values are read into a side map first. The write-back loops below only replace values of
        // existing keys, which does not change the maps' structure and is therefore allowed while
        // iterating their entry sets.
        Map<String, Boolean> checkedList = Maps.newHashMap();
        for (Map.Entry<IPeripheral, Boolean> entry : PERIPHERAL_CHECKED_LIST
                .entrySet()) {
            String uid = entry.getKey().getUid();
            checkedList.put(uid, pref.getBoolean(uid, true));
        }
        for (Map.Entry<IRule, Boolean> entry : RULE_CHECKED_LIST.entrySet()) {
            String id = String.valueOf(entry.getKey().getId());
            checkedList.put(id, pref.getBoolean(id, true));
        }

        for (Map.Entry<IPeripheral, Boolean> entry : PERIPHERAL_CHECKED_LIST
                .entrySet()) {
            String uid = entry.getKey().getUid();
            PERIPHERAL_CHECKED_LIST.put(entry.getKey(), checkedList.get(uid));
        }

        for (Map.Entry<IRule, Boolean> entry : RULE_CHECKED_LIST.entrySet()) {
            String id = String.valueOf(entry.getKey().getId());
            RULE_CHECKED_LIST.put(entry.getKey(), checkedList.get(id));
        }
    }

    /**
     * Holds the dialog's working copy of every checkbox: mCheckedPositions maps a group position
     * to a child-position-to-checked array, and the two category booleans mirror the header
     * toggles. Nothing reaches the static state until onOkClick.
     */
    private class MyExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Child ids are offset by this value, so any id at or above it belongs to a child row and
         * any lower id is a group position; this holds while every group has fewer than 10000
         * children.
         */
        private static final int HEADER_ID_BASE = 10000;

        /**
         * Set by the group row's touch listener on ACTION_DOWN and read by onGroupClick for the
         * click that follows.
         */
        private static final int HEADER_CLICK_FOR_EXPAND_OR_COLLAPSE = 0;
        private static final int HEADER_CLICK_FOR_CHECK_OR_UNCHECK = 1;
        private int mHeaderClickType = HEADER_CLICK_FOR_EXPAND_OR_COLLAPSE;

        private static final int TEXT_SIZE = 20;
        /**
         * Delay before retrying or refreshing rows that may not be attached to the list yet.
         */
        private static final int DELAY_FOR_VIEW_INIT = 10; // milliseconds

        private Context mContext;
        private List<String> mHeaderList;
        private Map<String, List<Object>> mChildList;
        private Handler mHandler;

        private SparseArray<SparseBooleanArray> mCheckedPositions;
        private boolean mIsDisplayBatteryEvents;
        private boolean mIsDisplayWeatherAndPowerEvents;

        public MyExpandableListAdapter(Context context, List<String> headers,
                Map<String, List<Object>> children) {
            // A no-argument Handler binds to the calling thread's Looper, so the adapter must be
            // created on a thread that has one, such as the UI thread.
            mHandler = new Handler();
            mContext = context;
            mHeaderList = headers;
            mChildList = children;

            // Relies on the outer header check views already being assigned.
            initCheckedPositions(mHeaderList, mChildList);
            initExpandOrCollapse();
        }

        /**
         * Copies the static flags into the working copy and adds any child missing from the maps
         * as checked. Each group gets an array with one entry per child, so group keys run from 0
         * to n-1 and each array's size equals its child count, which the loops over size()
         * elsewhere rely on.
         */
        private void initCheckedPositions(List<String> headers, Map<String, List<Object>> children) {
            mCheckedPositions = new SparseArray<SparseBooleanArray>();
            boolean checked = true;
            for (int i = 0; i < headers.size(); i++) {
                mCheckedPositions.put(i, new SparseBooleanArray());
                for (int j = 0; j < children.get(headers.get(i)).size(); j++) {
                    Object child = getChildAt(i, j);
                    if (child instanceof IPeripheral) {
                        if (PERIPHERAL_CHECKED_LIST.containsKey(child)) {
                            checked = PERIPHERAL_CHECKED_LIST.get(child);
                        } else {
                            PERIPHERAL_CHECKED_LIST.put((IPeripheral) child, true);
                            checked = true;
                        }
                    } else if (child instanceof IRule) {
                        if (RULE_CHECKED_LIST.containsKey(child)) {
                            checked = RULE_CHECKED_LIST.get(child);
                        } else {
                            RULE_CHECKED_LIST.put((IRule) child, true);
                            checked = true;
                        }
                    }
                    setChecked(i, j, checked);
                }
            }
            mIsDisplayBatteryEvents = DISPLAY_BATTERY_EVENTS;
            mIsDisplayWeatherAndPowerEvents = DISPLAY_WEATHER_POWER_EVENTS;
            mBatteryHeaderCheckView.setChecked(mIsDisplayBatteryEvents);
            mWeatherHeaderCheckView.setChecked(mIsDisplayWeatherAndPowerEvents);
        }

        /**
         * Expands each group whose children are mixed, so partly checked groups start open while
         * uniform ones stay collapsed. While mListView is not yet assigned, the runnable reposts
         * itself.
         */
        private void initExpandOrCollapse() {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mHeaderList.size(); i++) {
                        if (!isGroupAllCheckedOrAllUnChecked(i)) {
                            if (mListView != null) {
                                mListView.expandGroup(i);
                            }
                            else {
                                mHandler.postDelayed(this, DELAY_FOR_VIEW_INIT);
                            }
                        }
                    }
                }
            }, DELAY_FOR_VIEW_INIT);
        }

        /**
         * True when all children share one state, and an empty group counts as uniform. For states
         * true and false, isAllChecked ends false and isNotAllUnchecked true, so false is
         * returned.
         */
        private boolean isGroupAllCheckedOrAllUnChecked(int groupPosition) {
            boolean isAllChecked = true;
            boolean isNotAllUnchecked = false;

            for (int i = 0; i < mCheckedPositions.get(groupPosition).size(); i++) {
                isAllChecked &= getChecked(groupPosition, i);
                isNotAllUnchecked |= getChecked(groupPosition, i);
            }
            return isAllChecked || !isNotAllUnchecked;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mChildList.get(mHeaderList.get(groupPosition)).get(childPosition);
        }

        /**
         * Example: group 2, child 5 gives 10000 * 3 + 5 = 30005, which setItemViewChecked decodes
         * back into its group and child positions.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // To make it non-zero
            return HEADER_ID_BASE * (groupPosition + 1) + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so every property set below, including the
            // checked state and the tag, is set again on each call.
            Object child = getChild(groupPosition, childPosition);
            String childText = "";
            if (child instanceof IPeripheral) {
                childText =  ((IPeripheral) child).getName();
            } else if (child instanceof IRule) {
                childText =  ((IRule) child).getName();
            }

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice,
                        parent, false);
            }

            CheckedTextView textView = (CheckedTextView) convertView;
            textView.setText(childText);
            textView.setTextSize(TEXT_SIZE);
            textView.setTextColor(Color.WHITE);

            // Uses the same padding on both sides; it is -1 if the theme lacks the attribute.
            int paddingLeft = getValueFromFrameworkAttr(android.R.attr.expandableListPreferredChildPaddingLeft);
            convertView.setPadding(paddingLeft, 5,
                    paddingLeft, 5);

            Object item = getChild(groupPosition, childPosition);

            int resId = 0;
            // Rules use a smaller icon: multiple shrinks it, and the padding grows by one plus
            // that factor.
            float multiple = 1.0f;
            int drawablePadding = paddingLeft / 2;


            if (item instanceof IPeripheral) {
                PeripheralType type = ((IPeripheral) item).getType();
                resId = PeripheralType.getImageIdByType(type);
            } else if (item instanceof IRule) {
                resId = R.drawable.rule_icon;
                multiple = 0.7f;
                drawablePadding = (int) (drawablePadding * (1 + multiple));
            }

            Drawable drawable = mContext.getResources().getDrawable(resId);
            // For a rule with a 48-pixel item height, width is 33 and offset 9, so the bounds run
            // from 9 to 42 horizontally and 0 to 33 vertically; a peripheral gets offset 0 and a
            // full 48-pixel square.
            int width = (int) (getValueFromFrameworkAttr(android.R.attr.listPreferredItemHeightSmall) * multiple);
            int offset = (int) ((1 - multiple) * width);
            drawable.setBounds(offset, 0, width + offset, width);
            textView.setCompoundDrawables(drawable, null, null, null);
            textView.setCompoundDrawablePadding(drawablePadding);

            // A missing group array is created with this child checked; normally
            // initCheckedPositions has already filled every group.
            if (mCheckedPositions.get(groupPosition) != null) {
                boolean isChecked = getChecked(groupPosition, childPosition);
                textView.setChecked(isChecked);
            } else {
                mCheckedPositions.put(groupPosition, new SparseBooleanArray());
                setChecked(groupPosition, childPosition, true);
                textView.setChecked(true);
            }

            // The tag lets setItemViewChecked find this row among the visible list children.
            convertView.setTag(Long.valueOf(getChildId(groupPosition, childPosition)));
            convertView.setBackgroundColor(getChildColor(getChild(groupPosition, childPosition)));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mChildList.get(mHeaderList.get(groupPosition)).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return mHeaderList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mHeaderList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                View convertView, final ViewGroup parent) {
            String group = getGroup(groupPosition);
            if (convertView == null) {
                convertView =  LayoutInflater.from(mContext).inflate(
                        android.R.layout.simple_list_item_multiple_choice, parent, false);
            }

            CheckedTextView textView = (CheckedTextView) convertView;
            textView.setText(group);
            textView.setTextSize(TEXT_SIZE);
            final int paddingLeft = getValueFromFrameworkAttr(android.R.attr.expandableListPreferredItemPaddingLeft);
            convertView.setPadding(paddingLeft,
                    0, paddingLeft, 0);
            convertView.setTag(Long.valueOf(getGroupId(groupPosition)));
            // Only records where the press started and returns false, so the list still delivers
            // the click to the group click listener. With a 1000-pixel row and 40-pixel padding
            // the threshold is 920: a press at x 950 toggles the checkbox, and one at x 500
            // expands or collapses the group.
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int threshold = v.getWidth() - (2 * paddingLeft);
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (event.getX() < threshold) {
                            mHeaderClickType = HEADER_CLICK_FOR_EXPAND_OR_COLLAPSE;
                        } else {
                            mHeaderClickType = HEADER_CLICK_FOR_CHECK_OR_UNCHECK;
                        }
                    }
                    return false;
                }
            });
            // The row is not yet attached when this method returns, so the group checkmark is set
            // after a short delay, once setItemViewChecked can find the row among the list's
            // children.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndSetGroupState((ExpandableListView) parent, groupPosition);
                }
            }, DELAY_FOR_VIEW_INIT);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids depend only on positions, which do not change while the dialog is open.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Only the adapter field changes here; DISPLAY_BATTERY_EVENTS is set in onOkClick.
         */
        public void onBatteryHeaderClick(View v){
            CheckedTextView checkedTextView = (CheckedTextView) v;
            checkedTextView.toggle();
            mIsDisplayBatteryEvents = checkedTextView.isChecked();
        }

        public void onWeatherHeaderClick(View v){
            CheckedTextView checkedTextView = (CheckedTextView) v;
            checkedTextView.toggle();
            mIsDisplayWeatherAndPowerEvents = checkedTextView.isChecked();
        }

        /**
         * The stored state is flipped and the row toggled first, then the group checkmark is
         * recomputed from the stored state, and then copies of the same peripheral in other rooms
         * follow it.
         */
        public void onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition) {
            reverseChecked(groupPosition, childPosition);
            ((CheckedTextView)v).toggle();

            checkAndSetGroupState(parent, groupPosition);
            updateSameChildInOtherGroup(parent, groupPosition, childPosition);
        }

        /**
         * Relies on group keys running from 0 to n-1 and on each array holding an entry per child,
         * as set up in initCheckedPositions. A peripheral listed in several rooms is written once
         * per copy, and mirroring keeps those copies equal.
         */
        public void onOkClick() {
            for (int i = 0; i < mCheckedPositions.size(); i++) {
                for (int j = 0; j < mCheckedPositions.get(i).size(); j++) {
                    Object child = getChildAt(i, j);
                    boolean checked = getChecked(i, j);
                    if (child instanceof IPeripheral) {
                        PERIPHERAL_CHECKED_LIST.put((IPeripheral) child, checked);
                    } else if (child instanceof IRule) {
                        RULE_CHECKED_LIST.put((IRule) child, checked);
                    }
                }
            }
            DISPLAY_BATTERY_EVENTS = mIsDisplayBatteryEvents;
            DISPLAY_WEATHER_POWER_EVENTS = mIsDisplayWeatherAndPowerEvents;

            // Cancels pending delayed row refreshes and the expand runnable.
            release();
        }

        public void onCancelClick() {
            release();
        }

        public void onGroupClick(ExpandableListView listView, View v, int groupPosition) {
            // Any other value does nothing; the field is only ever assigned the two constants.
            switch (mHeaderClickType) {
                case HEADER_CLICK_FOR_EXPAND_OR_COLLAPSE:
                    onGroupClickExpandOrCollapse(listView, groupPosition);
                    break;
                case HEADER_CLICK_FOR_CHECK_OR_UNCHECK:
                    onGroupClickCheckOrUncheck(listView, v, groupPosition);
                    break;
            }
        }

        // click item to expand or collapse a group
        private void onGroupClickExpandOrCollapse(ExpandableListView listView, int groupPosition) {
            if (listView.isGroupExpanded(groupPosition)){
                listView.collapseGroup(groupPosition);
            } else{
                listView.expandGroup(groupPosition);
            }
        }

        // click checkbox to show or hide all devices in a group
        private void onGroupClickCheckOrUncheck(ExpandableListView listView, View v, int groupPosition) {
            ((CheckedTextView)v).toggle();

            // The group's new state after the toggle is applied to every child; for example, a
            // partly checked group shown unchecked becomes fully checked.
            boolean currentState = ((CheckedTextView)v).isChecked();

            setAllChildrenInGroupChecked(listView, groupPosition, currentState);
        }

        private Object getChildAt(int groupPosition, int childPosition) {
            return mChildList.get(mHeaderList.get(groupPosition)).get(childPosition);
        }

        /**
         * SparseBooleanArray returns false for a missing child position.
         */
        private boolean getChecked(int groupPosition, int childPosition) {
            return mCheckedPositions.get(groupPosition).get(childPosition);
        }

        private void setChecked(int groupPosition, int childPosition, boolean checked) {
            mCheckedPositions.get(groupPosition).put(childPosition, checked);
        }

        private void reverseChecked(int groupPosition, int childPosition) {
            boolean checked = getChecked(groupPosition, childPosition);
            setChecked(groupPosition, childPosition, !checked);
        }

        /**
         * Matches with equals, so the same peripheral under another room header takes this child's
         * state, its visible row is updated and that group's checkmark is recomputed.
         */
        private void updateSameChildInOtherGroup(ExpandableListView listView, int groupPosition, int childPosition) {
            Object currentChild = getChildAt(groupPosition, childPosition);
            boolean checked = getChecked(groupPosition, childPosition);
            for (int i = 0; i < mCheckedPositions.size(); i++) {
                if (i != groupPosition) {
                    for (int j = 0; j < mCheckedPositions.get(i).size(); j++) {
                        Object child = getChildAt(i, j);
                        if (child.equals(currentChild)) {
                            setChecked(i, j, checked);
                            setItemViewChecked(listView, i, j, checked);
                            checkAndSetGroupState(listView, i);
                        }
                    }
                }
            }
        }

        /**
         * Scans only rows currently attached to the list; off-screen rows get the right state when
         * getChildView or getGroupView binds them again. A negative childPosition targets the
         * group row, whose tag is its position.
         */
        private void setItemViewChecked(ExpandableListView listView, int groupPosition, int childPosition, boolean checked) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View childView = listView.getChildAt(i);
                if (childView.getTag() != null) {
                    long id = (Long) childView.getTag();
                    if (id >= HEADER_ID_BASE) {
                        // Decodes an id from getChildId: for 30005, g is 3 - 1 = 2 and c is 30005
                        // % 30000 = 5.
                        int g = (int) id / HEADER_ID_BASE - 1;
                        int c = (int) id % (g * HEADER_ID_BASE + HEADER_ID_BASE);
                        if (g == groupPosition && c == childPosition) {
                            ((CheckedTextView) childView).setChecked(checked);
                            break;
                        }
                    } else if (childPosition < 0) {
                        if (groupPosition == (int) id) {
                            ((CheckedTextView) childView).setChecked(checked);
                            break;
                        }
                    }
                }
            }
        }

        /**
         * The group row is checked only when every child is checked; an empty group shows as
         * checked.
         */
        private void checkAndSetGroupState(ExpandableListView listView,int groupPosition) {
            boolean allChecked = true;
            for(int i=0;i<mCheckedPositions.get(groupPosition).size();i++) {
                if(!getChecked(groupPosition, i)) {
                    allChecked = false;
                    break;
                }
            }

            if(allChecked) {
                setItemViewChecked(listView, groupPosition, -1, true);
            } else {
                setItemViewChecked(listView, groupPosition, -1, false);
            }

        }

        /**
         * Each child is mirrored into the other groups, which also recomputes those groups'
         * checkmarks.
         */
        private void setAllChildrenInGroupChecked(ExpandableListView listView, int groupPosition, boolean checked) {
            for (int i = 0; i < mCheckedPositions.get(groupPosition).size(); i++) {
                setChecked(groupPosition, i, checked);
                setItemViewChecked(listView, groupPosition, i, checked);
                updateSameChildInOtherGroup(listView, groupPosition, i);
            }
        }

        /**
         * Reads a dimension attribute from the context's theme in pixels, or -1 if it has no
         * value; recycle returns the TypedArray for reuse and must come after the read.
         */
        private int getValueFromFrameworkAttr(int resid) {
            TypedValue value = new TypedValue();
            int[] attribute = new int[] {resid };
            int indexOfAttrValue = 0;
            TypedArray array = mContext.obtainStyledAttributes(value.data, attribute);
            int paddingLeft = array.getDimensionPixelSize(indexOfAttrValue, -1);
            array.recycle();
            return paddingLeft;
        }

        /**
         * Peripherals take their type's colour, desaturated with factor 0.4 when not online; rules
         * use the rules colour, and anything else stays white.
         */
        private int getChildColor(Object item) {
            int color = Color.WHITE;

            if (item instanceof IPeripheral) {
                boolean isOnline = ((IPeripheral) item).getStatus() == IPeripheral.Status.ONLINE;
                PeripheralType type = ((IPeripheral)item).getType();
                color = mContext.getResources().getColor(UIUtils.getColorResId(type));
                if (!isOnline) {
                    color = UIUtils.getDesaturatedColor(color, 0.4f);
                }
            } else if (item instanceof IRule) {
                color = mContext.getResources().getColor(R.color.sha_color_rules);
            }
            return color;
        }

        /**
         * Removes every pending callback and message and drops the handler; runs when OK commits
         * and on Cancel.
         */
        private void release() {
            if(mHandler!=null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }
    }
}
