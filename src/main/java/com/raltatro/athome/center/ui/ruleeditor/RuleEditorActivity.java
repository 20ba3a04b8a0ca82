/*
 * Edits one rule, creating, editing or duplicating it: a three-page pager shows the trigger list,
 * the action list with an optional duration header, and a schedule page with day and time modes.
 * Edits live in mTriggers, mActions and the schedule fields, and the dirty flag mRuleToSave
 * decides whether leaving saves. checkIfReadyToSave sets mRuleReadyStatus, which the title bar,
 * the options menu and the invalid-rule dialog all read. save() writes the state into a
 * PeripheralManager rule and commits it, and the activity finishes only when the manager's
 * rules-update callback arrives while mWaitingSave is set. Trigger and action lists survive
 * recreation through static per-instance slots, with at most four instances at once.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.raltatro.athome.center.BaseFragmentActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.ActionType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.RuleModifiers;
import com.raltatro.athome.center.constants.TimeTriggers;
import com.raltatro.athome.center.constants.Weekday;
import com.raltatro.athome.center.model.IAction;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.IRuleModifierDuration;
import com.raltatro.athome.center.model.IRuleModifierTimeRange;
import com.raltatro.athome.center.model.IRuleModifierWeekday;
import com.raltatro.athome.center.model.ITrigger;
import com.raltatro.athome.center.model.ITriggerManual;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.impl.TriggerProviderManual;
import com.raltatro.athome.center.ui.ProgramGroupSelectorDialog;
import com.raltatro.athome.center.ui.utils.TimeFormat;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;
import com.google.common.collect.Lists;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements IConfigurationDialogReceiver so that configuration dialogs opened from list clicks
 * report back through onRuleElementConfigureDone.
 */
