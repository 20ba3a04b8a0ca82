/*
 * Animates the reordering of a GridView's items while one of them is dragged. The grid's drag
 * listener turns each event's coordinates into an adapter position and the child view under the
 * pointer, then passes both to an inner LocationDetector that keeps the current and previous item,
 * position and coordinates. From that history the outer methods decide whether the pointer
 * entered, left or crossed the middle of an item, and they slide neighbouring items apart by a
 * fifth of an item width, recording each item's offset in mAnimatedPosition. On a drop, the
 * dragged view is animated to its slot and the visible items in between shift by one slot. After
 * the move duration, the registered OnDroppedListener receives the dragged position and the drop
 * position. Items are identified by the Integer in their view tag, and every cell is assumed to
 * share the size of the first child measured at construction.
 */
package com.raltatro.athome.center.ui.draganddrop;

import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;

import com.raltatro.athome.center.R;

/**
 * Build this only after the grid has laid out its children. The constructor reads child 0 and the
 * grid's size and window location once, and no method refreshes those values later.
 */
public class GroupGridDragAnimator {
    private static final String TAG = "GroupGridDragAnimator";

    // animation directions
    public static final int POSITION_INITIAL = 0;
    /**
     * The POSITION_* values are stored per adapter position in mAnimatedPosition. They record
     * which nudge an item currently shows, so a later full move can start from that offset instead
     * of jumping back to the layout slot first.
     */
    public static final int POSITION_POST_LEFT = 1;
    public static final int POSITION_POST_RIGHT = 2;

