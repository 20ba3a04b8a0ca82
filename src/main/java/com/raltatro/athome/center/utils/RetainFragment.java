package com.raltatro.athome.center.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * This is a worker fragment helper for retaining data across configuration
 * changes, e.g. screen orientation changes. It is intended for keeping
 * certain caches alive during the configuration change.
 *
 * Usage in an Activity is like follows to acquire the retain fragment:
 * <pre>
 * {@code
 *   RetainFragment<Void> retainFragment = findOrCreateRetainFragment(fm, RETAIN_FRAGMENT_TAG);
 * }
 * </pre>
 *
 * If you want to retain only a part of data or have some data allocated before
 * you can use the data fragment:
 * <pre>
 * {@code
 *   RetainFragment<MyClass> retainFragment = findOrCreateRetainFragment(fm, RETAIN_FRAGMENT_TAG);
 *   MyClass myObj = retainFragment.getData();
 *   if (myObj == null) {
 *     myObj = new MyClass();
 *     retainFragment.setData(myObj);
 *   }
 * }
 * </pre>
 *
 * If you have handler style data, you will probably want to use:
 * <pre>
 * {@code
 *  RetainFragment<MyClass> retainFragment = findOrCreateRetainFragment(fm, RETAIN_FRAGMENT_TAG,
 *                                                                      new MyClass());
 * }
 * </pre>
 *
 * @param <RetainedData> the retained Data to retain, e.g. a set of handlers or runnables
 */
public class RetainFragment<RetainedData> extends Fragment {

    /**
     * Attempt to find a retain fragment with the given tag in the passed FragmentManager.
     * If such retain fragment exists, it is retrieved. Otherwise, it is created and
     * an add operation submitted to the FragmentManager.
     * @param fm the FragmentManager to search in
     * @param tag the tag of the retain fragment
     * @param <RetainedData> the type of data retained
     * @return a newly created or already-existing retain fragment.
     */
    public static <RetainedData> RetainFragment<RetainedData> findOrCreateRetainFragment(
            FragmentManager fm, String tag) {
        // Delegates with null data, so a newly created fragment starts with no data.
        return findOrCreateRetainFragment(fm, tag, null);
    }

    /**
     * Attempt to find a retain fragment with the given tag in the passed FragmentManager.
     * If such retain fragment exists, it is retrieved. Otherwise, it is created and
     * an add operation submitted to the FragmentManager. If a new retain fragment
     * is created, this method sets the passed data as the retained data.
     * @param fm the FragmentManager to search in
     * @param tag the tag of the retain fragment
     * @param data the data to put into the retain fragment iff it is created, may be null
     * @param <RetainedData> the type of data retained
     * @return a newly created or already-existing retain fragment.
     */
    public static <RetainedData> RetainFragment<RetainedData> findOrCreateRetainFragment(
            FragmentManager fm, String tag, RetainedData data) {
        // This tag must only ever be used for a RetainFragment. Any other fragment stored under it
        // causes a ClassCastException at this cast.
        RetainFragment<RetainedData> result =
                (RetainFragment<RetainedData>)fm.findFragmentByTag(tag);
        if (result == null) {
            result = new RetainFragment<RetainedData>();
            // Data is set only when the fragment is created. An existing fragment keeps its
            // retained data, and the passed data is ignored.
            result.setData(data);
            // commit only schedules the add, so findFragmentByTag may not see this fragment until
            // the transaction has run. No container is given because the fragment has no view.
            fm.beginTransaction().add(result, tag).commit();
        }
        return result;
    }

    /**
     * The data to retain, may be null.
     */
    private RetainedData mData;

    /**
     * Make sure the retain instance is set true so that the held data survives
     * a potential configuration change. We do not need a layout, as we only
     * use the object's retained state while the actual object data resides here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retain instance set, the fragment object and mData survive the activity being
        // recreated instead of being rebuilt.
        setRetainInstance(true);
    }

    /**
     * Set the data to be retained.
     * @param data the data, may be null
     */
    public void setData(RetainedData data) {
        mData = data;
    }

    /**
     * Retrieve the data that was retained.
     * @return the retained data, may be null.
     */
    public RetainedData getData() {
        return mData;
    }
}
