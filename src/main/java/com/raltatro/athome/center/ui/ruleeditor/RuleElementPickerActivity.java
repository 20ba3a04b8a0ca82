/*
 * Shows every available trigger or action as a grid of tappable tiles, grouped into sections
 * either by room or by category, and returns the picked element to the caller. The mode, the rule
 * id, the manual-trigger flag and the ids to hide come from intent extras. The sort order comes
 * from the action bar list navigation and is stored in shared preferences under a key for each
 * mode. Choosing a sort calls fillSections to build the parallel lists mSections and
 * mSectionNames, and fillTheScrollView then renders them, but only once the global layout listener
 * has worked out the column count. Tapping a tile either opens a configuration dialog, whose
 * result arrives through onRuleElementConfigureDone, or returns the element id at once.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Space;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.ITriggerProviderBattery;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Activity to pick a trigger or an action.
 */
public class RuleElementPickerActivity extends BaseActivity implements View.OnClickListener, IConfigurationDialogReceiver {

    /**
     * {@value}
     */
    public static final String RESULT_KEY = "RULE_ELEMENT_TYPE";
    /**
     * The optional mode parameter for the activity, defaults to MODE_VALUE_ACTIONS.
     * Value should be one of
     * <ul>
     *  <li>MODE_VALUE_TRIGGERS</li>
     *  <li>MODE_VALUE_ACTIONS</li>
     * </ul>
     * {@value}
     */
    public static final String MODE_KEY      = "MODE";
    /**
     * The optional parameter which removes specific elements from the selectable list.
     * This parameter should be an ArrayList<String> containing the element IDs to 'remove'.
     * {@value}
     */
    public static final String IDS_TO_DISABLE_KEY = "IDS_TO_DISABLE";
    /**
     * Whether the edited rule has a manual trigger; passed on to the configuration dialogs.
     */
    public static final String HAS_MANUAL_TRIGGER_KEY = "HAS_MANUAL_TRIGGER";
    /**
     * Integer values accepted for MODE_KEY; onCreate maps them onto the private Mode enum and
     * throws IllegalArgumentException for any other value.
     */
    public static final int MODE_VALUE_TRIGGERS = 1;
    public static final int MODE_VALUE_ACTIONS = 2;

    /** The id for the extra parameter in the intent in case when calling this activity
     *  from the rule editor. Defaults to -1 if not set. */
    public static final String RULE_ID_KEY = "RULE_ID";
	
	/**
	 * Section name used as a marker for the virtual section; fillTheScrollView compares against
	 * this same instance by reference to draw a spacer instead of a header.
	 */
	private static final String VIRTUAL_GROUP_NAME = "virtual";

    /**
     * Set once in onCreate, before anything reads the preference key, because getSortPreferenceKey
     * depends on it.
     */
    Mode mMode;
    Sort mSort = Sort.BY_ROOM;
    /**
     * -1 means the content width has not been measured yet; the layout listener replaces it with a
     * count of at least 1.
     */
    int mColumNumber = -1;
    int mColumWidth = 0;
    TableLayout mTable;

    /** Key names for shared preferences: key name prefix (suffix is mMode.toString()) */
    private static final String KEY_RULE_ELEMENT_PICKER_SORT = "rule_element_picker_sort";
    
    /**
     * Forwarded to ConfigurationDialogFactory on each click; it is restored from saved state when
     * the activity is recreated.
     */
    boolean mHasManualTrigger;

    /**
     * Parallel to mSectionNames: index n of each list describes the same section, and both are
     * rebuilt together by fillSections.
     */
    List <List <? extends IRuleElement>> mSections;
    List <String> mSectionNames;