    // animation duration in milliseconds
    private static final long DURATION_MOVE = 200;
    /**
     * Nudges run at half the full move time: 200 / 2 = 100 ms.
     */
    private static final long DURATION_POST_MOVE = DURATION_MOVE / 2;
    /**
     * Cell size is used both to map pointer coordinates to rows and columns and as the translation
     * distance for every move animation.
     */
    private int mItemHeight;
    private int mItemWidth;
    private final int mColumnNumber;
    /**
     * Grid size and window location are captured at construction and never updated, so the edge
     * checks and getItemPosition assume the grid has not moved or resized since.
     */
    private final int mGridHeight;
    private final int mGridWidth;
    private final int mGridLocationX;
    private final int mGridLocationY;
    /**
     * The nudge distance uses integer division by 5; for example, a 200 px wide item is nudged 40
     * px. It is computed from the width read just above.
     */
    private final int mPostMoveDistance;
    private GridView mGridView;
    /**
     * These constants name the half of an item the pointer is over, as returned by getLocation.
     */
    private static final int LOCATION_LEFT = -1;
    private static final int LOCATION_RIGHT = 1;
    private static final int LOCATION_OUT = 0;
    private OnDroppedListener mOnDroppedListener;
    private AnimationProvider mAnimationProvider = new AnimationProvider();
    /**
     * Maps an adapter position to a POSITION_* value. It is reset to POSITION_INITIAL for every
     * adapter position when a drag starts. SparseIntArray.get returns 0 for a missing key, which
     * equals POSITION_INITIAL.
     */
    SparseIntArray mAnimatedPosition = new SparseIntArray();
    /**
     * Start, end and exit events carry no item, so they are forwarded with a null view and zero
     * coordinates. Location, drop and enter events first resolve the item under the pointer. The
     * listener returns true for every action, which keeps this view receiving the rest of the
     * drag's events.
     */
    private View.OnDragListener mOnGridDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            Coordinates gridLocations = new Coordinates(event.getX(), event.getY());
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENDED:
                case DragEvent.ACTION_DRAG_EXITED:
                    mLocationDetector.onDrag(null, event, 0, 0);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DROP:
                case DragEvent.ACTION_DRAG_ENTERED:
                    // get corresponding grid view child from location and the item location in its view
                    if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                        // Only ENTERED coordinates are rebased. The offset between v and the
                        // content frame is subtracted before the position lookup.
                        gridLocations = calibrateEnterCoordinates(v, event.getX(), event.getY());
                    }
                    Coordinates itemLocations = new Coordinates();
                    // Converts grid coordinates to an adapter position and fills itemLocations
                    // with the pointer's offset inside that cell.
                    int position = mLocationDetector.getItemPosition(
                            gridLocations.x, gridLocations.y, itemLocations);
                    // getChildAt takes a child index, not an adapter position, so the first
                    // visible position is subtracted. The result is null when the computed
                    // position has no on-screen child, for example past the last item.
                    View itemView = mGridView
                            .getChildAt(position - mGridView.getFirstVisiblePosition());
                    // Only a drop falls back to the last visible child, so onDrop still receives
                    // an item. A null view on other events makes the detector record position -1,
                    // meaning no item.
                    if (null == itemView && event.getAction() == DragEvent.ACTION_DROP) {
                        itemView = mGridView.getChildAt(mGridView.getLastVisiblePosition()
                                - mGridView.getFirstVisiblePosition());
                    }
                    mLocationDetector.onDrag(itemView, event, itemLocations.x, itemLocations.y);
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Calibrate the location according the location of the item parent
         */
        private Coordinates calibrateEnterCoordinates(View v, float posX, float posY) {
            // Finds the view with the content_frame id and measures how far v sits from it in
            // window coordinates. For example, v at y 300 and the frame at y 100 give a delta of
            // 200, so an event y of 250 becomes 50.
            View parent = v.getRootView().findViewById(R.id.content_frame);
            
            int[] viewLocations = new int[2];
            v.getLocationInWindow(viewLocations);
            
            int[] parentLocations = new int[2];
            parent.getLocationInWindow(parentLocations);
            
            int deltaX = viewLocations[0] - parentLocations[0];
            int deltaY = viewLocations[1] - parentLocations[1];
            
            return new Coordinates(posX - deltaX, posY - deltaY);
        }
    };
    private LocationDetector mLocationDetector = new LocationDetector();

    /**
     * Receives the dragged item's original adapter position and the slot chosen by onDrop. It is
     * called once, after the shift animations' duration.
     */
    public interface OnDroppedListener {
        abstract void onDrop(int draggedPosition, int dropPosition);
    }

    /**
     * getChildAt(0) is dereferenced immediately, so the grid must already have at least one child
     * when this runs.
     */
    public GroupGridDragAnimator(GridView view) {
        mGridView = view;
        // SUPPOSE all items in one grid has the same dimensions.
        View item = mGridView.getChildAt(0);
        mItemHeight = item.getHeight();
        mItemWidth = item.getWidth();
        mColumnNumber = mGridView.getNumColumns();
        // For example, a measured width of 200 gives a nudge distance of 40.
        mPostMoveDistance = mItemWidth / 5;
        if (mItemHeight == 0) {
            mItemHeight = mGridView.getChildAt(0).getHeight();
        }
        if (mItemWidth == 0) {
            mItemWidth = mGridView.getChildAt(0).getWidth();
        }
        mGridHeight = mGridView.getHeight();
        mGridWidth = mGridView.getWidth();
        int[] locations = new int[2];
        // These are window coordinates, the same space as LocationDetector.mCurrentLocation, which
        // the edge-scroll checks compare against them.
        mGridView.getLocationInWindow(locations);
        mGridLocationX = locations[0];
        mGridLocationY = locations[1];

        Log.d(TAG, "mItemHeight=" + mItemHeight + ", mItemWidth=" + mItemWidth +
                ", mColumnNumber=" + mColumnNumber);
    }

    public void setOnDroppedListener(OnDroppedListener listener) {
        mOnDroppedListener = listener;
    }

    /**
     * The listener is optional; without one, the drop animations still play but nothing is told
     * about the new order.
     */
    private void notifyOnDroppedListener(int fromPosition, int toPosition) {
        if (mOnDroppedListener != null) {
            mOnDroppedListener.onDrop(fromPosition, toPosition);
        }
    }

    /**
     * Returns the same listener instance on every call. All drag state lives in this animator, so
     * each instance tracks one drag at a time.
     */
    public View.OnDragListener getOnGridDragListener() {
        return mOnGridDragListener;
    }

    /**
     * Called by the detector after it has updated the positions. While the position is unchanged,
     * only the half-crossing check runs. When the position changes, the move is treated as
     * entering the current item and leaving the last one, with the enter animation started first.
     * Either view may be null when the pointer is not over an item.
     */
    private void detectItemDragStatus(View current, View last, float x, float y,
            float lastX, float lastY) {

        if (mLocationDetector.isMovingOnSameItem()) {
            if (null != current) {
                onDragMoving(current, x, lastX);
            }
        } else {
            if (null != current) {
                onDragEntered(current, x, y);
            }
            if (null != last) {
                onDragExited(last, lastX, lastY);
            }
        }
    }

    /**
     * Entering an item's left half nudges it right and its left neighbour left, opening a gap
     * before it; entering the right half opens a gap after it. A move from a horizontally adjacent
     * item skips this, because the crossing itself already moved the gap, unless the item sits at
     * the row edge. An item directly beside the dragged slot on the gap side is also skipped. For
     * example, with 4 columns and dragged position 5, entering item 6's left half changes nothing.
     */
    private void onDragEntered(View item, float posX, float posY) {
        int location = getLocation(item, posX);
        switch (location) {
            case LOCATION_LEFT:
                if ((!mLocationDetector.isHorizontalAdjacentItem() || isLeftMarginItem(item))
                        && !isRightOfDraggedItem(item)) {
                    postMoveToRight(item);
                }
                break;
            case LOCATION_RIGHT:
                if ((!mLocationDetector.isHorizontalAdjacentItem() || isRightMarginItem(item))
                        && !isLeftOfDraggedItem(item)) {
                    postMoveToLeft(item);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Compares the half the pointer was over on the previous event with the current half on the
     * same item. A left-to-right crossing moves the gap after the item, and a right-to-left
     * crossing moves it before the item. Items beside the dragged slot only toggle one nudge,
     * because the dragged slot already provides the other side of the gap.
     */
    private void onDragMoving(View currentItem, float currentPosX, float lastPosX) {
        int currentLocation = getLocation(currentItem, currentPosX);
        int lastLocation = getLocation(currentItem, lastPosX);
        if (lastLocation == LOCATION_LEFT && currentLocation == LOCATION_RIGHT) {
            if (isLeftOfDraggedItem(currentItem)) {
                backFromPostRight(currentItem);
            } else if (isRightOfDraggedItem(currentItem)) {
                postMoveToLeft(currentItem);
            } else {
                postMoveFromRightToLeft(currentItem);
            }
        } else if (lastLocation == LOCATION_RIGHT && currentLocation == LOCATION_LEFT) {
            if (isLeftOfDraggedItem(currentItem)) {
                postMoveToRight(currentItem);
            } else if (isRightOfDraggedItem(currentItem)) {
                backFromPostLeft(currentItem);
            } else {
                postMoveFromLeftToRight(currentItem);
            }
        }
        // scroll the grid when dragging near its top or bottom edge
        int firstVisible = mGridView.getFirstVisiblePosition();
        if (mLocationDetector.isNearTopEdgeOfGridView()) {
            Log.d(TAG, "mLocationDetector.isNearTopEdgeOfGridView() " +
                    "mGridView.getFirstVisiblePosition()=" + mGridView.getFirstVisiblePosition());
            // When rows are hidden above, the grid scrolls one position up over 600 ms. At
            // position 0 it scrolls by child 0's bottom minus one item height instead. For
            // example, with an item height of 200 and a bottom of 150, it scrolls by -50 px,
            // revealing the cut-off part of the first row.
            if (mGridView.getFirstVisiblePosition() > 0) {
                mGridView.smoothScrollToPositionFromTop(mGridView.getFirstVisiblePosition() - 1,
                        0, 600);
            }
            if (firstVisible == 0) {
                mGridView.smoothScrollBy(-mItemHeight
                        + mGridView.getChildAt(0).getBottom(), 200);
            }
        }
        if (mLocationDetector.isNearBottomEdgeOfGridView()) {
            Log.d(TAG, "mLocationDetector.isNearTopEdgeOfGridView() " +
                    "mGridView.getLastVisiblePosition()="
                            + mGridView.getLastVisiblePosition());
            int lastVisible = mGridView.getLastVisiblePosition();
            // When positions remain below, the grid scrolls to the next one. Once the last adapter
            // position is visible, it scrolls by the last child's bottom minus one item height
            // instead.
            if (mGridView.getLastVisiblePosition() < mGridView.getCount() - 1) {
                mGridView.smoothScrollToPositionFromTop(mGridView.getLastVisiblePosition() + 1,
                        0, 600);
            }
            if (lastVisible == mGridView.getCount() - 1) {
                mGridView.smoothScrollBy(-mItemHeight
                        + mGridView.getChildAt(lastVisible - firstVisible).getBottom(), 200);
            }
        }
    }

    /**
     * Mirrors onDragEntered, undoing the nudge that entering the same half would have made, under
     * the same adjacency and row-edge conditions. The half used is the one from the last sample on
     * the item being left.
     */
    private void onDragExited(View item, float posX, float posY) {
        int location = getLocation(item, posX);
        switch (location) {
            case LOCATION_LEFT:
                if ((!mLocationDetector.isHorizontalAdjacentItem() || isLeftMarginItem(item))
                        && !isRightOfDraggedItem(item)) {
                    backFromPostRight(item);
                }
                break;
            case LOCATION_RIGHT:
                if ((!mLocationDetector.isHorizontalAdjacentItem() || isRightMarginItem(item))
                        && !isLeftOfDraggedItem(item)) {
                    backFromPostLeft(item);
                }
                break;
            default:
                break;
        }
    }

    /**
     * itemX and itemY are offsets inside the item; gridX and gridY are the raw event coordinates
     * in the grid. A null item does nothing. A drop in the empty area after the last item fades
     * the dragged view back in, without reordering or calling the listener.
     */
    private void onDrop(View item, float itemX, float itemY, float gridX, float gridY) {
        if (null == item) {
            Log.d(TAG, "onDrop() item is null, return");
            return;
        }
        if (isInGridButOutOfAnyItem(gridX, gridY)) {
            mLocationDetector.getDraggedItem().startAnimation(
                    mAnimationProvider.getAppearAnimation());
            return;
        }

        int location = getLocation(item, itemX);
        // A plus item, meaning the last adapter position or tag -1, is treated as a drop on the
        // left half of the last position, so the dragged item lands just before it.
        int dropPosition = (Integer) item.getTag();
        if (isPlusItem(item)) {
            dropPosition = mGridView.getCount() - 1;
            location = LOCATION_LEFT;
        }
        Log.d(TAG, "onDrop() item position is " + dropPosition);
        // The target slot depends on the half and direction; examples assume 4 columns. Dragged 1
        // on the left half of 6 gives 5, because the items in between move up. Dragged 5 on the
        // left half of 2 gives 2. Dragged 1 on the right half of 6 gives 6. Dragged 6 on the right
        // half of 2 gives 3.
        if (!mLocationDetector.isDraggedItem(item)) {
            int draggedPosition = mLocationDetector.getDraggedPosition();
            switch (location) {
                case LOCATION_LEFT:
                    // A drop on the left half of the item right after the dragged slot lands in
                    // the gap that already exists there. Only the shadow animation runs, with no
                    // item shift and no listener call. The same holds for the right half of the
                    // item before it.
                    if (isRightOfDraggedItem(item)) {
                        animateDraggingShadow(mLocationDetector.getDraggedItem(), itemX + mItemWidth,
                                itemY, -100, draggedPosition);
                    } else if (draggedPosition < dropPosition) {
                        // drag down, move up
                        animateDraggingShadow(item, itemX, itemY, dropPosition - 1, draggedPosition);
                        moveAllItemsToNewPosition(dropPosition - 1, draggedPosition);
                    } else {
                        // drag up, move down
                        animateDraggingShadow(item, itemX, itemY, dropPosition, draggedPosition);
                        moveAllItemsToNewPosition(dropPosition, draggedPosition);
                    }
                    break;
                case LOCATION_RIGHT:
                    if (isLeftOfDraggedItem(item)) {
                        animateDraggingShadow(mLocationDetector.getDraggedItem(), itemX - mItemWidth,
                                itemY, -100, draggedPosition);
                    } else if (draggedPosition < dropPosition) {
                        // drag down, move up
                        animateDraggingShadow(item, itemX, itemY, dropPosition, draggedPosition);
                        moveAllItemsToNewPosition(dropPosition, draggedPosition);
                    } else {
                        // drag up, move down
                        animateDraggingShadow(item, itemX, itemY, dropPosition + 1, draggedPosition);
                        moveAllItemsToNewPosition(dropPosition + 1, draggedPosition);
                    }
                    break;
                default:
                    break;
            }
        } else { // dropped back to original position
            // A drop on the dragged item itself animates it back from under the pointer to its
            // slot, with no listener call.
            animateReturnToOrigin(item, itemX, itemY);
        }
    }

    /**
     * Splits the item at half its width. For example, with a width of 200, x 99 is LOCATION_LEFT
     * and x 100 is LOCATION_RIGHT.
     */
    private int getLocation(View item, float posX) {
        if (posX < 0 && posX > mItemWidth) {
            return LOCATION_OUT;
        } else if (posX < mItemWidth / 2) {
            return LOCATION_LEFT;
        } else {
            return LOCATION_RIGHT;
        }
    }

    /**
     * True for the first column; with 4 columns, positions 0, 4 and 8.
     */
    private boolean isLeftMarginItem(int position) {
        return position % mColumnNumber == 0;
    }

    private boolean isLeftMarginItem(View item) {
        int position = (Integer) item.getTag();
        return isLeftMarginItem(position);
    }

    /**
     * True for the last column; with 4 columns, positions 3, 7 and 11.
     */
    private boolean isRightMarginItem(int position) {
        return position % mColumnNumber == mColumnNumber - 1;
    }

    private boolean isRightMarginItem(View item) {
        int position = (Integer) item.getTag();
        return isRightMarginItem(position);
    }

    /**
     * The last adapter position and the tag value -1 both count as the plus item, which is never
     * nudged or shifted by the post-move methods.
     */
    private boolean isPlusItem(int position) {
        return position == mGridView.getCount() - 1 || position == -1;
    }

    private boolean isPlusItem(View item) {
        int position = (Integer) item.getTag();
        return isPlusItem(position);
    }

    private boolean isDraggedItem(int position) {
        return position == mLocationDetector.getDraggedPosition();
    }

    /**
     * The row-edge check keeps the previous row's last item from counting as adjacent. With 4
     * columns and dragged position 4, position 3 returns false.
     */
    private boolean isLeftOfDraggedItem(int position) {
        return !isRightMarginItem(position) &&
                position + 1 == mLocationDetector.getDraggedPosition();
    }

    private boolean isLeftOfDraggedItem(View item) {
        int position = (Integer) item.getTag();
        return isLeftOfDraggedItem(position);
    }

    /**
     * The row-edge check keeps the next row's first item from counting as adjacent. With 4 columns
     * and dragged position 3, position 4 returns false.
     */
    private boolean isRightOfDraggedItem(int position) {
        return !isLeftMarginItem(position) && position - 1 == mLocationDetector.getDraggedPosition();
    }

    private boolean isRightOfDraggedItem(View item) {
        int position = (Integer) item.getTag();
        return isRightOfDraggedItem(position);
    }

    /**
     * Returns false for points outside the grid's bounds. It returns true below the last visible
     * child's bottom, or level with that child and right of its right edge. The && binds tighter
     * than ||. For example, if the last child in a partial row ends at x 400, a drop at x 600
     * within that row returns true.
     */
    private boolean isInGridButOutOfAnyItem(float gridX, float gridY) {
        if (gridX < 0 || gridY < 0 || gridX > mGridWidth || gridY > mGridHeight) {
            return false;
        }
        int lastVisible = mGridView.getLastVisiblePosition();
        // The last visible child is dereferenced, so this relies on the grid having at least one
        // child on screen.
        View lastVisibleItem = mGridView.getChildAt(lastVisible - mGridView.getFirstVisiblePosition());
        if (gridY > lastVisibleItem.getBottom() || gridY > lastVisibleItem.getTop() &&
                gridX > lastVisibleItem.getRight()) {
            return true;
        }
        return false;
    }

    /**
     * Holds all per-drag state: the dragged view and position, the current and previous item view,
     * the adapter position, window coordinates, and coordinates inside the item. The
     * previous-sample fields start null, so the first event only records a baseline and triggers
     * no detection.
     */
    private class LocationDetector {
        /**
         * Height of the band, in window pixels, at the grid's top and bottom edges where a drag
         * starts scrolling.
         */
        private static final int EDGE_AREA = 20;
        private int mDraggedPosition;
        private View mDraggedView;
        private View mCurrentItemView;
        private View mLastItemView;
        /**
         * Set by ENTERED and cleared by EXITED. At DRAG_ENDED it decides whether the dragged view
         * must be faded back in.
         */
        private boolean mIsInGrid = true;
        private Coordinates mLastLocation = null;
        private Coordinates mCurrentLocation = new Coordinates();
        private Coordinates mLastSelfLocations = null;
        private Coordinates mCurrentSelfLocations = new Coordinates();
        private int mLastPosition = -1;
        private int mCurrentPosition = -1;

        public LocationDetector() {}

        /**
         * The drag's local state must be the dragged grid child carrying an Integer tag. That view
         * fades out over 50 ms, and every adapter position's nudge state is reset.
         */
        private void onDragStarted(DragEvent event) {
            mDraggedView = (View) event.getLocalState();
            mDraggedPosition = (Integer) mDraggedView.getTag();
            mDraggedView.startAnimation(mAnimationProvider.getDisappearAnimation());
            for (int i = 0; i < mGridView.getCount(); i++) {
                mAnimatedPosition.put(i, POSITION_INITIAL);
            }
        }

        private void onDragDrop() {}

        /**
         * First shifts current to last, then converts the in-item offset to window coordinates by
         * adding the view's window position. With a null view, current stays unchanged, so last
         * ends equal to current. The last-sample object is created on the first non-null view, so
         * shifting begins on the event after that.
         */
        private void updateLocations(View view, float x, float y) {
            if (mLastLocation != null) {
                mLastLocation.x = mCurrentLocation.x;
                mLastLocation.y = mCurrentLocation.y;
            }
            if (null != view) {
                int[] locations = new int[2];
                view.getLocationInWindow(locations);
                mCurrentLocation.x = locations[0] + x;
                mCurrentLocation.y = locations[1] + y;
                if (mLastLocation == null) {
                    mLastLocation = new Coordinates();
                }
            }
        }

        /**
         * The previous position always takes the old current value. A plus item is normalised to
         * the last adapter position, and a null view gives -1.
         */
        private void updatePositions(View view) {
            mLastPosition = mCurrentPosition;
            if (null != view) {
                mCurrentPosition = (Integer) view.getTag();
                if (isPlusItem(mCurrentPosition)) {
                    mCurrentPosition = mGridView.getCount() - 1;
                }
            } else {
                mCurrentPosition = -1;
            }
        }

        /**
         * Same column rules as the outer helpers, using the shared column count.
         */
        private boolean isLeftMarginItem(int position) {
            return position % mColumnNumber == 0;
        }

        private boolean isRightMarginItem(int position) {
            return position % mColumnNumber == mColumnNumber - 1;
        }

        private boolean isDraggedItem(View item) {
            int position = (Integer) item.getTag();
            return position == mDraggedPosition;
        }

        /**
         * update coordinates (relative to window origin), index and drag state
         */
        public void onDrag(View view, DragEvent event, float x, float y) {
            // Entry point for every grid drag event. It updates positions and coordinates, runs
            // enter, exit and move detection, delegates drops to the outer onDrop, and resets
            // state at the end of the drag.
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    onDragStarted(event);
                    break;
                case DragEvent.ACTION_DRAG_LOCATION:
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                    updateLocations(view, x, y);
                    updatePositions(view);
                    // keep the previous item coordinates and detect enter, exit or move
                    if (mLastSelfLocations != null) {
                        mLastSelfLocations.x = mCurrentSelfLocations.x;
                        mLastSelfLocations.y = mCurrentSelfLocations.y;

                        mLastItemView = mCurrentItemView;
                        // This runs after updatePositions, so isMovingOnSameItem and
                        // isHorizontalAdjacentItem compare this event's position with the previous
                        // one.
                        detectItemDragStatus(view, mLastItemView, x, y, mLastSelfLocations.x,
                                mLastSelfLocations.y);
                    }

                    mCurrentSelfLocations.x = x;
                    mCurrentSelfLocations.y = y;
                    mCurrentItemView = view;

                    if (mLastSelfLocations == null) {
                        mLastSelfLocations = new Coordinates();
                    }
                    if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                        mIsInGrid = true;
                    }
                    if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                        mIsInGrid = false;
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    Log.d(TAG, "DragEvent.ACTION_DROP x=" + event.getX() + " y=" + event.getY());
                    onDragDrop();
                    // Passes the in-item offset, for half detection, and the raw grid coordinates,
                    // for the empty-area check.
                    GroupGridDragAnimator.this.onDrop(view, x, y, event.getX(), event.getY());
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // reset variables;
                    mCurrentPosition = -1;
                    mCurrentItemView = null;
                    // If the drag ended outside the grid, no drop handler restored the dragged
                    // view, so it is shown again here.
                    if (!mIsInGrid) {
                        mDraggedView.startAnimation(mAnimationProvider.getAppearAnimation());
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * True only when the current position is directly right or directly left of the last one
         * in the same row. With 4 columns: last 5 and current 6 gives true. Last 3 and current 4
         * gives false, because 4 starts a row. Last 4 and current 3 gives false, because 3 ends a
         * row. Either position being -1 gives false.
         */
        public boolean isHorizontalAdjacentItem() {
            boolean result = true;
            Log.d(TAG, "isHorizontalAdjacentItem() mLastPosition=" + mLastPosition
                    + " mCurrentPosition=" + mCurrentPosition);
            if (mLastPosition == -1 || mCurrentPosition == -1) {
                result = false;
            } else if (mCurrentPosition - 1 != mLastPosition || isLeftMarginItem(mCurrentPosition)) {
                if (mCurrentPosition + 1 != mLastPosition || isRightMarginItem(mCurrentPosition)) {
                    result = false;
                }
            }
            return result;
        }

        /**
         * True when the pointer's window y is within 20 px of the grid's top, either above or
         * below it.
         */
        public boolean isNearTopEdgeOfGridView() {
            return Math.abs(mCurrentLocation.y - mGridLocationY) < EDGE_AREA;
        }

        /**
         * True when the pointer's window y is within 20 px of the grid's bottom edge, computed
         * from the location and height captured at construction.
         */
        public boolean isNearBottomEdgeOfGridView() {
            return Math.abs(mGridLocationY + mGridHeight - mCurrentLocation.y) < EDGE_AREA;
        }

        /**
         * Unknown positions (-1) never count as the same item, so moving between no item and no
         * item triggers no half-crossing logic.
         */
        public boolean isMovingOnSameItem() {
            return mLastPosition != -1 && mCurrentPosition != -1
                    && mLastPosition == mCurrentPosition;
        }

        /**
         * The column comes from x / width. The first row may be partly scrolled off, so its
         * visible height is child 0's bottom, and the rows below it are counted from there.
         * Example: width 200, height 200, 4 columns, first visible 4, child 0 bottom 150. Point
         * (450, 100) gives column 2 in the first row, so index 6 with an inner y of 150. Point
         * (450, 400), above the last row's top, gives (400 - 150) / 200 + 1 = 2 rows, so index 4 +
         * 2 + 8 = 14 with an inner y of 50.
         */
        public int getItemPosition(float x, float y, Coordinates locationsOnItem) {
            int horizontalIndex = (int) x / mItemWidth;
            boolean fillLocationsOnItem = false;
            if (locationsOnItem != null) {
                locationsOnItem.x = x % mItemWidth;
                fillLocationsOnItem = true;
            }
            int index = 0;
            int firstVisible = mGridView.getFirstVisiblePosition();
            int firstRowHeight = mGridView.getChildAt(0).getBottom();
            if (y <= firstRowHeight) {
                if (fillLocationsOnItem) {
                    locationsOnItem.y = mItemHeight - firstRowHeight + y;
                }
                index = firstVisible + horizontalIndex;
            } else {
                int lastVisible = mGridView.getLastVisiblePosition();
                int lastRowHeight = mGridHeight -
                        mGridView.getChildAt(lastVisible - firstVisible).getTop();

                if (y >= mGridHeight - lastRowHeight) {
                    // The last row is measured from the last child's top. For example, with last
                    // visible position 19 and 4 columns, that row starts at position 16, and the
                    // inner y is counted up from its top.
                    int firstInLastVisibleRow = (lastVisible / mColumnNumber) * mColumnNumber;
                    if (fillLocationsOnItem) {
                        locationsOnItem.y = lastRowHeight - (mGridHeight - y);
                    }
                    index = firstInLastVisibleRow + horizontalIndex;
                } else {
                    int verticalIndex = (int) (y - firstRowHeight) / mItemHeight + 1;
                    if (fillLocationsOnItem) {
                        locationsOnItem.y = (y - firstRowHeight) % mItemHeight;
                    }
                    index = firstVisible + horizontalIndex + verticalIndex * mColumnNumber;
                }
            }
            return index;
        }

        /**
         * Set at drag start from the dragged view's tag.
         */
        public int getDraggedPosition() {
            return mDraggedPosition;
        }

        public View getDraggedItem() {
            return mDraggedView;
        }
    }

    /**
     * Mutable pair of floats; the detector updates its instances in place between events.
     */
    private class Coordinates {
        public float x = 0;
        public float y = 0;

        public Coordinates() {}

        public Coordinates(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Each getter builds a new animation. Post-move animations move by mPostMoveDistance and use
     * fill-after, so the item stays nudged. The back animations leave fill-after unset, so the
     * item ends at its layout slot once they finish.
     */
    private class AnimationProvider {

        public AnimationProvider() {
        }

        public Animation getPostMoveToLeftAnimation() {
            Animation postMoveToLeftAnimation = new TranslateAnimation(
                    0, -mPostMoveDistance, 0, 0);
            postMoveToLeftAnimation.setFillAfter(true);
            postMoveToLeftAnimation.setDuration(DURATION_POST_MOVE);
            return postMoveToLeftAnimation;
        }

        public Animation getPostMoveToRightAnimation() {
            Animation postMoveToRightAnimation = new TranslateAnimation(
                    0, mPostMoveDistance, 0, 0);
            postMoveToRightAnimation.setFillAfter(true);
            postMoveToRightAnimation.setDuration(DURATION_POST_MOVE);
            return postMoveToRightAnimation;
        }

        /**
         * Swings an item from its left nudge straight to its right nudge. For example, with d 40,
         * it moves from -40 to 40, 80 px in 100 ms.
         */
        public Animation getPostLeftToRightAnimation() {
            Animation postLeftToRightAnimation = new TranslateAnimation(
                    -mPostMoveDistance, mPostMoveDistance, 0, 0);
            postLeftToRightAnimation.setFillAfter(true);
            postLeftToRightAnimation.setDuration(DURATION_POST_MOVE);
            return postLeftToRightAnimation;
        }

        public Animation getPostRightToLeftAnimation() {
            Animation postRightToLeftAnimation = new TranslateAnimation(
                    mPostMoveDistance, -mPostMoveDistance, 0, 0);
            postRightToLeftAnimation.setFillAfter(true);
            postRightToLeftAnimation.setDuration(DURATION_POST_MOVE);
            return postRightToLeftAnimation;
        }

        public Animation getBackFromPostLeftAnimation() {
            Animation backFromPostLeftAnimation = new TranslateAnimation(
                    -mPostMoveDistance, 0, 0, 0);
            backFromPostLeftAnimation.setDuration(DURATION_POST_MOVE);
            return backFromPostLeftAnimation;
        }

        public Animation getBackFromPostRightAnimation() {
            Animation backFromPostRightAnimation = new TranslateAnimation(
                    mPostMoveDistance, 0, 0, 0);
            backFromPostRightAnimation.setDuration(DURATION_POST_MOVE);
            return backFromPostRightAnimation;
        }

        /**
         * Callers pass the item's current nudge as fromXDelta, so the slide continues from where
         * the item sits and ends one full item width away. Each caller passes 0 for the vertical
         * argument.
         */
        public Animation getMoveToLeftAnimation(int fromXDelta, int fromYDelta) {
            Animation moveToLeftAnimation = new TranslateAnimation(
                    fromXDelta, -mItemWidth, 0, fromYDelta);
            moveToLeftAnimation.setFillAfter(true);
            moveToLeftAnimation.setDuration(DURATION_MOVE);
            return moveToLeftAnimation;
        }

        public Animation getMoveToRightAnimation(int fromXDelta, int fromYDelta) {
            Animation moveToRightAnimation = new TranslateAnimation(
                    fromXDelta, mItemWidth, 0, fromYDelta);
            moveToRightAnimation.setFillAfter(true);
            moveToRightAnimation.setDuration(DURATION_MOVE);
            return moveToRightAnimation;
        }

        /**
         * Moves an item from the last column to the first column of the next row. For example,
         * with 4 columns and a width of 200, x ends at -600 and y ends one item height down.
         */
        public Animation getMoveToNextRowAnimation(int fromXDelta,
                int fromYDelta) {
            Animation moveToNextRowAnimation = new TranslateAnimation(
                    fromXDelta, -mItemWidth * (mColumnNumber - 1),
                    fromYDelta, mItemHeight);
            moveToNextRowAnimation.setFillAfter(true);
            moveToNextRowAnimation.setDuration(DURATION_MOVE);
            return moveToNextRowAnimation;
        }

        public Animation getMoveToPreviousRowAnimation(int fromXDelta,
                int fromYDelta) {
            // Inverse of the next-row move, taking a first-column item to the previous row's last
            // column.
            Animation moveToPreviousRowAnimation = new TranslateAnimation(
                    fromXDelta, mItemWidth * (mColumnNumber - 1),
                    fromYDelta, -mItemHeight);
            moveToPreviousRowAnimation.setFillAfter(true);
            moveToPreviousRowAnimation.setDuration(DURATION_MOVE);
            return moveToPreviousRowAnimation;
        }

        /**
         * Fades the dragged view out in 50 ms and keeps it transparent afterwards.
         */
        public Animation getDisappearAnimation() {
            AlphaAnimation disappearAnimation = new AlphaAnimation(
                    1, 0);
            disappearAnimation.setFillAfter(true);
            disappearAnimation.setDuration(50);
            return disappearAnimation;
        }

        /**
         * A zero duration makes the view reappear immediately.
         */
        public Animation getAppearAnimation() {
            AlphaAnimation appearAnimation = new AlphaAnimation(
                    0, 1);
            appearAnimation.setFillAfter(true);
            appearAnimation.setDuration(0);
            return appearAnimation;
        }
    }

    /**
     * Nudges the item left and its right neighbour right, opening a gap after the item, and
     * records both states. The plus item and the dragged slot are never nudged. The neighbour is
     * skipped at a row's end, or when it is the plus item or the dragged slot.
     */
    private void postMoveToLeft(View item) {
        int position = (Integer) item.getTag();
        if (isPlusItem(position) || isDraggedItem(position)) {
            return;
        }
        item.startAnimation(mAnimationProvider.getPostMoveToLeftAnimation());
        mAnimatedPosition.put(position, POSITION_POST_LEFT);
        Log.d(TAG, "postMoveToLeft(), position=" + position);
        if (isRightMarginItem(item) || isPlusItem(position + 1)
                || isDraggedItem(position + 1)) {
            return;
        }
        // The child index is the position minus the first visible position, plus 1. It is null
        // when the neighbour is not on screen, in which case only the item itself moves.
        View rightView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() + 1);
        if (rightView != null) {
            rightView.startAnimation(mAnimationProvider.getPostMoveToRightAnimation());
            mAnimatedPosition.put(position + 1, POSITION_POST_RIGHT);
        }
    }

    /**
     * Nudges the item right and its left neighbour left, opening a gap before the item. The
     * neighbour is skipped when the item starts a row or when the neighbour is the dragged slot.
     */
    private void postMoveToRight(View item) {
        int position = (Integer) item.getTag();
        if (isPlusItem(position) || isDraggedItem(position)) {
            return;
        }
        item.startAnimation(mAnimationProvider.getPostMoveToRightAnimation());
        mAnimatedPosition.put(position, POSITION_POST_RIGHT);
        Log.d(TAG, "postMoveToRight(), position=" + position);

        if (isLeftMarginItem(item) || isDraggedItem(position - 1)) {
            return;
        }
        View leftView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() - 1);
        if (leftView != null) {
            leftView.startAnimation(mAnimationProvider.getPostMoveToLeftAnimation());
            mAnimatedPosition.put(position - 1, POSITION_POST_LEFT);
        }
    }

    /**
     * Moves the gap from after the item to before it. The item swings from its left nudge to its
     * right nudge, the left neighbour is nudged left, and the right neighbour returns from its
     * right nudge.
     */
    private void postMoveFromLeftToRight(View item) {
        int position = (Integer) item.getTag();
        if (isPlusItem(position) || isDraggedItem(position)) {
            return;
        }
        item.startAnimation(mAnimationProvider.getPostLeftToRightAnimation());
        Log.d(TAG, "postMovefromLeftToRight(), position=" + position);
        mAnimatedPosition.put(position, POSITION_POST_RIGHT);
        if (!isLeftMarginItem(item)) {
            if (isDraggedItem(position - 1)) {
                return;
            }
            View leftView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() - 1);
            if (leftView != null) {
                leftView.startAnimation(mAnimationProvider.getPostMoveToLeftAnimation());
                mAnimatedPosition.put(position - 1, POSITION_POST_LEFT);
            }
        }
        if (isRightMarginItem(item) || isPlusItem(position + 1)
                || isDraggedItem(position + 1)) {
            return;
        }
        View rightView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() + 1);
        if (rightView != null) {
            rightView.startAnimation(mAnimationProvider.getBackFromPostRightAnimation());
            mAnimatedPosition.put(position + 1, POSITION_INITIAL);
        }
    }

    /**
     * Moves the gap from before the item to after it. The item swings from its right nudge to its
     * left nudge, the left neighbour returns, and the right neighbour is nudged right.
     */
    private void postMoveFromRightToLeft(View item) {
        int position = (Integer) item.getTag();
        if (isPlusItem(position) || isDraggedItem(position)) {
            return;
        }
        item.startAnimation(mAnimationProvider.getPostRightToLeftAnimation());
        Log.d(TAG, "postMoveFromRightToLeft(), position=" + position);
        mAnimatedPosition.put(position, POSITION_POST_LEFT);
        if (!isLeftMarginItem(item)) {
            if (isDraggedItem(position - 1)) {
                return;
            }
            View leftView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() - 1);
            if (leftView != null) {
                leftView.startAnimation(mAnimationProvider.getBackFromPostLeftAnimation());
                mAnimatedPosition.put(position - 1, POSITION_INITIAL);
            }
        }
        if (isRightMarginItem(item) || isPlusItem(position + 1)
                || isDraggedItem(position + 1)) {
            return;
        }
        View rightView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() + 1);
        if (rightView != null) {
            rightView.startAnimation(mAnimationProvider.getPostMoveToRightAnimation());
            mAnimatedPosition.put(position + 1, POSITION_POST_RIGHT);
        }
    }

    /**
     * Closes a gap after the item: the item returns from its left nudge and its right neighbour
     * from its right nudge, and both are marked POSITION_INITIAL.
     */
    private void backFromPostLeft(View item) {
        int position = (Integer) item.getTag();
        if (isPlusItem(position) || isDraggedItem(position)) {
            return;
        }
        item.startAnimation(mAnimationProvider.getBackFromPostLeftAnimation());
        Log.d(TAG, "backFromPostLeft(), position=" + position);
        mAnimatedPosition.put(position, POSITION_INITIAL);
        if (isRightMarginItem(item) || isPlusItem(position + 1)
                || isDraggedItem(position + 1)) {
            return;
        }
        View view = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() + 1);
        if (view != null) {
            view.startAnimation(mAnimationProvider.getBackFromPostRightAnimation());
            mAnimatedPosition.put(position + 1, POSITION_INITIAL);
        }
    }

    /**
     * Closes a gap before the item: the item returns from its right nudge and its left neighbour
     * from its left nudge.
     */
    private void backFromPostRight(View item) {
        int position = (Integer) item.getTag();
        if (isPlusItem(position) || isDraggedItem(position)) {
            return;
        }
        item.startAnimation(mAnimationProvider.getBackFromPostRightAnimation());
        Log.d(TAG, "backFromPostRight(), position=" + position);
        mAnimatedPosition.put(position, POSITION_INITIAL);
        if (isLeftMarginItem(item) || isDraggedItem(position - 1)) {
            return;
        }
        View leftView = mGridView.getChildAt(position - mGridView.getFirstVisiblePosition() - 1);
        if (leftView != null) {
            leftView.startAnimation(mAnimationProvider.getBackFromPostLeftAnimation());
            mAnimatedPosition.put(position - 1, POSITION_INITIAL);
        }
    }

    /**
     * These four wrappers start the matching full-slot move from the given offset.
     */
    private void moveToLeft(View item, int fromX, int fromY) {
        item.startAnimation(mAnimationProvider.getMoveToLeftAnimation(fromX, fromY));
    }

    private void moveToRight(View item, int fromX, int fromY) {
        item.startAnimation(mAnimationProvider.getMoveToRightAnimation(fromX, fromY));
    }

    private void moveToNextRowAnimation(View item, int fromX, int fromY) {
        item.startAnimation(mAnimationProvider.getMoveToNextRowAnimation(fromX, fromY));
    }

    private void moveToPreviousRowAnimation(View item, int fromX, int fromY) {
        item.startAnimation(mAnimationProvider.getMoveToPreviousRowAnimation(fromX, fromY));
    }

    /**
     * Only visible children are animated. When dropping earlier (drop < dragged), items in [drop,
     * dragged) move one slot forward, and a last-column item wraps to the next row's start. When
     * dropping later, items in (dragged, drop] move one slot back. Every other item only undoes
     * its nudge. Each move starts from the offset stored in mAnimatedPosition. For example, with 4
     * columns, dragged 6 and drop 2: items 2 to 5 move forward, and item 3 wraps to position 4's
     * slot.
     */
    private void moveAllItemsToNewPosition(final int dropPosition, final int draggedPosition) {
        Log.d(TAG, "moveAllItemsToNewPosition(), dropPosition=" + dropPosition +
                " draggedPosition=" + draggedPosition);
        int firstVisible = mGridView.getFirstVisiblePosition();
        int lastVisible = mGridView.getLastVisiblePosition();
        for (int i = firstVisible; i <= lastVisible; i++) {
            View item = mGridView.getChildAt(i - firstVisible);
            if (item == null) {
                continue;
            }
            if (dropPosition < draggedPosition) {
                if (i < dropPosition || i >= draggedPosition) {
                    switch (mAnimatedPosition.get(i)) {
                        case GroupGridDragAnimator.POSITION_POST_LEFT:
                            item.startAnimation(mAnimationProvider.getBackFromPostLeftAnimation());
                            break;
                        case GroupGridDragAnimator.POSITION_POST_RIGHT:
                            item.startAnimation(mAnimationProvider.getBackFromPostRightAnimation());
                            break;
                        default:
                            break;
                    }
                } else {
                    if (isRightMarginItem(i)) {
                        switch (mAnimatedPosition.get(i)) {
                            case POSITION_POST_LEFT:
                                moveToNextRowAnimation(item, -mPostMoveDistance, 0);
                                break;
                            case POSITION_POST_RIGHT:
                                moveToNextRowAnimation(item, mPostMoveDistance, 0);
                                break;
                            default:
                                moveToNextRowAnimation(item, 0, 0);
                                break;
                        }
                    } else {
                        switch (mAnimatedPosition.get(i)) {
                            case POSITION_POST_LEFT:
                                moveToRight(item, -mPostMoveDistance, 0);
                                break;
                            case POSITION_POST_RIGHT:
                                moveToRight(item, mPostMoveDistance, 0);
                                break;
                            default:
                                moveToRight(item, 0, 0);
                                break;
                        }
                    }
                }
            } else {
                if (i <= draggedPosition || i > dropPosition) {
                    switch (mAnimatedPosition.get(i)) {
                        case GroupGridDragAnimator.POSITION_POST_LEFT:
                            item.startAnimation(mAnimationProvider.getBackFromPostLeftAnimation());
                            break;
                        case GroupGridDragAnimator.POSITION_POST_RIGHT:
                            item.startAnimation(mAnimationProvider.getBackFromPostRightAnimation());
                            break;
                        default:
                            break;
                    }
                } else {
                    if (isLeftMarginItem(i)) {
                        switch (mAnimatedPosition.get(i)) {
                            case POSITION_POST_LEFT:
                                moveToPreviousRowAnimation(item, -mPostMoveDistance, 0);
                                break;
                            case POSITION_POST_RIGHT:
                                moveToPreviousRowAnimation(item, mPostMoveDistance, 0);
                                break;
                            default:
                                moveToPreviousRowAnimation(item, 0, 0);
                                break;
                        }
                    } else {
                        switch (mAnimatedPosition.get(i)) {
                            case POSITION_POST_LEFT:
                                moveToLeft(item, -mPostMoveDistance, 0);
                                break;
                            case POSITION_POST_RIGHT:
                                moveToLeft(item, mPostMoveDistance, 0);
                                break;
                            default:
                                moveToLeft(item, 0, 0);
                                break;
                        }
                    }
                }
            }
        }
        // The listener call waits one move duration, so the shift animations have played before it
        // runs. new Handler() posts to the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyOnDroppedListener(draggedPosition, dropPosition);
            }
        }, DURATION_MOVE);
    }

    /**
     * All offsets are relative to the dragged item's own slot, because the animation runs on the
     * dragged view. It starts with the item's centre under the pointer and ends on the drop slot.
     * Example with 4 columns, 200x200 cells, dragged 1, dropped item 6, drop slot 5 and pointer
     * (50, 80). The deltas are 1 column and 1 row, so from = (150, 180). Slot 5 is the item's left
     * neighbour, so the x calibration is -200, giving to = (0, 200): row 1, column 1, which is
     * position 5.
     */
    private void animateDraggingShadow(View droppedItem, float posX,
            float posY, int dropPosition, int draggedPosition) {
        int droppedItemPosition = (Integer) droppedItem.getTag();
        if (droppedItemPosition == -1) {
            droppedItemPosition = mGridView.getCount() - 1;
        }
        // When the drop slot is the neighbour of the dropped-on item, the target moves to that
        // slot: one item width in the same row, or to the far end of the adjacent row.
        float xCalibration = 0;
        float yCalibration = 0;
        // The drop slot can differ from the dropped-on item's slot by one. Within a row the target
        // shifts one item width. Across a row boundary it wraps to the far column of the adjacent
        // row.
        if (!isLeftMarginItem(dropPosition) && dropPosition == droppedItemPosition + 1) {
            xCalibration = mItemWidth;
        }
        if (!isRightMarginItem(dropPosition) && dropPosition == droppedItemPosition - 1) {
            xCalibration = -mItemWidth;
        }
        if (isLeftMarginItem(dropPosition) && dropPosition == droppedItemPosition + 1) {
            xCalibration = -mItemWidth * (mColumnNumber - 1);
            yCalibration = mItemHeight;
        }
        if (isRightMarginItem(dropPosition) && dropPosition == droppedItemPosition - 1) {
            xCalibration = mItemWidth * (mColumnNumber - 1);
            yCalibration = -mItemHeight;
        }
        Log.d(TAG, "animateDraggingShadow() droppedItemPosition=" + droppedItemPosition +
                " dropPosition=" + dropPosition + " xCalibration=" + xCalibration);
        // A negative column delta means the dropped-on item is left of the dragged slot. For
        // example, dragged 6 and item 4 with 4 columns, width 200 and posX 50 give -1 * 200 - 150
        // - 100 = -450.
        int fromDeltaColumn = droppedItemPosition % mColumnNumber -
                draggedPosition % mColumnNumber;
        int fromDeltaRow = droppedItemPosition / mColumnNumber -
                draggedPosition / mColumnNumber;
        float fromX;
        if (fromDeltaColumn >= 0) {
            fromX = mItemWidth * fromDeltaColumn + posX - mItemWidth / 2;
        } else {
            fromX = (fromDeltaColumn + 1) * mItemWidth -
                    (mItemWidth - posX) - mItemWidth / 2;
        }
        float fromY;
        if (fromDeltaRow >= 0) {
            fromY = mItemHeight * fromDeltaRow + posY - mItemHeight / 2;
        } else {
            fromY = (fromDeltaRow + 1) * mItemHeight -
                    (mItemHeight - posY) - mItemHeight / 2;
        }
        int toDeltaColumn = droppedItemPosition % mColumnNumber -
                draggedPosition % mColumnNumber;
        int toDeltaRow = droppedItemPosition / mColumnNumber -
                draggedPosition / mColumnNumber;
        float toX = mItemWidth * toDeltaColumn + xCalibration;
        float toY = mItemHeight * toDeltaRow + yCalibration;
        // When the chosen slot is the dragged item's own slot, the animation ends at its layout
        // position.
        if (dropPosition == draggedPosition) {
            toX = 0;
            toY = 0;
        }
        Animation disappearAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
        disappearAnimation.setDuration(DURATION_MOVE);
        disappearAnimation.setFillAfter(true);
        mLocationDetector.getDraggedItem().startAnimation(disappearAnimation);
        Log.d(TAG, "animateDraggingShadow() fromX=" + fromX + " toX=" + toX +
                " fromY=" + fromY + " toY=" + toY);
    }

    /**
     * Starts with the item's centre under the pointer and slides it back to its slot. For example,
     * a pointer at (150, 60) in a 200x200 item starts the animation at offset (50, -40).
     */
    private void animateReturnToOrigin(View item, float posX,
            float posY) {
        Animation returnAnimation = new TranslateAnimation(posX - mItemWidth / 2,
                0, posY - mItemHeight / 2, 0);
        returnAnimation.setDuration(DURATION_MOVE);
        returnAnimation.setFillAfter(true);
        item.startAnimation(returnAnimation);
    }
}
