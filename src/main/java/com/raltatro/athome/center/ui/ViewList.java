/*
 * Holds a fixed, ordered list of view ids and maps views to their positions in that list, or looks
 * up every listed view inside a container in the same order.
 */
package com.raltatro.athome.center.ui;

import android.view.View;

import java.lang.reflect.Array;

public class ViewList {

    private final int[] mIds;

    public ViewList(int... ids) {
        mIds = ids;
    }

    /**
     * Compares the view's id with each listed id in order and returns the first matching position,
     * or -1 when none match; with duplicate ids the earliest wins.
     */
    public int indexOf(View view) {
        final int searched = view.getId();
        int i;
        for (i = 0; i < mIds.length; ++i) {
            if (searched == mIds[i])
                return i;
        }

        return -1;
    }

    /**
     * The result has the same order as the ids, with null entries where the container has no view
     * with that id.
     */
    public View[] findViews(View container) {
        final View[] result = new View[mIds.length];
        for (int i = 0; i < mIds.length; ++i)
            result[i] = container.findViewById(mIds[i]);

        return result;
    }

    /**
     * clazz.cast throws ClassCastException when a found view is not a T; missing views stay null.
     */
    public <T> T[] findViews(View container, Class<T> clazz) {
        @SuppressWarnings("unchecked") // the array is created with component type clazz
        final T[] result = (T[])Array.newInstance(clazz, mIds.length);
        for (int i = 0; i < mIds.length; ++i)
            result[i] = clazz.cast(container.findViewById(mIds[i]));

        return result;
    }
}