    // filter parameters
    List <String> mIdsToDisable;
    /**
     * Id of the rule being edited, -1 when the extra is absent; passed unchanged to the
     * configuration dialogs.
     */
    private long mRuleId;
    ViewGroup mScrollContent;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_rule_element_picker);
        mScrollContent = (ViewGroup) findViewById(R.id.scroll_content);

        // compute the column layout once the width is known
        mScrollContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered and fires on every layout pass, so this -1 guard
                // makes the column computation and the first render happen only once.
                if (mColumNumber == -1) {
                    // Example: a content width of 1080 px and a tile dimension of 320 px give
                    // 3.375, truncated to 3 columns of 360 px each; a width below one tile still
                    // yields 1 column.
                    mColumNumber = Math.max(1, (int) (mScrollContent.getWidth() / getResources().getDimension(R.dimen.trigger_action_width)));
                    mColumWidth = mScrollContent.getWidth() / mColumNumber;
                    // The navigation callback may not have built the sections yet; in that case it
                    // renders them itself once mColumNumber is set, so whichever of the two runs
                    // second draws the grid.
                    if(mSections != null){
                        fillTheScrollView(mColumNumber, mColumWidth);
                    }
                }
            }
        });

        // check parameters
        Bundle bundle = getIntent().getExtras();
        // Without extras every option falls back to its default: actions mode, no manual trigger,
        // rule id -1 and nothing disabled.
        if(bundle == null) {
            bundle = new Bundle();
        }

        int mode = bundle.getInt(MODE_KEY, MODE_VALUE_ACTIONS);
        switch (mode) {
            case MODE_VALUE_TRIGGERS: {
                mMode = Mode.TRIGGERS;
                break;
            }
            case MODE_VALUE_ACTIONS: {
                mMode = Mode.ACTIONS;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid mode " + mode);
            }
        }

        // extra intent param for manual_trigger rules
        mHasManualTrigger = bundle.getBoolean(HAS_MANUAL_TRIGGER_KEY, false);

        // get sort mode from preferences
        String sortString = PreferenceManager.getDefaultSharedPreferences(this).getString(getSortPreferenceKey(),
                mSort.toString());
        // Sort.valueOf throws IllegalArgumentException if the stored string is not a Sort constant
        // name; the default is mSort's initial BY_ROOM.
        mSort = Sort.valueOf(sortString);

        // extra intent param for defining the rule being edited
        mRuleId = bundle.getLong(RULE_ID_KEY, -1);

        // extra values to restore dialog status
        if(savedInstanceState!=null){
            // A recreated activity takes the sort, rule id and manual-trigger flag from its saved
            // state, overriding the preference and the intent extras.
            mSort = (RuleElementPickerActivity.Sort) savedInstanceState.getSerializable("mSort");
            mRuleId = savedInstanceState.getLong("mRuleId");
            mHasManualTrigger = savedInstanceState.getBoolean("mHasManualTrigger");
        }

        // parse filter parameters from intent extras
        mIdsToDisable = bundle.getStringArrayList(IDS_TO_DISABLE_KEY);
        if (mIdsToDisable == null) {
            mIdsToDisable = new ArrayList<String>();
        }

        switch (mMode) {
            case TRIGGERS: {
                setTitle(R.string.title_rule_element_picker_trigger);
                break;
            }
            case ACTIONS: {
                setTitle(R.string.title_rule_element_picker_action);
                break;
            }
        }

        ActionBar ab = getActionBar();
        // The order of these two entries must match Sort's declaration order, because the callback
        // turns the spinner position directly into a Sort through values().
        SpinnerAdapter spinnerAdapter = new ArrayAdapter <String> (this, android.R.layout.simple_spinner_dropdown_item,
                new String []{
                        getString(R.string.title_rule_element_picker_by_room),
                        getString(R.string.title_rule_element_picker_by_type)});

        ActionBar.OnNavigationListener navListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // Position 0 means BY_ROOM and position 1 means BY_CATEGORY.
                mSort =  Sort.values()[itemPosition];
                fillSections();
                // Before the width is known only the sections are rebuilt, and the layout listener
                // draws them later.
                if(mColumNumber > -1){
                    // If the layout listener already did the first render, firstDisplay is still
                    // true here, so the next sort change redraws directly without the fade.
                    if(firstDisplay){ // when first time we load
                        fillTheScrollView(mColumNumber, mColumWidth);
                        firstDisplay = false;
                    }
                    else{
                        // Fades out over 50 ms, rebuilds the table in onAnimationEnd, then fades
                        // back in over 50 ms, so the swap is never shown half-built.
                        ObjectAnimator hideOut = ObjectAnimator.ofFloat(mScrollContent, "Alpha", 1f, 0f).setDuration(50);
                        Animator.AnimatorListener mAnimationListener = new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {}
                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                            @Override
                            public void onAnimationCancel(Animator animation) {}
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fillTheScrollView(mColumNumber, mColumWidth);
                                ObjectAnimator showIn = ObjectAnimator.ofFloat(mScrollContent, "Alpha", 0f, 1f).setDuration(50);
                                showIn.start();
                            }
                        };
                        hideOut.addListener(mAnimationListener);
                        hideOut.start(); // fade out, refill the table, then fade in
                    }
                }
                return true;
            }
        };
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ab.setListNavigationCallbacks(spinnerAdapter, navListener);
        // Selects the stored sort so that the spinner matches mSort.
        ab.setSelectedNavigationItem(mSort.ordinal());
	}
    boolean firstDisplay = true;

    @Override
    protected void onDestroy() {
        // The chosen sort is written synchronously with commit each time the activity is
        // destroyed, so the next launch in the same mode starts with it.
        super.onDestroy();

        // store sort mode in preferences
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .putString(getSortPreferenceKey(), mSort.toString())
                .commit();
    }

    private String getSortPreferenceKey() {
        // Example: in triggers mode the key is "rule_element_picker_sortTRIGGERS", so triggers and
        // actions keep separate sort choices.
        return KEY_RULE_ELEMENT_PICKER_SORT + mMode.toString();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mSort", mSort);
        outState.putLong("mRuleId", mRuleId);
        outState.putBoolean("mHasManualTrigger", mHasManualTrigger);
    }

    private void fillSections() {
        // we build all IRuleElement lists and mark them with group, category...
        PeripheralManager pm = PeripheralManager.getInstance();

        // By room the sections are the virtual providers first, then one section for each group in
        // PeripheralManager order, then "other" for providers without a group; 3 groups therefore
        // give 5 sections.
        if(mSort == Sort.BY_ROOM) {
            // create a section for each group and one more for virtual objects
            // and one more for objects which are not in a group
            ArrayList <IGroup> groups = new ArrayList <IGroup> (pm.getGroups());

            // prepare sections
            int numberOfSection = 1 + groups.size() + 1;
            mSections = new ArrayList <List <? extends IRuleElement>> (numberOfSection);
            mSectionNames = new ArrayList <String> (numberOfSection);

            // The virtual section gets the marker name instead of display text, so no header is
            // shown for it.
            mSectionNames.add(VIRTUAL_GROUP_NAME);
            switch (mMode) {
                case TRIGGERS: {
                    mSections.add(pm.getVirtualTriggerProviders());
                    break;
                }
                case ACTIONS: {
                    mSections.add(pm.getVirtualActionProviders());
                    break;
                }
            }

            // add sections for all groups
            for(IGroup group : groups) {
                // group title
                mSectionNames.add(group.getDisplayName(getApplication()));
                switch (mMode) {
                    case TRIGGERS: {
                        mSections.add(pm.getTriggerProvidersForGroup(group));
                        break;
                    }
                    case ACTIONS: {
                        mSections.add(pm.getActionProvidersForGroup(group));
                        break;
                    }
                }
            }

            // add sections for triggers with no group
            // group title
            mSectionNames.add(getString(R.string.group_other));
            switch (mMode) {
                case TRIGGERS: {
                    // A null group asks PeripheralManager for the providers that belong to no
                    // group.
                    mSections.add(pm.getTriggerProvidersForGroup(null));
                    break;
                }
                case ACTIONS: {
                    mSections.add(pm.getActionProvidersForGroup(null));
                    break;
                }
            }
        } else {
            List <? extends IRuleElement> all = null;
            switch (mMode) {
                case TRIGGERS: {
                    all = pm.getTriggerProviders();
                    break;
                }
                case ACTIONS: {
                    all = pm.getActionProviders();
                    break;
                }
            }

            // sort by category
            RuleElementCategory [] categories = new RuleElementCategory [] {
                    RuleElementCategory.SCHEDULE,
                    RuleElementCategory.NOTIFICATION,
                    RuleElementCategory.POWER,
                    RuleElementCategory.DETECTION,
                    RuleElementCategory.WEATHER,
                    RuleElementCategory.ANDROID,
                    RuleElementCategory.RULE
            };

            // EnumMap iterates in RuleElementCategory declaration order, not in the order of the
            // array above. Both mSections and mSectionNames are taken from this map, so they stay
            // aligned.
            EnumMap<RuleElementCategory, List<? extends IRuleElement>> mSectionsMap = new EnumMap <RuleElementCategory, List<?extends IRuleElement>> (RuleElementCategory.class);
            for(int n = 0; n < categories.length; n++) {
                mSectionsMap.put(categories[n], new ArrayList <IRuleElement>());
            }

            for(IRuleElement element : all) {
                RuleElementCategory cat = RuleElementCategory.getCategory(element);
                // getCategory must return one of the seven keys put above; any other category
                // gives a null list here and add throws NullPointerException.
                List <IRuleElement> list = (List <IRuleElement>)mSectionsMap.get(cat);
                list.add(element);
            }

            // then get the map's values into a list
            mSections = new ArrayList <List <? extends IRuleElement>> (mSectionsMap.values());

            mSectionNames = new ArrayList <String> (categories.length);
            for(RuleElementCategory category : mSectionsMap.keySet()) {
                mSectionNames.add(getString(RuleElementCategory.getNameResId(category)));
            }
        }
        // remove battery triggers and the elements to disable
        for (List <? extends IRuleElement> section : mSections){
            ArrayList <IRuleElement> elementsToRemove = new ArrayList <IRuleElement> ();
            for (IRuleElement e : section) {

                if (e instanceof ITriggerProviderBattery) {
                    elementsToRemove.add(e);
                    continue;
                }

                if (mIdsToDisable.contains(e.getId())) {
                    elementsToRemove.add(e);
                }
            }
            for(IRuleElement e : elementsToRemove){
                section.remove(e);
            }
        }

    }

    /** True if at least one installed peripheral has a connectivity other than local or RF433. */
    private boolean hasDisconnectablePeripheral () {
        List <IPeripheral> peripherals = PeripheralManager.getInstance()
                .filterPeripheralsNegative(PeripheralFilters.CONDITION_IN_STATUS_SET,
                        IPeripheral.Status.SET_NOT_INSTALLED)
                .filter    (PeripheralFilters.CONDITION_HAS_NOT_CONNECTIVITY,
                        IPeripheral.Connectivity.LOCAL)
                .filter    (PeripheralFilters.CONDITION_HAS_NOT_CONNECTIVITY,
                        IPeripheral.Connectivity.RF433);

        // Peripherals still in the list after removing those whose status is in SET_NOT_INSTALLED
        // and filtering twice on the connectivity conditions with LOCAL and RF433.
        return peripherals.size() != 0;
    }
    /**
     * Iterates from the end so that removing by index does not shift and skip the elements still
     * to be checked.
     */
    private void removePeripheralStatusTrigger(List <? extends IRuleElement> e){
        for(int i = e.size()-1; i>=0; i--){
            if(e.get(i).getElementType()== RuleElementType.TRIGGER_PERIPHERAL_STATUS)
                e.remove(i);
        }
    }


    /**
     * Returns true if any user-visible rule is not manual-triggerable. Those are the only rules
     * RuleEnableConfigDialog offers, so without one the enable-rule action would have no target.
     */
    private boolean hasRuleExcludeManualTriggerOnes(){
        for(IRule rule : PeripheralManager.getInstance().getUserVisibleRules()){
            if(!rule.isManualTriggerable()){
                return true;
            }
        }
        return false;
    }
    private void removeRuleEnableAction(List <? extends IRuleElement> e){
        for(int i = e.size()-1; i>=0; i--){
            if(e.get(i).getElementType()== RuleElementType.ACTION_ENABLE_RULE)
                e.remove(i);
        }
    }
    @SuppressLint("NewApi")
    private void fillTheScrollView(final int columnNumber, final int columWidth){
        if(mTable != null){
            mScrollContent.removeView(mTable);
        }
        mTable = new TableLayout(getApplication());
        for(int x = 0; x < columnNumber; x++){
            // Every column is made stretchable and shrinkable so the cells share the row width.
            mTable.setColumnStretchable(x, true);
            mTable.setColumnShrinkable(x, true);
        }

        // fill table with data
        for(int n = 0; n < mSections.size(); n++){
            List <? extends IRuleElement > section = mSections.get(n);

            // Both checks query PeripheralManager again for every section and remove matching
            // elements from the section lists themselves.
            if(!hasDisconnectablePeripheral()){
                removePeripheralStatusTrigger(section);
            }
            if(!(hasRuleExcludeManualTriggerOnes())){
                removeRuleEnableAction(section);
            }

            // Sections left empty after filtering are skipped entirely, including their header.
            if(section.size() > 0){
                // Reference comparison against the marker constant: only the virtual section gets
                // the 24-pixel spacer instead of a text header.
                if(mSectionNames.get(n) != VIRTUAL_GROUP_NAME){
                    TextView headerTv = (TextView)getLayoutInflater().inflate(R.layout.rule_element_category_list_row, null);
                    headerTv.setText(mSectionNames.get(n));
                    mTable.addView(headerTv);


                }
                else{
                    View space = new Space(this);
                    space.setLayoutParams(new ViewGroup.LayoutParams(0, 24));
                    mTable.addView(space);
                }

                RuleElementAdapter adapter = new RuleElementAdapter(this, section, 0, true);

                if(mSort == Sort.BY_ROOM){
                    // Room names are hidden when sorting by room, because the section header
                    // already names the room.
                    adapter.hideRoomName(true);
                }
                TableRow row = null;
                for(int i = 0; i < adapter.getCount(); i++){
                    // A new row starts every columnNumber tiles; with 3 columns and 7 elements the
                    // rows hold 3, 3 and 1 tiles.
                    if(i % columnNumber == 0){
                        row = new TableRow(getApplication());
                        mTable.addView(row);
                    }

                    View v = adapter.getView(i, null, null);
                    // The tag carries the IRuleElement so that onClick can recover it from the
                    // tapped view.
                    v.setTag(adapter.getItem(i));
                    v.setOnClickListener(this);

                    row.addView(v, columWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
        // A trailing 24-pixel spacer below the last section.
        View space = new Space(this);
        space.setLayoutParams(new ViewGroup.LayoutParams(0, 24));
        mTable.addView(space);
        mScrollContent.addView(mTable);
    }

	@Override
	public void onClick(View v) {
		IRuleElement ruleElement = (IRuleElement) v.getTag();
        // The factory returns a dialog for elements that need configuration and null for elements
        // that need none.
        DialogFragment dialogFragment = ConfigurationDialogFactory.getConfigurationDialog(this, mRuleId, ruleElement,
				ruleElement.getId(), null, mHasManualTrigger);

		if(dialogFragment != null) {
			// show configuration dialog
			dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getName());
		} else {
			// no configuration dialog, just return the element's ID as "provider_id" and finish()
			Intent data = new Intent();
			// Callers read the picked element from the "provider_id" extra.
			data.putExtra("provider_id", ruleElement.getId());
			setResult(RESULT_OK, data);
			finish();
        }
	}

	@Override
	public void onRuleElementConfigureDone(Intent data) {
		// Forwards the dialog's Intent unchanged as this activity's result.
		setResult (RESULT_OK, data);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home: {
            // Up navigation cancels the pick, so the caller gets RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
            finish();
        }
        }
		return super.onOptionsItemSelected(item);
	}

    /**
     * The declaration order is used for the spinner positions and the saved ordinal, and the
     * constant names are stored in preferences.
     */
    private enum Sort {
        BY_ROOM,
        BY_CATEGORY,
    }
    private enum Mode {
        TRIGGERS,
        ACTIONS,
    }
}
