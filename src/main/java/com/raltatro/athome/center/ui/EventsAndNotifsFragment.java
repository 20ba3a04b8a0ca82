/*
 * Shows a two-page ViewPager with the event history first and notifications second. The tab
 * positions index both FRAGMENT_CLASSES and TITLE_IDS. As the visible page changes, the code tells
 * AlertViewObserver whether the notifications page is showing, updates the history page's "current
 * in pager" flag, and reports screen enter and exit to analytics. The adapter keeps a reference to
 * the history fragment, whether it builds that fragment itself or the fragment manager restores
 * it, so the page-change listener can reach it.
 */
package com.raltatro.athome.center.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.notification.AlertViewObserver;
import com.raltatro.athome.center.notification.NotificationsFragment;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;

public class EventsAndNotifsFragment extends Fragment {
    /**
     * The pages are built by reflection from these classes, so each one needs a public no-argument
     * constructor. The order must match TITLE_IDS, because both arrays are indexed by page
     * position.
     */
    private static final Class<?>[] FRAGMENT_CLASSES = new Class<?>[] {
            HistoryFragment.class,
            NotificationsFragment.class
    };

    private static final int[] TITLE_IDS = new int[] {R.string.events_fragment_title, R.string.fragment_title_notifications};

    /**
     * An argument key. When it is true, the pager opens on page 1 (notifications) instead of page
     * 0.
     */
    public static final String EXTRA_START_WITH_NOTIFICATIONS = "start_with_notifications";

    private ViewPager mViewPager;
    private EventsAndNotifsPagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mViewPager is set in onCreateView, which runs before onStart. This reports the page that
        // is visible as the fragment becomes visible.
        int position = mViewPager.getCurrentItem();
        if (TITLE_IDS[position] == R.string.fragment_title_notifications) {
            AlertViewObserver.INSTANCE.enterNotificationsFragment();
            HAGoogleAnalytics.enterScreen(getActivity(), "NotificationsFragment");
        } else if (TITLE_IDS[position] == R.string.events_fragment_title) {
            HAGoogleAnalytics.enterScreen(getActivity(), "HistoryFragment");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        int position = mViewPager.getCurrentItem();
        if (TITLE_IDS[position] == R.string.fragment_title_notifications) {
            HAGoogleAnalytics.exitScreen(getActivity(), "NotificationsFragment");
        } else if (TITLE_IDS[position] == R.string.events_fragment_title) {
            HAGoogleAnalytics.exitScreen(getActivity(), "HistoryFragment");
        }

        // Called whichever page is showing, so stopping always clears the notifications-visible
        // state.
        AlertViewObserver.INSTANCE.exitNotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_events_and_notifs, container, false);

        mViewPager = (ViewPager) v.findViewById(R.id.events_and_notifs_viewPager);

        PagerTabStrip pagerTabStrip = (PagerTabStrip) v.findViewById(R.id.events_and_notifs_pager_tab_strip);
        pagerTabStrip.setTabIndicatorColorResource(R.color.ha_app_green);
        int startViewPagerItem = 0;
        Bundle args = getArguments();
        if (args != null && args.getBoolean(EXTRA_START_WITH_NOTIFICATIONS, false)) {
            startViewPagerItem = 1;
        }
        mPagerAdapter = new EventsAndNotifsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(startViewPagerItem);
        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                if (TITLE_IDS[position] == R.string.fragment_title_notifications) {
                    AlertViewObserver.INSTANCE.enterNotificationsFragment();
                    // Entering the notifications page also dismisses any alert that
                    // AlertViewObserver is showing.
                    if (AlertViewObserver.INSTANCE.isShowing()) {
                        AlertViewObserver.INSTANCE.requestDismiss();
                    }
                    // The history fragment can be null if the adapter has not yet produced or
                    // restored it. In that case the flag update is skipped.
                    HistoryFragment fragment = mPagerAdapter.getHistoryFragment();
                    if (fragment != null) {
                        fragment.setIsCurrentInViewPager(false);
                    }
                    HAGoogleAnalytics.enterScreen(getActivity(), "NotificationsFragment");
                    HAGoogleAnalytics.exitScreen(getActivity(), "HistoryFragment");
                } else if (TITLE_IDS[position] == R.string.events_fragment_title) {
                    AlertViewObserver.INSTANCE.exitNotificationsFragment();
                    HistoryFragment fragment = mPagerAdapter.getHistoryFragment();
                    if (fragment != null) {
                        fragment.setIsCurrentInViewPager(true);
                    }
                    HAGoogleAnalytics.enterScreen(getActivity(), "HistoryFragment");
                    HAGoogleAnalytics.exitScreen(getActivity(), "NotificationsFragment");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

        });
        // With two pages this limit is 1, so both page fragments stay alive while the other one is
        // shown.
        mViewPager.setOffscreenPageLimit(FRAGMENT_CLASSES.length - 1);

        return v;
    }

    public class EventsAndNotifsPagerAdapter extends FragmentPagerAdapter {

        private HistoryFragment mHistoryFragment;

        public EventsAndNotifsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            // instantiate the page fragment through reflection
            try {
                // If construction fails, the stack trace is printed and null is returned for this
                // position.
                fragment = (Fragment) FRAGMENT_CLASSES[position].getConstructor((Class[]) null).newInstance((Object[]) null);
                if (fragment instanceof HistoryFragment) {
                    mHistoryFragment = (HistoryFragment) fragment;
                }
            } catch(Exception e) {e.printStackTrace();}

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also covers page fragments restored by the fragment manager without getItem.
            Object item = super.instantiateItem(container, position);
            if (item instanceof HistoryFragment) {
                mHistoryFragment = (HistoryFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return FRAGMENT_CLASSES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from TITLE_IDS at the same position as the page classes.
            return getActivity().getString(TITLE_IDS[position]);
        }

        /**
         * Returns the last HistoryFragment seen by getItem or instantiateItem, or null until one
         * exists.
         */
        public HistoryFragment getHistoryFragment() {
            return mHistoryFragment;
        }

    }
}
