/*
 * Tracks the sub views inside multi-element cards for each group and drives their drag behaviour.
 * A press on a sub view starts a platform drag that carries the element id, type, peripheral uid
 * and 1-based slot. While that drag moves over a card, sibling sub views slide between four slots,
 * which the shift directions show as two rows of two, to open or close a gap. The per-group map is
 * rebuilt from the card views held by UiElementDragAnimator, and that rebuild also tags each sub
 * view and installs its touch listener, so an update must run before the per-group methods find
 * anything. Per-view state (slot, dragged flag, current shift) lives in view tags, while the
 * singleton keeps the lifted slot, the computed drop slot and the current drag shadow.
 */
package com.raltatro.athome.center.ui.draganddrop;

import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.BaseItemUi;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Single-constant enum used as a process-wide singleton, so its map and positions are shared by
 * every group and every drag.
 */
public enum SubUiElementDragAnimator {
    INSTANCE;
    
    /**
     * View tag keys. The two public ones are readable outside this class and hold a sub view's
     * single-item type and peripheral uid. The private ones hold the owning element id, the parent
     * card view, the current shift, the dragged flag and the slot.
     */
    public static final int TAG_SUB_ITEM_TYPE_KEY = R.id.tag_sub_item_type_key;
    public static final int TAG_SUB_ITEM_UID_KEY = R.id.tag_sub_item_uid_key;
    private static final int TAG_MULTI_ITEM_ID_KEY = R.id.tag_multi_item_id_key;
    private static final int TAG_PARETN_VIEW_KEY = R.id.tag_parent_view_key;
    private static final int TAG_IS_ANIMATED_KEY = R.id.tag_is_animated_key;
    private static final int TAG_IS_DRAGGED_KEY = R.id.tag_is_dragged_key;
    private static final int TAG_SUB_ITEM_POSITION_KEY = R.id.tag_sub_item_position_key;
    /**
     * Values stored under TAG_IS_ANIMATED_KEY: 0 means the sub view sits in its own slot, and 1 to
     * 4 name the shift a fill-after translation is holding it at, which restoreSubView reverses.
     */
    private static final int TAG_NOT_ANIMATED = 0;
    private static final int TAG_ANIMATION_LEFT = 1;
    private static final int TAG_ANIMATION_RIGHT = 2;
    private static final int TAG_ANIMATION_LEFT_BOTTOM = 3;
    private static final int TAG_ANIMATION_RIGHT_TOP = 4;
    
    /**
     * Sentinel for mDragSubViewPosition when no sub view is lifted; restoreAll puts it back.
     */
    private static final int NOT_SUB_VIEW = -1;
    /**
     * Length in milliseconds of every shift, restore and return animation here.
     */
    private final long DURATION = 200;
    
    /**
     * Intent extra key for the dragged sub view's slot, 1 to 4.
     */
    public static final String EXTRA_NAME_SUBITEM_POSITION = "subitem_position";
    
    /**
     * Group to card position to that card's sub views in slot order, where list index i is slot i
     * + 1; cards that are not multi types map to an empty list.
     */
    private final Map<IGroup, Map<Integer, List<View>>> mSubAnimationViews = Maps.newHashMap();
    /**
     * Slot of the sub view lifted by the latest press, read by subViewDragAnimation to decide
     * which siblings move on its own card.
     */
    private int mDragSubViewPosition = NOT_SUB_VIEW;
    /**
     * Slot a dropped sub view would take: the next free slot from startDragAnimation, or the
     * pointer quadrant from subViewDragAnimation.
     */
    private int mDropSubViewPosition;

    // the StrongReferenceDragShadowBuilder of subview dragging
    private StrongReferenceDragShadowBuilder mSubViewDragShadow;

    /**
     * Keeps the drag shadow of the sub view at its original size
     */
    protected void enterInMultiUi() {
        // Null until the first sub view drag starts; after that it holds the most recent builder.
        if (mSubViewDragShadow != null) {
            mSubViewDragShadow.keepToOriginSize();
        }
    }
    
