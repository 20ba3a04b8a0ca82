/*
 * Null-tolerant helpers for reading the first or last element, converting between null and empty
 * lists, truncating a list to a size, and removing from a set the items another collection lacks.
 */
package com.raltatro.athome.center.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> T getFirst(Iterable<T> iterable) {
        if (iterable != null) {
            // Lists are passed to the index-based overload; any other iterable falls back to its
            // iterator.
            if (iterable instanceof List) {
                return getFirst((List<T>) iterable);
            } else {
                Iterator<T> iterator = iterable.iterator();
                if (iterator.hasNext()) {
                    return iterator.next();
                }
            }
        }

        // null is returned for a null or empty iterable, so a null first element looks the same as
        // no element.
        return null;
    }

    public static <T> T getLast(Iterable<T> iterable) {
        T last = null;

        if (iterable != null) {
            if (iterable instanceof List) {
                last = getLast((List<T>) iterable);
            } else {
                Iterator<T> iterator = iterable.iterator();
                // Iterables that are not lists are walked to the end, so a 1000-element set takes
                // 1000 steps to reach its last item.
                while (iterator.hasNext()) {
                    last = iterator.next();
                }
            }
        }

        return last;
    }

    public static <T> T getFirst(List<T> list) {
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public static <T> T getLast(List<T> list) {
        if (list != null && !list.isEmpty()) {
            return list.get(list.size() - 1);
        } else {
            return null;
        }
    }

    public static <T> List<T> nullToEmpty(List<T> listOrNull) {
        // Collections.emptyList is immutable, so callers must not add to the list returned for
        // null input.
        return listOrNull == null ? Collections.<T>emptyList() : listOrNull;
    }

    public static <T> List<T> emptyToNull(List<T> listOrNull) {
        return listOrNull == null || listOrNull.isEmpty() ? null : listOrNull;
    }

    /**
     * Returns the same list if it is short enough, otherwise returns a copy shortened to
     * the requested size.
     */
    public static <T> List<T> capListToSize(List<T> list, int size) {
        // For a list of 5 with size 3, a new ArrayList holding elements 0 to 2 is returned; a list
        // of 3 or fewer comes back as the same instance, not a copy.
        return list.size() > size ? new ArrayList<T>(list.subList(0, size)) : list;
    }

    /**
     * Keeps in the set only the elements the collection also contains, which leaves their
     * intersection; the set's iterator must support remove.
     */
    public static <T> void trimSet(Collection<T> shouldBeContained, Set<T> setWithMoreThanItShould) {
        Iterator<T> iterator = setWithMoreThanItShould.iterator();

        while (iterator.hasNext()) {
            T item = iterator.next();
            if (!shouldBeContained.contains(item)) {
                // Removing through the iterator, not the set, avoids
                // ConcurrentModificationException during the loop.
                iterator.remove();
            }
        }
    }

}
