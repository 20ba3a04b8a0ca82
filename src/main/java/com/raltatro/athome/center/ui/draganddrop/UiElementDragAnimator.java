/*
 * Animates drag-and-drop of cards in a paged grid and then commits the result to the group model.
 * While a card or sub card is dragged, cards beside the pointer shift sideways to open a gap, and
 * a card that can absorb the dragged one is scaled. On drop, cards slide into their new slots and
 * the model is then changed. One enum instance holds per-group maps from grid position to view,
 * the source group and adapter, and the dragged and dropped positions, while each view's own state
 * lives in View tags. State flows from init and startDragAnimation, through dragAnimation on each
 * move, to dropAnimation, whose results updateData commits; sub card work goes to
 * SubUiElementDragAnimator.
 */
package com.raltatro.athome.center.ui.draganddrop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.BaseItemUi;
import com.raltatro.athome.center.ui.managedview.ManagedViewCacheAdapter;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.ui.utils.CustomViewPager;
import com.raltatro.athome.center.ui.utils.RulePickerDialog;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * An enum with one constant serves as a process-wide singleton, so every caller shares a single
 * drag state. Nothing here is synchronized, and the Handlers it creates post back to the thread
 * that calls it.
 */
public enum UiElementDragAnimator {
    INSTANCE;

    /**
     * View-tag keys are resource ids passed to View.setTag(int, Object). Values under the dragged,
     * sub-view and pager keys are unboxed as Boolean, and values under TAG_IS_ANIMATED_KEY as
     * Integer. Every registered view, and the pager, must carry them before a drag starts, or the
     * unboxing fails.
     */
    public static final int PAGER_IS_IN_ANIMATION_KEY = R.id.tag_is_dragging_needed;
    /**
     * The value stored under TAG_IS_ANIMATED_KEY for a card at its resting offset. Every other
     * stored value names the shift or scale that a fill-after animation has left the card at.
     */
    public static final int TAG_NOT_ANIMATED = 0;
    public static final int TAG_IS_ANIMATED_KEY = R.id.card_handled_drag_event;
    public static final int TAG_OWN_TOUCH_LISTENER_KEY = R.id.tag_own_touch_listener_key;
    public static final int TAG_IS_DRAGGED_KEY = R.id.card_is_dragged;
    public static final int TAG_IS_DRAG_SUB_VIEW = R.id.card_to_translate;
    public static final int TAG_TOUCH_LISTENER_KEY = R.id.card_touch_listener;
    public static final int TAG_UI_ELEMENT_KEY = R.id.card_element;
    /**
     * Results of getQuadrantByDragPoint, measured from the card centre with y growing downwards.
     * FIRST is right and above, SECOND is right and below, THIRD is left and below, and FOURTH is
     * left and above. OUT_OF_BORDER means the pointer is beyond the card's reach.
     */
    private static final int OUT_OF_BORDER = 0;
    private static final int QUADRANT_FIRST = 1;
    private static final int QUADRANT_SECOND = 2;
    private static final int QUADRANT_THIRD = 3;
    private static final int QUADRANT_FOURTH = 4;
    /**
     * Shift states stored under TAG_IS_ANIMATED_KEY. LEFT states hold the card
     * MOVE_DISTANCE_HORIZONTAL to the left and RIGHT states hold it the same distance to the
     * right. Because the vertical distance is zero, TOP and BOTTOM differ only in the stored
     * value. TAG_BOTTOM_RIGHT works out to 1 + 4 = 5.
     */
    private static final int TAG_TOP_LEFT = QUADRANT_SECOND;
    private static final int TAG_TOP_RIGHT = QUADRANT_THIRD;
    private static final int TAG_BOTTOM_LEFT = QUADRANT_FOURTH;
    private static final int TAG_BOTTOM_RIGHT = QUADRANT_FIRST + QUADRANT_FOURTH;
    private static final int TAG_SCALED = 6;
    /**
     * CENTER is only ever compared against quadrant results, never against stored tags. Sharing
     * the value 5 with TAG_BOTTOM_RIGHT therefore does not mix the two up.
     */
    private static final int CENTER = 5;
    /**
     * Special results from getDropPosition. DROP_NO_EFFECT and FROM_OTHER_GROUP both equal -1.
     * That is also what getDraggedPosition returns when no card in the grid is marked as dragged,
     * so a card arriving from another page reads as FROM_OTHER_GROUP without extra work.
     */
    private static final int DROP_NO_EFFECT = -1;
    private static final int DROP_AT_END = -2;
    private static final int FROM_OTHER_GROUP = -1;

    /**
     * Upper bound on peripherals in one merged card. isAbleToMerge refuses a merge whose combined
     * count exceeds it; for example, 3 + 2 = 5 is refused.
     */
    public static final int MULTI_UI_MAX_CHILD = 4;

    public static final float TRASH_ALPHA_OFF = 0.5f;
    public static final float TRASH_ALPHA_ON = 1.0f;
    public static final int TRASH_BG_COLOR_OFF = Color.TRANSPARENT;
    public static final int TRASH_BG_COLOR_ON = 0x80ff0000;

    /**
     * Pixel margin along the grid's and pager's edges. Inside it the pointer counts as out of
     * border for drop cancelling, and as outside the hover band for page flipping.
     */
    private static final float OUT_BORDER_RANGE = 50.0f;

    /**
     * Adapter and group of the page the drag began on, set by init. Removing a card or sub card
     * from its source page goes through these fields, not through the drop page's adapter.
     */
    private ManagedViewCacheAdapter mDraggedPagerAdapter;
    private IGroup mDraggedGroup;
    /**
     * Grid position of the dragged card, stored by startDragAnimation. Merging, trash deletion and
     * cross-group removal all read it later.
     */
    private int mDraggedItemPosition;
    /**
     * The final index chosen by dropAnimation. updateData's delayed work and the rule-picker
     * callbacks read it afterwards.
     */
    private int mDroppedPosition;

    /**
     * mIsDraggingStarted is set by init and cleared by restoreAll. mIsSubItemDragged is set by
     * startDragAnimation and changes how drop positions and shifts are worked out in every later
     * step.
     */
    private boolean mIsDraggingStarted = false;
    private boolean mIsInActionMode = false;
    private boolean mIsSubItemDragged = false;

    /**
     * For each group, the cards currently registered, keyed by grid position. addAnimationView
     * fills it, and clearAnimationViews empties a group's map before each model change.
     */
    private final Map<IGroup, Map<Integer, View>> mAnimationViews = Maps.newHashMap();

    private ViewPager mPager;
    /**
     * Position of the card a drop merged into, or -1 when there is none. dropAnimation writes it,
     * and updateData reads it to choose the merge path.
     */
    private int mScaledPosition = -1;

    /**
     * Pixel offsets, scale factor and durations for the animations. MOVE_DURATION is also the
     * delay before most model changes, so that delayed work runs after the 300 ms moves end.
     * EDGE_RANGE is the pixel band that triggers grid scrolling.
     */
    private final float MOVE_DISTANCE_HORIZONTAL = 50.0f;
    private final float MOVE_DISTANCE_VERTICAL = 0.0f;
    private final float SCALE_FACTOR = 1.05f;
    private final long SHIFT_DURATION = 150;
    private final long MOVE_DURATION = 300;
    private final int EDGE_RANGE = 100;
    private final int SUB_VIEW_MARGIN = 10;

    /**
     * Card size cached from the last laid-out view. Row and column moves, the CENTER radius and
     * edge scrolling are computed from it, so it stays zero until a drag update or a drop measures
     * a view.
     */
    private int mItemHeight = 0;
    private int mItemWidth = 0;
    /**
     * Number of columns in the grid, set by init. A position maps to row = position /
     * mColumnNumber and column = position % mColumnNumber.
     */
    private int mColumnNumber = 3;

    /**
     * Last pointer position passed to dragAnimation, in the grid's coordinates.
     * restoreIfDropOutOfBorder tests it against the grid edges.
     */
    private float mCurrentPositionX = 0;
    private float mCurrentPositionY = 0;

    /**
     * Installed on cards while a change is committed. Returning true consumes every touch, so no
     * click or new drag can start until recoveryTouchAndClickListener puts the saved listener
     * back.
     */
    private final View.OnTouchListener mDoNothingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /** Listeners to be notified before the group content changes */
    private List<OnPrepareChangeGroupContentListener> mOnPrepareChangeGroupContentListeners =
            Lists.newArrayList();

    /**
     * Listener interface used to notify when a group content is about to change
     */
    public interface OnPrepareChangeGroupContentListener {
        /**
         * isDelete is true before a card is removed via the delete target, and false before a card
         * is added from the creation bar.
         */
        public void onPrepareChangeGroupContent(boolean isDelete);
    }

    /**
     * Registers a group's position-to-view map, replacing any earlier map for the same group. The
     * map reference itself is stored, so later changes the caller makes to it are seen here.
     */
    public void addAnimationView(IGroup group, Map<Integer, View> list) {
        mAnimationViews.put(group, list);
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
    }

    protected Map<IGroup, Map<Integer, View>> getAnimationViews() {
        return mAnimationViews;
    }

    public boolean isDraggingStarted() {
        return mIsDraggingStarted;
    }

    public boolean isInActionMode() {
        return mIsInActionMode;
    }

    /**
     * Looks up the pager's current page in PeripheralManager's group list. Returns false when no
     * pager is set or when the page index lies outside 0 to groupCount - 1; for example, page 4
     * with 4 groups gives false.
     */
    public boolean isUiElementInCurrentGroup(UiElement uiElement) {
        if (mPager==null) {
            return false;
        }
        int currentGroupIndex = mPager.getCurrentItem();
        if(currentGroupIndex < 0 || currentGroupIndex >= PeripheralManager.getInstance().getGroupCount()) {
            return false;
        }
        IGroup currentGroup = PeripheralManager.getInstance().getGroupAt(currentGroupIndex);

        return currentGroup.hasUiElement(uiElement);
    }


    /**
     * Finds the card tagged as dragged, records its position and hides it. For a sub card it hands
     * the work to SubUiElementDragAnimator instead. The loop stops at the first null view, so
     * entries after it are not examined.
     */
    public void startDragAnimation(final ViewPager pager, final Map<Integer, View> list) {
        for (Entry<Integer, View> viewEntry : list.entrySet()) {
            View targetView = viewEntry.getValue();
            if (targetView == null) {
                break;
            }
            // Both Boolean tags are unboxed directly, so each non-null view must carry them.
            if ((Boolean) targetView.getTag(TAG_IS_DRAGGED_KEY)) {
                mDraggedItemPosition = viewEntry.getKey();
                if (!(Boolean) targetView.getTag(TAG_IS_DRAG_SUB_VIEW)) {
                    // A whole card is hidden with an instant fill-after fade to zero alpha.
                    // restoreIfDropOutOfBorder undoes this with another instant fade.
                    startDragAnimation(targetView);
                    mIsSubItemDragged = false;
                } else {
                    // For a sub card the parent stays visible, and the sub animator hides the sub
                    // card on the current page.
                    SubUiElementDragAnimator.INSTANCE.startDragAnimation(pager.getCurrentItem(),
                            viewEntry.getKey());
                    mIsSubItemDragged = true;
                }
            }
        }
    }

    /**
     * Called on each pointer move with the pointer in grid coordinates. It first tells the sub
     * animator whether any card is scaled for merging. It then computes the pointer's offset from
     * the centre of every visible card and lets the private overload decide that card's shift or
     * scale.
     */
    public void dragAnimation(ManagedViewCacheAdapter adapter, GridView gridView, float x, float y,
            String draggedElementType, List<String> draggedItemUids) {
        Map<Integer, View> list = adapter.getAnimationViews();

        mCurrentPositionX = x;
        mCurrentPositionY = y;

        // A scaled card means the pointer is over a merge target, so that target's sub cards take
        // part in the drag.
        if(getScaledViewPosition(list) != -1){
            SubUiElementDragAnimator.INSTANCE.enterInMultiUi();
        }else{
            SubUiElementDragAnimator.INSTANCE.exitFromMultiUi();
        }

        int firstPosition = gridView.getFirstVisiblePosition();
        int lastPosition = gridView.getLastVisiblePosition();
        int draggedPosition = getDraggedPosition(list);
        for (Entry<Integer, View> viewEntry : list.entrySet()) {
            View v = viewEntry.getValue();
            if (v == null) {
                continue;
            }
            // Only positions between the grid's first and last visible positions are animated;
            // registered views outside that range keep their state.
            if (viewEntry.getKey() >= firstPosition && viewEntry.getKey() <= lastPosition) {
                // Caches the card size for moveToLeft, moveToRight, the CENTER radius and edge
                // scrolling.
                mItemHeight = v.getHeight();
                mItemWidth = v.getWidth();
                int offsetLeft = v.getLeft();
                int offsetTop = v.getTop();
                int localDragX = (int) x - offsetLeft;
                int localDragY = (int) y - offsetTop;

                // Converts the pointer to an offset from the card centre. For a card with left 100
                // and width 200, x = 250 gives 150 - 100 = 50, which is right of centre.
                localDragX = localDragX - mItemWidth / 2;
                localDragY = localDragY - mItemHeight / 2;
                // Handle MultiUiElement drag
                if (mIsSubItemDragged) {
                    // When a sub card is dragged, its parent card is animated too, since a sub
                    // card may be merged back into, or reordered inside, its own parent.
                    dragAnimation(list, v, viewEntry.getKey(), draggedPosition, localDragX,
                            localDragY, adapter, draggedElementType, draggedItemUids);
                } else {
                    // Exclude the dragged view from updating animation
                    if (!(Boolean) v.getTag(TAG_IS_DRAGGED_KEY)) {
                        dragAnimation(list, v, viewEntry.getKey(), draggedPosition, localDragX,
                                localDragY, adapter, draggedElementType, draggedItemUids);
                    }
                }
            }
        }
    }

