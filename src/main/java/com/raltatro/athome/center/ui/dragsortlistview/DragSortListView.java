package com.raltatro.athome.center.ui.dragsortlistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows the user reorders by dragging. The controller set with setFloatViewManager
 * decides where a drag may start; while dragging, an image of the row follows the finger, and on
 * release the DropListener gets the row's old and new positions. The list does not move the
 * data itself: the DropListener does.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private static final int FLOAT_ALPHA = 200;

    private DragSortController mController;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private boolean mDragEnabled = true;

    private boolean mDragging;
    private int mDragFrom;
    private Bitmap mFloatBitmap;
    private int mFloatTouchOffsetY;
    private int mFloatTop;
    private final Paint mFloatPaint = new Paint();

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFloatPaint.setAlpha(FLOAT_ALPHA);
    }

    public void setFloatViewManager(DragSortController controller) {
        mController = controller;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    boolean isDragging() {
        return mDragging;
    }

    /**
     * Starts dragging the row at position, touched at y (in list coordinates).
     */
    boolean startDrag(int position, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (!mDragEnabled || mDragging || row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return false;
        }
        mFloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mFloatBitmap));
        mDragFrom = position;
        mFloatTouchOffsetY = y - row.getTop();
        mFloatTop = row.getTop();
        mDragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    /**
     * Moves the dragged row with the finger and drops it when the finger lifts.
     */
    boolean onDragTouchEvent(MotionEvent ev) {
        final int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mFloatTop = y - mFloatTouchOffsetY;
                // Near the top or bottom edge the list scrolls so far rows can be reached.
                final int edge = getHeight() / 8;
                if (y < edge) {
                    smoothScrollBy(-edge / 2, 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(edge / 2, 0);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                final int to = getDropPosition(y);
                stopDrag();
                if (mDropListener != null && to != INVALID_POSITION) {
                    mDropListener.drop(mDragFrom, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The row under y; above the first row it is the first, below the last it is the last.
     */
    private int getDropPosition(int y) {
        final int count = getCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        int position = pointToPosition(getWidth() / 2, y);
        if (position == INVALID_POSITION) {
            View first = getChildAt(0);
            position = (first != null && y < first.getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
        }
        return Math.max(0, Math.min(count - 1, position));
    }

    private void stopDrag() {
        mDragging = false;
        if (mFloatBitmap != null) {
            mFloatBitmap.recycle();
            mFloatBitmap = null;
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragging) {
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mController != null
                && mController.startDragIfAllowed(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragging) {
            return onDragTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mFloatBitmap != null) {
            canvas.drawBitmap(mFloatBitmap, 0, mFloatTop, mFloatPaint);
        }
    }
}
