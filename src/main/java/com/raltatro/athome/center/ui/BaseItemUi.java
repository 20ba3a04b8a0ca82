package com.raltatro.athome.center.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.ui.draganddrop.UiElementDragAnimator;
import com.raltatro.athome.center.ui.managedview.ManagedView;
import com.raltatro.athome.center.ui.managedview.MultiSwitchableManagedView;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Card for one UiElement. A tap opens its fullscreen fragment. A long press, or a touch while
 * action mode is on, starts a drag that carries the element id, its type and the involved
 * peripheral and rule ids.
 */
public abstract class BaseItemUi extends ManagedView implements View.OnClickListener, View.OnLongClickListener {
    /**
     * The type of a dragged item.
     * This can have the values DRAGGED_ITEM_TYPE_*
     */
    public static final String EXTRA_NAME_DRAGGED_ITEM_TYPE = "dragged_item_type";
    /**
     * For elements this is the element id, for UI elements this is the ID of the involved element
     */
    public static final String EXTRA_NAME_ELEMENT_ID = "element_id";
    public static final String EXTRA_NAME_ELEMENT_TYPE = "element_type";
    /**
     * A string array of ui elements or peripherals that are involved with this dragged item.
     * These are UIDs of peripherals or IDs of rules, respectively.
     */
    public static final String EXTRA_NAME_ELEMENT_UIDS = "element_uids";

    public static final int DRAGGED_ITEM_TYPE_NORMAL = 0;
    public static final int DRAGGED_ITEM_TYPE_SUB = 1;
    public static final int DRAGGED_ITEM_TYPE_NEW = 2;

    protected IFullscreenFragmentDisplay mFragmentDisplay = null;

    private View mCreatedView;

    private View mViewFrame;
    /**
     * Installed on the frame only in action mode. It returns true for every event, so while it is
     * set the frame never gets clicks or long clicks.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // make a margin card draggable only when the UiElement it represents is in the
                // same group with the UiElements of the selected cards
                if (UiElementDragAnimator.INSTANCE.isUiElementInCurrentGroup(mUiElement)) {
                    enterDragAndDropMode(v);
                }
            }
            return true;
        }
    };

    private final UiElement mUiElement;
    private boolean mHasSwitchable;
    private MultiSwitchableManagedView mMultiSwitchableManagedView;
    private boolean mCheckedSwitchable;

    protected BaseItemUi(Context context, UiElement uiElement) {
        super(context);
        mUiElement = uiElement;
    }

    protected final UiElement getUiElement() {
        return mUiElement;
    }

    /**
     * The view must contain R.id.element_frame, otherwise the tag calls below throw. The tags keep
     * the drag state and the touch listener on the frame, so code holding only the view can reach
     * them.
     */
    protected void setCreatedView(View view) {
        mCreatedView = view;
        mViewFrame = view.findViewById(R.id.element_frame);
        mViewFrame.setTag(R.id.card_handled_drag_event, DRAGGED_ITEM_TYPE_NORMAL);
        mViewFrame.setTag(R.id.card_is_dragged, false);
        mViewFrame.setTag(R.id.card_touch_listener, mTouchListener);
        mViewFrame.setTag(R.id.card_element, mUiElement);
        mViewFrame.setTag(R.id.card_to_translate, false);
        // A card created while action mode is already on gets the drag listener and drag styling
        // at once, instead of waiting for a long press.
        if (UiElementDragAnimator.INSTANCE.isInActionMode()) {
            mViewFrame.setOnTouchListener(mTouchListener);
            UiElementDragAnimator.INSTANCE.changeMultiUiForDragging(mViewFrame);
        }
        mViewFrame.setOnClickListener(this);
        mViewFrame.setOnLongClickListener(this);
    }

    /**
     * Returns the view that should be animated.
     *
     * @return the view to be animated
     */
    public View getAnimationView() {
        return mViewFrame;
    }

    /**
     * Sets the callback for displaying fragments in full screen mode.
     *
     * @param fragmentDisplay the display object
     */
    public void setFullscreenFragmentDisplay(IFullscreenFragmentDisplay fragmentDisplay) {
        mFragmentDisplay = fragmentDisplay;
    }

    /**
     * Returns the full screen fragment belonging to this item.
     *
     * @return the fullscreen fragment for this ui
     */
    public abstract BaseFullScreenItemUi createFullscreenFragment();

