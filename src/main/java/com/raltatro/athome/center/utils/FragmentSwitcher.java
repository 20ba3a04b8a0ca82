package com.raltatro.athome.center.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Shows one section fragment at a time in a container, each section picked by the id of its
 * view (e.g. a drawer entry); the selected entry's view is marked selected. Above the sections it
 * can show an overlay fragment and, above that, an over-overlay fragment, both added to the root
 * view so they cover the whole screen. The shown section is found again from the FragmentManager
 * after the activity is recreated.
 */
public class FragmentSwitcher {

    private static final Logger LOG = Logger.getInstance("FragmentSwitcher");

    public interface OnFragmentSwitchedListener {
        void onFragmentSwitched(FragmentSwitcher source, int fragmentId);
    }

    /**
     * One section: the id of the view that selects it and the tag its fragment is added under.
     */
    public static abstract class Item {
        private final int mId;
        private final String mFragmentTag;
        private Object mTag;
        private boolean mDisplayTitle = true;

        public Item(int id, String fragmentTag) {
            mId = id;
            mFragmentTag = fragmentTag;
        }

        public abstract Fragment createFragment();

        public Item setTag(Object tag) {
            mTag = tag;
            return this;
        }

        public Object getTag() {
            return mTag;
        }

        public Item setDisplayTitle(boolean displayTitle) {
            mDisplayTitle = displayTitle;
            return this;
        }

        public boolean hasDisplayTitle() {
            return mDisplayTitle;
        }
    }

    private final FragmentManager mFragmentManager;
    private final View mRoot;
    private final int mContainerId;
    private final String mOverlayTag;
    private final String mOverOverlayTag;
    private final Item[] mItems;
    private Item mCurrentItem;
    private Fragment mOverlay;
    private Fragment mOverOverlay;
    private OnFragmentSwitchedListener mListener;

    public FragmentSwitcher(FragmentManager fm, View root, int containerId, int defaultId, String tag,
            Item... items) {
        mFragmentManager = fm;
        mRoot = root;
        mContainerId = containerId;
        mOverlayTag = tag + "-overlay";
        mOverOverlayTag = tag + "-overoverlay";
        mItems = items;

        // After a recreation the FragmentManager already holds the fragments that were shown.
        for (Item item : mItems) {
            Fragment f = fm.findFragmentByTag(item.mFragmentTag);
            if (f != null && !f.isDetached() && !f.isRemoving()) {
                mCurrentItem = item;
            }
        }
        mOverlay = fm.findFragmentByTag(mOverlayTag);
        mOverOverlay = fm.findFragmentByTag(mOverOverlayTag);

        if (mCurrentItem == null) {
            setFragment(defaultId);
        } else {
            updateSelection();
        }
    }

    public void setOnFragmentSwitchedListener(OnFragmentSwitchedListener listener) {
        mListener = listener;
    }

    /**
     * Clicking a section's view shows that section, then the listener gets the click.
     */
    public void setOnClickListener(final View.OnClickListener listener) {
        for (final Item item : mItems) {
            View v = mRoot.findViewById(item.mId);
            if (v != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setFragment(item.mId);
                        if (listener != null) {
                            listener.onClick(view);
                        }
                    }
                });
            }
        }
    }

    public void setFragment(int id) {
        setFragment(id, null);
    }

    /**
     * Shows the section with this id, above which no overlay stays. A section already shown is
     * kept unless args are given; then a new fragment is made with them.
     */
    public void setFragment(int id, Bundle args) {
        Item item = getItem(id);
        if (item == null) {
            LOG.e("No fragment for id %d", id);
            return;
        }
        hideOverOverlayFragment();
        hideOverlayFragment();
        if (item == mCurrentItem && args == null) {
            return;
        }

        Fragment fragment = item.createFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        mFragmentManager.beginTransaction().replace(mContainerId, fragment, item.mFragmentTag).commit();
        mCurrentItem = item;
        updateSelection();
        if (mListener != null) {
            mListener.onFragmentSwitched(this, id);
        }
    }

    /**
     * The id of the section shown, or 0 if none.
     */
    public int getCurrentFragment() {
        return mCurrentItem != null ? mCurrentItem.mId : 0;
    }

    public Item getCurrentFragmentItem() {
        return mCurrentItem;
    }

    public void showOverlayFragment(Fragment fragment) {
        mOverlay = show(mOverlay, fragment, mOverlayTag);
    }

    public void hideOverlayFragment() {
        mOverlay = hide(mOverlay);
    }

    public boolean isOverlayFragmentDisplayed() {
        return mOverlay != null;
    }

    public void showOverOverlayFragment(Fragment fragment) {
        mOverOverlay = show(mOverOverlay, fragment, mOverOverlayTag);
    }

    public void hideOverOverlayFragment() {
        mOverOverlay = hide(mOverOverlay);
    }

    public boolean isOverOverlayFragmentDisplayed() {
        return mOverOverlay != null;
    }

    private Fragment show(Fragment old, Fragment fragment, String tag) {
        if (old != null) {
            mFragmentManager.beginTransaction().remove(old).commit();
        }
        mFragmentManager.beginTransaction().add(mRoot.getId(), fragment, tag).commit();
        return fragment;
    }

    private Fragment hide(Fragment fragment) {
        if (fragment != null) {
            mFragmentManager.beginTransaction().remove(fragment).commit();
        }
        return null;
    }

    private Item getItem(int id) {
        for (Item item : mItems) {
            if (item.mId == id) {
                return item;
            }
        }
        return null;
    }

    private void updateSelection() {
        for (Item item : mItems) {
            View v = mRoot.findViewById(item.mId);
            if (v != null) {
                v.setSelected(item == mCurrentItem);
            }
        }
    }
}
