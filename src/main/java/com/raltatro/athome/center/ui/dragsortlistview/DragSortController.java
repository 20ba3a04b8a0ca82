package com.raltatro.athome.center.ui.dragsortlistview;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Decides when a DragSortListView starts dragging a row: with ON_DOWN, as soon as a finger goes
 * down on the row's drag handle (the whole row if no handle id is set). Set as the list's touch
 * listener, it hands the touches of a drag on to the list.
 */
public class DragSortController implements View.OnTouchListener {

    public static final int ON_DOWN = 0;

    private final DragSortListView mListView;
    private int mDragHandleId;
    private boolean mSortEnabled = true;
    private boolean mRemoveEnabled;
    private int mDragInitMode = ON_DOWN;

    public DragSortController(DragSortListView listView) {
        mListView = listView;
    }

    public void setDragHandleId(int id) {
        mDragHandleId = id;
    }

    public void setSortEnabled(boolean enabled) {
        mSortEnabled = enabled;
    }

    public void setRemoveEnabled(boolean enabled) {
        mRemoveEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
        mDragInitMode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mListView.isDragging()) {
            return mListView.onDragTouchEvent(ev);
        }
        return false;
    }

    /**
     * On a touch-down on a row's drag handle, starts dragging that row.
     */
    boolean startDragIfAllowed(MotionEvent ev) {
        if (!mSortEnabled || mDragInitMode != ON_DOWN) {
            return false;
        }
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        final int position = mListView.pointToPosition(x, y);
        if (position == DragSortListView.INVALID_POSITION) {
            return false;
        }
        final View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        final View handle = mDragHandleId != 0 ? row.findViewById(mDragHandleId) : row;
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        final Rect rect = new Rect();
        if (!handle.getGlobalVisibleRect(rect)) {
            return false;
        }
        // getGlobalVisibleRect is in window coordinates, like getLocationInWindow.
        final int[] listInWindow = new int[2];
        mListView.getLocationInWindow(listInWindow);
        if (!rect.contains(x + listInWindow[0], y + listInWindow[1])) {
            return false;
        }
        return mListView.startDrag(position, y);
    }
}