    /**
     * Runs once on drop. Without a scaled card it resolves where the card lands, shifts the cards
     * between the old and new slots, flies the dragged card into place and stores the result in
     * mDroppedPosition. With a scaled card it plays the merge animation and stores the target in
     * mScaledPosition. updateData must run afterwards to change the model.
     */
    public void dropAnimation(Context context, IGroup group, ManagedViewCacheAdapter adapter,
            float dropX, float dropY, int firstPosition, int lastPosition, Intent intent) {
        Map<Integer, View> list = adapter.getAnimationViews();

        // getScaledViewPosition returns the first scaled card's position, or -1 if none is scaled.
        int mergePosition = getScaledViewPosition(list);
        boolean canMerge = (mergePosition != -1);

        if (!canMerge) {
            // Clears any merge target left from an earlier drop, so that updateData takes the
            // reorder path.
            mScaledPosition = -1;
            int draggedPosition = getDraggedPosition(list);
            // Item type 2: dragged from the creation bar
            boolean isDraggedToCreate = (intent.getIntExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_NORMAL) == BaseItemUi.DRAGGED_ITEM_TYPE_NEW);
            // A card from the creation bar has no slot in this grid, so it is treated like a card
            // arriving from another group.
            if (isDraggedToCreate) {
                draggedPosition = FROM_OTHER_GROUP;
            }
            int dropPosition = getDropPosition(list, getVisibleUiElementCountInGroup(group),
                    draggedPosition, (int) dropX, (int) dropY);
            mDroppedPosition = dropPosition;
            // Turns DROP_AT_END into a real index. An arriving card or an extracted sub card is
            // appended after the last visible card. A card moved within the grid takes the last
            // index instead, because its own slot frees up. With 5 visible cards, that is 5 versus
            // 4.
            if (dropPosition == DROP_AT_END) {
                if (draggedPosition == FROM_OTHER_GROUP) {
                    dropPosition = getVisibleUiElementCountInGroup(group);
                } else if (mIsSubItemDragged) {
                    dropPosition = getVisibleUiElementCountInGroup(group);
                } else {
                    dropPosition = getVisibleUiElementCountInGroup(group) - 1;
                }
                mDroppedPosition = dropPosition;
            }

            // Signed distance the card travels in the list; a negative value means it moves
            // towards the start.
            int dropDistance = dropPosition - draggedPosition;

            // When the drop has no effect, nothing moves. A sub card dropped on its own parent's
            // slot gets -1 instead, so the shifting branch still runs and opens a slot for the
            // card it becomes.
            if (dropPosition == DROP_NO_EFFECT) {
                dropDistance = 0;
            } else if (mIsSubItemDragged && dropDistance == 0) {
                dropDistance = -1;
            }

            // True when the move crosses rows, so a card at the edge of a row wraps to the
            // neighbouring row instead of sliding sideways. With 3 columns, moving from 1 to 4
            // gives rows 0 and 1. Integer division puts FROM_OTHER_GROUP in row 0.
            boolean isChangeLine = ((draggedPosition / mColumnNumber) != (dropPosition / mColumnNumber));
            for (Entry<Integer, View> viewEntry : list.entrySet()) {
                View v = viewEntry.getValue();
                // A null view ends the whole loop, not just this entry.
                if (v == null) {
                    break;
                }

                mItemHeight = v.getHeight();
                mItemWidth = v.getWidth();

                // For an arriving card, nothing is animated when the source group is unknown, or
                // when it is the same group and the drag did not start at the creation bar. In
                // those cases the saved listeners are reinstalled and the loop ends.
                if (draggedPosition == FROM_OTHER_GROUP) {
                    // Start dragging the item into the grid
                    if (mDraggedGroup == null) {
                        recoveryTouchAndClickListener(group);
                        break;
                    }else if (group.getInternalName().equals(mDraggedGroup.getInternalName()) && !isDraggedToCreate){
                        recoveryTouchAndClickListener(group);
                        break;
                    }

                    // Update the animation for other item if the item is dragged into the grid
                    if (dropPosition != DROP_NO_EFFECT) {
                        // Every card at or after the drop index moves one slot right, wrapping
                        // from the last column to the next row.
                        for (Entry<Integer, View> entry : list.entrySet()) {
                            if (entry.getKey() >= dropPosition) {
                                moveToRight(context, entry.getValue(), entry.getKey(),true);
                            }
                        }
                    }
                } else {
                    // With zero distance only the dragged card is animated, back from the drop
                    // point to its own slot.
                    if (dropDistance == 0) {
                        if (viewEntry.getKey() == draggedPosition) {
                            if (mIsSubItemDragged) {
                                View targetView = viewEntry.getValue();
                                int localDragX = (int) (dropX - targetView.getLeft());
                                int localDragY = (int) (dropY - targetView.getTop());
                                SubUiElementDragAnimator.INSTANCE.dropReturnAnimation(
                                        mPager.getCurrentItem(), viewEntry.getKey(), localDragX,
                                        localDragY);
                            } else {
                                dropAnimation(context, viewEntry.getValue(), dropX, dropY,
                                        draggedPosition, draggedPosition);
                            }
                        }
                    } else {

                        // A sub card becomes a new card at the drop index, so every card from that
                        // index on shifts right, with row wrapping.
                        if (mIsSubItemDragged) {
                            if (viewEntry.getKey() >= dropPosition) {
                                View targetView = viewEntry.getValue();
                                moveToRight(targetView.getContext(), targetView,viewEntry.getKey(),true);

                            }
                        } else {
                            // Moving towards the start, the cards in [drop, dragged) each step
                            // right; moving towards the end, the cards in (dragged, drop] each
                            // step left. For example, dragging from 1 to 4 shifts cards 2, 3 and 4
                            // left, wrapping only if the move crosses rows.
                            if (dropDistance < 0 && viewEntry.getKey() >= dropPosition
                                    && viewEntry.getKey() < draggedPosition) {
                                moveToRight(context, v,viewEntry.getKey(),isChangeLine);
                            } else if (dropDistance > 0 && viewEntry.getKey() <= dropPosition
                                    && viewEntry.getKey() > draggedPosition) {
                                moveToLeft(context, v,viewEntry.getKey(),isChangeLine);
                            }

                            // The dragged card flies from the drop point to its new slot only when
                            // its old position is within the visible range passed in.
                            if (viewEntry.getKey() == draggedPosition && !mIsSubItemDragged) {
                                // Only drop the dragged item onto the grid
                                if (draggedPosition >= firstPosition
                                        && draggedPosition <= lastPosition) {
                                    dropAnimation(context, viewEntry.getValue(), dropX, dropY,
                                            draggedPosition, dropPosition);
                                }

                            }
                        }
                    }
                }
            }
        } else {
            // The merge target is remembered so that updateData can build the merged card.
            mergeAnimation(adapter, list, mergePosition, intent, dropX, dropY);
            mScaledPosition = mergePosition;
        }
    }

    /**
     * Commits the drop to the model from state left by dropAnimation, so it must run after it. The
     * merge helpers are called directly. Otherwise the work is posted for MOVE_DURATION, so the
     * shift and fly animations finish first. The branch is chosen in this order: creation bar,
     * other group, sub card, then same-group reorder.
     */
    public void updateData(final ManagedViewCacheAdapter adapter, final FragmentManager fm,
            final IGroup group, final Intent intent) {
        Map<Integer, View> list = adapter.getAnimationViews();
        final int draggedPosition = getDraggedPosition(list);
        boolean isDraggedToCreate = (intent.getIntExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_NORMAL) == BaseItemUi.DRAGGED_ITEM_TYPE_NEW);

        // A Handler created without arguments uses the calling thread's Looper, so the delayed
        // work runs on that thread.
        Handler updateHandler = new Handler();

        if (mScaledPosition != -1) {
            if (isDraggedToCreate) {
                createElementForMerging(adapter, group, mScaledPosition, intent);
            } else {
                updateDataForMerging(adapter, group, mScaledPosition, intent);
            }
        } else {

            // Same rule as in dropAnimation: a drop with no effect means zero distance.
            int dropDistance = mDroppedPosition - draggedPosition;
            if (mDroppedPosition == DROP_NO_EFFECT) {
                dropDistance = 0;
            }

            final int finalDropDistance = dropDistance;
            final boolean fromCreationBar = isDraggedToCreate;
            // These values are captured as finals for the runnable. mDroppedPosition, however, is
            // read again when the runnable runs.
            final boolean isFromOtherGroup = (draggedPosition == FROM_OTHER_GROUP);
            // Item type 1: a sub view of a multi ui element is dragged
            final boolean draggedSubView = (intent.getIntExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_NORMAL) == BaseItemUi.DRAGGED_ITEM_TYPE_SUB);

            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fromCreationBar) {
                        dropFromCreationBar(fm, group, intent);
                    } else if (isFromOtherGroup) {
                        dropFromOtherGroup(adapter, group, intent);
                    } else if (draggedSubView) {
                        subViewDropInSameGroup(adapter, intent, group, draggedPosition, mDroppedPosition);
                    } else {
                        dropInSameGroup(adapter, group, draggedPosition, mDroppedPosition,
                                finalDropDistance);
                    }
                }
            }, MOVE_DURATION);
        }
    }

    /**
     * Cancels a drag that ends near the grid edge. It applies only while a drag is in progress and
     * the pointer is not over the delete target. A last position within OUT_BORDER_RANGE of the
     * top, bottom, left or right edge puts every card back. With a 1000 px tall grid, y below 50
     * or above 950 counts.
     */
    public void restoreIfDropOutOfBorder(GridView gridView, View draggedView) {
        if (!mIsDraggingStarted) {
            return;
        }

        if (CornerButton.getInstance().isDraggedToTrashIcon()) {
            return;
        }

        int gridViewHeight = gridView.getHeight();
        int gridViewWidth = gridView.getWidth();

        boolean isDraggedOutOfBorder = false;
        if (mCurrentPositionY < OUT_BORDER_RANGE
                || mCurrentPositionY > gridViewHeight - OUT_BORDER_RANGE) {
            isDraggedOutOfBorder = true;
        }
        if (mCurrentPositionX < OUT_BORDER_RANGE) {
            isDraggedOutOfBorder = true;
        }
        if (mCurrentPositionX > gridViewWidth - OUT_BORDER_RANGE) {
            isDraggedOutOfBorder = true;
        }

        if (isDraggedOutOfBorder) {
            // An instant 0-to-1 alpha without fill-after replaces the fill-after fade from
            // startDragAnimation, so the dragged card shows again.
            Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(false);
            draggedView.startAnimation(alphaAnimation);

            // Restore the origin position of all items
            restoreAll();
            // Returns the pager's page-change duration to 250 ms.
            reset();

            Handler handler = new Handler();
            // Animations are cleared only after MOVE_DURATION, so the 150 ms restore shifts can
            // play first; clearing then drops their fill-after offsets.
            handler.postDelayed(new Runnable() {
                public void run() {
                    clearAllAnimations();
                };
            }, MOVE_DURATION);

            mIsDraggingStarted = false;
        }
    }

    /**
     * Returns every registered card of every group to rest, clears the dragged and sub-view marks,
     * and ends the drag. Views are used without a null check and their Boolean tags are unboxed,
     * so every map entry needs a view that carries both tags.
     */
    public void restoreAll() {
        SubUiElementDragAnimator.INSTANCE.restoreAll();
        for (Entry<IGroup, Map<Integer, View>> maps : mAnimationViews.entrySet()) {
            for (Entry<Integer, View> entry : maps.getValue().entrySet()) {
                View view = entry.getValue();
                restore(entry.getValue());
                if ((Boolean) view.getTag(TAG_IS_DRAGGED_KEY)) {
                    view.setTag(TAG_IS_DRAGGED_KEY, false);
                }
                if ((Boolean) view.getTag(TAG_IS_DRAG_SUB_VIEW)) {
                    view.setTag(TAG_IS_DRAG_SUB_VIEW, false);
                }
            }
        }
        mIsDraggingStarted = false;
    }

    /**
     * Scrolls the grid while the pointer is within EDGE_RANGE of its top or bottom. Away from the
     * first row it scrolls one position back. At the first row it scrolls by the part of the top
     * row still above view: with mItemHeight 200, first child bottom 150 and padding 10, that is
     * -200 + 150 - 10 = -60. The bottom edge mirrors this.
     */
    public void scrollWhenDragToEdge(GridView gridView, float dragY) {
        int count = gridView.getCount();
        if (count == 0 ||
                (count == gridView.getChildCount() && gridView.getChildAt(count-1).getBottom() < gridView.getBottom())) {
            // We don't want to take action if the bottom child is fully visible, or there are
            // no children.
            return;
        }

        int first = gridView.getFirstVisiblePosition();

        if (first != 0 && dragY <= EDGE_RANGE) {
            gridView.smoothScrollToPositionFromTop(gridView.getFirstVisiblePosition() - 1, 0,  900);
        }

        if (first == 0 && dragY <= EDGE_RANGE ) {
            gridView.smoothScrollBy(-mItemHeight + gridView.getChildAt(0).getBottom() - gridView.getPaddingTop(), 600);
        }

        int last = gridView.getLastVisiblePosition();

        if (last != count - 1 && dragY >= gridView.getBottom() - EDGE_RANGE) {
            gridView.smoothScrollToPositionFromTop(gridView.getLastVisiblePosition() + 1, 0, 900);
        }

        if (last == count - 1 && dragY >= gridView.getBottom() - EDGE_RANGE) {
            // last - first is the index, among the grid's children, of the last visible position.
            gridView.smoothScrollBy(-mItemHeight + gridView.getChildAt(last - first).getBottom() - gridView.getPaddingTop(), 600);
        }
    }

    /**
     * Flips the pager by one page when the pointer hovers one of its sides, unless the pager is
     * tagged as mid-animation. Points within OUT_BORDER_RANGE of the pager's top or bottom are
     * ignored. x is shifted by the pager's left edge so the detector receives pager coordinates.
     */
    public void changeGroupWhenDragToEdge(final float x, final float y) {
        // The pager tag is unboxed as Boolean, so the pager must carry it.
        if (!(Boolean) mPager.getTag(PAGER_IS_IN_ANIMATION_KEY)) {
            int top = mPager.getTop();
            int bottom = mPager.getBottom();
            if ((y < (top+ OUT_OF_BORDER+OUT_BORDER_RANGE))||(y > (bottom- OUT_OF_BORDER-OUT_BORDER_RANGE))) {
                //pointer is vertically out of the hover range
                return;
            }

            // Find the corresponding x in the pager
            int left = mPager.getLeft();
            float xInPager = x-left;
            int hover = FragmentSideHoverDetector.INSTANCE.detect(mPager, xInPager);
            // 1: hovering the left side, 2: hovering the right side
            if (hover == 1) {
                // The smooth page change uses the 1000 ms duration that init set.
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            } else if (hover == 2) {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
        }
    }

    /**
     * Starts a drag. Stores the source pager, adapter and group and the column count, and raises
     * the pager's smooth page-change duration to 1000 ms until reset sets 250 ms again. Marks the
     * drag as started, which restoreIfDropOutOfBorder checks.
     */
    public void init(ViewPager pager, ManagedViewCacheAdapter adapter, IGroup group, int columnNumber) {
        mPager = pager;
        mDraggedPagerAdapter = adapter;
        mDraggedGroup = group;
        mColumnNumber = columnNumber;

        CustomViewPager.changeViewPagerScrollDuration(mPager, 1000);

        mIsDraggingStarted = true;
    }

    /**
     * Switches a multi card to its two-by-two layout for dragging. The standard layout is hidden,
     * up to four child cells are sized to half the card less SUB_VIEW_MARGIN and filled with
     * peripheral names, and the card background becomes transparent. Other card types are left as
     * they are.
     */
    public void changeMultiUiForDragging(View view) {

        final UiElement uiElement = (UiElement) view.getTag(TAG_UI_ELEMENT_KEY);
        int subChildNumber = uiElement.getInvolvedPeripherals().size();

        // General color
        int uiColor = view.getContext().getResources().getColor(R.color.android_green_dark);
        // Half the card size. If the view is not laid out yet, the cached mItemWidth and
        // mItemHeight are used instead. A 300 x 200 card gives children of 140 x 90.
        int subWidth = view.getWidth() / 2;
        int subHeight = view.getHeight() / 2;
        if(subWidth == 0 || subHeight == 0){
            subWidth = mItemWidth / 2;
            subHeight = mItemHeight / 2;
        }

        List<IPeripheral> peripherals = Lists.newArrayList();

        // The accent colour depends on the multi type; other types keep the default.
        switch (uiElement.getType()) {
        case MULTI_SWITCH:
            uiColor = view.getContext().getResources().getColor(R.color.raltatro_rose);
            break;
        case MULTI_WEATHER:
            uiColor = view.getContext().getResources().getColor(R.color.ui_color_blue);
            break;
        case MULTI_PRESENCE:
        case MULTI_DOOR:
            uiColor = view.getContext().getResources().getColor(R.color.ui_color_orange);
            break;
        default:
            break;
        }

        switch (uiElement.getType()) {
        case MULTI_SWITCH:
        case MULTI_WEATHER:
        case MULTI_PRESENCE:
        case MULTI_DOOR:

            // If dragging we show up Multi, if not, we show up more classic view
            RelativeLayout fourChildLayout = (RelativeLayout) view.findViewById(R.id.multi_layout);
            fourChildLayout.setVisibility(View.VISIBLE);
            LinearLayout classicLayout = (LinearLayout) view.findViewById(R.id.standard_layout);
            classicLayout.setVisibility(View.GONE);

            // Set the main color
            View mainColour = view.findViewById(R.id.main_color);
            mainColour.setBackgroundColor(uiColor);

            // Set up the childs
            peripherals.clear();
            // The first child is always filled, so a multi card needs at least one peripheral. The
            // other children are filled only up to the peripheral count; those above it keep their
            // previous content.
            peripherals.addAll(uiElement.getInvolvedPeripherals());
            // First Child
            View oneChild = view.findViewById(R.id.one_child_layout);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) oneChild.getLayoutParams();
            layoutParams.width = subWidth - SUB_VIEW_MARGIN;
            layoutParams.height = subHeight - SUB_VIEW_MARGIN;

            // Margins place each child in one corner of the 2 x 2 grid. The first keeps its gap to
            // the right and below, the second to the left and below, the third to the right and
            // above, and the fourth to the left and above.
            layoutParams.setMargins(0, 0, SUB_VIEW_MARGIN, SUB_VIEW_MARGIN);
            oneChild.setBackgroundResource(R.drawable.card_background);

            View oneChildColor = oneChild.findViewById(R.id.multi_child_1_color);
            oneChildColor.setBackgroundColor(uiColor);

            TextView oneTp = (TextView) oneChild.findViewById(R.id.multi_child_1_name);
            oneTp.setText(peripherals.get(0).getName());

            // Second Peripheral
            if (subChildNumber >= 2) {
                View twoChild = view.findViewById(R.id.two_child_layout);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) twoChild.getLayoutParams();
                layoutParams2.width = subWidth - SUB_VIEW_MARGIN;
                layoutParams2.height = subHeight - SUB_VIEW_MARGIN;
                layoutParams2.setMargins(SUB_VIEW_MARGIN, 0, 0, SUB_VIEW_MARGIN);
                twoChild.setBackgroundResource(R.drawable.card_background);

                View twoChildColor = twoChild.findViewById(R.id.multi_child_2_color);
                twoChildColor.setBackgroundColor(uiColor);

                TextView twoTp = (TextView) twoChild.findViewById(R.id.multi_child_2_name);
                twoTp.setText(peripherals.get(1).getName());
            }

            // Third Peripheral
            if (subChildNumber >= 3) {
                View threeChild = view.findViewById(R.id.three_child_layout);
                RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) threeChild.getLayoutParams();
                layoutParams3.width = subWidth - SUB_VIEW_MARGIN;
                layoutParams3.height = subHeight - SUB_VIEW_MARGIN;
                layoutParams3.setMargins(0, SUB_VIEW_MARGIN, SUB_VIEW_MARGIN, 0);
                threeChild.setBackgroundResource(R.drawable.card_background);

                View threeChildColor = threeChild.findViewById(R.id.multi_child_3_color);
                threeChildColor.setBackgroundColor(uiColor);

                TextView threeTp = (TextView) threeChild.findViewById(R.id.multi_child_3_name);
                threeTp.setText(peripherals.get(2).getName());
            }

            // Fourth Peripheral
            if (subChildNumber >= 4) {
                View fourthChild = view.findViewById(R.id.four_child_layout);
                RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) fourthChild.getLayoutParams();
                layoutParams4.width = subWidth - SUB_VIEW_MARGIN;
                layoutParams4.height = subHeight - SUB_VIEW_MARGIN;
                layoutParams4.setMargins(SUB_VIEW_MARGIN, SUB_VIEW_MARGIN, 0, 0);
                fourthChild.setBackgroundResource(R.drawable.card_background);

                View fourChildColor = fourthChild.findViewById(R.id.multi_child_4_color);
                fourChildColor.setBackgroundColor(uiColor);

                TextView fourTp = (TextView) fourthChild.findViewById(R.id.multi_child_4_name);
                fourTp.setText(peripherals.get(3).getName());
            }

            // Set the background of multi ui in transparent
            RelativeLayout cellLayout =
                    (RelativeLayout) view.findViewById(R.id.cell_layout);
            cellLayout.setBackgroundColor(0x00000000);

            break;

        default:

        }
    }

    /**
     * Undoes changeMultiUiForDragging for multi cards. The standard layout shows again, each of
     * the four child cells gets back the SUB_VIEW_MARGIN taken off its current size and has its
     * margins set to zero (a 140 px child returns to 150), and the cell takes the type's accent
     * colour. All four children are resized whatever the peripheral count.
     */
    public void restoreMultiUiAfterDragging(View view) {

        // General color
        final UiElement uiElement = (UiElement) view.getTag(TAG_UI_ELEMENT_KEY);
        int uiColor = view.getContext().getResources().getColor(R.color.android_green_dark);

        switch (uiElement.getType()) {
        case MULTI_SWITCH:
            uiColor = view.getContext().getResources().getColor(R.color.raltatro_rose);
            break;
        case MULTI_WEATHER:
            uiColor = view.getContext().getResources().getColor(R.color.ui_color_blue);
            break;
        case MULTI_PRESENCE:
        case MULTI_DOOR:
            uiColor = view.getContext().getResources().getColor(R.color.ui_color_orange);
            break;
        default:
            break;
        }

        switch (uiElement.getType()) {
        case MULTI_SWITCH:
        case MULTI_WEATHER:
        case MULTI_PRESENCE:
        case MULTI_DOOR:

            // If dragging we show up Multi, if not, we show up more classic view
            RelativeLayout fourChildLayout = (RelativeLayout) view.findViewById(R.id.multi_layout);
            fourChildLayout.setVisibility(View.GONE);
            LinearLayout classicLayout = (LinearLayout) view.findViewById(R.id.standard_layout);
            classicLayout.setVisibility(View.VISIBLE);

            // First Child
            View oneChild = view.findViewById(R.id.one_child_layout);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) oneChild.getLayoutParams();
            layoutParams.width = oneChild.getWidth() + SUB_VIEW_MARGIN;
            layoutParams.height = oneChild.getHeight() + SUB_VIEW_MARGIN;
            layoutParams.setMargins(0, 0, 0, 0);

            // Second Peripheral
            View twoChild = view.findViewById(R.id.two_child_layout);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) twoChild.getLayoutParams();
            layoutParams2.width = twoChild.getWidth() + SUB_VIEW_MARGIN;
            layoutParams2.height = twoChild.getHeight() + SUB_VIEW_MARGIN;
            layoutParams2.setMargins(0, 0, 0, 0);

            // Third Peripheral
            View threeChild = view.findViewById(R.id.three_child_layout);
            RelativeLayout.LayoutParams layoutParams3 = (RelativeLayout.LayoutParams) threeChild.getLayoutParams();
            layoutParams3.width = threeChild.getWidth() + SUB_VIEW_MARGIN;
            layoutParams3.height = threeChild.getHeight() + SUB_VIEW_MARGIN;
            layoutParams3.setMargins(0, 0, 0, 0);

            // Fourth Peripheral
            View fourthChild = view.findViewById(R.id.four_child_layout);
            RelativeLayout.LayoutParams layoutParams4 = (RelativeLayout.LayoutParams) fourthChild.getLayoutParams();
            layoutParams4.width = fourthChild.getWidth() + SUB_VIEW_MARGIN;
            layoutParams4.height = fourthChild.getHeight() + SUB_VIEW_MARGIN;
            layoutParams4.setMargins(0, 0, 0, 0);

            // Restore the background of standard ui
            RelativeLayout cellLayout =
                    (RelativeLayout) view.findViewById(R.id.cell_layout);
            cellLayout.setBackgroundColor(uiColor);

            break;
        default:

        }
    }

    /**
     * Sets the pager's smooth page-change duration back to 250 ms after init raised it.
     */
    public void reset() {
        CustomViewPager.changeViewPagerScrollDuration(mPager, 250);
    }

    /**
     * Enters action mode. Each registered card gets the drag listener saved under
     * TAG_TOUCH_LISTENER_KEY and the multi layout, and then the sub animator refreshes its views.
     */
    public void onActionModeStarted() {
        setActionModeState(true);
        // Set the drag touch listener and show the multi ui layout on all the views
        for (Map.Entry<IGroup, Map<Integer, View>> maps : mAnimationViews.entrySet()) {
            for (Map.Entry<Integer, View> entry : maps.getValue().entrySet()) {
                View view = entry.getValue();
                view.setOnTouchListener((View.OnTouchListener) view.getTag(TAG_TOUCH_LISTENER_KEY));
                changeMultiUiForDragging(view);
            }
        }
        SubUiElementDragAnimator.INSTANCE.updateSubAnimationViews();
    }

    /**
     * Handles a drop on the delete target. A card from the creation bar has nothing to delete, so
     * only the pager speed is reset. Otherwise listeners hear isDelete = true before the card is
     * removed, and then all cards are restored.
     */
    void onDragActionDrop(Context context, Intent intent) {
        boolean isDraggedFromCreationBar = intent.getIntExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_NORMAL) == BaseItemUi.DRAGGED_ITEM_TYPE_NEW;
        if(isDraggedFromCreationBar) {
            reset();
        } else {
            notifyOnPrepareChangeGroupContentListener(true);
            dropToTrash(context, intent);
            restoreAll();
        }
    }

    /**
     * Removes the dragged card or sub card from the source group, blocking touches on that group
     * first. A whole card first lets the cards after it slide one slot left, with row wrapping,
     * and is deleted after MOVE_DURATION. A sub card is removed at once at the 'subitem_position'
     * extra, which defaults to 0.
     */
    private void dropToTrash(Context context, Intent intent) {

        stopTouchAndClickListener(mDraggedGroup);

        if (mDraggedItemPosition != -1) {
            if (mIsSubItemDragged) {
                clearAnimationViews(mDraggedGroup);
                int position = intent.getIntExtra("subitem_position", 0);
                UiElementChangeOrderHelper.removeSubUiAtPosition(mDraggedGroup,
                        mDraggedPagerAdapter.getData(), mDraggedItemPosition, position);
            } else {
                Map<Integer, View> viewList = mAnimationViews.get(mDraggedGroup);
                for (Entry<Integer, View> entry : viewList.entrySet()) {
                    if (entry.getKey() > mDraggedItemPosition) {
                        moveToLeft(context, entry.getValue(), entry.getKey(), true);
                    }
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // clear all animations and delete ui
                        clearAnimationViews(mDraggedGroup);
                        UiElementChangeOrderHelper.deleteUiAtPosition(mDraggedGroup,
                                mDraggedPagerAdapter.getData(), mDraggedItemPosition);
                    }
                }, MOVE_DURATION);
            }
        } else {
            // With a position of -1 the delete runs at once, without any shifting.
            clearAnimationViews(mDraggedGroup);
            UiElementChangeOrderHelper.deleteUiAtPosition(mDraggedGroup,
                    mDraggedPagerAdapter.getData(), mDraggedItemPosition);
        }
    }

    /**
     * Undoes the right shift applied at drop time to every card at or after droppedPosition. Used
     * when a rule creation is cancelled or the picked rule is missing.
     */
    private void cancelCreation(IGroup group, int droppedPosition){
        Map<Integer, View> viewList = mAnimationViews.get(group);
        for (Entry<Integer, View> entry : viewList.entrySet()) {
            View view = entry.getValue();
            int position = entry.getKey();
            if(view != null){
                if(position >= droppedPosition){
                    reverseRightTranslation(view.getContext(), view, position);
                }
            }
        }
    }

    /**
     * Leaves action mode. Every non-null card gets back its own listener from
     * TAG_OWN_TOUCH_LISTENER_KEY, or no listener if that tag is empty, and returns to its standard
     * layout. The mode flag is cleared last.
     */
    public void onActionModeFinished() {
        // Restore the own touch listener and the standard layout on all the views
        for (Map.Entry<IGroup, Map<Integer, View>> maps : mAnimationViews.entrySet()) {
            for (Entry<Integer, View> entry : maps.getValue().entrySet()) {
                View view = entry.getValue();
                if (view != null) {
                    if (view.getTag(TAG_OWN_TOUCH_LISTENER_KEY) != null){
                        view.setOnTouchListener((View.OnTouchListener) view.getTag(TAG_OWN_TOUCH_LISTENER_KEY));
                    }else{
                        view.setOnTouchListener(null);
                    }
                    restoreMultiUiAfterDragging(entry.getValue());
                }
            }
        }
        SubUiElementDragAnimator.INSTANCE.onActionModeFinished();
        setActionModeState(false);
    }

    /**
     * Blocks touches on every card of the group, and on its sub cards, by installing
     * mDoNothingTouchListener. The group must have a registered map.
     */
    public void stopTouchAndClickListener(IGroup group){
        // Stop the OnTouchListener
        Map<Integer, View> viewList = mAnimationViews.get(group);
        for (Entry<Integer, View> entry : viewList.entrySet()) {
            entry.getValue().setOnTouchListener(mDoNothingTouchListener);
        }
        SubUiElementDragAnimator.INSTANCE.stopTouchAndClickListener(group, mDoNothingTouchListener);
    }

    /**
     * Reinstalls the drag listener saved under TAG_TOUCH_LISTENER_KEY on each card of the group,
     * and lets the sub animator do the same for sub cards.
     */
    public void recoveryTouchAndClickListener(IGroup group){
        Map<Integer, View> viewList = mAnimationViews.get(group);
        for (Entry<Integer, View> entry : viewList.entrySet()) {
            // Get the OnTouchListener which was saved
            entry.getValue().setOnTouchListener((View.OnTouchListener) entry.getValue().getTag(TAG_TOUCH_LISTENER_KEY));
        }
        SubUiElementDragAnimator.INSTANCE.recoveryTouchAndClickListener(group);
    }

    /**
     * Unlike the one-argument overload, this sets no listeners. It only passes the card at
     * position to the sub animator, which receives null when no card is registered there.
     */
    public void recoveryTouchAndClickListener(IGroup group, int position){
        Map<Integer, View> viewList = mAnimationViews.get(group);
        View draggedView = viewList.get(position);

        SubUiElementDragAnimator.INSTANCE.updateSubAnimationViews(group, position, draggedView);
    }

    private void setActionModeState(boolean isInActionMode) {
        mIsInActionMode = isInActionMode;
    }

    /**
     * Hides the card instantly. Fill-after keeps it at zero alpha while it still holds its grid
     * slot.
     */
    protected void startDragAnimation(View targetView) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(0);
        targetView.startAnimation(alphaAnimation);
    }

    /**
     * True when the card is the dragged card's direct neighbour and the pointer is on the half
     * facing it: position origin - 1 with localX >= 0, or origin + 1 with localX <= 0. A gap there
     * would sit next to the dragged card's own empty slot and change nothing. With origin -1, no
     * card was dragged from this grid and the result is false.
     */
    private boolean isNearButNoEffect(int position, int originPosition, float localX) {
        boolean isNearButNoEffect = false;
        if (originPosition != DROP_NO_EFFECT) {
            if (position == (originPosition - 1) && localX >= 0) {
                isNearButNoEffect = true;
            } else if (position == (originPosition + 1) && localX <= 0) {
                isNearButNoEffect = true;
            }
        }
        return isNearButNoEffect;
    }

    // Check whether the given item is the last one in the grid
    private boolean isLastItem(Map<Integer, View> list, int position) {
        // True unless some key is larger than position; an empty map also gives true.
        boolean isLastItem = true;
        for (Integer key : list.keySet()) {
            if (position < key) {
                isLastItem = false;
                break;
            }
        }
        return isLastItem;
    }

    // Get the last item in the grid
    private View getLastItem(Map<Integer, View> list) {
        // Returns the view at the largest key, or null for an empty map.
        View view = null;
        if (list.size() == 0) {
            return view;
        }
        int lastPosition = Integer.MIN_VALUE;
        for (Integer key : list.keySet()) {
            if (key > lastPosition) {
                lastPosition = key;
            }
        }
        view = list.get(lastPosition);
        return view;
    }

    /**
     * Decides one card's state for the pointer's current offset from its centre. Over the centre
     * of a mergeable card it scales the card. Otherwise, when no card is scaled, it shifts the
     * card away from the pointer's side, pushes one neighbour the opposite way to open a gap
     * between them, and puts the other neighbour back.
     */
    private void dragAnimation(Map<Integer, View> list, View targetView, int position,
            int draggedPosition, int localDragX, int localDragY, ManagedViewCacheAdapter adapter,
            String draggedElementType, List<String> draggedItemUids) {
        // Use quadrant to detect whether the dragged item intends to be scaled
        if (getQuadrantByDragPoint(localDragX, localDragY, adapter, position, draggedElementType,
                draggedItemUids) == CENTER) {
            // Scaling starts once, on entry; the tag stops it from replaying on later moves.
            if ((Integer) targetView.getTag(TAG_IS_ANIMATED_KEY) != TAG_SCALED) {
                animationDragToCenter(targetView);
                targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_SCALED);
            }
        } else {
            if ((Integer) targetView.getTag(TAG_IS_ANIMATED_KEY) == TAG_SCALED) {
                animationDragAwayCenter(targetView);
                targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
            }
        }

        // While any card is scaled, other cards drop their shifts, and only the scaled card passes
        // the pointer to the sub animator, which arranges its sub cards.
        int scaledViewPosition = getScaledViewPosition(list);
        if (scaledViewPosition != -1) {
            int currentAnimationTag = (Integer) targetView.getTag(TAG_IS_ANIMATED_KEY);
            if (currentAnimationTag != TAG_NOT_ANIMATED && currentAnimationTag != TAG_SCALED) {
                // Restore the change when it goes from near to center
                restore(targetView);
            }

            if (currentAnimationTag == TAG_SCALED) {
                SubUiElementDragAnimator.INSTANCE.subViewDragAnimation(mPager.getCurrentItem(),
                        position, draggedPosition, localDragX, localDragY);
            }

        } else {

            // With no merge target, this card's sub cards are put back.
            SubUiElementDragAnimator.INSTANCE.restoreAllOnMultiUi(mPager.getCurrentItem(),
                    position);

            // Whether the position is near but no effect
            boolean isNearButNoEffect = isNearButNoEffect(position, draggedPosition, localDragX);
            if (mIsSubItemDragged) {
                isNearButNoEffect = false;
            }

            // adaptPositionInLine is the column of the neighbour pushed the other way, and
            // surplusPositionInLine is the column of the neighbour put back; -1 means none.
            int positionInLine = position % mColumnNumber;
            int surplusPositionInLine = -1;
            int adaptPositionInLine = -1;

            // Only even columns, the last column and the last item drive the shifting; their neighbours are adapted from here.
            if (positionInLine % 2 != 0 && positionInLine != mColumnNumber - 1
                    && !isLastItem(list, position)) {
                return;
            }
            // Check its relative position according to the dragged item
            int currentAnimationTag = (Integer) targetView.getTag(TAG_IS_ANIMATED_KEY);
            // A pointer on the right half (quadrants first and second) shifts the card left, and a
            // pointer on the left half (third and fourth) shifts it right. An existing shift is
            // either kept or switched with moveTowardsQuadrant.
            switch (currentAnimationTag) {
            case TAG_NOT_ANIMATED:
                if (!isNearButNoEffect) {
                    int quadrant = getQuadrantByDragPoint(localDragX, localDragY, adapter, position,
                            draggedElementType, draggedItemUids);
                    switch (quadrant) {
                    // Example: in column 0 with the pointer right of centre, the card shifts left,
                    // its right neighbour in column 1 is pushed right, and column -1 is ignored.
                    case QUADRANT_FIRST:
                        animationDragNear(targetView, TAG_BOTTOM_LEFT);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                        break;
                    case QUADRANT_SECOND:
                        animationDragNear(targetView, TAG_TOP_LEFT);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                        break;
                    case QUADRANT_THIRD:
                        animationDragNear(targetView, TAG_TOP_RIGHT);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                        break;
                    case QUADRANT_FOURTH:
                        animationDragNear(targetView, TAG_BOTTOM_RIGHT);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                        break;
                    default:
                        break;

                    }
                }
                break;
            case TAG_TOP_LEFT:
                switch (getQuadrantByDragPoint(localDragX, localDragY, adapter, position,
                        draggedElementType, draggedItemUids)) {
                // The pointer has left this card, so it returns to rest. Because its tag is then
                // NOT_ANIMATED, the adapt step below also puts that neighbour back.
                case OUT_OF_BORDER:
                    restore(targetView);
                    adaptPositionInLine = positionInLine + 1;
                    surplusPositionInLine = positionInLine - 1;
                    break;
                case QUADRANT_FIRST:
                    // Near-but-no-effect cancels the shift instead of switching sides.
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_TOP_LEFT, QUADRANT_THIRD);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_THIRD:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_TOP_LEFT, QUADRANT_FIRST);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_FOURTH:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_TOP_LEFT, QUADRANT_SECOND);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                default:
                    break;
                }
                break;
            case TAG_TOP_RIGHT:
                switch (getQuadrantByDragPoint(localDragX, localDragY, adapter, position,
                        draggedElementType, draggedItemUids)) {
                case OUT_OF_BORDER:
                    restore(targetView);
                    adaptPositionInLine = positionInLine - 1;
                    surplusPositionInLine = positionInLine + 1;
                    break;
                case QUADRANT_FIRST:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_TOP_RIGHT, QUADRANT_THIRD);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_SECOND:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_TOP_RIGHT, QUADRANT_FOURTH);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_FOURTH:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_TOP_RIGHT, QUADRANT_SECOND);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                default:
                    break;
                }
                break;
            case TAG_BOTTOM_LEFT:
                switch (getQuadrantByDragPoint(localDragX, localDragY, adapter, position,
                        draggedElementType, draggedItemUids)) {
                case OUT_OF_BORDER:
                    restore(targetView);
                    adaptPositionInLine = positionInLine + 1;
                    surplusPositionInLine = positionInLine - 1;
                    break;
                case QUADRANT_SECOND:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_BOTTOM_LEFT, QUADRANT_FOURTH);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_THIRD:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_BOTTOM_LEFT, QUADRANT_FIRST);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_FOURTH:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_BOTTOM_LEFT, QUADRANT_SECOND);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                default:
                    break;
                }
                break;
            case TAG_BOTTOM_RIGHT:
                switch (getQuadrantByDragPoint(localDragX, localDragY, adapter, position,
                        draggedElementType, draggedItemUids)) {
                case OUT_OF_BORDER:
                    restore(targetView);
                    adaptPositionInLine = positionInLine - 1;
                    surplusPositionInLine = positionInLine + 1;
                    break;
                case QUADRANT_FIRST:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_BOTTOM_RIGHT, QUADRANT_THIRD);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_SECOND:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_BOTTOM_RIGHT, QUADRANT_FOURTH);
                        adaptPositionInLine = positionInLine + 1;
                        surplusPositionInLine = positionInLine - 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                case QUADRANT_THIRD:
                    if (!isNearButNoEffect) {
                        moveTowardsQuadrant(targetView, TAG_BOTTOM_RIGHT, QUADRANT_FIRST);
                        adaptPositionInLine = positionInLine - 1;
                        surplusPositionInLine = positionInLine + 1;
                    } else {
                        restore(targetView);
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }

            // Turns a neighbour column into an absolute position: for position 6 in column 0 with
            // adapt column 1, that is 6 + 1 = 7. Only columns 0 to mColumnNumber - 2 are adapted.
            int adaptPosition = position + (adaptPositionInLine - positionInLine);
            if (adaptPositionInLine >= 0 && adaptPositionInLine < mColumnNumber - 1) {
                currentAnimationTag = (Integer) targetView.getTag(TAG_IS_ANIMATED_KEY);
                View adaptView = list.get(adaptPosition);
                if (adaptView != null) {
                    // A left-shifted card pushes its right neighbour right, a right-shifted card
                    // pushes its left neighbour left, and a card at rest lets its neighbour rest
                    // too.
                    if (currentAnimationTag == TAG_TOP_LEFT
                            || currentAnimationTag == TAG_BOTTOM_LEFT) {
                        switch ((Integer) adaptView.getTag(TAG_IS_ANIMATED_KEY)) {
                        case TAG_NOT_ANIMATED:
                            animationDragNear(adaptView, TAG_TOP_RIGHT);
                            break;
                        case TAG_TOP_LEFT:
                            moveTowardsQuadrant(adaptView, TAG_TOP_LEFT, QUADRANT_FIRST);
                            break;
                        case TAG_BOTTOM_LEFT:
                            moveTowardsQuadrant(adaptView, TAG_BOTTOM_LEFT, QUADRANT_FIRST);
                            break;
                        default:
                            break;
                        }
                    } else if (currentAnimationTag == TAG_TOP_RIGHT
                            || currentAnimationTag == TAG_BOTTOM_RIGHT) {
                        switch ((Integer) adaptView.getTag(TAG_IS_ANIMATED_KEY)) {
                        case TAG_NOT_ANIMATED:
                            animationDragNear(adaptView, TAG_TOP_LEFT);
                            break;
                        case TAG_TOP_RIGHT:
                            moveTowardsQuadrant(adaptView, TAG_TOP_RIGHT, QUADRANT_FOURTH);
                            break;
                        case TAG_BOTTOM_RIGHT:
                            moveTowardsQuadrant(adaptView, TAG_BOTTOM_RIGHT, QUADRANT_FOURTH);
                            break;
                        default:
                            break;
                        }
                    } else {
                        restore(adaptView);
                    }
                }
            }

            // The neighbour on the side opposite the adapt one is put back to rest, within the
            // same column range.
            int newPosition = position + (surplusPositionInLine - positionInLine);
            if (surplusPositionInLine >= 0 && surplusPositionInLine < mColumnNumber - 1) {
                View surplusedView = list.get(newPosition);
                if (surplusedView != null) {
                    restore(surplusedView);
                }
            }
        }
    }

    /**
     * Returns the first key whose view is tagged as dragged, or -1; null views count as not
     * dragged.
     */
    private int getDraggedPosition(Map<Integer, View> list) {
        int draggedPosition = -1;
        for (Entry<Integer, View> viewEntry : list.entrySet()) {
            boolean isDraggedViewOfList = false;

            View v = viewEntry.getValue();
            if (v != null) {
                isDraggedViewOfList = (Boolean) v.getTag(TAG_IS_DRAGGED_KEY);
            }

            if (isDraggedViewOfList) {
                draggedPosition = viewEntry.getKey();
                break;
            }
        }
        return draggedPosition;
    }

    /**
     * Turns the shift tags into a drop index. A left-shifted card L next to a right-shifted card L
     * + 1 marks a gap between them; a pair that is not adjacent is dropped, and later entries can
     * form a new pair. When only one side is found, the index is adjusted for the dragged card's
     * own slot, since removing it moves later cards up by one.
     */
    private int getDropPosition(Map<Integer, View> list, int size, int origin, int dropX, int dropY) {
        int leftPosition = -1;
        int rightPosition = -1;

        for (Entry<Integer, View> viewEntry : list.entrySet()) {
            View v = viewEntry.getValue();
            int currentAnimationTag = (Integer) v.getTag(TAG_IS_ANIMATED_KEY);
            if (currentAnimationTag == TAG_TOP_LEFT || currentAnimationTag == TAG_BOTTOM_LEFT) {
                leftPosition = viewEntry.getKey();
            } else if (currentAnimationTag == TAG_TOP_RIGHT
                    || currentAnimationTag == TAG_BOTTOM_RIGHT) {
                rightPosition = viewEntry.getKey();
            }

            if (leftPosition != -1 && rightPosition != -1) {
                if (leftPosition + 1 != rightPosition) {
                    leftPosition = -1;
                    rightPosition = -1;
                }
            }
        }

        // Only an item shifted rightward
        if (leftPosition == -1 && rightPosition != -1) {
            if (origin == FROM_OTHER_GROUP || mIsSubItemDragged) {
                return rightPosition;
            }
            if (rightPosition == origin + 1) {
                // Equivalent to no effect
                return DROP_NO_EFFECT;
            }
            if (origin < rightPosition) {
                return rightPosition - 1;
            }
            if (origin > rightPosition) {
                return rightPosition;
            }
        }

        // Only an item shifted leftward
        if (leftPosition != -1 && rightPosition == -1) {
            if (origin == FROM_OTHER_GROUP || mIsSubItemDragged) {
                return leftPosition + 1;
            }
            if (leftPosition == origin - 1) {
                // Equivalent to no effect
                return DROP_NO_EFFECT;
            }
            if (origin < leftPosition) {
                return leftPosition;
            }
            if (origin > leftPosition) {
                return leftPosition + 1;
            }
        }

        // Result for the remaining cases: an index or one of the DROP_ values.
        int isDropAtVeryLast = DROP_NO_EFFECT;

        if (leftPosition != -1 && rightPosition != -1) {
            // Arriving cards go into the gap at L + 1 and sub cards at R, which is the same slot
            // because R = L + 1.
            if (origin == FROM_OTHER_GROUP || mIsSubItemDragged) {
                // Represent the position between the two positions
                if (origin == FROM_OTHER_GROUP) {
                    isDropAtVeryLast = leftPosition+1;
                }
                else if (mIsSubItemDragged) {
                    isDropAtVeryLast = rightPosition;
                }
            } else {
                // For a card moved within the grid, the drop x picks the side, normally by
                // comparing it against the midpoint of the gap. If the card came from before L,
                // R's centre is used instead; if it came from after R, L's centre is used. With L
                // ending at 300 and R starting at 320, x = 315 picks R.
                View leftView = list.get(leftPosition);
                View rightView = list.get(rightPosition);
                int middleValue = (leftView.getRight() + rightView.getLeft()) / 2;
                if (origin < leftPosition) {
                    // Only consider the right surplused item as the left one leftward moving
                    middleValue = (rightView.getLeft() + rightView.getRight()) / 2;
                } else if (origin > rightPosition) {
                    // Only consider the left surplused item as the right one rightward moving
                    middleValue = (leftView.getLeft() + leftView.getRight()) / 2;
                }
                if (dropX >= middleValue) {
                    isDropAtVeryLast = rightPosition;
                } else {
                    isDropAtVeryLast = leftPosition;
                }
            }
        } else {
            // With no gap, arriving cards and sub cards go to the end. A moved card goes to the
            // end only if dropped below the top and to the right of the last card; otherwise
            // nothing changes.
            if (origin == FROM_OTHER_GROUP) {
                isDropAtVeryLast = DROP_AT_END;
            }  else if (mIsSubItemDragged) {
                isDropAtVeryLast = DROP_AT_END;
            } else {
                // There are no surplused items, check if the latest item is out of the range
                View lastItem = getLastItem(list);
                if (lastItem == null) {
                    isDropAtVeryLast = DROP_NO_EFFECT;
                } else {
                    if ((dropY > lastItem.getTop()) && dropX > lastItem.getRight()) {
                        isDropAtVeryLast = DROP_AT_END;
                    } else {
                        isDropAtVeryLast = DROP_NO_EFFECT;
                    }
                }
            }
        }
        return isDropAtVeryLast;
    }

    /**
     * Slides a card one slot left over MOVE_DURATION, starting from its current shift (0, -50 or
     * +50). With row wrapping, a card in column 0 instead moves to the last column of the row
     * above: with 3 columns, width 100 and spacing 10, dx = 2 * 100 + 2 * 10 = 220 and dy = -110.
     * The fill-after result holds until animations are cleared.
     */
    private void moveToLeft(Context context, View v, int position, boolean isChangeLine) {
        Animation animation = null;
        int currentAnimationTag = (Integer) v.getTag(TAG_IS_ANIMATED_KEY);

        int scalingSpace = context.getResources().getDimensionPixelSize(R.dimen.ui_element_spacing);
        int moveItemUint = (mColumnNumber - 1);
        switch (currentAnimationTag) {
        case TAG_NOT_ANIMATED:
        // A scaled card moves like a resting one, from offset 0, and the new animation replaces
        // its scale.
        case TAG_SCALED:
            if (isChangeLine && (position % mColumnNumber==0)) {
                float toXDelta = mItemWidth * moveItemUint + scalingSpace * moveItemUint;
                float toYDelta = -mItemHeight - scalingSpace;
                animation = new TranslateAnimation(0, toXDelta, 0, toYDelta);
            }else{
                float toXDelta = -mItemWidth - scalingSpace;
                animation = new TranslateAnimation(0, toXDelta, 0, 0);
            }
            break;
        case TAG_TOP_LEFT:
        case TAG_BOTTOM_LEFT:
            if (isChangeLine && (position % mColumnNumber==0)) {
                float toXDelta = mItemWidth * moveItemUint + scalingSpace * moveItemUint;
                float toYDelta = -mItemHeight - scalingSpace;
                animation = new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, toXDelta, 0,
                        toYDelta);
            }else{
                float toXDelta = -mItemWidth - scalingSpace;
                animation =
                        new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, toXDelta, 0, 0);
            }
            break;
        case TAG_TOP_RIGHT:
        case TAG_BOTTOM_RIGHT:
            if (isChangeLine && (position % mColumnNumber==0)) {
                float toXDelta = mItemWidth * moveItemUint + scalingSpace * moveItemUint;
                float toYDelta = -mItemHeight - scalingSpace;
                animation = new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, toXDelta, 0,
                        toYDelta);
            }else{
                float toXDelta = -mItemWidth - scalingSpace;
                animation =
                        new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, toXDelta, 0, 0);
            }
            break;
        default:
            break;
        }
        v.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
        if (animation != null) {
            animation.setDuration(MOVE_DURATION);
            animation.setFillAfter(true);
            v.startAnimation(animation);
        }
    }

    /**
     * Mirror of moveToLeft: the card moves one slot right, or with wrapping the last column moves
     * to column 0 of the next row, with dx = -(cols - 1) * (width + spacing) and dy = height +
     * spacing. Only the resting and shifted states start an animation, but the tag is reset in
     * every case.
     */
    private void moveToRight(Context context, View v, int position,boolean isChangeLine) {
        Animation animation = null;
        int currentAnimationTag = (Integer) v.getTag(TAG_IS_ANIMATED_KEY);

        int scalingSpace = context.getResources().getDimensionPixelSize(R.dimen.ui_element_spacing);
        int moveItemUint = (mColumnNumber - 1) ;
        switch (currentAnimationTag) {
        case TAG_NOT_ANIMATED:
            if(isChangeLine && (position % mColumnNumber == moveItemUint)){
                float toXDelta = -mItemWidth * moveItemUint - scalingSpace * moveItemUint;
                float toYDelta = mItemHeight + scalingSpace;
                animation = new TranslateAnimation(0, toXDelta, 0, toYDelta);
            }else{
                float toXDelta = mItemWidth + scalingSpace;
                animation = new TranslateAnimation(0, toXDelta, 0, 0);
            }
            break;
        case TAG_TOP_LEFT:
        case TAG_BOTTOM_LEFT:
            if(isChangeLine && (position % mColumnNumber == moveItemUint)){
                float toXDelta = -mItemWidth * moveItemUint - scalingSpace * moveItemUint;
                float toYDelta = mItemHeight + scalingSpace;
                animation = new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, toXDelta, 0, toYDelta);
            }else {
                float toXDelta = mItemWidth + scalingSpace;
                animation = new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, toXDelta, 0, 0);
            }
            break;
        case TAG_TOP_RIGHT:
        case TAG_BOTTOM_RIGHT:
            if(isChangeLine && (position % mColumnNumber == moveItemUint)){
                float toXDelta = -mItemWidth * moveItemUint - scalingSpace * moveItemUint;
                float toYDelta = mItemHeight + scalingSpace;
                animation = new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, toXDelta, 0, toYDelta);
            }else {
                float toXDelta = mItemWidth + scalingSpace;
                animation = new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, toXDelta, 0, 0);
            }
            break;
        default:
            break;
        }
        v.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
        if (animation != null) {
            animation.setDuration(MOVE_DURATION);
            animation.setFillAfter(true);
            v.startAnimation(animation);
        }
    }

    /**
     * Plays moveToRight's move backwards, from one slot right (or from the wrapped spot for the
     * last column) back to the card's own slot. The last column always takes the wrapped path
     * here.
     */
    private void reverseRightTranslation(Context context, View v, int position) {
        int scalingSpace = context.getResources().getDimensionPixelSize(R.dimen.ui_element_spacing);
        int moveItemUint = (mColumnNumber - 1);

        Animation animation = null;
        if(position%mColumnNumber == (mColumnNumber-1)){
            float formXDelta = - mItemWidth * moveItemUint - scalingSpace * moveItemUint;
            float formYDelta = mItemHeight  + scalingSpace;
            animation = new TranslateAnimation(formXDelta, 0, formYDelta, 0);
        }else{
            float formXDelta = mItemWidth + scalingSpace;
            animation = new TranslateAnimation(formXDelta, 0, 0, 0);
        }
        if(animation != null){
            animation.setDuration(MOVE_DURATION);
            animation.setFillAfter(true);
            v.startAnimation(animation);
        }
    }

    /**
     * Flies a card from the drop point to its new slot while fading it from 0.75 to 1. startX =
     * dropX - right + width / 2 is the drop point's offset from the card centre. The end point is
     * the row and column difference in slots: with 3 columns, moving from 1 to 5 gives one row and
     * one column, so (width + spacing, height + spacing).
     */
    private void dropAnimation(Context context, View targetView, float dropX, float dropY,
            int previousPosition, int currentPosition) {
        int scalingSpace = context.getResources().getDimensionPixelSize(R.dimen.ui_element_spacing);
        int startX = (int) (dropX - targetView.getRight() + mItemWidth / 2);
        int startY = (int) (dropY - targetView.getBottom() + mItemHeight / 2);
        int rowDistance =
                (currentPosition - (currentPosition % mColumnNumber) - ((previousPosition - (previousPosition % mColumnNumber)))) / mColumnNumber;
        int columnDistance = (currentPosition % mColumnNumber - (previousPosition % mColumnNumber));
        int endX = mItemWidth * columnDistance + scalingSpace * (columnDistance);
        int endY = mItemHeight * rowDistance + scalingSpace * (rowDistance);

        TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, startY, endY);
        translateAnimation.setDuration(MOVE_DURATION);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.75f, 1.0f);
        alphaAnimation.setDuration(MOVE_DURATION);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillAfter(true);
        targetView.startAnimation(animationSet);
    }

    /**
     * Plays the animation for a merge drop. If the merge is refused, the dragged card or sub card
     * flies back to its slot. If it is accepted, the cards after the dragged card in this grid
     * slide left to close its slot, because the card goes into the target.
     */
    private void mergeAnimation(ManagedViewCacheAdapter adapter,
            Map<Integer, View> list, int mergePosition, Intent intent,
            float dropX, float dropY) {

        // The 'element_type' and 'element_uids' extras describe the dragged card, and the target
        // at mergePosition must be a UiElement for the cast.
        String draggedElementType =
                ((UiElementType) intent.getSerializableExtra("element_type")).type();
        final List<ManagedViewFactory> elementList = adapter.getData();
        UiElement uiElement = (UiElement) elementList.get(mergePosition);
        String droppedElementType = uiElement.getType().type();
        final List<String> draggedItemUids =
                intent.getStringArrayListExtra("element_uids");

        int draggedPosition = getDraggedPosition(list);

        if (!isAbleToMerge(draggedElementType, droppedElementType, uiElement, mergePosition,
                draggedItemUids)) {
            if (draggedPosition != -1) {

                if (mIsSubItemDragged) {
                    View view = list.get(draggedPosition);
                    int dragX = (int) (dropX - view.getLeft());
                    int dragY = (int) (dropY - view.getTop());
                    SubUiElementDragAnimator.INSTANCE.dropReturnAnimation(mPager.getCurrentItem(),
                            draggedPosition, dragX, dragY);
                } else {
                    View draggedView = list.get(draggedPosition);
                    dropAnimation(draggedView.getContext(), draggedView, dropX, dropY,
                            draggedPosition, draggedPosition);
                }

            }
        } else {

            if (getDraggedPosition(list) != -1 && !mIsSubItemDragged) {
                for (Entry<Integer, View> entry : list.entrySet()) {
                    if (entry.getKey() > mDraggedItemPosition) {
                        View view = entry.getValue();
                        moveToLeft(view.getContext(), view, entry.getKey(), true);
                    }
                }
            }

        }
    }

    /**
     * Commits a merge of an existing card or sub card into the card at mergePosition. It builds
     * the target's uid list, inserts the dragged uids at the sub animator's drop slot, and creates
     * a multi card of the target's kind. It then replaces the target and removes or shrinks the
     * source, either on another page or in this grid.
     */
    private void updateDataForMerging(final ManagedViewCacheAdapter adapter, final IGroup currentGroup,
            final int mergePosition, final Intent intent) {
        String draggedElementType =
                ((UiElementType) intent.getSerializableExtra("element_type")).type();
        final List<String> draggedElementUids =
                intent.getStringArrayListExtra("element_uids");
        final List<ManagedViewFactory> list = adapter.getData();
        UiElement uiElement = (UiElement) list.get(mergePosition);
        String droppedElementType = uiElement.getType().type();
        int draggedSubItemNumber = draggedElementUids.size();
        final boolean draggedSubView = (intent.getIntExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_NORMAL) == BaseItemUi.DRAGGED_ITEM_TYPE_SUB);
        // One less than the sub animator's drop position, used as a list index.
        final int dropPosition =
                SubUiElementDragAnimator.INSTANCE.getDropPosition() - 1;
        int draggedPosition = getDraggedPosition(mAnimationViews.get(currentGroup));
        // True when the dragged card, or the parent of the dragged sub card, is itself the target;
        // such a drop goes ahead even when isAbleToMerge refuses it.
        boolean draggedOnItsOwnParent = (mergePosition == draggedPosition);

        Handler mergeHandler = new Handler();

        if (isAbleToMerge(draggedElementType, droppedElementType, uiElement, mergePosition,
                draggedElementUids) || draggedOnItsOwnParent) {

            final IGroup group = currentGroup;
            final int draggedSubItemPosition =
                    intent.getIntExtra("subitem_position", 1);

            // A sub card dropped back where it came from leaves nothing to commit, so only
            // animations and listeners are restored after MOVE_DURATION.
            if (draggedPosition != -1 && draggedOnItsOwnParent && draggedSubView
                    && draggedSubItemPosition == SubUiElementDragAnimator.INSTANCE.getDropPosition()) {
                mergeHandler.postDelayed(new Runnable() {
                    public void run() {
                        clearAllAnimations();
                        recoveryTouchAndClickListener(group);
                    };
                }, MOVE_DURATION);
            } else {

                String newDraggedElementType =
                        UiElementType.getMultiUiElementType(uiElement.getType()).type();
                List<String> newElementUidsList = new ArrayList<String>();
                for (IPeripheral iPeripheral : uiElement.getInvolvedPeripherals()) {
                    newElementUidsList.add(iPeripheral.getUid());
                }

                // On its own parent, the uid moves from subitem_position - 1 to dropPosition, or
                // to the end if dropPosition is past it. With [a, b, c], subitem_position 1 and
                // drop position 3, a is removed to give [b, c]; index 2 is not below 2, so the
                // result is [b, c, a].
                if (draggedOnItsOwnParent) {
                    String deletedItem = newElementUidsList.get(draggedSubItemPosition - 1);
                    newElementUidsList.remove(draggedSubItemPosition - 1);
                    if (dropPosition < newElementUidsList.size())
                        newElementUidsList.add(dropPosition, deletedItem);
                    else
                        newElementUidsList.add(deletedItem);

                } else
                    if (SubUiElementDragAnimator.INSTANCE.getDropPosition() <= newElementUidsList.size()) {
                    newElementUidsList.addAll(dropPosition, draggedElementUids);
                } else {
                    newElementUidsList.addAll(draggedElementUids);
                }

                final UiElement newUiElement = UiElementFactory.create(newDraggedElementType, newElementUidsList, UiElement.randomId());

                // -1 means the dragged card is not in this grid, so the source is changed through
                // mDraggedGroup and mDraggedPagerAdapter.
                if (draggedPosition == -1) {

                    // Dragged from another group: replace the dropped element with a new one, clear the dragged element in its group
                    clearAnimationViews(group);
                    UiElementChangeOrderHelper.replaceUiBy(group, list, mergePosition, newUiElement);

                    if (draggedSubView) {

                        int deletePosition =
                                intent.getIntExtra("subitem_position", draggedSubItemNumber);
                        clearAnimationViews(mDraggedGroup);
                        UiElementChangeOrderHelper.removeSubUiAtPosition(mDraggedGroup,
                                mDraggedPagerAdapter.getData(), mDraggedItemPosition, deletePosition);
                    } else {
                        clearAnimationViews(mDraggedGroup);
                        UiElementChangeOrderHelper.deleteUiAtPosition(mDraggedGroup,
                                mDraggedPagerAdapter.getData(), mDraggedItemPosition);
                    }

                } else {
                    // Get elements involved in dragged item
                    long currentElementId = intent.getLongExtra("element_id", 0);
                    List<String> diffUids = new ArrayList<String>();

                    if (draggedSubView) {
                        if (draggedOnItsOwnParent) {
                            clearAnimationViews(group);
                            UiElementChangeOrderHelper.replaceUiBy(group, list, mergePosition, newUiElement);
                        } else {
                            // A sub card from another card in this grid: both cards are replaced
                            // in one call, the target by the merged card and the source by a card
                            // holding its remaining uids.
                            int[] replaceList = new int[2];
                            List<ManagedViewFactory> replaceWithList = Lists.newArrayListWithCapacity(2);
                            replaceList[0] = mergePosition;
                            replaceWithList.add(newUiElement);

                            Collection<UiElement> elements = mDraggedGroup.getDisplayList();

                            // The source card is found in the source group by the 'element_id'
                            // extra. If none matches, its remainder is empty.
                            UiElement draggedElement = null;
                            for (UiElement ui : elements) {
                                if (ui.getId() == currentElementId) {
                                    draggedElement = ui;
                                }
                            }
                            if (draggedElement != null) {
                                Collection<IPeripheral> peris = draggedElement.getInvolvedPeripherals();
                                List<IPeripheral> periList = Lists.newArrayList();
                                periList.addAll(peris);
                                for (IPeripheral iPeripheral : periList) {
                                    diffUids.add(iPeripheral.getUid());
                                }
                            }
                            // subitem_position counts from 1, so 0 removes nothing.
                            int position = intent.getIntExtra("subitem_position", 0);
                            if (position != 0 && diffUids.size() >= position) {
                                diffUids.remove(position - 1);
                            }
                            // A single remaining uid makes a single card of the target's base
                            // kind; more uids keep the multi kind.
                            String newUiType = "";
                            if (diffUids.size() == 1) {
                                newUiType = UiElementType.getSingleUiElementType(uiElement.getType()).type();
                            } else {
                                newUiType = newDraggedElementType;
                            }

                            UiElement diffUiElement = UiElementFactory.create(newUiType, diffUids, UiElement.randomId());
                            replaceList[1] = mDraggedItemPosition;
                            replaceWithList.add(diffUiElement);
                            clearAnimationViews(group);
                            UiElementChangeOrderHelper.replaceUiBy(group, list, replaceList, replaceWithList);
                        }
                    } else {
                        // A whole card merged within the grid is combined after MOVE_DURATION,
                        // once moveToLeft has closed its slot.
                        mergeHandler.postDelayed(new Runnable() {
                            public void run() {
                                clearAnimationViews(group);
                                UiElementChangeOrderHelper.combineTwoUi(group, list,
                                        mDraggedItemPosition, mergePosition, dropPosition);
                            };
                        }, MOVE_DURATION);

                    }
                }
            }

        } else {
            final IGroup group = currentGroup;
            // A refused merge only clears animations and restores listeners after MOVE_DURATION.
            mergeHandler.postDelayed(new Runnable() {
                public void run() {
                    clearAllAnimations();
                    recoveryTouchAndClickListener(group);
                };
            }, MOVE_DURATION);
        }
    }

    /**
     * Commits a creation-bar drop onto a mergeable card. The new uids are inserted at the sub
     * animator's drop slot into the target's uid list, and the target is replaced at once by a
     * multi card. A refused merge only clears animations and restores listeners after
     * MOVE_DURATION.
     */
    private void createElementForMerging(final ManagedViewCacheAdapter adapter, final IGroup currentGroup,
            int mergePosition, final Intent intent) {
        String draggedElementType =
                ((UiElementType) intent.getSerializableExtra("element_type")).type();
        final List<String> draggedElementUids =
                intent.getStringArrayListExtra("element_uids");
        final List<ManagedViewFactory> list = adapter.getData();
        UiElement uiElement = (UiElement) list.get(mergePosition);
        String droppedElementType = uiElement.getType().type();

        final int dropPosition =
                SubUiElementDragAnimator.INSTANCE.getDropPosition() - 1;

        Handler mergeHandler = new Handler();

        if (isAbleToMerge(draggedElementType, droppedElementType, uiElement, mergePosition,
                draggedElementUids) ){

            final IGroup group = currentGroup;
            String newDraggedElementType =
                        UiElementType.getMultiUiElementType(uiElement.getType()).type();
                List<String> newElementUidsList = new ArrayList<String>();
                for (IPeripheral iPeripheral : uiElement.getInvolvedPeripherals()) {
                    newElementUidsList.add(iPeripheral.getUid());
                }


                if (SubUiElementDragAnimator.INSTANCE.getDropPosition() <= newElementUidsList.size()) {
                    newElementUidsList.addAll(dropPosition, draggedElementUids);
                } else {
                    newElementUidsList.addAll(draggedElementUids);
                }

                final UiElement newUiElement = UiElementFactory.create(newDraggedElementType, newElementUidsList, UiElement.randomId());

                // Replace the dropped element with the merged one
                clearAnimationViews(group);
                UiElementChangeOrderHelper.replaceUiBy(group, list, mergePosition, newUiElement);


        } else {
            final IGroup group = currentGroup;
            mergeHandler.postDelayed(new Runnable() {
                public void run() {
                    clearAllAnimations();
                    recoveryTouchAndClickListener(group);
                };
            }, MOVE_DURATION);
        }
    }

    // Whether the dragged ui element and the dropped ui element are able to be merged
    private boolean isAbleToMerge(String draggedElementType, String droppedElementType, UiElement uiElement, int mergePosition, List<String> draggedItemUids) {
        // The rules apply in order. The combined peripheral count may not exceed
        // MULTI_UI_MAX_CHILD. Unless the target is the dragged card's own position, no dragged uid
        // may already be in the target. Both types must be multi or combinable singles. After each
        // multi type is mapped to its single kind, the two must match, so a switch joins a multi
        // switch but not a door.
        boolean isAbleToMerge = false;
        // Prevent adding more than 4 peripherals to UI
        Collection<IPeripheral> droppedUiElements = uiElement.getInvolvedPeripherals();
        if (droppedUiElements.size() + draggedItemUids.size() > MULTI_UI_MAX_CHILD) {
            isAbleToMerge = false;
        } else {
            // The duplicate check is skipped when the target is the dragged card's own slot, where
            // the uids are the same by nature.
            if (mDraggedItemPosition != mergePosition) {
                // Prevent adding the same peripheral in the UI
                List<String> currentDroppedUids = Lists.newArrayList();
                for (IPeripheral eachUiElement : droppedUiElements) {
                    currentDroppedUids.add(eachUiElement.getUid());
                }
                for (String uid : draggedItemUids) {
                    for (String currentUid : currentDroppedUids) {
                        if (uid.equals(currentUid)) {
                            return false;
                        }
                    }
                }
            }
            if ((!UiElementType.isMultiUiElement(draggedElementType) && !UiElementType.isCombinableSingleUiElement(draggedElementType))
                    || (!UiElementType.isMultiUiElement(droppedElementType) && !UiElementType.isCombinableSingleUiElement(droppedElementType))) {
                isAbleToMerge = false;
            } else {
                String draggedSingleElementType = draggedElementType;
                String droppedSingleEelementType = droppedElementType;

                if(draggedElementType.equals(UiElementType.MULTI_DOOR.type())){
                    draggedSingleElementType = UiElementType.DOOR.type();
                }else if(draggedElementType.equals(UiElementType.MULTI_PRESENCE.type())){
                    draggedSingleElementType = UiElementType.PRESENCE.type();
                }else if(draggedElementType.equals(UiElementType.MULTI_SWITCH.type())){
                    draggedSingleElementType = UiElementType.SWITCH.type();
                }else if(draggedElementType.equals(UiElementType.MULTI_WEATHER.type())){
                    draggedSingleElementType = UiElementType.WEATHER.type();
                }

                if(droppedElementType.equals(UiElementType.MULTI_DOOR.type())){
                    droppedSingleEelementType = UiElementType.DOOR.type();
                }else if(droppedElementType.equals(UiElementType.MULTI_PRESENCE.type())){
                    droppedSingleEelementType = UiElementType.PRESENCE.type();
                }else if(droppedElementType.equals(UiElementType.MULTI_SWITCH.type())){
                    droppedSingleEelementType = UiElementType.SWITCH.type();
                }else if(droppedElementType.equals(UiElementType.MULTI_WEATHER.type())){
                    droppedSingleEelementType = UiElementType.WEATHER.type();
                }

                if (draggedSingleElementType.equals(droppedSingleEelementType)) {
                    isAbleToMerge = true;
                } else {
                    isAbleToMerge = false;
                }
            }

        }

        return isAbleToMerge;
    }

    /**
     * Visible count is all display entries minus the invisible ones; drop indexes refer to this
     * count.
     */
    private int getVisibleUiElementCountInGroup(IGroup group) {
        return group.getDisplayList().size() - group.getInvisibleUiElementCount();
    }

    /**
     * Plays the reverse of whatever shift or scale the tag records and sets the tag to rest; a
     * resting card is left alone.
     */
    private void restore(View v) {
        int currentAnimationTage = (Integer) v.getTag(TAG_IS_ANIMATED_KEY);
        switch (currentAnimationTage) {
        case TAG_TOP_LEFT:
            animationDragFar(v, TAG_TOP_LEFT);
            break;
        case TAG_TOP_RIGHT:
            animationDragFar(v, TAG_TOP_RIGHT);
            break;
        case TAG_BOTTOM_LEFT:
            animationDragFar(v, TAG_BOTTOM_LEFT);
            break;
        case TAG_BOTTOM_RIGHT:
            animationDragFar(v, TAG_BOTTOM_RIGHT);
            break;
        case TAG_SCALED:
            animationDragAwayCenter(v);
            break;
        default:
            break;
        }
        v.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
    }

    /**
     * Turns a sub card dropped between cards of the same grid into a card of its own. A fresh copy
     * of the adapter data is edited and the whole list is sent. Replacing the parent at
     * draggedPosition before inserting at dropPosition keeps draggedPosition valid; with both at
     * 1, the new card lands at 1 and the remainder moves to 2.
     */
    private void subViewDropInSameGroup(final ManagedViewCacheAdapter adapter, final Intent intent,
            IGroup currentGroup, int draggedPosition, int droppedPosition) {

        int dropPosition = droppedPosition;

        if (dropPosition != DROP_NO_EFFECT) {

            UiElementType draggedElementType =
                    (UiElementType) intent.getSerializableExtra("element_type");
            List<String> draggedElementUids =
                    intent.getStringArrayListExtra("element_uids");
            final List<ManagedViewFactory> managedViewList = Lists.newArrayList();
            managedViewList.addAll(adapter.getData());

            long currentElementId = intent.getLongExtra("element_id", 0);
            List<String> diffUids = new ArrayList<String>();
            Collection<UiElement> elements = currentGroup.getDisplayList();
            UiElement draggedElement = null;
            for (UiElement ui : elements) {
                if (ui.getId() == currentElementId) {
                    draggedElement = ui;
                    break;
                }
            }

            // subitem_position counts from 1; every uid except that one stays in the parent.
            int position = intent.getIntExtra("subitem_position", 0);
            if (draggedElement != null) {
                Collection<IPeripheral> peris = draggedElement.getInvolvedPeripherals();
                List<IPeripheral> periList = Lists.newArrayList();
                periList.addAll(peris);
                for (int i =0; i<periList.size();i++) {
                    if(i != position-1){
                        diffUids.add(periList.get(i).getUid());
                    }
                }
            }

            String newUiType = "";
            // More than one remaining uid keeps the multi kind of the dragged type; a single one
            // falls back to the dragged type itself.
            if (diffUids.size() > 1) {
                newUiType = UiElementType.getMultiUiElementType(draggedElementType).type();
            } else {
                newUiType = draggedElementType.type();
            }
            UiElement diffUiElement = UiElementFactory.create(newUiType, diffUids, UiElement.randomId());
            if (diffUiElement != null) {
                managedViewList.set(draggedPosition, diffUiElement);
            }
            diffUiElement = UiElementFactory.create(draggedElementType.type(), draggedElementUids, UiElement.randomId());
            if (diffUiElement != null) {
                managedViewList.add(dropPosition, diffUiElement);
            }
            clearAnimationViews(currentGroup);
            UiElementChangeOrderHelper.send(currentGroup, managedViewList);
        } else {
            recoveryTouchAndClickListener(currentGroup);
            reset();
        }
    }

    /**
     * Reorders cards within the grid. With zero distance it only restores the listeners and the
     * pager speed.
     */
    private void dropInSameGroup(final ManagedViewCacheAdapter adapter, final IGroup currentGroup,
            final int draggedPosition, int dropPosition, int dropDistance) {
        if (dropDistance == 0) {
            recoveryTouchAndClickListener(currentGroup);
            reset();
        } else {
            final List<ManagedViewFactory> list = adapter.getData();
            clearAnimationViews(mDraggedGroup);
            UiElementChangeOrderHelper.changeUiPosition(mDraggedGroup, list, draggedPosition, dropPosition);
        }
    }

    /**
     * Moves a card or sub card between pages. It inserts a new card, built from the intent extras,
     * at mDroppedPosition in this group, then removes either the whole source card or the sub card
     * at 'subitem_position' (default: the uid count) from the source group. A drop on its own
     * group only resets the pager speed.
     */
    private void dropFromOtherGroup(final ManagedViewCacheAdapter adapter, final IGroup currentGroup,
            final Intent intent) {

        if (currentGroup.getInternalName().equals(mDraggedGroup.getInternalName())) {
            reset();
        } else {
            String draggedElementType =
                    ((UiElementType) intent.getSerializableExtra("element_type")).type();
            List<String> draggedElementUids =
                    intent.getStringArrayListExtra("element_uids");
            UiElement uiElement = UiElementFactory.create(draggedElementType, draggedElementUids,
                    UiElement.randomId());
            if (uiElement != null) {
                clearAnimationViews(currentGroup);
                UiElementChangeOrderHelper.insertUiAtPosition(currentGroup, adapter.getData(), mDroppedPosition, uiElement);
            }

            int deletePosition =
                    intent.getIntExtra("subitem_position", draggedElementUids.size());
            boolean draggedSubView = (intent.getIntExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_NORMAL) == BaseItemUi.DRAGGED_ITEM_TYPE_SUB);
            if (draggedSubView) {
                clearAnimationViews(mDraggedGroup);
                UiElementChangeOrderHelper.removeSubUiAtPosition(mDraggedGroup,
                        mDraggedPagerAdapter.getData(), mDraggedItemPosition, deletePosition);
            } else {
                clearAnimationViews(mDraggedGroup);
                UiElementChangeOrderHelper.deleteUiAtPosition(mDraggedGroup,
                        mDraggedPagerAdapter.getData(), mDraggedItemPosition);
            }
        }

    }

    /**
     * Creates a card from the creation bar at mDroppedPosition. With an 'element_type' extra the
     * card is built at once. Without one, a rule picker is shown and the card, keyed by the picked
     * rule's id, is added from its callback. Listeners hear isDelete = false before each add, and
     * a cancelled pick or a missing rule moves the shifted cards back.
     */
    private void dropFromCreationBar(FragmentManager fm, final IGroup currentGroup, Intent intent) {
        UiElementType dragType =
                (UiElementType) intent.getSerializableExtra("element_type");
        if (dragType != null) {
            List<String> uids = intent.getStringArrayListExtra("element_uids");
            UiElement uiElement = UiElementFactory.create(dragType.type(), uids, UiElement.randomId());
            if (uiElement != null) {
                clearAnimationViews(currentGroup);
                notifyOnPrepareChangeGroupContentListener(false);
                currentGroup.addUiElementAtPosition(uiElement, mDroppedPosition);
            }
        } else {
            //display rule creation menu.
            RulePickerDialog rulePicker = new RulePickerDialog();
            Bundle b = new Bundle();
            b.putInt("title_res", R.string.drag_rule_popup_title);
            rulePicker.setArguments(b);
            rulePicker.setOnRulePickedListener(new RulePickerDialog.OnRulePickedListener() {
                @Override
                public void onRulePicked(long id) {
                    clearAnimationViews(currentGroup);
                    notifyOnPrepareChangeGroupContentListener(false);
                    IRule rule  = PeripheralManager.getInstance().getRuleById(id);
                    if (rule != null) {
                        List<String> uids = Lists.newArrayList();
                        uids.add(String.valueOf(rule.getId()));
                        UiElement uiElement = UiElementFactory.create(UiElementType.getUiElementTypeForRule(rule).type(), uids, UiElement.randomId());
                        currentGroup.addUiElementAtPosition(uiElement, mDroppedPosition);
                    }
                    else {
                        cancelCreation(currentGroup, mDroppedPosition);
                        reset();
                    }
                }
            });
            rulePicker.setOnCanceledListener(new RulePickerDialog.OnCanceledListener() {
                @Override
                public void onCanceled() {
                    cancelCreation(currentGroup, mDroppedPosition);
                    reset();
                }
            });
            rulePicker.show(fm, "CreationBar-RulePickerDialog");
        }
    }

    /**
     * Classifies the pointer offset from a card's centre. A card that can take the dragged one
     * reports CENTER within mItemHeight / 3 on both axes, e.g. 66 px for a 200 px card. Otherwise
     * the quadrant applies within one card width sideways and half a card height up or down, else
     * OUT_OF_BORDER. Points on an axis match the first test listed.
     */
    private int getQuadrantByDragPoint(int x, int y, ManagedViewCacheAdapter adapter, int position, String draggedElementType, List<String> draggedItemUids) {
        int quadrant = OUT_OF_BORDER;

        final List<ManagedViewFactory> elementList = adapter.getData();
        UiElement uiElement = (UiElement) elementList.get(position);
        String droppedElementType = uiElement.getType().type();

        // Check first whether the dragged item is able to be merged with this one
        if (isAbleToMerge(draggedElementType, droppedElementType, uiElement, position, draggedItemUids)) {
            int scaleRangeFactor = 3;
            int radiusWidth = mItemHeight / scaleRangeFactor;
            if (x < radiusWidth && x > -radiusWidth && y < radiusWidth && y > -radiusWidth) {
                quadrant = CENTER;
                return quadrant;
            }
        }

        if (x >= 0 && y >= 0 && x < mItemWidth && y < mItemHeight / 2) {
            quadrant = QUADRANT_SECOND;
        } else if (x >= 0 && y <= 0 && x < mItemWidth && -y < mItemHeight / 2) {
            quadrant = QUADRANT_FIRST;
        } else if (x <= 0 && y <= 0 && -x < mItemWidth && -y < mItemHeight / 2) {
            quadrant = QUADRANT_FOURTH;
        } else if (x <= 0 && y >= 0 && -x < mItemWidth && y < mItemHeight / 2) {
            quadrant = QUADRANT_THIRD;
        }
        return quadrant;
    }

    /**
     * Shifts a resting card MOVE_DISTANCE_HORIZONTAL left or right over SHIFT_DURATION and records
     * which state it is in; the vertical part is zero.
     */
    private void animationDragNear(View targetView, int position) {
        Animation animation = null;
        switch (position) {
        case TAG_TOP_LEFT:
            animation = new TranslateAnimation(0, -MOVE_DISTANCE_HORIZONTAL, 0, -MOVE_DISTANCE_VERTICAL);
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_TOP_LEFT);
            break;
        case TAG_TOP_RIGHT:
            animation = new TranslateAnimation(0, MOVE_DISTANCE_HORIZONTAL, 0, -MOVE_DISTANCE_VERTICAL);
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_TOP_RIGHT);
            break;
        case TAG_BOTTOM_LEFT:
            animation = new TranslateAnimation(0, -MOVE_DISTANCE_HORIZONTAL, 0, 0);
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_BOTTOM_LEFT);
            break;
        case TAG_BOTTOM_RIGHT:
            animation = new TranslateAnimation(0, MOVE_DISTANCE_HORIZONTAL, 0, 0);
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_BOTTOM_RIGHT);
            break;
        default:
            break;
        }
        animation.setDuration(SHIFT_DURATION);
        animation.setFillAfter(true);
        targetView.startAnimation(animation);
    }

    /**
     * Plays a shift back from its offset to rest and resets the tag.
     */
    private void animationDragFar(View targetView, int offsetPosition) {
        Animation animation = null;
        switch (offsetPosition) {
        case TAG_TOP_LEFT:
            animation = new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, 0, -MOVE_DISTANCE_VERTICAL,
                    0);
            break;
        case TAG_TOP_RIGHT:
            animation = new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, 0, -MOVE_DISTANCE_VERTICAL, 0);
            break;
        case TAG_BOTTOM_LEFT:
            animation = new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, 0, 0, 0);
            break;
        case TAG_BOTTOM_RIGHT:
            animation = new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, 0, 0, 0);
            break;
        default:
            break;
        }
        targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
        animation.setDuration(SHIFT_DURATION);
        animation.setFillAfter(true);
        targetView.startAnimation(animation);
    }

    /**
     * Grows the card to SCALE_FACTOR around its centre; animationDragAwayCenter plays this back.
     */
    private void animationDragToCenter(View targetView) {
        Animation animation =
                new ScaleAnimation(1.0f, SCALE_FACTOR, 1.0f, SCALE_FACTOR, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_SCALED);
        animation.setDuration(SHIFT_DURATION);
        animation.setFillAfter(true);
        targetView.startAnimation(animation);
    }

    private void animationDragAwayCenter(View targetView) {
        Animation animation =
                new ScaleAnimation(SCALE_FACTOR, 1.0f, SCALE_FACTOR, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
        animation.setDuration(SHIFT_DURATION);
        animation.setFillAfter(true);
        targetView.startAnimation(animation);
    }

    /**
     * Returns the first position whose card is tagged scaled, or -1; a non-negative result means
     * the drop will merge.
     */
    private int getScaledViewPosition(Map<Integer, View> list) {
        for (Entry<Integer, View> entry : list.entrySet()) {
            if ((Integer) entry.getValue().getTag(TAG_IS_ANIMATED_KEY) == TAG_SCALED) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Switches a shifted card to another shift state. Targets FIRST and SECOND end
     * MOVE_DISTANCE_HORIZONTAL to the right, and THIRD and FOURTH end the same distance to the
     * left. The new tag is TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT or TOP_LEFT respectively. When the
     * origin already equals that new tag, no animation is built and only the tag is written.
     */
    private void moveTowardsQuadrant(View targetView, int originAnimationType, int targetAnimationType) {
        Animation animation = null;
        switch (targetAnimationType) {
        case QUADRANT_FIRST:
            switch (originAnimationType) {
            case TAG_TOP_LEFT:
                animation =
                        new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, MOVE_DISTANCE_HORIZONTAL,
                                -MOVE_DISTANCE_VERTICAL, -MOVE_DISTANCE_VERTICAL);
                break;
            case TAG_BOTTOM_LEFT:
                animation =
                        new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, MOVE_DISTANCE_HORIZONTAL, 0,
                                -MOVE_DISTANCE_VERTICAL);
                break;
            case TAG_BOTTOM_RIGHT:
                animation =
                        new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, MOVE_DISTANCE_HORIZONTAL, 0,
                                -MOVE_DISTANCE_VERTICAL);
                break;
            default:
                break;
            }
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_TOP_RIGHT);
            break;
        case QUADRANT_SECOND:
            switch (originAnimationType) {
            case TAG_TOP_LEFT:
                animation =
                        new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, MOVE_DISTANCE_HORIZONTAL,
                                -MOVE_DISTANCE_VERTICAL, 0);
                break;
            case TAG_TOP_RIGHT:
                animation =
                        new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, MOVE_DISTANCE_HORIZONTAL,
                                -MOVE_DISTANCE_VERTICAL, 0);
                break;
            case TAG_BOTTOM_LEFT:
                animation = new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, MOVE_DISTANCE_HORIZONTAL, 0, 0);
                break;
            default:
                break;
            }
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_BOTTOM_RIGHT);
            break;
        case QUADRANT_THIRD:
            switch (originAnimationType) {
            case TAG_TOP_LEFT:
                animation =
                        new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, -MOVE_DISTANCE_HORIZONTAL,
                                -MOVE_DISTANCE_VERTICAL, 0);
                break;
            case TAG_TOP_RIGHT:
                animation =
                        new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, -MOVE_DISTANCE_HORIZONTAL,
                                -MOVE_DISTANCE_VERTICAL, 0);
                break;
            case TAG_BOTTOM_RIGHT:
                animation =
                        new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, -MOVE_DISTANCE_HORIZONTAL, 0, 0);
                break;
            default:
                break;
            }
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_BOTTOM_LEFT);
            break;
        case QUADRANT_FOURTH:
            switch (originAnimationType) {
            case TAG_TOP_RIGHT:
                animation =
                        new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, -MOVE_DISTANCE_HORIZONTAL,
                                -MOVE_DISTANCE_VERTICAL, -MOVE_DISTANCE_VERTICAL);
                break;
            case TAG_BOTTOM_LEFT:
                animation =
                        new TranslateAnimation(-MOVE_DISTANCE_HORIZONTAL, -MOVE_DISTANCE_HORIZONTAL, 0,
                                -MOVE_DISTANCE_VERTICAL);
                break;
            case TAG_BOTTOM_RIGHT:
                animation =
                        new TranslateAnimation(MOVE_DISTANCE_HORIZONTAL, -MOVE_DISTANCE_HORIZONTAL, 0,
                                -MOVE_DISTANCE_VERTICAL);
                break;
            default:
                break;
            }
            targetView.setTag(TAG_IS_ANIMATED_KEY, TAG_TOP_LEFT);
            break;
        default:
            break;
        }

        if(animation != null){
            animation.setDuration(SHIFT_DURATION);
            animation.setFillAfter(true);
            targetView.startAnimation(animation);
        }
    }

    /**
     * Drops every fill-after result, for sub cards and all registered non-null cards, so each card
     * draws at its layout position again.
     */
    private void clearAllAnimations() {
        SubUiElementDragAnimator.INSTANCE.clearAllAnimations();
        for (Map.Entry<IGroup, Map<Integer, View>> maps : mAnimationViews.entrySet()) {
            for (Entry<Integer, View> viewEntry : maps.getValue().entrySet()) {
                if (viewEntry.getValue() != null) {
                    viewEntry.getValue().clearAnimation();
                }
            }
        }
    }

    /**
     * Returns the cards of one group, and the sub cards on the current page, to rest without
     * clearing their animations.
     */
    public void restoreViewsOnGroup(ViewPager pager, IGroup group) {
        SubUiElementDragAnimator.INSTANCE.restoreViewsOnGroup(pager.getCurrentItem());
        Map<Integer, View> viewList = mAnimationViews.get(group);
        for (Entry<Integer, View> viewEntry : viewList.entrySet()) {
            View v = viewEntry.getValue();
            if (v != null) {
                restore(v);
            }
        }
    }

    /**
     * Empties the group's position map before a model change; the group must have a registered
     * map.
     */
    private void clearAnimationViews(IGroup group) {
        mAnimationViews.get(group).clear();
    }

    /**
     * Adds a listener that will be called before the group content is changed.
     *
     * @see #removeOnPrepareChangeGroupContentListener
     * @param listener The listener that will run.
     */
    public void addOnPrepareChangeGroupContentListener(OnPrepareChangeGroupContentListener listener) {
        mOnPrepareChangeGroupContentListeners.add(listener);
    }

    /**
     * Removes a previously added listener that was being called before the group content is changed.
     *
     * @see #addOnPrepareChangeGroupContentListener
     * @param listener The listener to remove
     */
    public void removeOnPrepareChangeGroupContentListener(OnPrepareChangeGroupContentListener listener) {
        mOnPrepareChangeGroupContentListeners.remove(listener);
    }

    /**
     * Calls listeners in the order they were added, before a delete (true) or an add (false).
     */
    void notifyOnPrepareChangeGroupContentListener(boolean delete) {
        for (OnPrepareChangeGroupContentListener listener : mOnPrepareChangeGroupContentListeners) {
            listener.onPrepareChangeGroupContent(delete);
        }
    }
}