    /**
     * Check the switchable status
     */
    private void checkSwitchable() {
        // Resolved once only. Parents added or changed after the first call are not seen.
        if (!mCheckedSwitchable) {
            mCheckedSwitchable = true;
            mMultiSwitchableManagedView = getParentByType(MultiSwitchableManagedView.class);
            mHasSwitchable = mMultiSwitchableManagedView != null;
        }
    }

    @Override
    protected void onCreate(Context context) {
        // always check the switchable status on create
        checkSwitchable();
        super.onCreate(context);
    }

    /**
     * False until onCreate has run. Without a MultiSwitchableManagedView parent, the navigation
     * calls below do nothing and the getters return 0.
     */
    public boolean hasSwitchable() {
        return mHasSwitchable;
    }
    public void showNext() {
        if (mHasSwitchable) {
            mMultiSwitchableManagedView.showNext();
        }
    }

    public void showPrevious() {
        if (mHasSwitchable) {
            mMultiSwitchableManagedView.showPrevious();
        }
    }

    public int getCurrentChild() {
        return mHasSwitchable ? mMultiSwitchableManagedView.getCurrentChild() : 0;
    }

    public int getChildCount() {
        return mHasSwitchable ? mMultiSwitchableManagedView.getChildCount() : 0;
    }

    public void showChild(int position) {
        if (mHasSwitchable) {
            mMultiSwitchableManagedView.showChild(position);
        }
    }

    @Override
    protected void onClickView ()
    {
        super.onClickView();

        Log.d(BaseItemUi.class.getName(), "onClickView()");
        BaseFullScreenItemUi fullscreen = createFullscreenFragment();
        // Needs at least three ancestor views. x adds the lefts of the card and two ancestors, y
        // the tops of the card and three ancestors. Example: card left 10 in a parent at 20 in one
        // at 300 gives x = 330.
        View parent1 = (View) mCreatedView.getParent();
        View parent2 = (View) parent1.getParent();
        View parent3 = (View) parent2.getParent();

        int x = parent1.getLeft() + parent2.getLeft() + mCreatedView.getLeft();
        int y = parent1.getTop() + parent2.getTop() + parent3.getTop() + mCreatedView.getTop();
        int r = mCreatedView.getRight();
        int b = mCreatedView.getBottom();

        fullscreen.setStartPositionForAnimation (x, y, r, b);

        if (mFragmentDisplay != null) {
            mFragmentDisplay.displayFullscreenFragment(fullscreen);
        }
    }

    @Override
    public void onClick(View v) {
        onClickView();
    }

    @Override
    public boolean onLongClick(final View v) {
        // tell others that we entered ActionMode from a long press
        ((MainActivity)mContext).startDragAndDropActionMode();
        // post so the view can actually be selected properly
        v.post(new Runnable() {
            @Override
            public void run() {
                enterDragAndDropMode(v);
            }
        });
        return true;
    }

    /**
     * Marks the view as dragged and puts the element's identity on both the drag intent and the
     * view tags. The view itself is the drag's local state.
     */
    private void enterDragAndDropMode(View v) {
        v.setTag(R.id.card_is_dragged, true);
        v.setTag(R.id.card_to_translate, false);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_NAME_ELEMENT_ID, mUiElement.getId());
        intent.putExtra(EXTRA_NAME_ELEMENT_TYPE, mUiElement.getType());
        intent.putExtra(EXTRA_NAME_DRAGGED_ITEM_TYPE, DRAGGED_ITEM_TYPE_NORMAL);
        // The list holds peripheral UIDs first, then rule ids as decimal strings. Empty
        // collections give an empty list, not null.
        Collection<IPeripheral> peripherals = mUiElement.getInvolvedPeripherals();
        ArrayList<String> uids = Lists.newArrayList();
        for (IPeripheral peripheral: peripherals) {
            uids.add(peripheral.getUid());
        }
        Collection<IRule> rules = mUiElement.getInvolvedRules();
        for (IRule rule: rules) {
            uids.add(String.valueOf(rule.getId()));
        }
        intent.putStringArrayListExtra(EXTRA_NAME_ELEMENT_UIDS, uids);
        // remember on the view what is being dragged
        v.setTag(R.id.card_type, mUiElement.getType().type());
        v.setTag(R.id.card_peripheral_ids, uids);

        ClipData dragData = ClipData.newIntent("intent", intent);
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(v);
        v.startDrag(dragData, shadow, v, 0);
    }
}
