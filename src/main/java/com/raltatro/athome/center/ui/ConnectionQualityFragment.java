/*
 * Shows a grid of connection-quality cells, one for each BLE peripheral the manager returns after
 * filtering on the not-installed status set, ordered by peripheral name. When its view is created
 * it captures the host action bar's title, subtitle, navigation mode and display options, or reads
 * them back from saved state. onResume overrides them and onDestroyView puts them back. Between
 * onStart and onStop it listens to the peripheral manager, and every count change rebuilds the
 * grid adapter. It also hides all options menu items.
 */
package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.ui.managedview.NameSortedManagedViewCacheAdapter;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ConnectionQualityFragment extends Fragment implements PeripheralManager.PeripheralListListener {

    private static final String TAG = "ConnectionQualityFragment";

    /**
     * Bundle keys for the host action bar state, so that state survives recreation and
     * onDestroyView can still restore it.
     */
    private static final String KEY_PARENT_TITLE = "ParentTitle";
    private static final String KEY_PARENT_SUBTITLE = "ParentSubtitle";
    private static final String KEY_PARENT_NAVIGATION_MODE = "ParentNavigationMode";
    private static final String KEY_PARENT_DISPLAY_OPTIONS = "ParentDisplayOptions";

    private static final String ANALYTICS_SCREEN_NAME = "ConnectionQualityFragment";

    private GridView mGridView;
    private View mLoadingView;

    /**
     * Built without a context; onAttach supplies the activity and onDetach clears it again, so the
     * adapter keeps no activity once the fragment is detached.
     */
    private NameSortedManagedViewCacheAdapter mAdapter = new NameSortedManagedViewCacheAdapter(null);
	private PeripheralManager mPeripheralmanager;

    /**
     * Host action bar state as it was before this fragment changed it; onDestroyView writes these
     * values back.
     */
    private int mParentDisplayOptions;
    private int mParentNavigationMode;
    private CharSequence mParentSubtitle;
    private CharSequence mParentTitle;

    // === Lifecycle ===

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mAdapter.setContext(activity);
    }

    @Override
    public void onCreate(Bundle save) {
        super.onCreate(save);
        //get instance
		mPeripheralmanager = PeripheralManager.getInstance();
        // Needed so that onPrepareOptionsMenu is called for this fragment, which hides every item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // After recreation the saved parent values are used instead of reading the action bar
        // again, which may by then hold the values this fragment set in onResume.
        if (savedInstanceState != null) {
            mParentTitle = savedInstanceState.getCharSequence(KEY_PARENT_TITLE);
            mParentSubtitle = savedInstanceState.getCharSequence(KEY_PARENT_SUBTITLE);
            mParentNavigationMode = savedInstanceState.getInt(KEY_PARENT_NAVIGATION_MODE);
            mParentDisplayOptions = savedInstanceState.getInt(KEY_PARENT_DISPLAY_OPTIONS);
        } else {
            ActionBar ab = getActivity().getActionBar();
            mParentTitle = ab.getTitle();
            mParentSubtitle = ab.getSubtitle();
            mParentNavigationMode = ab.getNavigationMode();
            mParentDisplayOptions = ab.getDisplayOptions();
        }

        View v = inflater.inflate(R.layout.fragment_connection_quality_gridview, container, false);

        mGridView = (GridView) v.findViewById(R.id.connection_quality_gridview);
        mLoadingView = v.findViewById(R.id.connection_quality_loading);

        // The grid can stay empty here; its data first arrives when onStart calls updateList.
        mGridView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passing false keeps the current adapter and only refreshes its data; the listener is
        // added afterwards, so later changes go through onPeripheralCountChanged.
        updateList(false);

		// Paired with the removal in onStop, so list updates arrive only while the fragment is
		// started.
		mPeripheralmanager.addPeripheralListListener(this);

        HAGoogleAnalytics.enterScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar ab = getActivity().getActionBar();
        ab.setTitle(getString(R.string.navigation_item_connection_quality));
        ab.setSubtitle(getString(R.string.app_name));
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        // Keeps the parent's display options but clears the custom-view flag; for example,
        // SHOW_TITLE | SHOW_CUSTOM becomes SHOW_TITLE.
        ab.setDisplayOptions(mParentDisplayOptions & ~ActionBar.DISPLAY_SHOW_CUSTOM);
        // Forces the menu to be rebuilt so that onPrepareOptionsMenu runs and hides the items.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The parent title and subtitle are stored as character sequences, so styled text is kept.
        outState.putCharSequence(KEY_PARENT_TITLE, mParentTitle);
        outState.putCharSequence(KEY_PARENT_SUBTITLE, mParentSubtitle);
        outState.putInt(KEY_PARENT_NAVIGATION_MODE, mParentNavigationMode);
        outState.putInt(KEY_PARENT_DISPLAY_OPTIONS, mParentDisplayOptions);
    }

    @Override
    public void onStop() {
        super.onStop();

        mPeripheralmanager.removePeripheralListListener(this);

        HAGoogleAnalytics.exitScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the changes made in onResume, using the values captured in onCreateView or
        // restored from the bundle.
        ActionBar ab = getActivity().getActionBar();
        ab.setTitle(mParentTitle);
        ab.setSubtitle(mParentSubtitle);
        ab.setNavigationMode(mParentNavigationMode);
        ab.setDisplayOptions(mParentDisplayOptions);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mAdapter.setContext(null);
    }

    // === Options menu ===

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides every item in the menu, including items added by the activity or other fragments.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    // === PeripheralListListener ===

    @Override
    public void onPeripheralCountChanged(int unpaired, int paired, boolean peripheralListValid) {
        // The counts and the validity flag are not used; the list is read again from the manager,
        // and true makes updateList build a new adapter.
        updateList(true);
    }

    // === Private methods ===

    private void updateList(boolean isSort) {
        // While the manager reports that its list is not valid, the loading view replaces the grid
        // and the adapter is left untouched.
        if (!PeripheralManager.getInstance().peripheralsListValid()) {
            mLoadingView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);

			// Asks the manager for peripherals filtered negatively on the not-installed status
			// set, then ordered by peripheral name.
			FilteredPeripheralList filteredList = 
					mPeripheralmanager.filterPeripheralsNegative(PeripheralFilters.CONDITION_IN_STATUS_SET, IPeripheral.Status.SET_NOT_INSTALLED)
                    .sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME);

            List<ManagedViewFactory> sortedList = new ArrayList<ManagedViewFactory>();
            for (IPeripheral peripheral : filteredList) {
                // Only BLE peripherals get a cell, so the grid can be empty even though the
                // loading view is hidden.
                if (peripheral.getConnectivity() == IPeripheral.Connectivity.BLE) {
                    sortedList.add(peripheral.getConnectionQualityListUi());
                }
            }
            
            // True builds a new adapter with the current activity and attaches it to the grid;
            // false updates the existing adapter in place and notifies it of the change.
            if (isSort) {
            	mAdapter = new NameSortedManagedViewCacheAdapter(getActivity());
                mAdapter.setData(sortedList);
                mGridView.setAdapter(mAdapter);
            } else {
            	mAdapter.setData(sortedList);
            	mAdapter.notifyDataSetChanged();
            }
        }
    }

}