    /**
     * Scales the drag shadow of the sub view to the parent size
     */
    protected void exitFromMultiUi() {
        // Does nothing when no sub view drag has started yet.
        if (mSubViewDragShadow != null) {
            mSubViewDragShadow.keepToParentSize();
        }
    }
    
    /**
     * Returns whatever startDragAnimation or subViewDragAnimation set last; before either has run
     * it is 0.
     */
    protected int getDropPosition() {
        return mDropSubViewPosition;
    }
    
    /**
     * Rebuilds the whole map from the card views UiElementDragAnimator holds for each group. Each
     * card's sub views are re-tagged and get fresh drag listeners, which also resets their dragged
     * flag and shift tag.
     */
    public void updateSubAnimationViews() {
        mSubAnimationViews.clear();
        
        for (Entry<IGroup, Map<Integer, View>> entry : UiElementDragAnimator.INSTANCE.getAnimationViews().entrySet()) {
            Map<Integer, List<View>> dragSubAnims = Maps.newHashMap();
            
            for (Entry<Integer, View> viewEntry : entry.getValue().entrySet()) {
                addSubAnimationViews(viewEntry.getKey(), viewEntry.getValue(), dragSubAnims);
            }
            
            mSubAnimationViews.put(entry.getKey(), dragSubAnims);
        }
    }
    
    /**
     * Rebuilds one group's entry. The group must already be in the map, because its old inner map
     * is fetched and cleared first. Clearing empties that map for any holder of it, and a new map
     * then takes its place.
     */
    public void updateSubAnimationViews(IGroup group) {
        Map<Integer, List<View>> dragSubAnims = mSubAnimationViews.get(group);
        dragSubAnims.clear();
        
        Map<Integer, View> groupDragAnims = UiElementDragAnimator.INSTANCE.getAnimationViews().get(group);
        dragSubAnims = Maps.newHashMap();
        for (Entry<Integer, View> entry : groupDragAnims.entrySet()) {
            addSubAnimationViews(entry.getKey(), entry.getValue(), dragSubAnims);
        }
        
        mSubAnimationViews.put(group, dragSubAnims);
    }
    
    /**
     * Refreshes the sub views of a single card at position and creates the group entry on first
     * use; other cards in the group keep their lists.
     */
    protected void updateSubAnimationViews(IGroup group, int position, View view) {
        Map<Integer, List<View>> dragSubAnims = mSubAnimationViews.get(group);
        if (null == dragSubAnims) {
            dragSubAnims = Maps.newHashMap();
            mSubAnimationViews.put(group, dragSubAnims);
        }
        
        // A scratch map is needed because addSubAnimationViews writes into a map; only the list
        // for this position is copied into the group's map.
        Map<Integer, List<View>> subViews = Maps.newHashMap();
        addSubAnimationViews(position, view, subViews);
        dragSubAnims.put(position, subViews.get(position));
    }
    
    /**
     * Swaps the drag listener of every sub view in the group for the given listener;
     * recoveryTouchAndClickListener reinstalls the drag listener.
     */
    protected void stopTouchAndClickListener(IGroup group, OnTouchListener listener) {
        Map<Integer, List<View>> dragSubAnims = mSubAnimationViews.get(group);
        if (null != dragSubAnims) {
            for (Entry<Integer, List<View>> entry : dragSubAnims.entrySet()) {
                for (View view : entry.getValue()) {
                    view.setOnTouchListener(listener);
                }
            }
        }
    }
    
    /**
     * Reinstalls the drag listener on every sub view of the group without changing any tags, so
     * shift and dragged state survive.
     */
    protected void recoveryTouchAndClickListener(IGroup group) {
        Map<Integer, List<View>> dragSubAnims = mSubAnimationViews.get(group);
        if (null != dragSubAnims) {
            for (Entry<Integer, List<View>> entry : dragSubAnims.entrySet()) {
                for (View view : entry.getValue()) {
                    setOnTouchListenerOnSubView(view);
                }
            }
        }

    }
    
