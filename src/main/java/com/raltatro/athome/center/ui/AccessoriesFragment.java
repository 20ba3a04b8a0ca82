/*
 * Shows the user's peripherals as a list, narrowed by a type filter in the action bar's list
 * navigation and arranged by room or by category through a spinner placed as the action bar's
 * custom view. Filter, sort and an optional set of uids live in fields that are restored from
 * saved state, a stored preference and the fragment arguments. onResume then rebuilds both
 * spinners and calls updateList. updateList takes the installed, user-visible peripherals from the
 * peripheral manager, filters them and flattens them into title strings and view factories for the
 * adapter. Between onStart and onStop the fragment listens to the manager, so count and group
 * changes rebuild the list.
 */
package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.ui.managedview.SortedManagedViewCacheAdapter;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AccessoriesFragment extends ListFragment implements PeripheralManager.GroupsChangedListener, PeripheralManager.PeripheralListListener {

    //if you want only a subset of the accessories you have to define fragment args
    //otherwise, it will load all accessories
    public static final String ARG_UIDS = "uids";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreateView.
     */
    private static final String KEY_UIDS = "uids";
    private static final String KEY_FILTER = "filter";
    private static final String KEY_SORT = "sort";
    private static final String TAG = "AccessoriesFragment";
    private static final String ANALYTICS_SCREEN_NAME = "AccessoriesFragment";

    /**
     * SharedPreferences key holding the ordinal of the last chosen Sort, so the stored number only
     * keeps its meaning while the enum's declaration order stays the same.
     */
    private static final String KEY_SORT_ORDER = "accessories_fragment_sort_order";

    /**
     * Shown instead of the list and its empty view while the manager reports that its peripheral
     * list is not yet valid.
     */
    private View mLoadingView;
    private PeripheralManager mPeripheralmanager;
    /**
     * Built at construction without a context; onAttach gives it the activity and onDetach clears
     * it again.
     */
    private SortedManagedViewCacheAdapter mAdapter = new SortedManagedViewCacheAdapter(null, null);
    private AccessoryFilterSpinnerAdapter mFilterAdapter;
    private AccessorySortSpinnerAdapter mSortAdapter;
    private Spinner mSortSpinner;
    private Filter mFilter = Filter.ALL;
    /**
     * Both hide flags are recomputed on every valid updateList pass and read in
     * onPrepareOptionsMenu.
     */
    private boolean mHideAddButton = false;
    private boolean mHideBluetoothButton = false;
    private Sort mSort = Sort.BY_CATEGORY;
    /**
     * True from onCreate until the end of the first onResume, so onResume can tell a new instance
     * from one that is resuming and only drops a restored CUSTOM filter on later resumes.
     */
    private boolean mFreeshlyCreated = false;

    //The list of ids to show (if null there is no restriction)
    private String[] mUids = null;

    /**
     * Mixed list in which String entries are section titles and ManagedViewFactory entries are
     * rows; it is handed to the adapter as is.
     */
    private List<Object> mData;

    /**
     * Enables the options menu so the menu callbacks run, and attaches the adapter before any view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPeripheralmanager = PeripheralManager.getInstance();
        setHasOptionsMenu(true);
        setListAdapter(mAdapter);
        mFreeshlyCreated = true;
    }

    /**
     * Writes filter, uids and sort; onCreateView reads the same three keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(KEY_FILTER, mFilter);
        outState.putStringArray(KEY_UIDS, mUids);
        outState.putSerializable(KEY_SORT, mSort);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_accessories, container, false);

        mLoadingView = v.findViewById(R.id.loading);

        //get sort preference, ignoring out-of-range values
        int sortPreferenceOrdinal = PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .getInt(KEY_SORT_ORDER, mSort.ordinal());
        // Out-of-range ordinals are ignored. For example, a stored 5 with two Sort values leaves
        // mSort at its default BY_CATEGORY, and a missing key returns the current ordinal, which
        // changes nothing.
        if (sortPreferenceOrdinal >= 0 && sortPreferenceOrdinal < Sort.values().length) {
            mSort = Sort.values()[sortPreferenceOrdinal];
            Log.d(TAG, "onCreate preference mSort=" + mSort);
        }

        // Saved state is applied after the preference, so a recreated instance keeps its own sort
        // rather than the stored one.
        if (savedInstanceState != null) {
            mFilter = (Filter) savedInstanceState.getSerializable(KEY_FILTER);
            mUids = savedInstanceState.getStringArray(KEY_UIDS);
            mSort = (Sort) savedInstanceState.getSerializable(KEY_SORT);
        }

        // The tutorial button hands a fixed URL to whichever app resolves an ACTION_VIEW intent.
        v.findViewById(R.id.btn_mason_tutorial_pairing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=wD4GS4wYBHM&index=4&list=PLy-mYvK0OxK1ovhWqgK6fyJ2Oxd_XQ-kq")));
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The adapter needs the activity as its context to build row views.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAdapter.setContext(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAdapter.setContext(null);
    }

    /**
     * Arguments are re-read on every resume, so they decide each time whether the list is
     * restricted to a uid set.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle args = getArguments();
        if (args != null) {
            // A non-null uid argument forces the CUSTOM filter and category sort, overriding both
            // the restored and the preferred values.
            if(args.containsKey(ARG_UIDS)) {
                mUids = args.getStringArray(ARG_UIDS);
                if (mUids != null) {
                    mFilter = Filter.CUSTOM;
                    mSort = Sort.BY_CATEGORY;
                }
            } else {
                // Without the argument, a resuming instance drops any uid restriction and falls
                // back from CUSTOM to ALL, while a new instance keeps what was restored.
                if (!mFreeshlyCreated) {
                    mUids = null;
                    if (mFilter == Filter.CUSTOM) {
                        mFilter = Filter.ALL;
                    }
                }
            }
        }

        // The adapter is built only after mUids is settled, because its constructor adds the
        // CUSTOM entry only when mUids is non-null.
        mFilterAdapter = new AccessoryFilterSpinnerAdapter(getActivity());
        final ActionBar ab = getActivity().getActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Picking a filter stores it, updates the sort spinner's visibility (it hides for CUSTOM)
        // and rebuilds the list.
        ab.setListNavigationCallbacks(mFilterAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                final AccessoryFilterSpinnerAdapter.Item item = (AccessoryFilterSpinnerAdapter.Item) mFilterAdapter.getItem(itemPosition);
                mFilter = item.mFilter;
                updateVisibilityOfSortSpinner();
                Log.d(TAG, "Filter onNavigationItemSelected calls updateList()");
                updateList();
                return true;
            }
        });
        // If mFilter has no entry, for example CUSTOM when mUids is null, getPositionForFilter
        // returns 0, which is the ALL entry.
        ab.setSelectedNavigationItem(mFilterAdapter.getPositionForFilter(mFilter));


        // The spinner is created once per fragment instance and reused across resumes, while its
        // adapter is rebuilt on each resume.
        if (mSortSpinner == null) {
            mSortSpinner = new Spinner(getActivity());
            ab.setCustomView(mSortSpinner);
        }
        mSortAdapter = new AccessorySortSpinnerAdapter(getActivity());
        mSortSpinner.setAdapter(mSortAdapter);
        mSortSpinner.setSelection(mSortAdapter.getPositionForSort(mSort));

        ab.setDisplayShowCustomEnabled(true);

        mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> list, View view, int position, long id) {
                final AccessorySortSpinnerAdapter.Item item = (AccessorySortSpinnerAdapter.Item) mSortAdapter.getItem(position);
                mSort = item.mSort;
                Log.d(TAG, "mSortSpinner onItemSelected calls updateList()");
                updateList();
                // The preference is only written outside CUSTOM, so the category sort forced by a
                // uid restriction never replaces the user's stored choice.
                if(mFilter != Filter.CUSTOM) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(KEY_SORT_ORDER, mSort.ordinal()).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> list) {
            }
        });

        // Runs after both spinners exist, because it reads mSortSpinner.
        updateVisibilityOfSortSpinner();

        Log.d(TAG, "onResume calls updateList()");
        updateList();

        // Clears the flag so that later resumes of this instance count as returns.
        mFreeshlyCreated = false;
    }

    /**
     * Puts the action bar back to standard mode and hides the custom view, so other screens don't
     * keep the filter navigation or the sort spinner.
     */
    @Override
    public void onPause() {
        super.onPause();

        final ActionBar ab = getActivity().getActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowCustomEnabled(false);
    }

    /**
     * Registration is paired with removal in onStop, so manager callbacks only arrive while the
     * fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        mPeripheralmanager.addGroupsChangedListener(this);
        mPeripheralmanager.addPeripheralListListener(this);
        HAGoogleAnalytics.enterScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onStop() {
        super.onStop();
        mPeripheralmanager.removeGroupsChangedListener(this);
        mPeripheralmanager.removePeripheralListListener(this);
        HAGoogleAnalytics.exitScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onPeripheralCountChanged(int unpaired, int paired, boolean peripheralListValid) {
        Log.d(TAG, "onPeripheralCountChanged");
        updateList();
    }

    @Override
    public void onGroupsChanged() {
        Log.d(TAG, "onGroupsChanged");
        if (mSort == Sort.BY_ROOM) {
            updateList();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AccessoryItem accessoryItem = (AccessoryItem) v.getTag();
        if(accessoryItem != null) {
            IPeripheral peripheral = accessoryItem.getPeripheral();
            if(peripheral != null && peripheral.getStatus() != IPeripheral.Status.UNPAIRING) {

                AccessoryDetailsFragment accessoryDetailsFragment = new AccessoryDetailsFragment();
                Bundle args = new Bundle();
                args.putString("periph_uid", peripheral.getUid());
                args.putInt("bgcolor_online", accessoryItem.mBackgroundColorOnline);
                args.putInt("bgcolor_offline", accessoryItem.mBackgroundColorOffline);
                args.putBoolean("allow_unpair", true);
                accessoryDetailsFragment.setArguments(args);
                accessoryDetailsFragment.setOnGroupsSelectedListener(accessoryItem);

                // The rectangle is converted from screen coordinates to coordinates below the
                // status bar and action bar. For example, a row at screen y=300 and 120 high, with
                // a 50 status bar and a 100 action bar, gives startY 150 and endY 270.
                int[] realScreenLocation = new int[2];
                v.getLocationOnScreen(realScreenLocation);
                int startX = realScreenLocation[0];
                int endX = startX + v.getWidth();
                int statusBarSize = UIUtils.getStatusBarHeight(getActivity());
                int actionBarSize = UIUtils.getActionBarHeight(getActivity());
                int startY = realScreenLocation[1] - statusBarSize - actionBarSize;
                int endY = startY + v.getHeight();
                accessoryDetailsFragment.setStartPositionForAnimation(startX, startY, endX, endY);
                ((MainActivity) getActivity()).showFullscreenAccessory(accessoryDetailsFragment);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_accessories_actions, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Add sensor
        MenuItem item = menu.findItem(R.id.accessory_action_add);
        if (item != null) {
            item.setVisible(!mHideAddButton);
        }

        // Connection quality
        item = menu.findItem(R.id.accessory_action_bluetooth_status);
        if (item != null) {
            item.setVisible(!mHideBluetoothButton);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.accessory_action_bluetooth_status:
                // Launch Connection quality fragment
                Fragment f = new ConnectionQualityFragment();
                ((MainActivity) getActivity()).showConnectionQualityScreen(f, "displayConnectionQualityFragment");
                break;
            default: // also matches R.id.accessory_action_add
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Drops peripherals whose status is in SET_NOT_INSTALLED, keeps those visible to the user and
     * sorts the rest by name before any type filter or grouping.
     */
    private FilteredPeripheralList getPeripheralsList() {
        FilteredPeripheralList result;

        result = mPeripheralmanager.filterPeripheralsNegative(PeripheralFilters.CONDITION_IN_STATUS_SET, IPeripheral.Status.SET_NOT_INSTALLED);
        result = result.filter(PeripheralFilters.CONDITION_IS_VISIBLE_TO_USER);
        result = result.sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME);

        return result;
    }

    /**
     * Rebuilds mData from the current filter and sort and pushes it to the adapter. When the
     * manager's list is invalid, it only shows the loading view and leaves the data as it was.
     */
    private void updateList() {
        boolean isDisplayTitles = false;

        if (!mPeripheralmanager.peripheralsListValid()) {
            mLoadingView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
            getListView().getEmptyView().setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            getListView().getEmptyView().setVisibility(View.VISIBLE);

            FilteredPeripheralList filteredList = getPeripheralsList();
            // CUSTOM without uids cannot filter anything, so it falls back to ALL and keeps that
            // value for later passes.
            if (mFilter == Filter.CUSTOM && mUids == null) {
                Log.e(TAG, "INVALID STATE: Cutoms filtering with no UID given! Falling back to no filtering");
                mFilter = Filter.ALL;
            }

            // Reset on each pass so that only the CUSTOM case hides the add and connection-quality
            // actions.
            mHideAddButton = false;
            mHideBluetoothButton = false;

            // ALL has no case here, so the list stays unfiltered for it.
            switch(mFilter) {
                case CUSTOM:
                    filteredList = filteredList.filter(PeripheralFilters.UID_IN_STRING_SET, new HashSet(Arrays.asList(mUids)));
                    mHideAddButton = true;
                    mHideBluetoothButton = true;
                    break;
                case POWER:
                    filteredList = filteredList.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.POWER_SET);
                    break;
                case DETECTION:
                    filteredList = filteredList.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.DETECTION_SET);
                    break;
                case NOTIFICATION:
                    filteredList = filteredList.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.NOTIFICATION_SET);
                    break;
                case WEATHER:
                    filteredList = filteredList.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.WEATHER_SET);
                    break;
            }
            // Titles are dropped only when a narrowed filter meets category sort, since every row
            // would then fall under a single heading. POWER with BY_CATEGORY gives no titles,
            // POWER with BY_ROOM gives room titles, and ALL always gives titles.
            if (mFilter != Filter.ALL && mSort == Sort.BY_CATEGORY) {
                isDisplayTitles = false;
            } else {
                isDisplayTitles = true;
            }
            switch(mSort) {
                case BY_ROOM:
                    mData = sortPeripheralByGroupToList(filteredList, isDisplayTitles);
                    break;
                case BY_CATEGORY:
                    mData = sortPeripheralByCategoryToList(filteredList, isDisplayTitles);
                    break;
            }
            // The view cache is cleared before new data is set, so views cached for the old
            // entries are not reused.
            mAdapter.clearViewCache();
            mAdapter.setData(mData);
            mAdapter.notifyDataSetChanged();

            // Makes the system call onPrepareOptionsMenu again, so the new hide flags take effect.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The sort spinner is always invisible on a phone in portrait and otherwise only hidden for
     * CUSTOM. INVISIBLE rather than GONE keeps its space in the action bar.
     */
    private void updateVisibilityOfSortSpinner() {
        if(!getResources().getBoolean(R.bool.is_tablet) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSortSpinner.setVisibility(View.INVISIBLE);
        } else {
            if(mFilter == Filter.CUSTOM) {
                mSortSpinner.setVisibility(View.INVISIBLE);
            } else {
                mSortSpinner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Saved through Bundle serialization; CUSTOM stands for the restriction to mUids and is only
     * offered in the spinner when uids are set.
     */
    private enum Filter {
        ALL,
        POWER,
        DETECTION,
        WEATHER,
        NOTIFICATION,
        CUSTOM,
    }

    /**
     * Inner class reading the fragment's mUids at construction, so an instance only reflects the
     * uid state of the resume that built it.
     */
    class AccessoryFilterSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final LayoutInflater mInflater;
        private final List<Item> mFilters;
        public AccessoryFilterSpinnerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mFilters = new ArrayList<Item>();
            mFilters.add(new Item(Filter.ALL));
            mFilters.add(new Item(Filter.POWER));
            mFilters.add(new Item(Filter.DETECTION));
            mFilters.add(new Item(Filter.WEATHER));
            mFilters.add(new Item(Filter.NOTIFICATION));
            if (mUids != null) {
                mFilters.add(new Item(Filter.CUSTOM));
            }
        }
        private class Item {
            private final Filter mFilter;
            private final String mName;
            public Item(Filter filter) {
                mFilter = filter;
                mName = getFilterChoiceName(filter);
            }
        }
        /**
         * Returns 0, the ALL entry, when the filter is not in the list.
         */
        public int getPositionForFilter(Filter filter) {
            for (int i = 0; i < mFilters.size(); i++) {
                if (mFilters.get(i).mFilter == filter) {
                    return i;
                }
            }
            return 0;
        }
        @Override
        public int getCount() {
            return mFilters.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns null for a position at or past the end instead of throwing.
            return getCount() > 0 && position < getCount() ? mFilters.get(position) : null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view stores its TextView as its tag, so reused views skip the lookup.
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(tv);
            }
            final TextView tv = (TextView) convertView.getTag();
            tv.setText(mFilters.get(position).mName);
            return convertView;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }
    }

    /**
     * Resolves string resources, so it can only run while the fragment is attached; Item
     * constructors call it.
     */
    private String getFilterChoiceName(Filter filter) {
        String result;

        switch (filter) {
            case ALL:
                result = getString(R.string.menu_filter_option_all);
                break;
            case CUSTOM:
                result = getString(R.string.menu_filter_option_custom);
                break;
            case POWER:
                result = getString(R.string.accessory_type_power);
                break;
            case DETECTION:
                result = getString(R.string.accessory_type_detection);
                break;
            case NOTIFICATION:
                result = getString(R.string.accessory_type_notification);
                break;
            case WEATHER:
                result = getString(R.string.accessory_type_weather);
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    private String getSortChoiceName(Sort sort) {
        String result;

        switch (sort) {
            case BY_ROOM:
                result = getString(R.string.menu_sort_option_room);
                break;
            case BY_CATEGORY:
                result = getString(R.string.menu_sort_option_type);
                break;
            default:
                result = "";
                break;
        }

        return result;
    }

    /**
     * Ordinals are stored in preferences. mCategoryNames lists the power, detection, weather and
     * notification titles, and sortPeripheralsByCategory relies on indexes 0 to 3 following that
     * order.
     */
    private enum Sort {
        BY_ROOM,
        BY_CATEGORY,;

        private static final List<Integer> mCategoryNames = Lists.newArrayList();
        static {
            mCategoryNames.add(R.string.accessory_type_power);
            mCategoryNames.add(R.string.accessory_type_detection);
            mCategoryNames.add(R.string.accessory_type_weather);
            mCategoryNames.add(R.string.accessory_type_notification);
        }

        public static List<Integer> getCategoryNames() {
            return mCategoryNames;
        }
    }

    /**
     * BY_ROOM comes first, so getPositionForSort's fallback of 0 selects room sort.
     */
    class AccessorySortSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final LayoutInflater mInflater;
        private final List<Item> mSorts;
        public AccessorySortSpinnerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mSorts = Lists.newArrayList();
            mSorts.add(new Item(Sort.BY_ROOM));
            mSorts.add(new Item(Sort.BY_CATEGORY));
        }
        private class Item {
            private final Sort mSort;
            private final String mName;
            public Item(Sort sort) {
                mSort = sort;
                mName = getSortChoiceName(sort);
            }
        }
        public int getPositionForSort(Sort sort) {
            for (int i = 0; i < mSorts.size(); i++) {
                if (mSorts.get(i).mSort == sort) {
                    return i;
                }
            }
            return 0;
        }
        @Override
        public int getCount() {
            return mSorts.size();
        }
        @Override
        public Object getItem(int position) {
            return getCount() > 0 && position < getCount() ? mSorts.get(position) : null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(tv);
            }
            final TextView tv = (TextView) convertView.getTag();
            tv.setText(mSorts.get(position).mName);
            return convertView;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }
    }

    /**
     * Buckets are keyed by display name. A bucket is made in advance for every group of the
     * manager, plus one for peripherals without a group. A peripheral in several groups is added
     * to each of their buckets, and groups that share a display name share one bucket.
     */
    private Map<String, List<ManagedViewFactory>> sortPeripheralsByGroup(FilteredPeripheralList peripherals) {
        final Map<String, List<ManagedViewFactory>> result = Maps.newHashMap();
        final String NO_GROUP_STRING = getString(R.string.sort_by_room_no_room_name);

        for (final IGroup group: mPeripheralmanager.getGroups()) {
            result.put(group.getDisplayName(getActivity()), new ArrayList<ManagedViewFactory>());

        }

        result.put(NO_GROUP_STRING, new ArrayList<ManagedViewFactory>());

        for (final IPeripheral peripheral: peripherals) {
            final Collection<IGroup> groups = peripheral.getGroups();
            if (groups.size() == 0) {
                result.get(NO_GROUP_STRING).add(peripheral.getAccessoryListUi());
            } else {
                for (IGroup groop: groups) {
                    result.get(groop.getDisplayName(getActivity())).add(peripheral.getAccessoryListUi());
                }
            }
        }

        return result;
    }

    /**
     * Gives the same strings as the keys of sortPeripheralsByGroup, in the manager's group order
     * with the no-room title last, so every lookup in sortPeripheralByGroupToList finds its
     * bucket.
     */
    private List<String> getTitlesWhenSortByGroup() {
        final List<String> result = Lists.newArrayList();
        final String NO_GROUP_STRING = getString(R.string.sort_by_room_no_room_name);

        for (final IGroup group: mPeripheralmanager.getGroups()) {
            result.add(group.getDisplayName(getActivity()));
        }
        result.add(NO_GROUP_STRING);

        return result;
    }

    /**
     * Flattens the buckets in title order, optionally putting each title before its rows, then
     * drops titles left without rows.
     */
    private List<Object> sortPeripheralByGroupToList(FilteredPeripheralList peripherals, boolean isContainTitles) {
        final List<Object> result = Lists.newArrayList();
        final Map<String, List<ManagedViewFactory>> sortedMap = sortPeripheralsByGroup(peripherals);
        final List<String> titleList = getTitlesWhenSortByGroup();

        for (String title: titleList) {
            if (isContainTitles) {
                result.add(title);
            }
            result.addAll(sortedMap.get(title));
        }

        if (isContainTitles) {
            removeEmptyTitles(result);
        }

        return result;
    }

    /**
     * Makes one bucket for each category title, then runs one type-set filter per category over
     * the input. A peripheral whose type falls in more than one set appears in each matching
     * bucket, and one in none of them appears nowhere.
     */
    private Map<String, List<ManagedViewFactory>> sortPeripheralsByCategory(FilteredPeripheralList peripherals) {
        final Map<String, List<ManagedViewFactory>> result = Maps.newHashMap();

        final List<Integer> categoryNames = Sort.getCategoryNames();
        for (int i = 0; i < categoryNames.size(); i++) {
            result.put(getString(categoryNames.get(i)), new ArrayList<ManagedViewFactory>());
        }

        //POWER
        FilteredPeripheralList list = peripherals.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.POWER_SET);

        for (IPeripheral peripheral: list) {
            result.get(getString(categoryNames.get(0))).add(peripheral.getAccessoryListUi());
        }

        //DETECTION
        list = peripherals.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.DETECTION_SET);

        for (IPeripheral peripheral: list) {
            result.get(getString(categoryNames.get(1))).add(peripheral.getAccessoryListUi());
        }

        //WEATHER
        list = peripherals.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.WEATHER_SET);

        for (IPeripheral peripheral: list) {
            result.get(getString(categoryNames.get(2))).add(peripheral.getAccessoryListUi());
        }

        //NOTIFICATION
        list = peripherals.filter(PeripheralFilters.CONDITION_IN_TYPE_SET, PeripheralType.NOTIFICATION_SET);

        for (IPeripheral peripheral: list) {
            result.get(getString(categoryNames.get(3))).add(peripheral.getAccessoryListUi());
        }

        return result;
    }

    /**
     * Resolves the same category strings used as keys in sortPeripheralsByCategory, in the same
     * order.
     */
    private List<String> getTitlesWhenSortByCategory() {
        final List<String> result = Lists.newArrayList();
        final List<Integer> categoryNames = Sort.getCategoryNames();

        for (int i = 0; i < categoryNames.size(); i++) {
            result.add(getString(categoryNames.get(i)));
        }

        return result;
    }

    /**
     * Same flattening as the group variant, in the fixed category order of Sort.
     */
    private List<Object> sortPeripheralByCategoryToList(FilteredPeripheralList peripherals, boolean isContainTitles) {
        final List<Object> result = Lists.newArrayList();
        final Map<String, List<ManagedViewFactory>> sortedMap = sortPeripheralsByCategory(peripherals);
        final List<String> titleList = getTitlesWhenSortByCategory();

        for (String title: titleList) {
            if (isContainTitles) {
                result.add(title);
            }
            result.addAll(sortedMap.get(title));
        }

        if (isContainTitles) {
            removeEmptyTitles(result);
        }

        return result;
    }

    /**
     * A title counts as empty when it is the last entry or is directly followed by another title.
     * For example, [A, x, B, C, y] loses B at index 2 and becomes [A, x, C, y]. The list is
     * changed in place.
     */
    private List<Object> removeEmptyTitles(List<Object> list) {
        final List<Integer> itemsToDelete = Lists.newArrayList();
        int i;
        // Collect titles without views
        for (i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof String) {
                if (i == list.size() - 1) {
                    // End of list
                    itemsToDelete.add(i);
                } else if(list.get(i + 1) instanceof String) {
                    // Another title just below
                    itemsToDelete.add(i);
                }
            }
        }
        // Remove titles without views from list
        // ! traversing the list of Integer backwards is needed !
        for (i = itemsToDelete.size() - 1; i >= 0; i--) {
            // Deleting from the highest index down keeps the lower indexes valid: with {2, 4},
            // removing 2 first would move the entry at 4 to 3. intValue() makes this call
            // remove(int) and not remove(Object).
            list.remove(itemsToDelete.get(i).intValue());
        }

        return list;
    }
}