public class RuleEditorActivity extends BaseFragmentActivity implements
        IConfigurationDialogReceiver {

    /**
     * Limit on live editors, also used as the initial capacity of the two static save lists;
     * onCreate throws IllegalStateException when the count already equals it, so a fifth live
     * instance fails.
     */
    private static final int MAX_INSTANCE_COUNT = 4;
    /**
     * Incremented in onCreate and decremented in onDestroy; its value before the increment becomes
     * mInstanceNumber.
     */
    private static int sInstanceCount = 0;
    /**
     * Slot index into sSavedTriggers and sSavedActions; -1 until onCreate assigns it, then
     * replaced by the saved value on recreation so the instance reads back the slot it wrote in
     * onSaveInstanceState.
     */
    private int mInstanceNumber = -1;
    /**
     * Static per-instance storage of the trigger and action lists, indexed by mInstanceNumber; the
     * lists are kept by reference rather than written into the Bundle, so they last only as long
     * as the process, and a slot may hold null.
     */
    private static ArrayList<ArrayList<ITrigger>> sSavedTriggers = new ArrayList<ArrayList<ITrigger>>(MAX_INSTANCE_COUNT);
    private static ArrayList<ArrayList<IAction>> sSavedActions   = new ArrayList<ArrayList<IAction>>(MAX_INSTANCE_COUNT);

    private static final String TAG = "RuleEditorActivity";

    public static final String EXTRA_ID = "input_id";
    public static final String EXTRA_DUPLICATE = "duplicate";
    private static final String KEY_RULE_NAME_NUMBER = "default_rule_name_number";

    /**
     * Defaults built through TimeFormat from hours, minutes and seconds: one hour for the
     * duration, 8:00 and 20:00 for begin and end, and the single time starts at the begin default
     * of 8:00.
     */
    public static final long DEFAULT_DURATION = TimeFormat.getMsFromHourMinuteSeconds(1, 0, 0);
    private static final long DEFAULT_BEGIN_TIME = TimeFormat.getMsFromHourMinuteSeconds(8, 0, 0);
    private static final long DEFAULT_END_TIME = TimeFormat.getMsFromHourMinuteSeconds(20, 0, 0);
    private static final long DEFAULT_TIME = DEFAULT_BEGIN_TIME;

    /**
     * Sentinel for a rule that does not exist yet; onCreate uses it as the default for EXTRA_ID,
     * and the rest of the class compares mRuleId with the literal -1, which is the same value.
     */
    public static final long RULE_ID_INVALID = -1;

    /**
     * If this rule is closed, and it's to be saved, display a progress veil after this delay
     */
    private static final int DELAY_BEFORE_PROGRESS_VEIL = 500; // ms

    private static final String ANALYTICS_SCREEN_NAME = "RuleEditorActivity";

    /**
     * Rule editor UI
     */
    private Context mContext;

    private RuleTriggersAdapter mTriggerAdapter;
    private RuleElementAdapter mActionAdapter;

    private ListView mTriggerList;
    private ListView mActionList;
    /**
     * Footer button of the trigger list; refreshTriggerAndActionUi disables it while a manual
     * trigger exists.
     */
    private Button mTriggerAddButton;

    /**
     * Title-bar status views from rule_editor_status; displayRuleStatus keeps exactly one of
     * mRuleValid and mRuleInvalid visible.
     */
    private TextView mRuleValid;
    private View     mRuleInvalid;
    private TextView mRuleInvalidError;

    private TextView mNameTv;

    /**
     * Day checkbox row, shown only in CUSTOM day mode; save() reads the checkbox states directly
     * rather than a separate field.
     */
    private View mDayCheckboxes;
    private Spinner mSelectDays;
    private CheckBox mMonday;
    private CheckBox mTuesday;
    private CheckBox mWednesday;
    private CheckBox mThursday;
    private CheckBox mFriday;
    private CheckBox mSaturday;
    private CheckBox mSunday;

    private Spinner mSelectTime;

    /**
     * Duration header views; the group is not part of the page layout but is attached to the
     * action list as a header by refreshDurationUi.
     */
    private View mDurationGroup;
    private TextView mDurationTv;
    private View mDurationExplanation;

    /**
     * Only one of the single-time row and the begin/end row is visible at a time, following
     * mScheduleTimeMode.
     */
    private View mSchedulerTimeGroup;
    private View mSchedulerBeginEndGroup;
    private TextView mScheduleTimeTv;
    private TextView mScheduleBeginTv;
    private TextView mScheduleEndTv;

    /**
     * Overlay made visible by mProgressVeilRunnable while a save is pending.
     */
    private View mRuleProgressVeil;

    private CheckBox mDurationCheckbox;

    /**
     * Shared alpha values: 0.3 marks the schedule container or duration text as inactive, 1 as
     * active.
     */
    public static final float ALPHA_DISABLED = 0.3f;
    public static final float ALPHA_ENABLED = 1f;

    /**
     * Parameters of the rule:
     */
    private ViewPager mViewPager = null;
    /**
     * Rule last committed by save(), null until then; onRulesUpdate reads it to assign groups.
     */
    private IRule mCurrentRule;

    /**
     * Working lists edited by the UI; the adapters are built over these same list objects, so
     * every in-place change must be followed by notifyDataSetChanged, and save() adds their
     * elements to the rule.
     */
    private ArrayList<ITrigger> mTriggers = new ArrayList<ITrigger>();
    private ArrayList<IAction> mActions = new ArrayList<IAction>();

    /**
     * Duration chosen for actions; save() writes it only when mHasDuration is set and the duration
     * header applies.
     */
    private boolean mHasDuration;
    private long mDurationValue;

    /**
     * EVERY_DAY stores no weekday modifier; CUSTOM stores one built from the seven checkboxes.
     */
    private enum ScheduleDaysMode {
        EVERY_DAY,
        CUSTOM,
    }

    /**
     * ALWAYS stores no time range, TIME stores a single time with end -1, BEGIN_END stores both
     * bounds; TIME and BEGIN_END also count as a trigger in checkIfReadyToSave.
     */
    private enum ScheduleTimeMode {
        ALWAYS,
        TIME,
        BEGIN_END,
    }
    private ScheduleDaysMode mScheduleDaysMode = ScheduleDaysMode.EVERY_DAY;
    private ScheduleTimeMode mScheduleTimeMode = ScheduleTimeMode.ALWAYS;
    /**
     * Spinner-position to mode maps; their order must match the string arrays
     * rule_editor_schedule_days and rule_editor_schedule_time and the setSelection indexes used in
     * refreshScheduleDaysUi and refreshScheduleTimeUi.
     */
    private ScheduleDaysMode[] daysMode = new ScheduleDaysMode[] {
        ScheduleDaysMode.EVERY_DAY,
        ScheduleDaysMode.CUSTOM,
    };
    private ScheduleTimeMode[] timeMode = new ScheduleTimeMode[] {
        ScheduleTimeMode.ALWAYS,
        ScheduleTimeMode.TIME,
        ScheduleTimeMode.BEGIN_END,
    };
    /**
     * Times of day in TimeFormat's form; the picker writes only hours and minutes, so seconds are
     * 0 after any edit.
     */
    private long mScheduleTimeValue; // single time
    private long mScheduleBeginValue; // begin-end
    private long mScheduleEndValue; // begin-end
    private long mScheduleRepeatValue; // repeat

    /**
     * Id of the rule being edited, or -1 for a new or duplicated rule; save() creates a new rule
     * when it is -1, and the delete item is shown only when it is not.
     */
    private long mRuleId = -1;
    /**
     * Number put into the default name of a new rule; it stays 0 when an existing rule is opened,
     * duplicated or not, and only a nonzero value lets save() persist it under
     * KEY_RULE_NAME_NUMBER.
     */
    long mRuleNameNumber;

    /**
     * Rule editor titlebar
     */
    private static final int RULE_READY = 0;
    private static final int RULE_INVALID_TRIGGER = 1;
    private static final int RULE_INVALID_ACTION = 2;
    /**
     * Set only by checkIfReadyToSave; when both triggers and actions are missing it holds
     * RULE_INVALID_TRIGGER, because the trigger check wins.
     */
    private int mRuleReadyStatus;

    /**
     * Dirty flag set by each edit and set from the start for new or duplicated rules; back and
     * home save only when it is true.
     */
    private boolean mRuleToSave;
    /**
     * True while the committed rule still has to be attached to the groups chosen in the label
     * dialog; onRulesUpdate does this once the rule has an id and then clears it.
     */
    boolean mRuleNeedsToSaveOnGroup;

    /**
     * Used to display progress bar when the user hits back to avoid not knowing what to do
     */
    private Handler mProgressVeilHandler = new Handler();
    /**
     * Posted by saveAndExit with DELAY_BEFORE_PROGRESS_VEIL and removed in onDestroy, so the veil
     * appears only if the activity is still alive 500 ms after the save starts.
     */
    private Runnable mProgressVeilRunnable = new Runnable() {
        @Override
        public void run() {
            mRuleProgressVeil.setVisibility(View.VISIBLE);
        }
    };

    SharedPreferences mPreferences;

    /**
     * Rule management
     */
    private PeripheralManager mPeripheralManager;

    // Tracks if we are waiting for the rule to be saved
    private boolean mWaitingSave;

    /**
     * Label group selector; for a new rule its selection is applied in onRulesUpdate, after commit
     * has given the rule an id.
     */
    private ProgramGroupSelectorDialog mProgramLabelSelectorDialog;

    private static final int REQUEST_CODE_RULE_ELEMENT_PICKER = 101;
    /**
     * Request codes; the two duration codes reach DurationConfigDialog through its arguments
     * rather than through startActivityForResult.
     */
    private static final int REQUEST_CODE_ACTION_DURATION_PICKER = 201;
    private static final int REQUEST_CODE_REPEAT_DURATION_PICKER = 202;

    /**
     * Internal class: adapter to handle pager
     */
    class RulePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{


        /**
         * Pages are not inflated: instantiateItem returns views already in rule_editor_activity by
         * id and destroyItem leaves them attached, so page state persists while swiping. The
         * constructor registers itself as page listener, so mViewPager must be assigned before it
         * runs.
         */
        public RulePagerAdapter() {
            super();
            mViewPager.setOnPageChangeListener(this);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == ((View)object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        // called when a page is instantiated
        public Object instantiateItem(View collection, int position) {
            // Positions map to page0, page1 and page2; getCount returns 3, so the switch covers
            // every position the pager requests.
            int resId = 0;
            switch (position) {
            case 0:
                resId = R.id.page0;
                break;
            case 1:
                resId = R.id.page1;
                break;
            case 2: // request a layout when this page is activated
                resId = R.id.page2;
                View view = findViewById(resId);
                view.requestLayout();
                break;
            }
            return findViewById(resId);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles for the PagerTabStrip, in the same order as the pages.
            String title = "";
            switch (position) {
            case 0:
                title = mContext.getString(R.string.triggers);
                break;
            case 1:
                title = mContext.getString(R.string.actions);
                break;
            case 2:
                title = mContext.getString(R.string.schedule);
                break;
            }
            return title;
        }

    }

    /**
     * Activity lifecycle & initialization
     */
    @Override
    protected void onDestroy() {
        // Releases the instance count, drops any pending veil runnable and unregisters the manager
        // listener, so no callback reaches this activity after it is destroyed.
        super.onDestroy();
        sInstanceCount--;
        mProgressVeilHandler.removeCallbacksAndMessages(null);
        PeripheralManager.getInstance().removeRulesUpdateListener(mManagerCallback);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Integrate action bar
        ActionBar actionBar = getActionBar();
        // The action bar shows up navigation and a custom status view stretched across it instead
        // of a title; displayRuleStatus fills the three views found below.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabview = inflater.inflate(R.layout.rule_editor_status, null);
        actionBar.setCustomView(tabview, params);
        mRuleValid        = (TextView) tabview.findViewById(R.id.rule_valid);
        mRuleInvalid      = tabview.findViewById(R.id.rule_invalid);
        mRuleInvalidError = (TextView) tabview.findViewById(R.id.rule_invalid_error);

        // PeripheralManager
        mPeripheralManager = PeripheralManager.getInstance();
        mPreferences = PreferenceManager.getDefaultSharedPreferences( this );

        // Take the instance number before incrementing sInstanceCount
        mInstanceNumber = sInstanceCount;
        Log.d(TAG, "mInstanceNumber=" + mInstanceNumber);
        // The check uses the value before the increment: with four live instances the count is 4,
        // the new one gets number 4 and 4 >= 4 throws; the count is raised even when the exception
        // is thrown.
        if (sInstanceCount++ >= MAX_INSTANCE_COUNT)
            throw new IllegalStateException("Number of instance of RuleEditorActivity is limited to " + MAX_INSTANCE_COUNT);

        // Force portrait rotation for phones
        Configuration config = getResources().getConfiguration();
        // A smallest width below 600 dp is treated as a phone and locked to portrait; larger
        // screens may rotate and then rely on onSaveInstanceState.
        if(config.smallestScreenWidthDp < 600) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mContext = this;

        setContentView(R.layout.rule_editor_activity);

        // Runs after setContentView because it looks up the label button; the dialog its click
        // handler uses is created at the end of onCreate, before any click can arrive.
        setLabelSelectButtonListener();

        mViewPager = (ViewPager) findViewById(R.id.pager);

        mRuleProgressVeil = findViewById(R.id.rule_progress_veil);

        /**
         * Compose the rule editor interface
         */
         mNameTv = (TextView) findViewById(R.id.schedule_name);
         mNameTv.setSelectAllOnFocus(true);

         mSelectDays = (Spinner) findViewById(R.id.schedule_select_days);
         mDayCheckboxes = findViewById(R.id.schedule_day_checkboxes);
         mMonday = (CheckBox) findViewById(R.id.schedule_Monday);
         mTuesday = (CheckBox) findViewById(R.id.schedule_Tuesday);
         mWednesday = (CheckBox) findViewById(R.id.schedule_Wednesday);
         mThursday = (CheckBox) findViewById(R.id.schedule_Thursday);
         mFriday = (CheckBox) findViewById(R.id.schedule_Friday);
         mSaturday = (CheckBox) findViewById(R.id.schedule_Saturday);
         mSunday = (CheckBox) findViewById(R.id.schedule_Sunday);

         mSelectTime = (Spinner) findViewById(R.id.schedule_select_time);
         mSchedulerTimeGroup = findViewById(R.id.schedule_time);
         mSchedulerBeginEndGroup = findViewById(R.id.schedule_begin_end);
         mScheduleTimeTv = (TextView) findViewById(R.id.schedule_time_value);
         mScheduleBeginTv = (TextView) findViewById(R.id.schedule_begin_value);
         mScheduleEndTv = (TextView) findViewById(R.id.schedule_end_value);

         // l10n stuff for weekday names
         String[] weekdaysShort = new DateFormatSymbols(getResources().getConfiguration().locale).getShortWeekdays();
         // getShortWeekdays returns an array indexed by the Calendar day constants, with SUNDAY at
         // 1 and index 0 empty, so each checkbox gets its locale label by constant whatever its
         // position in the layout.
         mMonday.setText(weekdaysShort[Calendar.MONDAY]);
         mTuesday.setText(weekdaysShort[Calendar.TUESDAY]);
         mWednesday.setText(weekdaysShort[Calendar.WEDNESDAY]);
         mThursday.setText(weekdaysShort[Calendar.THURSDAY]);
         mFriday.setText(weekdaysShort[Calendar.FRIDAY]);
         mSaturday.setText(weekdaysShort[Calendar.SATURDAY]);
         mSunday.setText(weekdaysShort[Calendar.SUNDAY]);

         // Press on triggers & actions to edit
         OnItemClickListener elementClicked = new OnItemClickListener() {
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // Rule element edition
                 IRuleElement ruleElement = (IRuleElement)parent.getItemAtPosition(position);
                 // Headers and footers are added as non-selectable, so only real elements reach
                 // this cast. The dialog receives the element and whether a manual trigger exists;
                 // when the factory returns null nothing opens.
                 DialogFragment dialog = ConfigurationDialogFactory.getConfigurationDialog(RuleEditorActivity.this,
                                                                                           mRuleId,
                                                                                           ruleElement,
                                                                                           ruleElement.getId(),
                                                                                           ruleElement,
                                                                                           hasRuleElement(RuleElementType.TRIGGER_MANUAL));
                 if (dialog != null) {
                     dialog.show(getFragmentManager(), dialog.getClass().getName());
                 }
             }
         };
         OnItemLongClickListener elementLongClicked = new OnItemLongClickListener() {
             @Override
             public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                 // Only the element id goes to the dialog through its arguments; on OK it calls
                 // removeRuleElement on the hosting activity.
                 RuleElementRemoveDialog dialog = new RuleElementRemoveDialog();
                 Bundle bundle = new Bundle();
                 bundle.putString("itemId", ((IRuleElement)parent.getItemAtPosition(position)).getId());
                 dialog.setArguments(bundle);
                 dialog.show(getFragmentManager(), RuleElementRemoveDialog.class.getName());
                 return true;
             }
         };

         // List to display Triggers and Actions
         inflater = LayoutInflater.from(this);
         mTriggerList = (ListView) findViewById(R.id.schedule_triggers);
         mTriggerList.setOnItemClickListener(elementClicked);
         mTriggerList.setOnItemLongClickListener(elementLongClicked);
         mActionList = (ListView) findViewById(R.id.schedule_actions);
         mActionList.setOnItemClickListener(elementClicked);
         mActionList.setOnItemLongClickListener(elementLongClicked);

         // Create the header of triggers and actions
         View item = inflater.inflate(R.layout.rule_section_header, mTriggerList, false);
         if (item instanceof TextView)
             ((TextView)item).setText(R.string.triggers);
         // The section header is the first header of each list; refreshDurationUi counts on the
         // action list having exactly one before it adds the duration header.
         mTriggerList.addHeaderView(item, null, false);

         View triggerFooter = inflater.inflate(R.layout.rule_editor_footer, null);
         Button nextButton = (Button) triggerFooter.findViewById(android.R.id.button1);
         mTriggerAddButton = nextButton;
         nextButton.setText(R.string.add_trigger); // Default
         nextButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     // MODE 1 opens the picker for triggers, with the ids already used or excluded
                     // by current triggers in IDS_TO_DISABLE; the result returns to
                     // onActivityResult under REQUEST_CODE_RULE_ELEMENT_PICKER.
                     Intent intent = new Intent(RuleEditorActivity.this, RuleElementPickerActivity.class);
                     intent.putExtra("MODE", 1);
                     ArrayList<String> idsToDisable = getRuleElementIdsToDisable(mTriggers, true, hasOnOffTriggerManual());
                 intent.putStringArrayListExtra("IDS_TO_DISABLE", idsToDisable);
                 intent.putExtra("RULE_ID", mRuleId);
                 startActivityForResult(intent, REQUEST_CODE_RULE_ELEMENT_PICKER);
             }
         });
         mTriggerList.addFooterView(triggerFooter, null, false);

         item = inflater.inflate(R.layout.rule_section_header, mActionList, false);
         if (item instanceof TextView)
             ((TextView)item).setText(R.string.actions);
         mActionList.addHeaderView(item, null, false);

         // Inflated once and reused; refreshDurationUi attaches it to or removes it from
         // mActionList as the actions change.
         mDurationGroup = inflater.inflate(R.layout.rule_action_duration_header, null);
         mDurationTv = (TextView) mDurationGroup.findViewById(R.id.duration_value);
         mDurationCheckbox = (CheckBox) mDurationGroup.findViewById(R.id.duration_checkbox);
         mDurationExplanation = mDurationGroup.findViewById(R.id.rule_action_duration_explanation);


         View actionFooter = inflater.inflate(R.layout.rule_editor_footer, null);
         nextButton = (Button) actionFooter.findViewById(android.R.id.button1);
         nextButton.setText(R.string.add_action); // Default
         nextButton.setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                     // MODE 2 picks an action; the disable list is computed over mActions, and an
                     // on/off manual trigger makes it also exclude incompatible providers.
                     // HAS_MANUAL_TRIGGER is sent instead of RULE_ID.
                     Intent intent = new Intent(RuleEditorActivity.this, RuleElementPickerActivity.class);
                 intent.putExtra("MODE", 2);
                 ArrayList<String> idsToDisable = getRuleElementIdsToDisable(mActions, false, hasOnOffTriggerManual());
                 intent.putStringArrayListExtra("IDS_TO_DISABLE", idsToDisable);

                 intent.putExtra("HAS_MANUAL_TRIGGER", hasRuleElement(RuleElementType.TRIGGER_MANUAL));
                 startActivityForResult(intent, REQUEST_CODE_RULE_ELEMENT_PICKER);
             }
         });
         mActionList.addFooterView(actionFooter, null, false);

         // All three time fields share one picker; showTimePickFragment tells them apart by the
         // identity of the clicked view.
         View[] buttons = { mScheduleTimeTv, mScheduleBeginTv, mScheduleEndTv };
         for (final View button: buttons) {
             button.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     showTimePickFragment(v);
                 }
             });
         }

         View[] durationButtons = { mDurationTv };
         for (final View button: durationButtons) {
             button.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     showDurationPickFragment(v);
                 }
             });
         }

         /**
          * Set default values
          */
         mRuleToSave = false;
         // Defaults for a new rule; the edit, duplicate and restore branches below override them
         // in that order, so restored state wins over the stored rule.
         mRuleNameNumber = 0;
         mHasDuration = false;
         mDurationValue = DEFAULT_DURATION;
         mScheduleDaysMode = ScheduleDaysMode.EVERY_DAY;
         mScheduleTimeMode = ScheduleTimeMode.ALWAYS;
         mScheduleTimeValue = DEFAULT_TIME;
         mScheduleBeginValue = DEFAULT_BEGIN_TIME;
         mScheduleEndValue = DEFAULT_END_TIME;

         Intent intent = getIntent();
         // A missing EXTRA_ID yields RULE_ID_INVALID and takes the creation branch.
         mRuleId = intent.getLongExtra(EXTRA_ID, RULE_ID_INVALID);
         if (mRuleId != -1) {
             // Rule edition case
             IRule rule = PeripheralManager.getInstance().getRuleById(mRuleId);

             mNameTv.setText(rule.getName());

             // New ArrayLists, so adding or removing elements does not change the rule's own lists
             // before save(); the element objects are still shared with the rule.
             mTriggers = new ArrayList<ITrigger>(rule.getTriggerList());
             mActions = new ArrayList<IAction>(rule.getActionList());

             // Modifiers are looked up by their fixed provider ids; an absent one leaves the
             // default, e.g. no duration modifier keeps mHasDuration false and the duration at one
             // hour.
             IRuleModifierDuration durationModifier = (IRuleModifierDuration) rule.getRuleElementById(RuleModifiers.DURATION.getId());
             if (durationModifier != null) {
                 mHasDuration = true;
                 mDurationValue = durationModifier.getDuration();
             }
             IRuleModifierWeekday weekdayModifier = (IRuleModifierWeekday) rule.getRuleElementById(RuleModifiers.WEEK_DAY.getId());
             if (weekdayModifier != null) {
                 mScheduleDaysMode = ScheduleDaysMode.CUSTOM;
                 // The checkboxes are set before the listeners below are attached, so loading the
                 // rule does not mark it dirty.
                 EnumSet<Weekday> set = weekdayModifier.getActiveDays();
                 mMonday.setChecked(set.contains(Weekday.MONDAY));
                 mTuesday.setChecked(set.contains(Weekday.TUESDAY));
                 mWednesday.setChecked(set.contains(Weekday.WEDNESDAY));
                 mThursday.setChecked(set.contains(Weekday.THURSDAY));
                 mFriday.setChecked(set.contains(Weekday.FRIDAY));
                 mSaturday.setChecked(set.contains(Weekday.SATURDAY));
                 mSunday.setChecked(set.contains(Weekday.SUNDAY));
             }
             // These listeners are attached only when editing; a new rule starts with mRuleToSave
             // already true.
             OnCheckedChangeListener listener = new OnCheckedChangeListener() {
                 @Override
                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                     mRuleToSave = true;
                 }
             };
             mMonday.setOnCheckedChangeListener(listener);
             mTuesday.setOnCheckedChangeListener(listener);
             mWednesday.setOnCheckedChangeListener(listener);
             mThursday.setOnCheckedChangeListener(listener);
             mFriday.setOnCheckedChangeListener(listener);
             mSaturday.setOnCheckedChangeListener(listener);
             mSunday.setOnCheckedChangeListener(listener);

             IRuleModifierTimeRange timeRangeModifier = (IRuleModifierTimeRange) rule.getRuleElementById(RuleModifiers.TIME_RANGE.getId());
             if (timeRangeModifier != null) {
                 long beginTime = timeRangeModifier.getStartTime();
                 long endTime = timeRangeModifier.getEndTime();
                 // Encoding shared with save(): an end time of 0 or more means a begin-end range,
                 // otherwise a begin time of 0 or more means a single time (stored with end -1).
                 if (endTime >= 0) {
                     mScheduleTimeMode = ScheduleTimeMode.BEGIN_END;
                     mScheduleBeginValue = beginTime;
                     mScheduleEndValue = endTime;
                 } else if (beginTime >= 0) {
                     mScheduleTimeMode = ScheduleTimeMode.TIME;
                     mScheduleTimeValue = beginTime;
                 } else {
                     Log.e(TAG, "IRuleModifierTimeRange with invalid config " + beginTime + "|" + endTime);
                 }
             }
             // For an existing rule onRulesUpdate skips group assignment; the label dialog is
             // opened with this rule's id instead.
             mRuleNeedsToSaveOnGroup = false;
         } else {
             // Rule creation
             mRuleToSave = true;
             mRuleNeedsToSaveOnGroup = true;
             // Starts one past the last number stored by save(); getDefaultRuleName raises it
             // further while that name is already taken.
             mRuleNameNumber = mPreferences.getLong(KEY_RULE_NAME_NUMBER, 0) + 1;
             mNameTv.setText(getDefaultRuleName());
         }

         // Runs after loading, so it copies the loaded rule: the name through createCopyName, each
         // element through clone, and mRuleId reset to -1 so save() creates a new rule and the
         // delete item stays hidden.
         if (getIntent().getBooleanExtra(EXTRA_DUPLICATE, false)) {
            // the rule will need saving
            mRuleToSave = true;
            mRuleNeedsToSaveOnGroup = true;

            // change the name
            String originalName = mNameTv.getText().toString();
            if (originalName != null && originalName.length() > 0) {
                String copyName = StringUtils.createCopyName(originalName);
                mNameTv.setText(copyName);
            } else {
                mNameTv.setText("");
            }

            // deep-copy the triggers
            ArrayList<ITrigger> clonedTriggers = new ArrayList<>();
            for (ITrigger trigger : mTriggers) {
                clonedTriggers.add((ITrigger) trigger.clone());
            }
            mTriggers = clonedTriggers;

            // deep-copy the actions
            ArrayList<IAction> clonedActions = new ArrayList<>();
            for (IAction action : mActions) {
                clonedActions.add((IAction) action.clone());
            }
            mActions = clonedActions;

            // invalidate the rule being edited
            mRuleId = -1;
         }

         // Restore states
         if (savedInstanceState != null) {
             // May have destroyed instance, restore mInstanceNumber
             mInstanceNumber = savedInstanceState.getInt("mInstanceNumber", mInstanceNumber);
             Log.d(TAG, "mInstanceNumber=" + mInstanceNumber + " (savedInstanceState)");
             mRuleToSave = savedInstanceState.getBoolean("mRuleToSave", mRuleToSave);
             mWaitingSave = savedInstanceState.getBoolean("mWaitingSave", mWaitingSave);
             mHasDuration = savedInstanceState.getBoolean("mHasDuration", mHasDuration);
             mDurationValue = savedInstanceState.getLong("mDuration", mDurationValue);
             // The time mode is stored as its ordinal, so reordering ScheduleTimeMode would remap
             // saved states.
             mScheduleTimeMode = ScheduleTimeMode.values()[savedInstanceState.getInt("mScheduleTimeMode", mScheduleTimeMode.ordinal())];
             mScheduleTimeValue = savedInstanceState.getLong("mScheduleTimeValue", mScheduleTimeValue);
             mScheduleBeginValue = savedInstanceState.getLong("mScheduleBeginValue", mScheduleBeginValue);
             mScheduleEndValue = savedInstanceState.getLong("mScheduleEndValue", mScheduleEndValue);
             mScheduleRepeatValue = savedInstanceState.getLong("mScheduleRepeatValue", mScheduleRepeatValue);

             // Restore triggers and actions (from static storage) only if their instance is still valid
             if (mInstanceNumber >= 0) {
                 // A slot can be missing or null, e.g. when this instance number never reached
                 // onSaveInstanceState; the lists loaded above are then kept.
                 if (mInstanceNumber < sSavedTriggers.size() && sSavedTriggers.get(mInstanceNumber) != null)
                     mTriggers = sSavedTriggers.get(mInstanceNumber);
                 if (mInstanceNumber < sSavedActions.size() && sSavedActions.get(mInstanceNumber) != null)
                     mActions  = sSavedActions.get(mInstanceNumber);
             }
         }

         //Fill the trigger and action menus
         mTriggerAdapter = new RuleTriggersAdapter(this, mTriggers, R.string.rule_editor_trigger_add, false);
         // Adapters are created only after mTriggers and mActions hold their final list objects,
         // since later code changes these lists in place and only notifies the adapters.
         mTriggerList.setAdapter(mTriggerAdapter);

         mActionAdapter = new RuleElementAdapter(this, mActions, R.string.rule_editor_action_add, false);
         mActionList.setAdapter(mActionAdapter);

         // Pager setup is skipped when the layout has no pager view.
         if (mViewPager != null) {
             RulePagerAdapter adapter = new RulePagerAdapter();
             PagerTabStrip strip = (PagerTabStrip)  findViewById(R.id.pager_header);
             strip.setTabIndicatorColorResource(android.R.color.holo_blue_dark);
             mViewPager.setAdapter(adapter);
         }

         mNameTv.addTextChangedListener(new TextWatcher() {
             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                 // before and count are the lengths of the replaced and inserted text; typing one
                 // character gives 0 and 1, which marks the rule dirty.
                 boolean somethingChanged = before != count;
                 if (somethingChanged)
                     mRuleToSave = true;
             }

            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) { }
        });

         mDurationCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
             @Override
             public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 // refreshDurationUi calls setChecked(mHasDuration); when that flips the box,
                 // isChecked already equals mHasDuration, so the comparison keeps this sync from
                 // marking the rule dirty.
                 boolean somethingChanged = mHasDuration != isChecked;
                 mHasDuration = isChecked;
                 refreshDurationUi();
                 if (somethingChanged) {
                     mRuleToSave = true;
                 }
             }
         });

         ArrayAdapter<CharSequence> daysAdapter = ArrayAdapter.createFromResource(
                 this, R.array.rule_editor_schedule_days, R.layout.support_simple_spinner_dropdown_item);
         daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         mSelectDays.setAdapter(daysAdapter);
         mSelectDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
            public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                 // Also called when the adapter is set and when refreshScheduleDaysUi selects a
                 // position; the mode comparison keeps those calls from marking the rule dirty,
                 // and positions outside daysMode leave the mode unchanged.
                 boolean somethingChanged = false;
                 if (i >= 0 && i < daysMode.length) {
                     somethingChanged = mScheduleDaysMode != daysMode[i];
                     mScheduleDaysMode = daysMode[i];
                 }
                 refreshScheduleDaysUi();
                 if (somethingChanged) {
                     mRuleToSave = true;
                 }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
         });

         ArrayAdapter<CharSequence> timeAdapter = ArrayAdapter.createFromResource(
                 this, R.array.rule_editor_schedule_time, R.layout.support_simple_spinner_dropdown_item);
         timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         mSelectTime.setAdapter(timeAdapter);
         mSelectTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             @Override
            public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                // A real change here also re-runs the readiness check, since TIME and BEGIN_END
                // count as a trigger: switching from ALWAYS to TIME with no triggers and one
                // action turns the status from invalid to ready.
                boolean somethingChanged = false;
                if (i >= 0 && i < timeMode.length) {
                    somethingChanged = mScheduleTimeMode != timeMode[i];
                    mScheduleTimeMode = timeMode[i];
                }
                refreshScheduleTimeUi();
                if (somethingChanged) {
                    mRuleToSave = true;
                    checkIfReadyToSave();
                    displayRuleStatus();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
         });

         // Removed again in onDestroy; while registered, every rules update reaches
         // mManagerCallback.
         PeripheralManager.getInstance().addRulesUpdateListener(mManagerCallback);

         // Cleared after the restore above, so a recreated editor never starts out waiting for a
         // save.
         mWaitingSave = false;
         // Check if ready to save (in any possible case)
         checkIfReadyToSave();

         // Display that information on top of the window
         displayRuleStatus();

         // Refresh the content
         refreshAllUi();

         /**
          * Dialog for label group selection
          */
         mProgramLabelSelectorDialog = new ProgramGroupSelectorDialog(this);
    }

    private void setLabelSelectButtonListener() {
        View configureView = findViewById(R.id.schedule_select_label);

        configureView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                // For an existing rule the dialog receives its id as a one-element array under
                // selected_rule_uid; for a new rule it opens without arguments and the choice is
                // applied after commit in onRulesUpdate.
                if (mRuleId != -1){
                   //Prepare arguments to be passed to dialog
                    Bundle bundle = new Bundle();
                    long[] rulesId = {mRuleId};
                    bundle.putLongArray("selected_rule_uid", rulesId);
                    mProgramLabelSelectorDialog.setArguments(bundle);
                }
                mProgramLabelSelectorDialog.show(
                    getSupportFragmentManager(),
                    "ProgramLabelSelectorDialog"
                    );
                }
            }
        );

    }

    /**
     * Callback: rules database manager has finished to change a rule
     */
    private PeripheralManager.RulesUpdateListener mManagerCallback = new PeripheralManager.RulesUpdateListener() {
            /**
             * Called when the list of rules has changed.
             */
            @Override
            public void onRulesUpdate() {
               Log.d("mWaitingSave",""+mWaitingSave);
                // Any rules update while a save is pending is taken as the end of that save and
                // closes the editor; updates arriving with no pending save are ignored.
                if (mWaitingSave){//the rule has been saved or updated to db
                    // ID_UNASSIGNED means commit has not given the rule an id yet; groups are then
                    // skipped, while the editor still finishes below.
                    if (mCurrentRule.getId() != IRule.ID_UNASSIGNED && mRuleNeedsToSaveOnGroup) {//rule has just been saved (a NEW unsaved rule should have a -1 ID)
                        Log.d("savedruleid",""+ mCurrentRule.getId());
                        //Assign rule to labels
                        //Make sure that the rule is not still bound to previous labels
                        mProgramLabelSelectorDialog.removeProgramFromPreviousGroups(mCurrentRule);
                        mProgramLabelSelectorDialog.addProgramToSelectedGroup(mCurrentRule);
                        mRuleNeedsToSaveOnGroup = false;
                    }
                    finish();
                }
            }
    };

    /**
     * Builds the provider ids the picker must grey out: every id already in the list, then ids
     * excluded by combinations. Example: a triggers list holding one interval trigger yields its
     * id, the DATE_AND_TIME id and the manual trigger id. The result can hold an id more than
     * once, e.g. two picture actions on one camera add its video provider twice.
     */
    public static ArrayList<String> getRuleElementIdsToDisable(List<? extends IRuleElement> list, boolean isTriggersList, boolean hasOnOffManualTrigger) {
        // init an empty array of the correct size
        ArrayList<String> ruleElementIds = new ArrayList<String>(list.size());

        boolean hasIntervalTrigger = false;
        boolean hasDateAndTimeTrigger = false;
        List<IRuleElement> cameraPictureActions = Lists.newArrayList();
        List<IRuleElement> cameraVideoActions = Lists.newArrayList();

        // Time triggers are recognised by their provider object, camera actions by element type.
        for (IRuleElement element : list) {
            ruleElementIds.add(element.getId());

            if (element.getProvider() == TimeTriggers.INTERVAL) {
                hasIntervalTrigger = true;
            }
            else if (element.getProvider() == TimeTriggers.DATE_AND_TIME) {
                hasDateAndTimeTrigger = true;
            }
            if (element.getElementType() == RuleElementType.ACTION_TAKE_PICTURE) {
                cameraPictureActions.add(element);
            }
            else if (element.getElementType() == RuleElementType.ACTION_TAKE_VIDEO) {
                cameraVideoActions.add(element);
            }
        }

        // Repeat trigger only allowed if no date at time trigger
        if (hasDateAndTimeTrigger) {
            ruleElementIds.add(TimeTriggers.INTERVAL.getId());
        }
        //Date at time only allowed if no interval
        if (hasIntervalTrigger) {
            ruleElementIds.add(TimeTriggers.DATE_AND_TIME.getId());
        }

        // if a camera takes a photo, it cannot take a video
        for (IRuleElement element : cameraPictureActions) {
            // For each camera action, the peripheral's providers of the opposite kind are
            // disabled; elements without a peripheral are skipped.
            IPeripheral peripheral = element.getPeripheral();
            if (peripheral != null) {
                for (IActionProvider provider : peripheral.getActionProviders()) {
                    if (provider.getElementType() == RuleElementType.ACTION_TAKE_VIDEO) {
                        ruleElementIds.add(provider.getId());
                    }
                }
            }
        }

        // if a camera takes a video, it cannot take a photo
        for (IRuleElement element : cameraVideoActions) {
            IPeripheral peripheral = element.getPeripheral();
            if (peripheral != null) {
                for (IActionProvider provider : peripheral.getActionProviders()) {
                    if (provider.getElementType() == RuleElementType.ACTION_TAKE_PICTURE) {
                        ruleElementIds.add(provider.getId());
                    }
                }
            }
        }

        // The manual trigger can only be the first trigger: once any trigger exists its provider
        // is disabled, and once it is present refreshTriggerAndActionUi disables the add button.
        if (isTriggersList && !list.isEmpty()) {
            ruleElementIds.add(TriggerProviderManual.INSTANCE.getId());
        }

        // if the manual trigger is ON/OFF type, only allow providers of the on/off type
        if (!isTriggersList && hasOnOffManualTrigger) {
            // Walks every action provider the manager knows, not only those in the list;
            // contains() keeps ids already disabled from being added again.
            for (IActionProvider provider: PeripheralManager.getInstance().getActionProviders()) {
                if (!ActionType.isVisibleToOnOffManualTrigger(provider.getElementType())) {
                    if (!ruleElementIds.contains(provider.getId())) {
                        ruleElementIds.add(provider.getId());
                    }
                }
            }
        }

        return ruleElementIds;
    }

    /**
     * True if any action accepts a duration; an empty list gives false, which hides the duration
     * header and drops the duration modifier on save.
     */
    public static boolean actionsMayHaveADuration(List<IAction> actions) {
        for (IAction a: actions)
            if (a.mayHaveDurationSet())
                return true;
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Result of the activity will be received after resume, so keep all values
        outState.putInt("mInstanceNumber", mInstanceNumber);
        outState.putBoolean("mRuleToSave", mRuleToSave);
        outState.putBoolean("mWaitingSave", mWaitingSave);
        outState.putBoolean("mHasDuration", mHasDuration);
        // Keys must match those read back in onCreate; note the duration goes under mDuration, not
        // mDurationValue.
        outState.putLong("mDuration", mDurationValue);
        outState.putInt("mScheduleTimeMode", mScheduleTimeMode.ordinal());
        outState.putLong("mScheduleTimeValue", mScheduleTimeValue);
        outState.putLong("mScheduleBeginValue", mScheduleBeginValue);
        outState.putLong("mScheduleEndValue", mScheduleEndValue);
        outState.putLong("mScheduleRepeatValue", mScheduleRepeatValue);

        // Save data in array indexed by instance number
        if (mInstanceNumber >= 0) {
            // Lists are padded up to the index so this instance's slot can be replaced in place.
            while (sSavedTriggers.size() <= mInstanceNumber)
                sSavedTriggers.add(null);
            sSavedTriggers.set(mInstanceNumber, mTriggers);
            while (sSavedActions.size() <= mInstanceNumber)
                sSavedActions.add(null);
            sSavedActions.set(mInstanceNumber, mActions);
        }
    }

    /**
     * refreshTriggerAndActionUi runs first because it may remove actions before refreshDurationUi
     * decides on the duration header.
     */
    private void refreshAllUi() {
        refreshTriggerAndActionUi();
        refreshDurationUi();
        refreshScheduleDaysUi();
        refreshScheduleTimeUi();
    }

    private void refreshTriggerAndActionUi() {

        // While a date or manual trigger exists the schedule spinners are disabled and greyed out;
        // the day and time modes keep their values and save() still writes them.
        boolean hasManualTrigger = hasRuleElement(RuleElementType.TRIGGER_MANUAL);
        // Disable the scheduler when there is a date-time or manual trigger
        if (!hasRuleElement(RuleElementType.TRIGGER_DATE) && !hasManualTrigger) {
            enableScheduleContainer();
        } else {
            disableScheduleContainer();
        }

        // Add trigger button disabled if there is a manual trigger
        if (hasManualTrigger) {
            mTriggerAddButton.setEnabled(false);
            // when we have an on/off manual trigger, remove actions of incompatible categories
            if (hasOnOffTriggerManual()) {
                // Removal goes through the iterator, which avoids a
                // ConcurrentModificationException; actions dropped here leave mActions and the
                // adapter without setting mRuleToSave.
                for (Iterator<IAction> it = mActions.iterator(); it.hasNext();) {
                    IAction action = it.next();
                    if (!ActionType.isVisibleToOnOffManualTrigger(action.getActionType())) {
                        it.remove();
                    }
                }
            }
        } else {
            mTriggerAddButton.setEnabled(true);
        }

        // Both adapters wrap mTriggers and mActions, so this notification is what makes list
        // changes visible.
        mTriggerAdapter.notifyDataSetChanged();
        mActionAdapter.notifyDataSetChanged();
    }
    private void refreshDurationUi() {
        mDurationCheckbox.setChecked(mHasDuration);
        mDurationTv.setText(TimeFormat.getDuration(this, mDurationValue));

        // Show the explanation only when no duration is set
        mDurationExplanation.setVisibility((mHasDuration) ? View.GONE : View.VISIBLE);
        float alpha = (mHasDuration) ? ALPHA_ENABLED : ALPHA_DISABLED;
        mDurationTv.setAlpha(alpha);
        // Opaque white when a duration is set, white at alpha 0x50, i.e. 80 of 255, otherwise.
        int color = (mHasDuration) ? 0xFFFFFFFF : 0x50ffffff;
        mDurationCheckbox.setTextColor(color);

        // Add the duration header to the actions if actions may set a duration and there is no
        // on/off manual trigger
        if (actionsMayHaveADuration(mActions) && !hasOnOffTriggerManual()) {
            // Add the widget after the section header
            if (mActionList.getHeaderViewsCount() < 2)
                mActionList.addHeaderView(mDurationGroup, null, false);
        } else {
            // Adding is guarded by a header count below 2: the section header is always first, so
            // a count of 2 means the duration header is already there. removeHeaderView returns
            // false when the header is not attached, so this branch can run repeatedly.
            mActionList.removeHeaderView(mDurationGroup);
        }

    }
    private void refreshScheduleDaysUi() {
        // setSelection re-fires the spinner listener, whose mode comparison keeps it from marking
        // the rule dirty.
        if (mScheduleDaysMode == ScheduleDaysMode.EVERY_DAY) {
            mSelectDays.setSelection(0);
            mDayCheckboxes.setVisibility(View.GONE);
        } else if (mScheduleDaysMode == ScheduleDaysMode.CUSTOM) {
            mSelectDays.setSelection(1);
            mDayCheckboxes.setVisibility(View.VISIBLE);
        }
    }
    private void refreshScheduleTimeUi() {
        // Only the labels of the active mode are refreshed; the others are updated when their mode
        // is selected.
        switch (mScheduleTimeMode) {
        case ALWAYS:
            mSelectTime.setSelection(0);
            break;
        case TIME:
            mSelectTime.setSelection(1);
            mScheduleTimeTv.setText(TimeFormat.getTimeInTheDay(this, mScheduleTimeValue));
            break;
        case BEGIN_END:
            mSelectTime.setSelection(2);
            mScheduleBeginTv.setText(TimeFormat.getTimeInTheDay(this, mScheduleBeginValue));
            mScheduleEndTv.setText(TimeFormat.getTimeInTheDay(this, mScheduleEndValue));
            break;
        default:
            break;
        }
        mSchedulerTimeGroup.setVisibility(mScheduleTimeMode == ScheduleTimeMode.TIME ? View.VISIBLE : View.GONE);
        mSchedulerBeginEndGroup.setVisibility(mScheduleTimeMode == ScheduleTimeMode.BEGIN_END ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the spinners are disabled; the day checkboxes and time labels under the lowered alpha
     * stay clickable.
     */
    private void disableScheduleContainer() {
        findViewById(R.id.schedule_container).setAlpha(ALPHA_DISABLED);
        mSelectDays.setEnabled(false);
        mSelectTime.setEnabled(false);
    }

    private void enableScheduleContainer() {
        findViewById(R.id.schedule_container).setAlpha(ALPHA_ENABLED);
        mSelectDays.setEnabled(true);
        mSelectTime.setEnabled(true);
    }

    /**
     * Writes the editor state into a rule and commits it; the activity does not finish here but in
     * onRulesUpdate. For an existing rule triggers and actions are cleared and re-added from the
     * working lists, while each of the three modifiers is found by id and kept, reconfigured or
     * removed.
     */
    private void save() {

        IRule r;
        if (mRuleId == -1) {
            r = mPeripheralManager.newEmptyRule();
        } else {
            r = PeripheralManager.getInstance().getRuleById(mRuleId);
            r.clearActions();
            r.clearTriggers();
        }

        //Add triggers and actions
        r.addAllRuleElements(mTriggers);
        r.addAllRuleElements(mActions);

        // Duration
        IRuleModifierDuration durationModifier = (IRuleModifierDuration) r.getRuleElementById(RuleModifiers.DURATION.getId());

        // Same condition as the duration header in refreshDurationUi: a checked duration is
        // dropped when no action accepts one or an on/off manual trigger exists.
        if (mHasDuration && actionsMayHaveADuration(mActions) && !hasOnOffTriggerManual()) {
            if (durationModifier == null) {
                durationModifier = RuleModifiers.DURATION.newModifier();
                r.addModifier(durationModifier);
            }
            durationModifier.configure(mDurationValue);
        } else {
            if (durationModifier != null)
                r.removeModifer(durationModifier);
        }

        // Days
        IRuleModifierWeekday weekdayModifier = (IRuleModifierWeekday) r.getRuleElementById(RuleModifiers.WEEK_DAY.getId());

        if (mScheduleDaysMode == ScheduleDaysMode.CUSTOM) {
            if (weekdayModifier == null) {
                weekdayModifier = RuleModifiers.WEEK_DAY.newModifier();
                r.addModifier(weekdayModifier);
            }
            LinkedList<Weekday> days = new LinkedList<Weekday>();
            if (mMonday.isChecked()) days.add(Weekday.MONDAY);
            if (mTuesday.isChecked()) days.add(Weekday.TUESDAY);
            if (mWednesday.isChecked()) days.add(Weekday.WEDNESDAY);
            if (mThursday.isChecked()) days.add(Weekday.THURSDAY);
            if (mFriday.isChecked()) days.add(Weekday.FRIDAY);
            if (mSaturday.isChecked()) days.add(Weekday.SATURDAY);
            if (mSunday.isChecked()) days.add(Weekday.SUNDAY);
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so no checked
            // day gives noneOf instead; CUSTOM mode with no days is still stored.
            EnumSet<Weekday> set = days.isEmpty() ? EnumSet.noneOf(Weekday.class) : EnumSet.copyOf(days);
            weekdayModifier.configure(set);
        } else {
            if (weekdayModifier != null)
                r.removeModifer(weekdayModifier);
        }

        // Time
        IRuleModifierTimeRange timeRangeModifier = (IRuleModifierTimeRange) r.getRuleElementById(RuleModifiers.TIME_RANGE.getId());

        if (mScheduleTimeMode == ScheduleTimeMode.TIME) {
            if (timeRangeModifier == null) {
                timeRangeModifier = RuleModifiers.TIME_RANGE.newModifier();
                r.addModifier(timeRangeModifier);
            }
            // End -1 marks a single time; onCreate reads a rule back as single-time when its end
            // is negative.
            timeRangeModifier.setTimeRange(mScheduleTimeValue, -1);
        } else if (mScheduleTimeMode == ScheduleTimeMode.BEGIN_END) {
            if (timeRangeModifier == null) {
                timeRangeModifier = RuleModifiers.TIME_RANGE.newModifier();
                r.addModifier(timeRangeModifier);
            }
            timeRangeModifier.setTimeRange(mScheduleBeginValue, mScheduleEndValue);
        } else {
            if (timeRangeModifier != null)
                r.removeModifer(timeRangeModifier);
        }

        // Name
        r.setName(mNameTv.getText().toString());

        // Disable manually triggerable rules when saved, can only be run manually...
        if (r.isManualTriggerable()) {
            r.setEnabled(false);
        }

        //Save rule into the database
        r.commit();

        // Read by onRulesUpdate to assign groups to the saved rule.
        mCurrentRule = r;

        if (mRuleNameNumber != 0) {
            // a rule with a default name has been added. If that name is the last used default name, then save it as the latest used default name
            String ruleDefaultName = String.format(getString(R.string.rule_default_name), mRuleNameNumber);
            if (r.getName().equals(ruleDefaultName)) {
                mPreferences.edit().putLong(KEY_RULE_NAME_NUMBER, mRuleNameNumber).apply();
            }
        }
    }



    /**
     * Activity callbacks
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The provider id builds a fresh element, the same intent's extras configure it, and it is
        // appended to the list matching its kind.
        if (requestCode == REQUEST_CODE_RULE_ELEMENT_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
              String providerId = data.getStringExtra("provider_id");
              IRuleElement newElement = RuleElementFactory.getNewRuleElementByProviderId(providerId);

              ConfigurationDialogFactory.configureRuleElement(this, newElement, data);

              if (newElement.isAction()) {
                  mActions.add((IAction) newElement);
              } else if (newElement.isTrigger()) {
                  mTriggers.add((ITrigger) newElement);
              }

              // Update UI
              refreshTriggerAndActionUi();
              refreshDurationUi();
              mRuleToSave = true;

              // Check the rule validity and display the status
              checkIfReadyToSave();
              displayRuleStatus();
            }
        } else if (requestCode == REQUEST_CODE_ACTION_DURATION_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The chosen duration replaces the old one and also switches the duration on.
                mDurationValue = data.getLongExtra("duration", mDurationValue);
                mHasDuration = true;
                refreshDurationUi();
                mRuleToSave = true;
            }
        } else if (requestCode == REQUEST_CODE_REPEAT_DURATION_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing extra keeps the previous repeat value.
                mScheduleRepeatValue = data.getLongExtra("duration", mScheduleRepeatValue);
                refreshScheduleTimeUi();
            }
        }

    }

    @Override
    public void onRuleElementConfigureDone(Intent data) {
        // Triggers are searched before actions, so an id present in both resolves to the trigger;
        // the element is reconfigured in place, and the adapters already hold it.
        String id = data.getStringExtra("provider_id");

        IRuleElement updatedElement = findElementById(mTriggers, id);
        if (updatedElement == null) {
            updatedElement = findElementById(mActions, id);
        }

        ConfigurationDialogFactory.configureRuleElement(this, updatedElement, data);

        refreshTriggerAndActionUi();
        refreshDurationUi();
        mRuleToSave = true;
    }

    private IRuleElement findElementById(List<? extends IRuleElement> elements, String id) {
        for (IRuleElement element : elements) {
            if (TextUtils.equals(id, element.getId()))
                return element;
        }
        return null;
    }

    /**
     * Removes every element whose id matches from both lists, then refreshes and re-checks
     * readiness, so removing the last trigger or action turns the status invalid.
     */
    private void removeRuleElement(String id) {
        for (int i = 0; i < mTriggers.size(); ++i) {
            ITrigger s = mTriggers.get(i);
            if (TextUtils.equals(s.getId(), id)) {
                mTriggers.remove(s);
                refreshDurationUi();
            }
        }

        for (int i = 0; i < mActions.size(); ++i) {
            IAction s = mActions.get(i);
            if (TextUtils.equals(s.getId(), id)) {
                mActions.remove(s);
                refreshDurationUi();
            }
        }

        refreshTriggerAndActionUi();
        mRuleToSave = true;
        checkIfReadyToSave();
        displayRuleStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rule_editor_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // check_rule and cancel_rule are never visible together; this runs again each time
        // displayRuleStatus calls invalidateOptionsMenu.
        menu.findItem(R.id.check_rule).setVisible((mRuleReadyStatus == RULE_READY));
        menu.findItem(R.id.cancel_rule).setVisible((mRuleReadyStatus != RULE_READY));
        menu.findItem(R.id.delete_rule).setVisible(mRuleId != -1);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home saves only when there are unsaved edits; otherwise it closes directly.
            if (mRuleToSave)
                saveAndExit();
            else
                finish();
            break;
        case R.id.delete_rule:
        {
            // A null rule means no rule has this id, and no dialog is shown; after confirmation
            // the rule is deleted and the editor finishes without waiting for a rules update.
            final IRule rule = PeripheralManager.getInstance().getRuleById(mRuleId);
            if (rule != null) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_rule)
                    .setMessage(getString(R.string.delete_rule_confirm_arg, rule.getName()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "Deleting rule " + rule.getId());
                            rule.delete();
                            finish();
                        }
                    }).create().show();
            }
            break;
        }
        case R.id.check_rule:
            saveAndExit();
            break;
        // Leaves without saving.
        case R.id.cancel_rule:
            finish();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // If the rule has already been requested for a save and no changes were made, then do a normal back thing
        if (mWaitingSave || !mRuleToSave) {
            super.onBackPressed();
        } else {
            saveAndExit();
        }
    }

    /**
     * Dialog to change duration of an action
     */
    private void showDurationPickFragment(View target) {
        // Only the duration text maps to a request code; any other view sends -1 for both values,
        // and the dialog gets the code through its arguments.
        int requestCode = -1;
        long duration = -1;
        if (target == mDurationTv) {
            requestCode = REQUEST_CODE_ACTION_DURATION_PICKER;
            duration = mDurationValue;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        bundle.putLong("duration", duration);

        DialogFragment durationDialog = new DurationConfigDialog();
        durationDialog.setArguments(bundle);
        durationDialog.show(getFragmentManager(), DurationConfigDialog.class.getName());
    }

    /**
     * Wall clock time picker
     */
    private void showTimePickFragment(final View target) {

        // The zero array is the fallback for an unknown view; seconds are ignored because
        // TimePickerDialog shows only hours and minutes, in 24-hour form when the device uses it.
        // Example: the default 8:00 opens as 8 and 0, and picking 9:30 stores
        // getMsFromHourMinuteSeconds(9, 30, 0).
        int[] hms = new int[3];
        if (target == mScheduleTimeTv) {
            hms = TimeFormat.getHourMinuteSecondsFromMs(mScheduleTimeValue);
        } else if (target == mScheduleBeginTv) {
            hms = TimeFormat.getHourMinuteSecondsFromMs(mScheduleBeginValue);
        } else if (target == mScheduleEndTv) {
            hms = TimeFormat.getHourMinuteSecondsFromMs(mScheduleEndValue);
        }

        TimePickerDialog pickerDialog  = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                boolean somethingChanged = false;
                long timeInMs = TimeFormat.getMsFromHourMinuteSeconds(hourOfDay, minute, 0);
                if (target == mScheduleTimeTv) {
                    somethingChanged = mScheduleTimeValue != timeInMs;
                    mScheduleTimeValue = timeInMs;
                } else if (target == mScheduleBeginTv) {
                    somethingChanged = mScheduleBeginValue != timeInMs;
                    mScheduleBeginValue = timeInMs;
                } else if (target == mScheduleEndTv) {
                    somethingChanged = mScheduleEndValue != timeInMs;
                    mScheduleEndValue = timeInMs;
                }
                refreshScheduleTimeUi();
                if (somethingChanged) {
                    mRuleToSave = true;
                }
            }
        }, hms[0], hms[1], DateFormat.is24HourFormat(this));
        pickerDialog.show();
    }

    /**
     * mWaitingSave is set before save() so the rules update caused by commit finishes the
     * activity; an invalid rule is not saved and RuleNotValidDialog explains why.
     */
    private void saveAndExit() {
        if (checkIfReadyToSave()) {
            // Save rule
            mWaitingSave = true;
            // Start the timer
            // if the rule takes at least DELAY_BEFORE_PROGRESS_VEIL to save/exit, then display a dynamic progress bar
            mProgressVeilHandler.postDelayed(mProgressVeilRunnable, DELAY_BEFORE_PROGRESS_VEIL);
            save();
        } else {
            // Warns the user that the rule is incorrect
            RuleNotValidDialog dialog = new RuleNotValidDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("ruleReadyStatus", mRuleReadyStatus);
            dialog.setArguments(bundle);

            dialog.show(getFragmentManager(), RuleNotValidDialog.class.getName());
        }
    }

    /**
     * Static so the framework can recreate it; the status arrives through arguments. OK finishes
     * the activity and discards the edits, Cancel returns to editing.
     */
    public static class RuleNotValidDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = "";
            int ruleStatus = getArguments().getInt("ruleReadyStatus");
            // Any status other than RULE_INVALID_TRIGGER shows the action explanation.
            if (ruleStatus == RULE_INVALID_TRIGGER)
                message += getString(R.string.rule_invalid_trigger_explanation);
            else
                message += getString(R.string.rule_invalid_action_explanation);
            message += "\n";
            // Generic explanation
            message += getString(R.string.rule_warn_invalid_explanation);

            return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.rule_warn_invalid)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    getActivity().finish();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        }
    }

    /**
     * Holds only the element id; OK assumes the host is a RuleEditorActivity.
     */
    public static class RuleElementRemoveDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String itemId = getArguments().getString("itemId");
            return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.confirm_element_remove)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((RuleEditorActivity) getActivity()).removeRuleElement(itemId);
                }
            }) .setNegativeButton(android.R.string.cancel, null)
            .create();
        }
    }

    /**
     * Check if the rules are valid for the water mark and to know if the activity can be validated
     */
    private boolean checkIfReadyToSave() {
        // Example: no triggers, one action and TIME mode give RULE_READY; no triggers and no
        // actions in ALWAYS give RULE_INVALID_TRIGGER; triggers without actions give
        // RULE_INVALID_ACTION. Callers that show the status call displayRuleStatus afterwards.
        boolean listActionsHasOneAction = (mActions.size() > 0);
        boolean listActionsHasOneTrigger = (mTriggers.size() > 0);
        if (mScheduleTimeMode == ScheduleTimeMode.TIME)
            listActionsHasOneTrigger = true;
        if (mScheduleTimeMode == ScheduleTimeMode.BEGIN_END)
            listActionsHasOneTrigger = true;
        boolean result = (listActionsHasOneTrigger && listActionsHasOneAction);
        if (!result)
            mRuleReadyStatus = listActionsHasOneTrigger ? RULE_INVALID_ACTION : RULE_INVALID_TRIGGER;
        else
            mRuleReadyStatus = RULE_READY;
        return result;
    }

    /**
     * Searches mTriggers only; every caller passes a trigger type.
     */
    private boolean hasRuleElement(RuleElementType type) {
        for (IRuleElement e : mTriggers) {
            if (e.getElementType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a manual trigger in mode 1 exists; that restricts the actions, hides the duration
     * header and keeps the duration modifier out of save().
     */
    private boolean hasOnOffTriggerManual() {
        for (IRuleElement e : mTriggers) {
            if (e instanceof ITriggerManual) {
                // mode 1 is the on/off manual trigger
                if (((ITriggerManual) e).getMode() == 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Google analytics
     */
    @Override
    public void onStart() {
        super.onStart();
        // Analytics screen enter and exit are paired with onStart and onStop.
        HAGoogleAnalytics.enterScreen(this, ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onStop() {
        super.onStop();
        HAGoogleAnalytics.exitScreen(this, ANALYTICS_SCREEN_NAME);
        if (mProgramLabelSelectorDialog.getDialog() != null) {// dismiss the label selector if it is showing
            mProgramLabelSelectorDialog.dismiss();
        }
    }

    /**
     * Mirrors mRuleReadyStatus in the title bar, so callers run checkIfReadyToSave first;
     * invalidateOptionsMenu makes the check or cancel item follow the status.
     */
    private void displayRuleStatus() {
        // Display the result in the UI
        mRuleValid.setVisibility((mRuleReadyStatus == RULE_READY) ? View.VISIBLE : View.GONE);
        mRuleInvalid.setVisibility((mRuleReadyStatus == RULE_READY) ? View.GONE : View.VISIBLE);

        if (mRuleReadyStatus != RULE_READY) {
            // For error message
            String error;
            if (mRuleReadyStatus == RULE_INVALID_TRIGGER)
                error = getString(R.string.rule_need_trigger);
            else
                error = getString(R.string.rule_need_action);
            mRuleInvalidError.setText(error);
        }

        invalidateOptionsMenu();
    }

    /**
     * Formats the default name with mRuleNameNumber and increments the number while an existing
     * rule already uses that name. Example: stored number 2 gives 3; if a rule has the name for 3
     * and none has the name for 4, the name for 4 is returned and mRuleNameNumber stays at 4. The
     * ruleNamePrevious check ends the loop if the same name comes up twice.
     */
    private String getDefaultRuleName() {
        String ruleNamePrevious = null;
        boolean retry = false;

        // The manager's rules are copied once before the search.
        ArrayList<IRule> rules = new ArrayList<IRule>(mPeripheralManager.getRules());

        String ruleName;
        do{
            retry = false;
            ruleName = String.format(getString(R.string.rule_default_name), mRuleNameNumber);

            for (IRule it : rules){
                String t = it.getName();
                if (t != null && t.equals(ruleName) && !ruleName.equals(ruleNamePrevious)){
                    retry = true;
                    mRuleNameNumber++;
                    ruleNamePrevious = ruleName;
                    break;
                }
            }

        }while(retry);

        return ruleName;
    }
}