    /**
     * Start the dragging animation of the view at the point
     * @param groupIndex
     * @param droppedPoint
     */
    protected void startDragAnimation(int groupIndex, int droppedPoint) {
        IGroup group = getCurrentGroupByIndex(groupIndex);
        List<View> views = mSubAnimationViews.get(group).get(droppedPoint);
        if (null != views) {
            // The drop slot is the one after the last sub view: a card with three sub views gives
            // 4, and one with one sub view gives 2.
            mDropSubViewPosition = views.size() + 1;
            
            for (View view : views) {
                // Only a view flagged as dragged is handed to UiElementDragAnimator, so on a card
                // that does not hold the lifted sub view nothing animates here.
                if ((Boolean) view.getTag(TAG_IS_DRAGGED_KEY)) {
                    UiElementDragAnimator.INSTANCE.startDragAnimation(view);
                }
            }
        }
    }
    
    /**
     * Installs the listener that turns a press on a sub view into a drag of that sub view alone.
     * Only ACTION_DOWN is acted on, and every other action is consumed by returning true.
     */
    private void setOnTouchListenerOnSubView(final View view) {
        view.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ) {
                    
                    // get the parent view from the tag
                    final View parentView = (View)v.getTag(TAG_PARETN_VIEW_KEY);
                    // A press inside the margin tested by isTouchOnParent is re-sent to the parent
                    // card as a fresh press. Returning false leaves the event unconsumed by this
                    // listener, so no sub view drag starts.
                    if (isTouchOnParent(v, (int)event.getX(), (int)event.getY())) {
                        performOnTouch(parentView);
                        return false;
                    }
                    // Flags the parent card under the card-level tag keys before the sub view
                    // itself is marked as dragged.
                    parentView.setTag(R.id.card_is_dragged, true);
                    parentView.setTag(R.id.card_to_translate, true);
                    
                    // set true to selected state
                    v.setTag(TAG_IS_DRAGGED_KEY, true);
                    
                    final Long elementId = (Long)v.getTag(TAG_MULTI_ITEM_ID_KEY);
                    final UiElementType elementType = (UiElementType)v.getTag(TAG_SUB_ITEM_TYPE_KEY);
                    final String elementUid = (String) v.getTag(TAG_SUB_ITEM_UID_KEY);
                    // The intent becomes the drag's ClipData and carries a single uid in a list,
                    // marked with the sub item drag type.
                    Intent i = new Intent();
                    i.putExtra("element_id", elementId);
                    i.putExtra("element_type", elementType);
                    i.putExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_SUB);
                    ArrayList<String> uidList = Lists.newArrayList();
                    uidList.add(elementUid);
                    i.putStringArrayListExtra("element_uids", uidList);
                    
                    // note the position of the sub item
                    final int position = (Integer)v.getTag(TAG_SUB_ITEM_POSITION_KEY);
                    // The slot is kept both here, for subViewDragAnimation to compare against, and
                    // in the intent, for whoever receives the drop.
                    mDragSubViewPosition = position;
                    i.putExtra(EXTRA_NAME_SUBITEM_POSITION, position);
                    
                    // put the tags to the sub view for dropping
                    v.setTag(R.id.card_type, elementType.type());
                    v.setTag(R.id.card_peripheral_ids, uidList);
                    
