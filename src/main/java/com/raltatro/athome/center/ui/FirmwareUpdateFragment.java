/*
 * Lists peripherals that have firmware updates, lets the user start those updates and reports the
 * overall update state in a header above the list. The uids to show come from the fragment
 * arguments on first creation or from the saved state after recreation. onStart builds the list
 * and header and registers with PeripheralManager, whose callbacks rebuild both until onStop
 * unregisters. updateList decides which pending updates get allowed and which row factories the
 * adapter holds, and updateHeader renders the state derived by getUpdateState. Outside the wizard
 * the fragment takes over the activity's action bar in onResume and puts back the captured parent
 * values in onDestroyView.
 */
package com.raltatro.athome.center.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.IFwUpdateFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.ui.managedview.NameSortedManagedViewCacheAdapter;
import com.raltatro.athome.center.utils.AlphaMode;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class FirmwareUpdateFragment
    extends ListFragment
    implements PeripheralManager.PeripheralListListener,
               PeripheralManager.UpdateListListener
{
    private static final String TAG = "FirmwareUpdateFragment";

    public static final String ARG_UIDS = "uids";

    public static final String ARG_IS_START_FROM_WIZARD = "is_start_from_wizard";

    /**
     * The saved-state keys reuse the argument key strings, so uids and the wizard flag are stored
     * under the same names whether they come from arguments or from a saved bundle.
     */
    private static final String KEY_UIDS = ARG_UIDS;
    private static final String KEY_IS_START_FROM_WIZARD = ARG_IS_START_FROM_WIZARD;
    private static final String KEY_IS_UPDATE_REQUESTED = "is_update_requested";

    private static final String KEY_PARENT_TITLE = "ParentTitle";
    private static final String KEY_PARENT_SUBTITLE = "ParentSubtitle";
    private static final String KEY_PARENT_NAVIGATION_MODE = "ParentNavigationMode";
    private static final String KEY_PARENT_DISPLAY_OPTIONS = "ParentDisplayOptions";

    /**
     * Read once when the class loads; it picks the branch of updateList and decides whether the
     * fragment also listens for update list changes.
     */
    private static final boolean IS_UPDATE_ORDER_ENABLED = AlphaMode.isMatchUpdateOrderEnabled();

    /**
     * Values returned by getUpdateState and switched on by updateHeader.
     */
    private static final int UPDATE_STATE_WAITING = 0;
    private static final int UPDATE_STATE_NEEDED = 1;
    private static final int UPDATE_STATE_ONGOING = 2;
    private static final int UPDATE_STATE_DONE = 3;

    /**
     * No activity exists when the field is initialised, so the context is null here; onAttach
     * supplies it and onDetach clears it, while updateList may swap in a new adapter built with
     * getActivity().
     */
    private NameSortedManagedViewCacheAdapter mAdapter =
        new NameSortedManagedViewCacheAdapter(null); /* will be set in onAttach() */
    private PeripheralManager mPeripheralmanager;

    /**
     * onPeripheralCountChanged, the unordered branch of updateList and the pending and allowed
     * checks all read this through Arrays.asList, so they need it set; only the ordered branch of
     * updateList checks it for null.
     */
    private String[] mUids = null;
    private boolean mIsStartedFromWizard = false;
    /**
     * Set by the start button and saved across recreation; updateList clears it once it has
     * allowed the pending updates.
     */
    private boolean mUpdateRequested = false;

    // Views
    private View mLoadingView;
    private View mStateHeader;
    private TextView mStateText;
    private Button mStartButton;
    private Button mSkipDoneButton;
    private View mButtonTextSeparator;

    // ActionBar values
    private CharSequence mParentTitle;
    private CharSequence mParentSubtitle;
    private int mParentNavigationMode;
    private int mParentDisplayOptions;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mAdapter.setContext(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mPeripheralmanager = PeripheralManager.getInstance();

        setHasOptionsMenu(true);
        setListAdapter(mAdapter);

        // A saved bundle takes precedence over the arguments, so uids added by
        // onPeripheralCountChanged survive recreation.
        if (savedInstanceState != null)
        {
            mUids = savedInstanceState.getStringArray(KEY_UIDS);
            mIsStartedFromWizard = savedInstanceState.getBoolean(
                    KEY_IS_START_FROM_WIZARD, false);
            mUpdateRequested = savedInstanceState.getBoolean(
                    KEY_IS_UPDATE_REQUESTED, false);
        }
        else
        {
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey(ARG_UIDS)) mUids = args.getStringArray(ARG_UIDS);
                if (args.containsKey(ARG_IS_START_FROM_WIZARD)) {
                    mIsStartedFromWizard = args.getBoolean(ARG_IS_START_FROM_WIZARD, false);
                }
            }
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // Parent action bar values are captured only outside the wizard. On recreation they come
        // from the bundle, because by then the live bar already shows this fragment's title.
        if (!mIsStartedFromWizard) {
            if (savedInstanceState != null) {
                mParentTitle = savedInstanceState.getCharSequence(KEY_PARENT_TITLE);
                mParentSubtitle = savedInstanceState.getCharSequence(KEY_PARENT_SUBTITLE);
                mParentNavigationMode = savedInstanceState.getInt(KEY_PARENT_NAVIGATION_MODE);
                mParentDisplayOptions = savedInstanceState.getInt(KEY_PARENT_DISPLAY_OPTIONS);
            }
            else {
                ActionBar ab = getActivity().getActionBar();
                mParentTitle = ab.getTitle();
                mParentSubtitle = ab.getSubtitle();
                mParentNavigationMode = ab.getNavigationMode();
                mParentDisplayOptions = ab.getDisplayOptions();
            }
        }

        View v = inflater.inflate(R.layout.update_fragment, container, false);

        mLoadingView = v.findViewById(R.id.loading_view);
        mStateHeader = v.findViewById(R.id.firmware_update_state_header);
        // In the wizard the state header has no background colour of its own.
        if (mIsStartedFromWizard)
            mStateHeader.setBackgroundColor(Color.TRANSPARENT);
        mStateText = (TextView) v.findViewById(R.id.update_state_text);
        mButtonTextSeparator = v.findViewById(R.id.update_state_button_text_separator);
        mStartButton = (Button) v.findViewById(R.id.update_start_button);
        mStartButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag must be set before updateList runs, because updateList allows the
                    // pending updates only while it is set or the state is already ongoing.
                    mUpdateRequested = true;
                    updateList(true /* set new adapter */);
                    updateHeader();
                }
            });

        // The skip/done button exists only in the wizard, where it closes the activity; elsewhere
        // mSkipDoneButton stays null, which is why updateHeader null-checks it.
        if (mIsStartedFromWizard) {
            View v2 = v.findViewById(R.id.update_skip_layout);
            mSkipDoneButton = (Button) v2.findViewById(R.id.update_skip_done_button);
            mSkipDoneButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getActivity().finish();
                        }
                    });
        }
        else {
            View v2 = v.findViewById(R.id.update_skip_layout);
            v2.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The view is new at this point, so the existing adapter is refilled rather than replaced.
        updateList(false /* don't create a new adapter */);
        updateHeader();

        // Registration comes after the first refresh and is undone in onStop, so callbacks arrive
        // only while the fragment is started.
        if (IS_UPDATE_ORDER_ENABLED)
            mPeripheralmanager.addUpdateListListener(this);
        mPeripheralmanager.addPeripheralListListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (!mIsStartedFromWizard)
        {
            ActionBar ab = getActivity().getActionBar();
            ab.setTitle(getString(R.string.firmware_update_title));
            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            // Keeps the parent's display options but clears the custom-view flag; the parent
            // options are restored unchanged in onDestroyView.
            ab.setDisplayOptions(mParentDisplayOptions & ~ActionBar.DISPLAY_SHOW_CUSTOM);
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putStringArray(ARG_UIDS, mUids);
        outState.putBoolean(KEY_IS_START_FROM_WIZARD, mIsStartedFromWizard);
        outState.putBoolean(KEY_IS_UPDATE_REQUESTED, mUpdateRequested);
        // Action bar values are saved only outside the wizard, matching where onCreateView reads
        // them back.
        if (!mIsStartedFromWizard)
        {
            outState.putCharSequence(KEY_PARENT_TITLE, mParentTitle);
            outState.putCharSequence(KEY_PARENT_SUBTITLE, mParentSubtitle);
            outState.putInt(KEY_PARENT_NAVIGATION_MODE, mParentNavigationMode);
            outState.putInt(KEY_PARENT_DISPLAY_OPTIONS, mParentDisplayOptions);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (IS_UPDATE_ORDER_ENABLED)
            mPeripheralmanager.removeUpdateListListener(this);
        mPeripheralmanager.removePeripheralListListener(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (!mIsStartedFromWizard)
        {
            // Reset to the old action bar
            ActionBar ab = getActivity().getActionBar();
            ab.setTitle(mParentTitle);
            ab.setSubtitle(mParentSubtitle);
            ab.setNavigationMode(mParentNavigationMode);
            ab.setDisplayOptions(mParentDisplayOptions);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Remove the activity context to free the memory.
        mAdapter.setContext(null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Hides every item, including any contributed by the activity, while this fragment is
        // shown.
        for (int i = 0 ; i < menu.size() ; i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    /**
     * Rebuilds the uid list when peripherals change: it takes installed peripherals with the
     * firmware feature, sorted by name, and appends the uid of each one that has an update
     * available and is not yet listed.
     */
    @Override
    public void onPeripheralCountChanged(int unpaired, int paired, boolean peripheralListValid)
    {
        boolean needUpdate = false;
        // A mutable copy, so existing uids keep their order and new ones are appended in name
        // order; for example uids [a] plus available updates on b and c give [a, b, c].
        List<String> newUids = new ArrayList<String>(Arrays.asList(mUids));
        FilteredPeripheralList peripherals = PeripheralManager.getInstance()
            .filterPeripheralsNegative(
                PeripheralFilters.CONDITION_IN_STATUS_SET, IPeripheral.Status.SET_NOT_INSTALLED)
            .filter(
                PeripheralFilters.CONDITION_HAS_FEATURE, FeatureType.FWUPDATE)
            .sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME);
        for (IPeripheral p: peripherals)
        {
            IFwUpdateFeature fwUpdate = (IFwUpdateFeature) p.getFeature(FeatureType.FWUPDATE);
            if (fwUpdate.updateAvailable() && !newUids.contains(p.getUid()))
            {
                newUids.add(p.getUid());
                needUpdate = true;
            }
        }
        // The list and adapter are rebuilt when a new uid was added, or when the peripheral list
        // has just become valid while the loading view is still shown.
        if (needUpdate || (peripheralListValid && mLoadingView.getVisibility() == View.VISIBLE))
        {
            // The grown list is copied back into the array that the other methods and
            // onSaveInstanceState use.
            mUids = new String[newUids.size()];
            for (int i = 0 ; i < newUids.size() ; i++)
                mUids[i] = newUids.get(i);
            updateList(true);
            updateHeader();
        }
    }

    @Override
    public void onUpdateListChanged()
    {
        // The update list order changed, so both list and header are rebuilt with a fresh adapter.
        updateList(true);
        updateHeader();
    }

    /**
     * Shows the loading view until the peripheral list is valid. After that it builds one row
     * factory per peripheral, allowing pending updates when the user asked for them or an update
     * is already ongoing, then hands the rows to the adapter.
     */
    private void updateList(boolean setNewAdapter)
    {
        if (!mPeripheralmanager.peripheralsListValid())
        {
            mLoadingView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
            // Hiding the empty view too keeps the empty text from appearing under the loading
            // view.
            getListView().getEmptyView().setVisibility(View.GONE);
        }
        else
        {
            mLoadingView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            getListView().getEmptyView().setVisibility(View.VISIBLE);
            List<ManagedViewFactory> newList = new ArrayList<ManagedViewFactory>();

            // Ordered branch: peripherals already in the manager's update list come first in that
            // order, then those left for later. A uid not yet in that list is handled as follows:
            // an error goes to the later list; a pending update that is not busy is allowed and
            // appended when requested or ongoing, otherwise it goes later; a pending but busy one
            // is skipped; one with nothing pending goes later.
            if (IS_UPDATE_ORDER_ENABLED)
            {
                List<String> boxesUpdateLater = Lists.newArrayList();
                // allowUpdate is paired with appending the uid to this list, and the allowed
                // peripherals are listed in that list's order.
                List<String> boxUpdateStack = mPeripheralmanager.getUpdateList();
                if (mUids != null) {
                    List<String> newUids = new ArrayList<String>(Arrays.asList(mUids));
                    for(String uid : newUids) {
                        if (!boxUpdateStack.contains(uid))
                        {
                            IPeripheral p = mPeripheralmanager.getPeripheralByUid(uid);
                            if (p.hasFeature(FeatureType.FWUPDATE)) {
                                IFwUpdateFeature fwUpdate = (IFwUpdateFeature) p.getFeature(FeatureType.FWUPDATE);
                                if (fwUpdate.updatePending()) {
                                    if (fwUpdate.getStatus().isError())
                                        boxesUpdateLater.add(p.getUid());
                                    else if (!fwUpdate.getStatus().isBusy())
                                    {
                                        if (mUpdateRequested || getUpdateState() == UPDATE_STATE_ONGOING)
                                        {
                                            fwUpdate.allowUpdate();
                                            boxUpdateStack.add(p.getUid());
                                        }
                                        else
                                            boxesUpdateLater.add(p.getUid());
                                    }
                                } else {
                                    boxesUpdateLater.add(p.getUid());
                                }
                            }
                        }
                    }
                    // The request is consumed only when there were uids to act on.
                    mUpdateRequested = false;
                }
                List<IPeripheral> boxList = Lists.newArrayList();
                for (String uid : boxUpdateStack)
                {
                    IPeripheral p = mPeripheralmanager.getPeripheralByUid(uid);
                    boxList.add(p);
                }
                for (String uid : boxesUpdateLater)
                {
                    IPeripheral p = mPeripheralmanager.getPeripheralByUid(uid);
                    boxList.add(p);
                }
                for(IPeripheral peripheral : boxList) {
                    newList.add(peripheral.getFirmwareUpdateListUi());
                }
            }
            else
            {
                // Unordered branch: installed peripherals sorted by name, narrowed to the given
                // uids plus any peripheral with the firmware feature that is in the UPDATING
                // state.
                FilteredPeripheralList peripherals = mPeripheralmanager
                    .filterPeripheralsNegative(
                        PeripheralFilters.CONDITION_IN_STATUS_SET,
                        IPeripheral.Status.SET_NOT_INSTALLED
                    ).sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME);
                List<String> uids = new ArrayList<String>(Arrays.asList(mUids));
                // Peripherals currently in "updating" state may be missing from mUids,
                // so they are added to the list of uids.
                for(IPeripheral p: peripherals) {
                    if (p.hasFeature(FeatureType.FWUPDATE) &&
                        p.getStatus() == IPeripheral.Status.UPDATING &&
                        !Arrays.asList(mUids).contains(p.getUid()) )
                    {
                        uids.add(p.getUid());
                    }
                }
                // Every peripheral that passes this filter gets a row, even one without the
                // firmware feature.
                peripherals = peripherals.filter(PeripheralFilters.UID_IN_STRING_SET, new HashSet<String>(uids));
                for(IPeripheral p: peripherals) {
                    if (p.hasFeature(FeatureType.FWUPDATE)) {
                        IFwUpdateFeature fwUpdate = (IFwUpdateFeature) p.getFeature(FeatureType.FWUPDATE);
                        if (fwUpdate.updatePending()) {
                            if (mUpdateRequested || getUpdateState() == UPDATE_STATE_ONGOING)
                                fwUpdate.allowUpdate();
                        }
                    }
                    newList.add(p.getFirmwareUpdateListUi());
                }
                // Cleared once the loop has allowed all pending updates, so a later rebuild allows
                // nothing new unless the state is ongoing.
                mUpdateRequested = false;
            }

            // Callbacks and the start button pass true and get a freshly constructed adapter;
            // onStart passes false and reuses the current one.
            if (setNewAdapter) {
                mAdapter = new NameSortedManagedViewCacheAdapter(getActivity());
                mAdapter.setData(newList);
                setListAdapter(mAdapter);
            } else {
                mAdapter.setData(newList);
                mAdapter.notifyDataSetChanged();
            }

        }
    }

    private void updateHeader()
    {
        // Waiting hides the header. Needed shows the start button with a count. Ongoing and done
        // show centred text only, and in the wizard they turn the bottom button into skip or done.
        switch (getUpdateState())
        {
            case UPDATE_STATE_WAITING:
                mStateHeader.setVisibility(View.GONE);
                break;
            case UPDATE_STATE_NEEDED:
                mStateHeader.setVisibility(View.VISIBLE);
                mButtonTextSeparator.setVisibility(View.VISIBLE);
                mStartButton.setVisibility(View.VISIBLE);
                // The count selects the plural form and is also formatted into it; for example 3
                // pending updates give the plural text for 3 with 3 filled in.
                int num = getNumUpdatePending();
                String s = getResources().getQuantityString(R.plurals.firmware_update_request_text, num);
                mStateText.setText(String.format(s, num));
                mStateText.setGravity(Gravity.LEFT);
                break;
            case UPDATE_STATE_ONGOING:
                mStateHeader.setVisibility(View.VISIBLE);
                mButtonTextSeparator.setVisibility(View.GONE);
                mStartButton.setVisibility(View.GONE);
                mStateText.setText(R.string.firmware_update_ongoing_text);
                mStateText.setGravity(Gravity.CENTER_HORIZONTAL);
                if (mSkipDoneButton != null)
                    mSkipDoneButton.setText(R.string.firmware_update_skip);
                break;
            case UPDATE_STATE_DONE:
                mStateHeader.setVisibility(View.VISIBLE);
                mButtonTextSeparator.setVisibility(View.GONE);
                mStartButton.setVisibility(View.GONE);
                mStateText.setText(R.string.firmware_update_done_text);
                mStateText.setGravity(Gravity.CENTER_HORIZONTAL);
                if (mSkipDoneButton != null) mSkipDoneButton.setText(R.string.done);
                break;
        }
    }

    /** Computes the state from the state of all boxes.
     *  Possible values: UPDATE_STATE_WAITING, UPDATE_STATE_NEEDED,
     *  UPDATE_STATE_ONGOING or UPDATE_STATE_DONE */
    private int getUpdateState()
    {
        // Trace: with the list valid, no box allowed, an empty update list and 2 pending, the
        // state is NEEDED; with 0 pending it is DONE; any allowed box or a non-empty update list
        // makes it ONGOING.
        return
            !mPeripheralmanager.peripheralsListValid() ? UPDATE_STATE_WAITING :
                (!isUpdateAllowed() && mPeripheralmanager.getUpdateList().isEmpty()) ?
                (isUpdatePending() ? UPDATE_STATE_NEEDED : UPDATE_STATE_DONE) :
                    UPDATE_STATE_ONGOING;
    }

    /** Checks if at least one box (of those shown) needs an update to be done. */
    private boolean isUpdatePending()
    {
        return getNumUpdatePending() > 0;
    }

    /** Returns the number of boxes (of those shown) that needs an update. */
    private int getNumUpdatePending()
    {
        // Counts entries of mUids that have the firmware feature and a pending update; uids
        // without the feature are ignored.
        int num = 0;
        List<String> uids = new ArrayList<String>(Arrays.asList(mUids));
        for (String uid: uids) {
            IPeripheral p = mPeripheralmanager.getPeripheralByUid(uid);
            if (p.hasFeature(FeatureType.FWUPDATE)) {
                IFwUpdateFeature fwUpdate = (IFwUpdateFeature) p.getFeature(FeatureType.FWUPDATE);
                if (fwUpdate.updatePending()) {
                    num++;
                }
            }
        }
        return num;
    }

    /** Checks if at least one box (of those shown) has its update allowed. */
    private boolean isUpdateAllowed()
    {
        // Stops at the first shown box whose update is allowed.
        List<String> uids = new ArrayList<String>(Arrays.asList(mUids));
        for (String uid: uids) {
            IPeripheral p = mPeripheralmanager.getPeripheralByUid(uid);
            if (p.hasFeature(FeatureType.FWUPDATE)) {
                IFwUpdateFeature fwUpdate = (IFwUpdateFeature) p.getFeature(FeatureType.FWUPDATE);
                if (fwUpdate.updateAllowed()) {
                    return true;
                }
            }
        }
        return false;
    }

}
