/*
 * Iterates over only the first and last elements of a list. An empty list yields nothing and a
 * one-element list yields its element once. Each iterator fixes the indices it will visit when
 * iterator() is called and reads them through get.
 */
package com.raltatro.athome.center.utils;

import java.util.Iterator;
import java.util.List;

public final class EndsOnlyIteration<T> implements Iterable<T> {
    private final List<T> mList;

    public static <T> EndsOnlyIteration<T> ofList(List<T> list) {
        return new EndsOnlyIteration<T>(list);
    }

    private EndsOnlyIteration(List<T> list) {
        mList = list;
    }

    @Override
    public Iterator<T> iterator() {
        return new EndsOnlyIterator<T>(mList);
    }

    private static class EndsOnlyIterator<T> implements Iterator<T> {
        private final List<T> mList;
        private final int[] mPositions;
        private final int mIterations;
        private int mCurrent;

        public EndsOnlyIterator(List<T> list) {
            mList = list;
            if (list.isEmpty()) {
                mPositions = null;
                mIterations = 0;
                // With zero iterations, a start of 1 makes hasNext false at once.
                mCurrent = 1;
            } else if (list.size() == 1) {
                mPositions = new int[] { 0 };
                mIterations = 1;
                mCurrent = 0;
            } else {
                // A list of 5 visits index 0 and then index 4.
                mPositions = new int[] { 0, list.size() - 1 };
                mIterations = 2;
                mCurrent = 0;
            }
        }

        @Override
        public boolean hasNext() {
            return mCurrent < mIterations;
        }

        @Override
        public T next() {
            // The post-increment reads the current slot and then moves on toward mIterations,
            // which is where hasNext turns false.
            return mList.get(mPositions[mCurrent++]);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("EndsOnlyIterator does not support remove()");
        }
    }
}