                    // create the drag action
                    ClipData data = ClipData.newIntent("intent", i);
                    // The shadow is built with the parent card's size. Holding it in the field
                    // lets enterInMultiUi and exitFromMultiUi switch its size while the drag runs.
                    mSubViewDragShadow = new StrongReferenceDragShadowBuilder(v, parentView.getWidth(), parentView.getHeight());
                    v.startDrag(data, mSubViewDragShadow, v, 0);
                }
    
                return true;
            }
        });
    }

    /**
     * Tests whether the press falls in a margin strip of width range, taken from a dimension
     * resource, at a corner chosen by the slot. Slot 1 tests right-bottom, slot 2 left-bottom,
     * slot 3 right-top and slot 4 left-top. The event point is view-local, while the right and
     * bottom limits come from getRight() and getBottom(). For example, with range 20 a slot 4 view
     * pressed at (10, 15) returns true; any slot outside 1 to 4 returns false.
     */
    private boolean isTouchOnParent(View view, int x, int y) {
        Resources resources = view.getContext().getResources();
        final int range = (int)resources.getDimension(R.dimen.drag_dynamic_margin_divider);
        final int location = (Integer) view.getTag(TAG_SUB_ITEM_POSITION_KEY);
        switch (location) {
        case 1:
            if (x > view.getRight() - range && y > view.getBottom() - range) {
                return true;
            }
            break;
        case 2:
            if (x < range && y > view.getBottom() - range) {
                return true;
            }
            break;
        case 3:
            if (x > view.getRight() - range && y < range) {
                return true;
            }
            break;
        case 4:
            if (x < range && y < range) {
                return true;
            }
            break;
        }
        return false;
    }
    
    private void performOnTouch(View view) {
        // Synthesises a press at the parent's (0, 0) with the current uptime as both down and
        // event time. It is recycled after dispatch, as pooled MotionEvent.obtain events need.
        MotionEvent eventDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        view.dispatchTouchEvent(eventDown);
        eventDown.recycle();
    }
    
    /**
     * Runs on each move of a sub view drag over the card at droppedPoint. dragPoint is the card
     * the sub view came from, and only the signs of moveX and moveY matter, since they pick the
     * quadrant. Because && binds tighter than ||, a drag over its own card enters the body
     * whatever the size test says.
     */
    protected void subViewDragAnimation(int groupIndex, 
            int droppedPoint, int dragPoint, int moveX, int moveY) {
        boolean isDragOnItsOwnParent = droppedPoint == dragPoint;
        IGroup group = getCurrentGroupByIndex(groupIndex);
        List<View> views = mSubAnimationViews.get(group).get(droppedPoint);
        // handled if there are less than 4 items, or always when dragged on its own parent
        if (null != views && views.size() < 4 || isDragOnItsOwnParent) {
            // The pointer quadrant becomes the candidate drop slot. If that is the slot the view
            // was lifted from on its own card, every sibling goes home; otherwise each sibling not
            // being dragged is shifted or restored by its index i, which sits in slot i + 1.
            int displacedLocation = getSubViewDragPosition(moveX, moveY);
            mDropSubViewPosition = displacedLocation;
            if (isDragOnItsOwnParent && mDragSubViewPosition == displacedLocation) {
                // return to origin points if the dragged item drag back to the original location
                for (int i = 0; i < views.size(); i++) {
                    restoreSubView(views.get(i));
                }
            } else {
                for (int i = 0; i < views.size(); i++) {
                    // Every branch either shifts or restores a sibling, so moving the pointer back
                    // to another quadrant undoes shifts made for the earlier one.
                    if (!(Boolean)views.get(i).getTag(TAG_IS_DRAGGED_KEY)) {
                        
                        // On its own card the siblings between the lifted slot and the target
                        // close the gap. They move one slot back (left, or right-top from slot 3
                        // to 2) when the target is later, or one slot forward when it is earlier.
                        if (isDragOnItsOwnParent) {
                         // handle the case of dragging on itself parent
                            switch (mDragSubViewPosition) {
                            case 1:
                                switch (displacedLocation) {
                                case 1:
                                    // dragged item is dragged back to origin position
                                    restoreSubView(views.get(i));
                                    break;
                                case 2:
                                    if (i == 1) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 3:
                                    if (i == 1) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT);
                                    } else if (i == 2) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT_TOP);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 4:
                                    if (i == 1) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT);
                                    } else if (i == 2) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT_TOP);
                                    } else if (i == 3) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                }
                                break;
                            // Lifted from slot 2: a target of 1 pushes index 0 right into slot 2,
                            // while targets 3 and 4 pull the later siblings back one slot.
                            case 2:
                                switch (displacedLocation) {
                                case 1:
                                    if (i == 0) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 2:
                                    restoreSubView(views.get(i));
                                    break;
                                case 3:
                                    if (i == 2) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT_TOP);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 4:
                                    if (i == 2) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT_TOP);
                                    } else if (i == 3) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                }
                                break;
                            // Lifted from slot 3: a target of 1 pushes indices 0 and 1 forward
                            // (right, then left-bottom), and a target of 4 pulls index 3 left into
                            // slot 3.
                            case 3:
                                switch (displacedLocation) {
                                case 1:
                                    if (i == 0) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT);
                                    } else if (i == 1) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT_BOTTOM);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 2:
                                    if (i == 1) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT_BOTTOM);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 3:
                                    restoreSubView(views.get(i));
                                    break;
                                case 4:
                                    if (i == 3) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                }
                                break;
                            // Lifted from slot 4, every sibling sits before it, so targets 1 to 3
                            // push siblings forward exactly as the foreign-card table below does.
                            case 4:
                                switch (displacedLocation) {
                                case 1:
                                    if (i == 0) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT);
                                    } else if (i == 1) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT_BOTTOM);
                                    } else if (i == 2) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 2:
                                    if (i == 1) {
                                        translate(views.get(i), TAG_ANIMATION_LEFT_BOTTOM);
                                    } else if (i == 2) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 3:
                                    if (i == 2) {
                                        translate(views.get(i), TAG_ANIMATION_RIGHT);
                                    } else {
                                        restoreSubView(views.get(i));
                                    }
                                    break;
                                case 4:
                                    restoreSubView(views.get(i));
                                    break;
                                }
                                break;
                            }
                        } else {
                            // On a foreign card the sub view is inserted at the target, so
                            // siblings from that slot onward move one slot forward: slot 1 to 2 is
                            // right, 2 to 3 is left-bottom and 3 to 4 is right. Example: with two
                            // sub views and quadrant 2, index 1 moves left-bottom into slot 3 and
                            // index 0 stays, which opens slot 2.
                            switch (displacedLocation) {
                            case 1:
                                if (i == 0) {
                                    translate(views.get(i), TAG_ANIMATION_RIGHT);
                                } else if (i == 1) {
                                    translate(views.get(i), TAG_ANIMATION_LEFT_BOTTOM);
                                } else if (i == 2) {
                                    translate(views.get(i), TAG_ANIMATION_RIGHT);
                                } else {
                                    restoreSubView(views.get(i));
                                }
                                break;
                            case 2:
                                if (i == 1) {
                                    translate(views.get(i), TAG_ANIMATION_LEFT_BOTTOM);
                                } else if (i == 2) {
                                    translate(views.get(i), TAG_ANIMATION_RIGHT);
                                } else {
                                    restoreSubView(views.get(i));
                                }
                                break;
                            case 3:
                                if (i == 2) {
                                    translate(views.get(i), TAG_ANIMATION_RIGHT);
                                } else {
                                    restoreSubView(views.get(i));
                                }
                                break;
                            case 4:
                                restoreSubView(views.get(i));
                                break;
                            }
                        }
                    }
                }
            }
            
        }
    }
    
    /**
     * handle the return animation when the drop is failed
     * @param groupIndex
     * @param droppedPoint
     * @param fromX
     * @param fromY
     */
    protected void dropReturnAnimation(int groupIndex, int droppedPoint, int fromX, int fromY) {
        IGroup group = getCurrentGroupByIndex(groupIndex);
        Map<Integer, List<View>> dragSubAnims = mSubAnimationViews.get(group);
        if (null != dragSubAnims) {
            List<View> views = dragSubAnims.get(droppedPoint);
            if (null != views) {
                View view = null;
                // Picks the first sub view on that card flagged as dragged; if none is flagged,
                // nothing animates.
                for (View v : views) {
                    if ((Boolean) v.getTag(TAG_IS_DRAGGED_KEY)) {
                        view = v;
                        break;
                    }
                }
                if (null != view) {
                    // The start offset puts the view's centre at (fromX, fromY), measured in the
                    // same coordinates as getRight() and getBottom(). For example, fromX 300,
                    // right 250 and width 100 give a start offset of 100 pixels, which slides to
                    // 0.
                    int viewCenterX = view.getWidth()/2;
                    int viewCenterY = view.getHeight()/2;
                    TranslateAnimation anim = new TranslateAnimation(fromX - view.getRight() + viewCenterX, 0, 
                            fromY - view.getBottom() + viewCenterY, 0);
                    anim.setDuration(DURATION);
                    
                    AlphaAnimation aniAlpha = new AlphaAnimation(0.75f, 1);
                    aniAlpha.setDuration(DURATION);
                    
                    // A shared interpolator runs the fade from 0.75 to full opacity alongside the
                    // slide, and fill-after holds the end state, which is the view's own place.
                    AnimationSet set = new AnimationSet(true);
                    set.addAnimation(aniAlpha);
                    set.addAnimation(anim);
                    set.setFillAfter(true);
                    view.startAnimation(set);
                }
            }
        }

    }
    
    /**
     * restore all sub ItemView in multi ItemView to origin locations.
     * @param groupIndex
     * @param dragPoint
     */
    protected void restoreAllOnMultiUi(int groupIndex, int dragPoint) {
        IGroup group = getCurrentGroupByIndex(groupIndex);
        Map<Integer, List<View>> dragSubAnims = mSubAnimationViews.get(group);
        if (null != dragSubAnims) {
            List<View> views = dragSubAnims.get(dragPoint);
            // Only cards with at least two sub views are restored; a card with one sub view or
            // none is skipped.
            if (null != views && views.size() >= 2) {
                for (View view : views) {
                    restoreSubView(view);
                }
            }
        }        
    }
    
    /**
     * Clears only the dragged flags and the lifted slot. Shifted views keep their offsets until
     * restoreSubView runs, and the drop slot and shadow are left as they are.
     */
    protected void restoreAll() {
        for (Entry<IGroup, Map<Integer, List<View>>> entry : mSubAnimationViews.entrySet()) {
            for (Entry<Integer, List<View>> viewEntry : entry.getValue().entrySet()) {
                for (View view : viewEntry.getValue()) {
                    if ((Boolean)view.getTag(TAG_IS_DRAGGED_KEY)) {
                        view.setTag(TAG_IS_DRAGGED_KEY, false);
                    }
                }
            }
        }
        mDragSubViewPosition = NOT_SUB_VIEW;
    }
    
    /**
     * call when finishing the dragging mode. Remove the touch listener
     */
    protected void onActionModeFinished() {
        for (Entry<IGroup, Map<Integer, List<View>>> entry : mSubAnimationViews.entrySet()) {
            for (Entry<Integer, List<View>> viewEntry : entry.getValue().entrySet()) {
                for (View view : viewEntry.getValue()) {
                    // Passing null removes the drag listener. The map and tags are kept, so
                    // recoveryTouchAndClickListener or an update can install it again.
                    view.setOnTouchListener(null);
                }
            }
        }
    }
    
    protected void clearAllAnimations() {
        for (Entry<IGroup, Map<Integer, List<View>>> entry : mSubAnimationViews.entrySet()) {
            for (Entry<Integer, List<View>> viewEntry : entry.getValue().entrySet()) {
                for (View view : viewEntry.getValue()) {
                    // Drops running and fill-after animations at once but leaves
                    // TAG_IS_ANIMATED_KEY as it is. A later restoreSubView therefore still plays a
                    // return animation from the recorded shift.
                    view.clearAnimation();
                }
            }
        }
    }
    
    protected void restoreViewsOnGroup(int position) {
        // The argument is a group index; every sub view of every card in that group animates back
        // to its own slot.
        IGroup group = getCurrentGroupByIndex(position);
        Map<Integer, List<View>> map = mSubAnimationViews.get(group);
        if (null != map) {
            for (Entry<Integer, List<View>> entry : map.entrySet()) {
                List<View> views = entry.getValue();
                if (null != views) {
                    for (View v : views) {
                        restoreSubView(v);
                    }
                }
            }
        }
    }
    
    private void addSubAnimationViews(int position, View parent, Map<Integer, List<View>> toBeFilled) {
        // The parent card must carry its UiElement under the card_element tag. For the four multi
        // types the sub views in slots 1 to 4 are collected, one per involved peripheral; any
        // other type stores an empty list, so later loops skip that card.
        UiElement uiElement = (UiElement) parent.getTag(R.id.card_element);
        int peripheralNumber = uiElement.getInvolvedPeripherals().size();
        // Copied into a list so peripherals can be read by index; peripheral k goes to slot k + 1.
        List<IPeripheral> peripehrals = Lists.newArrayList();
        peripehrals.addAll(uiElement.getInvolvedPeripherals());
        
        List<View> views = Lists.newArrayList();
        View view;
        
        switch (uiElement.getType()) {
        case MULTI_SWITCH:
        case MULTI_WEATHER:
        case MULTI_PRESENCE:
        case MULTI_DOOR:
            
            view = parent.findViewById(R.id.ui_element_mult_item_location1);
            // Each sub view is tagged with its owning element id, single-item type, peripheral
            // uid, slot and parent card. Its shift and dragged flag are reset, and the drag
            // listener is installed.
            view.setTag(TAG_MULTI_ITEM_ID_KEY, uiElement.getId());
            view.setTag(TAG_SUB_ITEM_TYPE_KEY, UiElementType.getSingleUiElementType(uiElement.getType()));
            view.setTag(TAG_SUB_ITEM_UID_KEY, peripehrals.get(0).getUid());
            view.setTag(TAG_SUB_ITEM_POSITION_KEY, 1);
            view.setTag(TAG_PARETN_VIEW_KEY, parent);
            view.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
            view.setTag(TAG_IS_DRAGGED_KEY, false);
            setOnTouchListenerOnSubView(view);
            views.add(view);
            
            // Later slots are filled only while peripherals remain: a card with two peripherals
            // gets slots 1 and 2, and peripherals beyond the fourth get no slot.
            if (peripheralNumber >= 2) {
                view = parent.findViewById(R.id.ui_element_mult_item_location2);
                view.setTag(TAG_MULTI_ITEM_ID_KEY, uiElement.getId());
                view.setTag(TAG_SUB_ITEM_TYPE_KEY, UiElementType.getSingleUiElementType(uiElement.getType()));
                view.setTag(TAG_SUB_ITEM_UID_KEY, peripehrals.get(1).getUid());
                view.setTag(TAG_SUB_ITEM_POSITION_KEY, 2);
                view.setTag(TAG_PARETN_VIEW_KEY, parent);
                view.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
                view.setTag(TAG_IS_DRAGGED_KEY, false);
                setOnTouchListenerOnSubView(view);
                views.add(view);
            }
            if (peripheralNumber >= 3) {
                view = parent.findViewById(R.id.ui_element_mult_item_location3);
                view.setTag(TAG_MULTI_ITEM_ID_KEY, uiElement.getId());
                view.setTag(TAG_SUB_ITEM_TYPE_KEY, UiElementType.getSingleUiElementType(uiElement.getType()));
                view.setTag(TAG_SUB_ITEM_UID_KEY, peripehrals.get(2).getUid());
                view.setTag(TAG_SUB_ITEM_POSITION_KEY, 3);
                view.setTag(TAG_PARETN_VIEW_KEY, parent);
                view.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
                view.setTag(TAG_IS_DRAGGED_KEY, false);
                setOnTouchListenerOnSubView(view);
                views.add(view);
            }
            if (peripheralNumber >= 4) {
                view = parent.findViewById(R.id.ui_element_mult_item_location4);
                view.setTag(TAG_MULTI_ITEM_ID_KEY, uiElement.getId());
                view.setTag(TAG_SUB_ITEM_TYPE_KEY, UiElementType.getSingleUiElementType(uiElement.getType()));
                view.setTag(TAG_SUB_ITEM_UID_KEY, peripehrals.get(3).getUid());
                view.setTag(TAG_SUB_ITEM_POSITION_KEY, 4);
                view.setTag(TAG_PARETN_VIEW_KEY, parent);
                view.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
                view.setTag(TAG_IS_DRAGGED_KEY, false);
                setOnTouchListenerOnSubView(view);
                views.add(view);
            }
            break;
        default:
            break;
        }
        // The list is stored even when empty and replaces any earlier list for that position.
        toBeFilled.put(position, views);
    }
    
    private IGroup getCurrentGroupByIndex(int groupIndex) {
        // Resolves the group through PeripheralManager, so index-based callers depend on the
        // manager's group order.
        return PeripheralManager.getInstance().getGroupAt(groupIndex);
    }
    
    /**
     * Plays a fill-after shift by the view's own width and/or height and records its type in
     * TAG_IS_ANIMATED_KEY. Asking again for the recorded shift does nothing, so repeated move
     * events do not restart it, while a different shift starts from the view's home position. For
     * example, a 120 by 80 view asked for LEFT_BOTTOM ends 120 pixels left and 80 down.
     */
    private void translate(View view, int type) {
        int width = view.getWidth();
        int height = view.getHeight();
        int animateType = (Integer) view.getTag(TAG_IS_ANIMATED_KEY);
        
        TranslateAnimation anim = null;
        switch (type) {
        case TAG_ANIMATION_LEFT:
            if (animateType != TAG_ANIMATION_LEFT) {
                anim = new TranslateAnimation(0, -width, 0, 0);
                view.setTag(TAG_IS_ANIMATED_KEY, TAG_ANIMATION_LEFT);
            }
            break;
        case TAG_ANIMATION_RIGHT:
            if (animateType != TAG_ANIMATION_RIGHT) {
                anim = new TranslateAnimation(0, width, 0, 0);
                view.setTag(TAG_IS_ANIMATED_KEY, TAG_ANIMATION_RIGHT);
            }
            break;
        case TAG_ANIMATION_LEFT_BOTTOM:
            if (animateType != TAG_ANIMATION_LEFT_BOTTOM) {
                anim = new TranslateAnimation(0, -width, 0, height);
                view.setTag(TAG_IS_ANIMATED_KEY, TAG_ANIMATION_LEFT_BOTTOM);
            }
            break;
        case TAG_ANIMATION_RIGHT_TOP:
            if (animateType != TAG_ANIMATION_RIGHT_TOP) {
                anim = new TranslateAnimation(0, width, 0, -height);
                view.setTag(TAG_IS_ANIMATED_KEY, TAG_ANIMATION_RIGHT_TOP);
            }
            break;
        }
        
        if (null != anim) {
            anim.setDuration(DURATION);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }
    
    /**
     * Reverses the recorded shift by animating from its offset back to zero. An unshifted view
     * gets no animation.
     */
    private void restoreSubView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        int type = (Integer) view.getTag(TAG_IS_ANIMATED_KEY);
        
        TranslateAnimation anim = null;
        switch (type) {
        case TAG_NOT_ANIMATED:
            break;
        case TAG_ANIMATION_LEFT:
            anim = new TranslateAnimation(-width, 0, 0, 0);
            break;
        case TAG_ANIMATION_RIGHT:
            anim = new TranslateAnimation(width, 0, 0, 0);
            break;
        case TAG_ANIMATION_LEFT_BOTTOM:
            anim = new TranslateAnimation(-width, 0, height, 0);
            break;
        case TAG_ANIMATION_RIGHT_TOP:
            anim = new TranslateAnimation(width, 0, -height, 0);
            break;
        }
        
        // The tag is reset before the animation starts, so a second call on the same view plays
        // nothing.
        view.setTag(TAG_IS_ANIMATED_KEY, TAG_NOT_ANIMATED);
        if (null != anim) {
            anim.setDuration(DURATION);
            anim.setFillAfter(true);
            view.startAnimation(anim);
        }
    }
    
    /**
     * Maps the signs of the pointer offset to a slot, with zero counted as left or upper. Moving
     * up in screen coordinates means negative moveY, so the upper row gives 1 or 2 and the lower
     * row 3 or 4. For example, moveX 15 and moveY -3 give slot 2, and moveX 0 and moveY 7 give
     * slot 3.
     */
    private int getSubViewDragPosition(int moveX, int moveY) {
        int position ;
        if (moveY <= 0) {
            position = moveX <= 0 ? 1 : 2;
        } else {
            position = moveX <= 0 ? 3 : 4;
        }
        return position;
    }
    
    
}
