/*
 * Lets the user reorder, add, edit and delete rooms (groups) in a drag-sortable list, either as a
 * wizard step or on its own. onCreateView wires the list, its adapter and the buttons, and
 * registers for group changes; onDestroy unregisters. The selected row is tracked in
 * mCurrentClicked, which decides which row shows its popup icon and which group the popup menu
 * acts on. A drop reorders the adapter's list in place and marks the order as changed. Done then
 * saves that order through GroupManager, after first filing ungrouped local peripherals into the
 * first group when run from the wizard.
 */
package com.raltatro.athome.center.wizard;

import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.FilteredPeripheralList;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.ui.dragsortlistview.DragSortController;
import com.raltatro.athome.center.ui.dragsortlistview.DragSortListView;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class RoomsWizardFragment extends WizardFragment implements PopupMenu.OnMenuItemClickListener,PeripheralManager.GroupsChangedListener{

    private DragSortController mSortController;
    private DragSortListView mSortListView;
    private Button mAddRoomButton;
    private Button mDoneButton;
    private RoomsListAdapter mListAdapter;
    /**
     * Bundle key for the wizard flag; when the argument is absent, onCreate treats the fragment as
     * started from the wizard.
     */
    public static String IS_START_FROM_WIZARD = "is_start_from_wizard";
    private boolean mIsStartedFromWizard;

    private View mRootView;
    /**
     * Adapter position of the row whose popup icon is visible, or -1 before any row is clicked.
     */
    private int mCurrentClicked =-1;

    /**
     * Set by a drop that actually moves a row; Done only saves the group order when it is true.
     */
    private boolean mIsOrderChanged = false;
    /**
     * Once Done starts saving the order, this stays true, so onGroupsChanged stops merging updates
     * into the list for the rest of the fragment's life.
     */
    private boolean mIsInChangeOrderProcess = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("rooms", "test1");
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        mIsStartedFromWizard = getArguments().getBoolean(IS_START_FROM_WIZARD,true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_rooms, null);
        adaptLayout(mIsStartedFromWizard);
        Log.d("rooms","test2");
        mSortListView = (DragSortListView) findViewById(R.id.rooms_list);

        mListAdapter = new RoomsListAdapter(getActivity(), loadRooms());
        mSortListView.setAdapter(mListAdapter);
        mSortController = buildController(mSortListView);
        mSortListView.setFloatViewManager(mSortController);
        mSortListView.setOnTouchListener(mSortController);
        mSortListView.setDragEnabled(true);

        mSortListView.setDropListener(mOnDrop);
        mSortListView.setRemoveListener(null);

        mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View view, int position, long id) {
                // The view can be null, for example when the posted click below runs on an empty
                // list and getChildAt(0) returns null; the selection is then left unchanged.
                if (view != null) {
                    
                    int firstVisiblePosition = mSortListView.getFirstVisiblePosition();
                    int lastVisiblePosition = mSortListView.getLastVisiblePosition();
                    view.findViewById(R.id.popup_menu_item).setVisibility(View.VISIBLE);
                    // Only rows currently on screen have a child view, so the old row's icon is
                    // hidden through its child index (position minus first visible position).
                    // Off-screen rows get the right visibility from getView when they are bound
                    // again.
                    if (mCurrentClicked != -1 && position != mCurrentClicked) {
                        if (mCurrentClicked>=firstVisiblePosition && mCurrentClicked<=lastVisiblePosition) {
                            mSortListView.getChildAt(mCurrentClicked-firstVisiblePosition).findViewById(R.id.popup_menu_item).setVisibility(View.INVISIBLE);
                        }
                    }
                    mCurrentClicked = position;
                }
            }
        });

        
        // Posted so that it runs after the list has laid out its children, which selects the first
        // row by default.
        mSortListView.post(new Runnable() {
            
            @Override
            public void run() {
                View view = mSortListView.getChildAt(0);
                mSortListView.performItemClick(view, 0, 0);                
            }
        });
        
        mAddRoomButton = (Button) mRootView.findViewById(R.id.rooms_add_button);
        mAddRoomButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null group opens the dialog in create mode; passing the adapter lets the
                // dialog work with the list being shown.
                UIUtils.showGroupCreateOrEditDialog(getActivity(), null, mListAdapter);
            }
        });
        Log.d("rooms","test3");
        mDoneButton = (Button) findViewById(R.id.done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the step with no rooms is refused with a toast.
                if (PeripheralManager.getInstance().getGroupCount() == 0) {
                    Toast.makeText(getActivity() , R.string.moveFromRoomToPeripheral_error_free_text, Toast.LENGTH_LONG).show();
                } else {
                    if (mIsStartedFromWizard) {
                        createIntegratedPeripheralsItems();
                    }
                    // The order is saved after the step change is requested, and only if a drop
                    // changed it.
                    goToNextStep(null);
                    if (mIsOrderChanged) {
                        mIsInChangeOrderProcess = true;
                        List<IGroup> groups = mListAdapter.getRooms();
                        GroupManager.saveGroupOrderOnGateway(groups);
                    }
                }

            }
        });

        TextView descTv = (TextView) findViewById(R.id.wizard_main_text);
        descTv.setText(R.string.wizard_rooms_main_text);
        descTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        // Registered here and removed in onDestroy, so notifications can arrive while the view is
        // torn down but the fragment is not yet destroyed.
        PeripheralManager.getInstance().addGroupsChangedListener(this);


        View emptyView = findViewById(R.id.rooms_empty_view);
        ListView lv = (ListView) findViewById(R.id.rooms_list);

        // The empty view is shown instead of the list while the adapter has no rows.
        lv.setEmptyView(emptyView);

        Log.d("rooms","test4");
        
        return mRootView;
    }
    
    private View findViewById(int id) {
        return mRootView.findViewById(id);
    }
    

    @Override
    public void onDestroy() {
        PeripheralManager.getInstance().removeGroupsChangedListener(this);
        super.onDestroy();
    }

    /**
     * Outside the wizard the step texts are hidden. The bottom bar (Add, Done) is shown and the
     * room pager with its tab strip hidden in both cases; RoomsFragment, which shares the layout,
     * does the opposite. Missing ids are skipped, so layouts may omit any of them.
     */
    private void adaptLayout(boolean isStartFromWizard) {
        if(!isStartFromWizard) {
            hideIfExists(R.id.step_title);            
            hideIfExists(R.id.step_text);
            hideIfExists(R.id.wizard_main_text);
            hideIfExists(R.id.description);
            hideIfExists(R.id.wizard_summery);
        }
        showIfExists(R.id.bottom_bar);
        hideIfExists(R.id.pager);
    }

    private void hideIfExists(int id) {
        View v = findViewById(id);
        if(v != null)
            v.setVisibility(View.GONE);
    }

    private void showIfExists(int id) {
        View v = findViewById(id);
        if(v != null)
            v.setVisibility(View.VISIBLE);
    }

    /**
     * Rows can be dragged only by their drag handle, starting on touch down. Swipe-to-remove is
     * off, so the controller only sorts.
     */
    private DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        return controller;
    }

    /**
     * First names every unnamed local peripheral after its type's display name. Then, if any group
     * exists, each local peripheral that no group involves is added to the first group returned by
     * getGroups. With no groups, only the naming step runs.
     */
    private void createIntegratedPeripheralsItems() {
        FilteredPeripheralList peripherals = PeripheralManager.getInstance().filterPeripherals(
                PeripheralFilters.CONDITION_HAS_CONNECTIVITY, IPeripheral.Connectivity.LOCAL);
        // Give each unnamed peripheral a default name
        for (IPeripheral peripheral : peripherals) {
            if (!peripheral.isNameSet()) {
                peripheral.requestNameChange(peripheral.getType().getDisplayName(getActivity()));
            }
        }
        if (PeripheralManager.getInstance().getGroupCount() != 0) {
            List<IGroup> groups = PeripheralManager.getInstance().getGroups();
            for (IPeripheral peripheral : peripherals) {
                boolean shouldCreate = true;
                for (IGroup group : groups) {
                    if (group.involvesPeripheral(peripheral)) {
                        shouldCreate = false;
                        break;
                    }
                }
                if (shouldCreate) {
                    List<IGroup> onlyAllGroupList = new ArrayList<IGroup>();
                    // add the first group
                    onlyAllGroupList.add(groups.get(0));
                    AssignPeripheralGroupFragment.createUiElementToGroups(getActivity(), peripheral,
                            onlyAllGroupList, null);

                }
            }
        }
    }

  /** listener called when dropped at a different position */
    private DragSortListView.DropListener mOnDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // Moves the row by removing and then inserting it. For [A,B,C,D,E] with from=2 and
            // to=4, removal gives [A,B,D,E] and inserting at 4 gives [A,B,D,E,C], so C ends at
            // position 4 as shown. The click then selects the dropped row so that its popup icon
            // is the visible one.
            if (from != to) {
                IGroup item = mListAdapter.getItem(from);
                mListAdapter.remove(item);                
                mListAdapter.insert(to, item);
                mListAdapter.notifyDataSetChanged();
                View view =  mSortListView.getChildAt(to-mSortListView.getFirstVisiblePosition());
                mSortListView.performItemClick(view, to, to);
                mIsOrderChanged  = true;

            }
        }
    };

    /**
     * Called from a row's popup icon; the menu's choice is handled by onMenuItemClick.
     */
    public void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        // This fragment implements OnMenuItemClickListener
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.groups_popup_menu);
        popup.show();
    }

    private List<IGroup> loadRooms() {
         List<IGroup> gps = PeripheralManager.getInstance().getGroups();
        // The list returned by the manager is handed straight to the adapter, which reorders it in
        // place on drops.
        Log.d("rooms","size :" + gps.size());
        return gps;

    }

    /**
     * 2 button popUp menu
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        //when opening this popup we know the id so we take the correct group
        
        IGroup group = (IGroup) mSortListView.getAdapter().getItem(mCurrentClicked); 
        // Acts on the group at mCurrentClicked, the row whose icon opened the menu. Edit reopens
        // the shared dialog. Delete refuses to remove the only remaining group and warns instead.
        switch (item.getItemId()) {
        case R.id.group_popup_menu_edit:
            UIUtils.showGroupCreateOrEditDialog(getActivity(), group, mListAdapter);
            return true;
        case R.id.group_popup_menu_delete:
            if (PeripheralManager.getInstance().getGroupCount() == 1) {
                Toast.makeText(getActivity(), R.string.groups_activity_delete_last_group_warning, Toast.LENGTH_LONG).show();
            } else {
                PeripheralManager.getInstance().deleteGroup(group);
            }
            return true;                
        default:
            return false;
        }
    }

    @Override
    public void onGroupsChanged() {
        if (!mIsInChangeOrderProcess) {
            List<IGroup> newList = loadRooms();
            List<IGroup> currentList = mListAdapter.getRooms();
            
            for (IGroup group: newList) {
                if (!currentList.contains(group)) {
                    currentList.add(group);
                }
            }
            List<Integer> deleteList = Lists.newArrayList();
            for (int i = 0 ;i < currentList.size(); ++i) {
                if (!newList.contains(currentList.get(i))) {
                    deleteList.add(i);
                }
            }
            // Indices are removed from last to first so that each removal does not shift the
            // indices still waiting. intValue() picks remove(int index) rather than
            // remove(Object).
            for (int i= deleteList.size()-1 ; i >= 0; --i) {
                currentList.remove(deleteList.get(i).intValue());
            }
            mListAdapter.notifyDataSetChanged();
        }
    }

    
    /**
     * Wraps a list of groups that it mutates in place. remove and insert do not notify the list
     * view, so callers must call notifyDataSetChanged.
     */
    private class RoomsListAdapter extends BaseAdapter {
        private Context mContext;
        private List<IGroup> mRooms;
        private LayoutInflater mInflater;

        public RoomsListAdapter(Context context, List<IGroup> rooms) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mRooms = rooms;
        }
        
        public List<IGroup> getRooms() {
            return mRooms;
        }

        @Override
        public IGroup getItem(int position) {
            return mRooms.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listview_list_item_edit_rooms, null);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.list_text);
            final ImageView img = (ImageView) convertView.findViewById(R.id.popup_menu_item);
            // The click listener is set again on each bind, because a recycled row may have
            // belonged to another position.
            img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });
            IGroup group = getItem(position);
            tv.setText(group.getDisplayName(mContext));
            // Only the selected row shows its popup icon; all others keep their space with
            // INVISIBLE so the layout does not shift.
            if (position == mCurrentClicked) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
            return convertView;

        }

        @Override
        public int getCount() {
            return mRooms.size();
        }

        @Override
        public long getItemId(int position) {
            // The position is the id, so ids change when rows are reordered.
            return position;
        }

        public void remove(IGroup group) {
            mRooms.remove(group);
        }

        public void insert(int pos, IGroup group) {
            mRooms.add(pos, group);
        }
    }

}
