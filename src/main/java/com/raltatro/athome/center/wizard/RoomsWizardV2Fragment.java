/*
 * Shows the rooms (groups) as a grid with a trailing "plus" cell that opens the create dialog. A
 * tap on a room opens its edit dialog, and a long press starts a drag handled by
 * GroupGridDragAnimator. On drop, the adapter's list is reordered and the whole list is sent to
 * the gateway. mIsInChangeOrderProcess then blocks taps, drags and group-change refreshes until
 * the reply arrives and a short delay has passed. The adapter is created in onCreate, while each
 * onCreateView resets the animator state so that a new animator is bound to the new grid.
 */
package com.raltatro.athome.center.wizard;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.ui.draganddrop.GroupGridDragAnimator;
import com.raltatro.athome.center.ui.draganddrop.StrongReferenceDragShadowBuilder;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.List;

public class RoomsWizardV2Fragment extends WizardFragment
        implements PeripheralManager.GroupsChangedListener {

    public static String IS_START_FROM_WIZARD = "is_start_from_wizard";

    private GridView mGridView;
    private Button mDoneButton;
    private RoomsListAdapter mListAdapter;
    private boolean mIsStartedFromWizard;

    private View mRootView;

    /**
     * True from a drop until shortly after the gateway replies; while set, clicks, long clicks and
     * onGroupsChanged do nothing.
     */
    private boolean mIsInChangeOrderProcess = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsStartedFromWizard = getArguments().getBoolean(IS_START_FROM_WIZARD, true);
        // The adapter lives with the fragment rather than its view, so its rows and view cache
        // carry over when the view is recreated.
        mListAdapter = new RoomsListAdapter(getActivity(), loadRooms());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_rooms_v2, container, false);

        adaptLayout(mIsStartedFromWizard);

        mGridView = (GridView) mRootView.findViewById(R.id.rooms_grid);
        // Both are reset so that getView posts a new animator for this grid; otherwise the
        // previous view's animator would be reused.
        mGroupGridDragAnimator = null;
        mAnimatorInitRunnablePosted = false;
        mGridView.setAdapter(mListAdapter);
        mGridView.setOnItemClickListener(mOnClickGroupItemListener);
        mGridView.setOnItemLongClickListener(mOnLongClickGroupItemListener);

        mDoneButton = (Button) mRootView.findViewById(R.id.rooms_v2_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                if (PeripheralManager.getInstance().getGroupCount() == 0) {
                    Toast.makeText(getActivity(),
                            R.string.moveFromRoomToPeripheral_error_free_text, Toast.LENGTH_LONG).show();
                } else {
                    // After the empty-rooms check, the step advances whether or not it was started
                    // from the wizard.
                    if (mIsStartedFromWizard) {
                    }
                    goToNextStep(null);
                }
            }
        });

        PeripheralManager.getInstance().addGroupsChangedListener(this);

        return mRootView;
    }
    
    @Override
    public void onDestroy() {
        PeripheralManager.getInstance().removeGroupsChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onGroupsChanged() {
        if (!mIsInChangeOrderProcess) {
            updateAdapter();
        }
    }

    /**
     * The cache is evicted first because cached views are keyed by display name and carry position
     * tags that the new data may invalidate.
     */
    private void updateAdapter() {
        List<IGroup> groups = loadRooms();
        mListAdapter.evictCache();
        mListAdapter.updateData(groups);
    }

    private void adaptLayout(boolean isStartFromWizard) {
        if (!isStartFromWizard) {
            hideIfExists(R.id.rooms_v2_bottom_bar);
        }
    }

    private void hideIfExists(int id) {
        View v = mRootView.findViewById(id);
        if (v != null)
            v.setVisibility(View.GONE);
    }

    private List<IGroup> loadRooms() {
        return PeripheralManager.getInstance().getGroups();
    }

    /**
     * Created lazily on the grid's message queue once the last cell has been bound; see getView.
     */
    private GroupGridDragAnimator mGroupGridDragAnimator;
    private boolean mAnimatorInitRunnablePosted = false;

    private AdapterView.OnItemClickListener mOnClickGroupItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The plus cell always sits at the last position, so its view type is enough to tell
            // create from edit.
            if (!mIsInChangeOrderProcess) {
                switch (mListAdapter.getItemViewType(position)) {
                case RoomsListAdapter.TYPE_GROUP_PLUS_ITEM:
                    // display dialog
                    UIUtils.showGroupCreateOrEditDialog(view.getContext(), null, mListAdapter);
                    break;

                case RoomsListAdapter.TYPE_GROUP_ITEM:
                    // Excludes the plus cell at count - 1, so getItem never returns null here.
                    if (position >= 0 && position < mListAdapter.getCount() - 1) {
                        GroupManager.setIncrementalGroupOrder();
                        IGroup group = mListAdapter.getItem(position);
                        UIUtils.showGroupCreateOrEditDialog(view.getContext(), group, mListAdapter);
                    }
                    break;
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener mOnLongClickGroupItemListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!mIsInChangeOrderProcess) {
                // The plus cell cannot be dragged. The cell's view is passed as the drag's local
                // state, and returning true consumes the long press in every case.
                if (position != mListAdapter.getCount() - 1) {

                    ClipData dragData = ClipData.newIntent("intent", new Intent());
                    view.startDrag(dragData, new StrongReferenceDragShadowBuilder(view), view, 0);
                }
            }
            return true;
        }
    };

    private class RoomsListAdapter extends BaseAdapter {
        /**
         * The plus cell uses -1, the value of AdapterView.ITEM_VIEW_TYPE_IGNORE, so the grid's
         * recycler does not reuse it; room cells use type 0.
         */
        static final int TYPE_GROUP_ITEM = 0;
        static final int TYPE_GROUP_PLUS_ITEM = -1;
        private Context mContext;
        private List<IGroup> mRooms;
        private LayoutInflater mInflater;
        // LRU cache for the view
        private final LruCache<String, View> mViewCache =
                new LruCache<String, View>(20);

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
            // Returns null for the plus cell's position, which equals the number of rooms.
            return position >= mRooms.size() ? null :mRooms.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == getCount() - 1) {
                return TYPE_GROUP_PLUS_ITEM;
            }
            return TYPE_GROUP_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int itemType  = getItemViewType(position);

            // Try to find the view in the cache
            final IGroup group = getItem(position);
            // Views are cached by the group's display name, and the plus cell's view is cached
            // under the empty-string key. A cache hit reuses that view whatever convertView is;
            // the cache holds at most 20 views.
            View view = (group==null) ? mViewCache.get(""):mViewCache.get(group.getDisplayName(mContext));
            if (view == null) {
                if (itemType == TYPE_GROUP_PLUS_ITEM) {
                    view = mInflater.inflate(R.layout.grid_item_room_plus, parent, false);
                    mViewCache.put("", view);
                } else {
                    // Inflate
                    view = mInflater.inflate(R.layout.grid_item_room, parent, false);
                    // Cache
                    mViewCache.put(group.getDisplayName(mContext), view);
                }
            }

            // The tag carries the cell's position, or -1 for the plus cell.
            if (itemType == TYPE_GROUP_PLUS_ITEM) {
                view.setTag(-1);
            } else {
                view.setTag(position);
                TextView tv = (TextView) view.findViewById(R.id.item_room_title);
                tv.setText(group.getDisplayName(mContext));
            }
            // Binding the last cell means the grid has built its cells, so the animator is created
            // once, after that pass, and takes over the grid's drag events.
            if (!mAnimatorInitRunnablePosted && position == getCount()-1) {
                mGridView.post(new Runnable() {
                @Override
                public void run() {
                    if (mGroupGridDragAnimator == null) {
                    mGroupGridDragAnimator =
                    new GroupGridDragAnimator(mGridView);
                    mGridView.setOnDragListener(
                    mGroupGridDragAnimator.getOnGridDragListener());
                    mGroupGridDragAnimator.setOnDroppedListener(
                    mOnDroppedListener);
                    }
                    }
                    });
                    mAnimatorInitRunnablePosted = true;
            }

            return view;
        }

        @Override
        public int getCount() {
            // One more than the number of rooms, to make room for the trailing plus cell.
            return mRooms.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the contents of the same list object the adapter already holds, then redraws.
         */
        public void updateData(List<IGroup> data) {
            mRooms.clear();
            mRooms.addAll(data);
            notifyDataSetChanged();
        }

        public void evictCache() {
            mViewCache.evictAll();
        }

        public void remove(IGroup group) {
            mRooms.remove(group);
        }

        public void insert(int pos, IGroup group) {
            mRooms.add(pos, group);
        }
    }

    private GroupGridDragAnimator.OnDroppedListener mOnDroppedListener 
            = new GroupGridDragAnimator.OnDroppedListener() {

        @Override
        public void onDrop(int from, int to) {
            // Reorders by remove and insert as in the list version; for [A,B,C] with from=0 and
            // to=2, the result is [B,C,A]. The whole reordered list is then sent as the gateway's
            // group set. Until the reply arrives, the flag blocks every interaction and refresh.
            if (from != to) {
                IGroup item = mListAdapter.getItem(from);
                mListAdapter.remove(item);
                mListAdapter.insert(to, item);
                mIsInChangeOrderProcess = true;
                List<IGroup> groups = mListAdapter.getRooms();
                PeripheralManager.getInstance().sendTrackedQuery(
                        Queries.replaceAllGroupsOnGateway(groups),
                        new QueryCallback() {
                    @Override
                    public boolean onQueryResult(AppProtocol.PbQuery request, AppProtocol.PbQuery reply,
                            AppProtocol.PbMessage entireReply) {

                        // Clear the animation
                        for(int i = 0; i<mGridView.getChildCount(); i++) {
                            View v = mGridView.getChildAt(i);
                            if (v!=null) v.clearAnimation();
                        }
                        // Update the adapter after animation
                        updateAdapter();

                        // Prevent users to drag another item for a moment
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIsInChangeOrderProcess = false;
                            }
                        }, mGridView.getCount()*10);

                        return true;
                    }
                });
            }
        }

    };
}
