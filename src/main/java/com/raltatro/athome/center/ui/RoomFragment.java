/*
 * Shows one room (group) as a page of a ViewPager, listing its UI elements in a grid and acting as
 * a drop target for moving elements between rooms. The group is resolved from its internal name in
 * the arguments. The list is rebuilt on start and whenever the peripheral or group listeners fire;
 * those listeners are registered in onStart and removed in onStop. Drag events are forwarded to
 * the shared UiElementDragAnimator singleton. When the animator announces a group content change,
 * only the page where the drag began (for a removal) or where the drop landed (for an addition)
 * shows a non-cancelable progress dialog. mHandler dismisses it after the next groups change once
 * the pager animation ends, or after 30 seconds. The dialog is also dismissed on stop, or when the
 * selected home is not connected.
 */
package com.raltatro.athome.center.ui;

import android.app.Activity;
import android.content.ClipData;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.ui.draganddrop.UiElementDragAnimator;
import com.raltatro.athome.center.ui.managedview.ManagedViewCacheAdapter;
import com.raltatro.athome.center.ui.utils.NonCancelableProgressDialog;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class RoomFragment extends Fragment implements View.OnDragListener,
        PeripheralManager.GroupsChangedListener,
        PeripheralManager.PeripheralListListener,
        HomeManager.HomeListListener,
        IFullscreenFragmentDisplay,
        UiElementDragAnimator.OnPrepareChangeGroupContentListener{

	// Drag and drop data
	public static final int TAG_DRAGGED_ELEMENT_TYPE = R.id.card_type;
	/**
	 * View tag keys read from the dragged view in onDrag to get its element type and peripheral
	 * ids.
	 */
	public static final int TAG_DRAGGED_ELEMENT_PERIPHERAL_UIDS = R.id.card_peripheral_ids;
	
	/**
	 * Argument key holding the group's internal name.
	 */
	private static final String ARG_ROOM = "room";

	private ViewPager mParentView;
	private View mRootView;
	private 		IGroup mGroup    		= null;

    /**
     * Created with a null context; onAttach supplies the activity and onDetach clears it again.
     */
    private ManagedViewCacheAdapter mAdapter = new ManagedViewCacheAdapter(null, this);
	private GridView mGridView;
    private NonCancelableProgressDialog mProgressDialog = null;
    /**
     * Cleared as soon as a delayed dismissal is scheduled, so mProgressDialog can still be
     * non-null while this is false.
     */
    private boolean mIsProgressDialogShowing = false;
    /**
     * Set when the first drag-location event on this page initializes the animator; cleared on
     * every onPrepareChangeGroupContent.
     */
    private boolean mIsDraggedHere = false;
    /**
     * Set on ACTION_DROP on this page; cleared together with mIsDraggedHere.
     */
    private boolean mIsDroppedHere = false;

    private Handler mHandler = new Handler();
    /**
     * Retry interval of 100 ms while the pager animation runs; the timeout is 30 000 ms.
     */
    private static final long DISMISS_DELAY = 100;
    private static final long DISMISS_TIMEOUT = 30*1000;

    private Runnable mDismissDialogDelayedRunnable = new Runnable(){
        @Override
        public void run() {
            if(mProgressDialog != null) {
                // While the pager's animation tag is true, this runnable re-posts itself every 100
                // ms, so the dialog stays up until the animation finishes.
                if((Boolean)mParentView.getTag(UiElementDragAnimator.PAGER_IS_IN_ANIMATION_KEY)) {
                    mHandler.postDelayed(this, DISMISS_DELAY);
                } else{
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    // Clearing all callbacks also cancels the pending 30-second timeout runnable.
                    mHandler.removeCallbacksAndMessages(null);
                    UiElementDragAnimator.INSTANCE.reset();
                }
            }
        }
    };

    private Runnable mDismissDialogTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
           // The timeout path clears both the dialog and the showing flag, then resets the
           // animator just as the delayed path does.
           mProgressDialog.dismiss();
           mProgressDialog = null;
           mIsProgressDialogShowing = false;
           mHandler.removeCallbacksAndMessages(null);
           UiElementDragAnimator.INSTANCE.reset();
        }
    };

    /**
     * Only the internal name is stored, so onCreate resolves the group again through
     * PeripheralManager.
     */
    public static RoomFragment instanciate(IGroup e) {
        RoomFragment f = new RoomFragment();

        Bundle b = new Bundle();
        b.putString(ARG_ROOM, e.getInternalName());
        f.setArguments(b);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // mGroup stays null when there are no arguments; updateList handles that case.
            mGroup = PeripheralManager.getInstance().getGroup(b.getString(ARG_ROOM));
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAdapter.setContext(activity);
    }

    public void onDetach() {
        super.onDetach();
        mAdapter.setContext(null);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_room, container, false);

		View empty = view.findViewById(R.id.emptyListPlaceholder);

        mGridView = (GridView) view.findViewById(R.id.gridview);
        mGridView.setEmptyView(empty);
        mGridView.setAdapter(mAdapter);
        mGridView.setTag(mGroup);
        mAdapter.setListOrGrid(mGridView);

        // Add delete room button in empty room view.
        final View deleteRoomButton = view.findViewById(R.id.deleteButton);
        deleteRoomButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting the last remaining room is refused. Otherwise a spinner replaces the
				// button and the deletion runs 500 ms later on the root view, which is assigned
				// further down before any click can occur.
				if (PeripheralManager.getInstance().getGroupCount() == 1) {
					Toast.makeText(v.getContext(), R.string.cant_delete_last_room, Toast.LENGTH_LONG).show();
				} else {
					view.findViewById(R.id.progressGroupDeletion).setVisibility(View.VISIBLE);
	        		deleteRoomButton.setVisibility(View.GONE);
	        		mRootView.postDelayed(new Runnable() {
						@Override
						public void run() {
							PeripheralManager.getInstance().deleteGroup(mGroup);
						}
					}, 500);
				}
			}
        });

        // Registers this page's grid animation views with the animator under this group.
        UiElementDragAnimator.INSTANCE.addAnimationView(mGroup, mAdapter.getAnimationViews());

        mRootView = view.findViewById(R.id.root_view);
        mRootView.setOnDragListener(this);
        // The container is cast to ViewPager; any other parent throws ClassCastException here.
        mParentView = (ViewPager) container;
		return view;
	}

    public void onDestroyView() {
        super.onDestroyView();
        mGridView = null;
    }

	public IGroup getGroup() {
		return mGroup;
	}
	
	/**
	 * Fills the adapter with the display list of this room's group, without sirens.
	 */
	protected void updateList() {
		List<UiElement> displayList;
		if (mGroup != null) {
			displayList = mGroup.getDisplayList();
		} else {
		    // The group can be null
			displayList = Collections.emptyList();
		}

		// Remove Siren from display list 
		final List<UiElement> listWithoutSiren = Lists.newArrayList();
		// Example: a display list of 5 elements containing 1 siren leaves 4 elements in the
		// adapter.
		for (UiElement u: displayList) {
			if (u.getType() != UiElementType.SIREN) {
				listWithoutSiren.add(u);
			}
		}

        mAdapter.setData(listWithoutSiren);
        mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshed on start because the listeners are detached while stopped and could have
		// missed changes.
		updateList();
		PeripheralManager.getInstance().addPeripheralListListener(this);
		PeripheralManager.getInstance().addGroupsChangedListener(this);
		HomeManager.getInstance().addHomeListListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		PeripheralManager.getInstance().removePeripheralListListener(this);
		PeripheralManager.getInstance().removeGroupsChangedListener(this);
		HomeManager.getInstance().removeHomeListListener(this);
		// Also removes the prepare listener added at drag start, closes any progress dialog and
		// cancels every pending runnable.
		UiElementDragAnimator.INSTANCE.removeOnPrepareChangeGroupContentListener(this);
		dismissProgressDialog();
	    mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
    public void displayFullscreenFragment(Fragment f){
        ((MainActivity)getActivity()).showFullscreenRoom(f, "displayFullscreenFragment");
    }

	@Override
	public boolean onDrag(View v, DragEvent event) {
		UiElementDragAnimator animator = UiElementDragAnimator.INSTANCE;
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:
			animator.startDragAnimation(mParentView, mAdapter.getAnimationViews());
			animator.addOnPrepareChangeGroupContentListener(this);
			break;

        case DragEvent.ACTION_DRAG_ENTERED:
            animator.stopTouchAndClickListener(mGroup);
            break;

		case DragEvent.ACTION_DRAG_LOCATION:
			// Only the page currently shown handles drag movement. The first such event
			// initializes the animator and marks this page as the drag source.
			if(isCurrentDisplayed() ) {
			    if(!animator.isDraggingStarted()){
			        mIsDraggedHere = true;
			        animator.init(mParentView, mAdapter, mGroup, mGridView.getNumColumns());
			    }
				View draggedView = (View)event.getLocalState();
				String draggedElementType = (String)draggedView.getTag(TAG_DRAGGED_ELEMENT_TYPE);
				// Unchecked cast; the tag is expected to hold the list of peripheral uids.
				List<String> draggedPeripheralUids = (List<String>)draggedView.getTag(TAG_DRAGGED_ELEMENT_PERIPHERAL_UIDS);
				animator.dragAnimation(mAdapter, mGridView, event.getX(), event.getY(), draggedElementType, draggedPeripheralUids);
				animator.scrollWhenDragToEdge(mGridView, event.getY());
				animator.changeGroupWhenDragToEdge(event.getX(), event.getY());
			}
			break;
		case DragEvent.ACTION_DROP:
            mIsDroppedHere = true;
            //drop animation
			ClipData clipData = event.getClipData();
			// The intent of the first clip item is passed to both dropAnimation and updateData.
			ClipData.Item clipDataItem = clipData.getItemAt(0);
			animator.dropAnimation(getActivity(), mGroup, mAdapter, event.getX(), event.getY(), mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition(), clipDataItem.getIntent());
			//update data
			animator.updateData(mAdapter, getFragmentManager(), mGroup, clipDataItem.getIntent());
			//restore all
			animator.restoreAll();
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			// Gives the animator a chance to restore views if the drop landed outside the grid.
			animator.restoreIfDropOutOfBorder(mGridView, (View)event.getLocalState()); 
			break;
		case DragEvent.ACTION_DRAG_EXITED:
			animator.recoveryTouchAndClickListener(mGroup);
			animator.restoreViewsOnGroup(mParentView, mGroup);
			break;
		default:
			break;
		}

		// Returning true for every event, including ACTION_DRAG_STARTED, keeps this view receiving
		// the rest of the drag events.
		return true;
	}

	private boolean isCurrentDisplayed() {
		final List<IGroup> groups = PeripheralManager.getInstance().getGroups();
		// indexOf gives -1 for a group missing from the list, which never equals the pager
		// position.
		return mParentView.getCurrentItem() == groups.indexOf(mGroup);
	}
	
    @Override
    public void onPeripheralCountChanged(int unpaired, int paired, boolean peripheralListValid) {
		updateList();
	}

	@Override
	public void onGroupsChanged() {
		updateList();
		// A groups change marks the move as applied, so the progress dialog is scheduled for
		// dismissal.
		dismissProgressDialogWithDelay();
	}

    private void resetFlags() {
        mIsDraggedHere = false;
        mIsDroppedHere = false;
    }

    /*
    * check which room(src/group/target group) starts the groups change
    */
    @Override
    public void onPrepareChangeGroupContent(boolean isDelete) {
        // A removal (isDelete) is handled only by the page where the drag started, and an addition
        // only by the page that received the drop. Every other page just clears its flags and
        // returns.
        if(isDelete) {
            if(!mIsDraggedHere) {
                resetFlags();
                return;
            }
        } else {
            if(!mIsDroppedHere) {
                resetFlags();
                return;
            }

        }

        resetFlags();
        //show progress dialog on the main activity
        if(!mIsProgressDialogShowing) {
            FragmentManager fragmentManager = getFragmentManager();
            if(fragmentManager != null) {
                mIsProgressDialogShowing = true;
                mProgressDialog = new NonCancelableProgressDialog();
                mProgressDialog.show(getFragmentManager(), "progressDialog");
                // Scheduled on the same handler, so the delayed dismissal or onStop can cancel it.
                mHandler.postDelayed(mDismissDialogTimeoutRunnable, DISMISS_TIMEOUT);
            }
        }
    }

    private void dismissProgressDialogWithDelay() {
	    if(mIsProgressDialogShowing) {
            mIsProgressDialogShowing = false;
            mHandler.postDelayed(mDismissDialogDelayedRunnable, DISMISS_DELAY);
        }
	}

    private void dismissProgressDialog() {
        // Also covers a dialog still open after the delayed path cleared the flag.
        // dismissAllowingStateLoss is used because onStop may call this after the state has been
        // saved.
        if(mIsProgressDialogShowing || mProgressDialog != null) {
            mIsProgressDialogShowing = false;
            if(mProgressDialog != null) {
                mProgressDialog.dismissAllowingStateLoss();
                mProgressDialog = null;
                UiElementDragAnimator.INSTANCE.reset();
            }
        }
    }

    @Override
    public void onHomeListUpdated(List<Home> homes) {
        Home home = HomeManager.getInstance().getSelectedHome();
        // With no selected home or a home that is not connected, the dialog is dismissed and all
        // runnables are cancelled rather than waiting for a groups change.
        if(home==null || home.state()!=Home.ConnectionState.STATE_CONNECTED) {
            dismissProgressDialog();
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
