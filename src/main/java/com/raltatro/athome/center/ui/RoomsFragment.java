/*
 * Shows one page per room group in a ViewPager, with a loading view while groups or rules are
 * unknown and an empty view with an add button once both are known and there are no groups. While
 * the fragment is started it listens to PeripheralManager for group and rule changes, and each
 * change goes through updateAdapter into SectionsPagerAdapter.update. That method reloads the
 * group list, removes cached RoomFragments whose group is gone, refreshes the pager and switches
 * the loading and empty views. The selected page is kept across view and state recreation in
 * mCurrentItem and is applied again once pages exist.
 */
package com.raltatro.athome.center.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.ui.draganddrop.UiElementCreationBar;
import com.raltatro.athome.center.ui.draganddrop.UiElementDragAnimator;
import com.raltatro.athome.center.wizard.WizardActivity;
import com.raltatro.athome.lib.utils.HAGoogleAnalytics;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RoomsFragment extends Fragment implements PeripheralManager.GroupsChangedListener,
        PeripheralManager.RulesUpdateListener {

    private static final boolean DBG=false;
    private static final String TAG="RoomsFragment";
    private static final String ANALYTICS_SCREEN_NAME = "RoomsFragment";
    private static final int RETAIN_PAGES_NUMBER = 100;
    // the stored key for the current item that we will eventually
    // restore once it has been created
    private static final String KEY_CURRENT_ITEM = "current_item";

    View mLoadingView;
    View mEmptyView;
    FrameLayout mFrameLayout;
    ViewPager mViewPager;
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Page index still to be selected: starts at 0, is set from the saved bundle and from the
     * pager in onDestroyView, and -1 means nothing is pending.
     */
    int mCurrentItem = 0;
    /**
     * Cache of one RoomFragment per group, filled by getItem and pruned by update; lookups and the
     * contains check in update depend on IGroup equality.
     */
    HashMap<IGroup, RoomFragment> mRoomFragments = new HashMap<IGroup, RoomFragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The adapter is built once per fragment instance on the child fragment manager, so room
        // pages are children of this fragment; it outlives view recreation and is attached again
        // to each new pager in onCreateView.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rooms, container, false);
        mFrameLayout = (FrameLayout)v.findViewById(R.id.fragment);

        mLoadingView = v.findViewById(R.id.loading);
        mEmptyView = v.findViewById(R.id.empty);
        // The add button on the empty view starts the wizard in room mode.
        Button addButton = (Button)mEmptyView.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WizardActivity.class);
                intent.putExtra("wizard", WizardActivity.ROOM_WIZARD);
                startActivity(intent);
            }});

        // mViewPager setup
        mViewPager = (ViewPager)v.findViewById(R.id.pager);

        // keep up to RETAIN_PAGES_NUMBER rooms alive off screen
        mViewPager.setOffscreenPageLimit(RETAIN_PAGES_NUMBER);

        mViewPager.setAdapter(mSectionsPagerAdapter);

        // initialize tag to not dragging
        mViewPager.setTag(R.id.tag_is_dragging_needed, false);

        // The shared drag animator is given the new pager each time the view is created.
        UiElementDragAnimator.INSTANCE.setViewPager(mViewPager);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            // Settling sets the tag to true and idle sets it back to false; the dragging state
            // leaves it unchanged.
            @Override
            public void onPageScrollStateChanged(int state) {
                if(mViewPager != null) {
                    switch (state) {
                        case ViewPager.SCROLL_STATE_IDLE:
                            mViewPager.setTag(R.id.tag_is_dragging_needed, false);
                            break;

                        case ViewPager.SCROLL_STATE_SETTLING:
                            mViewPager.setTag(R.id.tag_is_dragging_needed, true);
                            break;

                        default:
                            break;
                    }
                }
            }
        });

        // The key is only present when onSaveInstanceState ran with a live pager; otherwise the
        // value kept in mCurrentItem stays.
        if (savedInstanceState != null) {
            mCurrentItem = savedInstanceState.getInt(KEY_CURRENT_ITEM,
                    mCurrentItem);
        }
        // The adapter may still be empty here, so updateAdapter in onStart selects this page again
        // once groups are loaded.
        mViewPager.setCurrentItem(mCurrentItem, false);

        PagerTabStrip titleStrip = (PagerTabStrip)v.findViewById(R.id.title);
        titleStrip.setTabIndicatorColorResource(R.color.page_indicator_color);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager is null after onDestroyView, and in that case nothing is saved and
        // mCurrentItem keeps the page recorded there.
        if(mViewPager!=null)
            outState.putInt(KEY_CURRENT_ITEM, mViewPager.getCurrentItem());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are registered only between onStart and onStop; the immediate updateAdapter
        // picks up any change made while the fragment was stopped.
        PeripheralManager.getInstance().addGroupsChangedListener(this);
        PeripheralManager.getInstance().addRulesUpdateListener(this);
        updateAdapter();
        HAGoogleAnalytics.enterScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onStop() {
        PeripheralManager.getInstance().removeGroupsChangedListener(this);
        PeripheralManager.getInstance().removeRulesUpdateListener(this);
        super.onStop();
        HAGoogleAnalytics.exitScreen(getActivity(), ANALYTICS_SCREEN_NAME);
    }

    @Override
    public void onDestroyView() {
        // Recording the page here also replaces a -1 left by updateAdapter, so a recreated view
        // returns to the page the user was on.
        mCurrentItem = mViewPager.getCurrentItem();
        super.onDestroyView();
        // Dropping the pager makes the scroll listener's guard and onSaveInstanceState skip their
        // work.
        mViewPager = null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // updateAdapter checks the adapter for null before using it.
        mSectionsPagerAdapter = null;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.rooms, menu);
    }

    @Override
    public void onGroupsChanged() {
        Log.d(TAG, "onGroupsChanged() calls updateAdapter()");
        updateAdapter();
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final List<IGroup> mGroups = Lists.newArrayList();
        private final PeripheralManager mPManager = PeripheralManager.getInstance();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Groups are loaded only once rules are known, so until then the list stays empty and the
         * loading view is shown.
         */
        public void update() {
            final int oldCount = mGroups.size();
            mGroups.clear();
            if (mPManager.isRulesKnown())
                mGroups.addAll(mPManager.getGroups());

            // All removals go into one child transaction, which is committed only when at least
            // one fragment was removed.
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Iterator<Map.Entry<IGroup, RoomFragment> > iterator = mRoomFragments.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<IGroup, RoomFragment> entry = iterator.next();
                if (!mGroups.contains(entry.getKey())) {
                    iterator.remove();
                    ft.remove(entry.getValue());
                }
            }
            if (!ft.isEmpty())
                ft.commit();

            // reset the adapter when the last group has been removed
            if (mGroups.size() == 0 && oldCount != 0) {
                // Detaching and reattaching the adapter makes the pager drop every page; for
                // example, with one room that gets deleted, oldCount is 1 and the new size is 0,
                // so this reset runs.
                mViewPager.setAdapter(null);
                mViewPager.setAdapter(mSectionsPagerAdapter);
            }

            // The pager then calls getItemPosition for each page it holds, and pages whose group
            // is gone are removed.
            notifyDataSetChanged();

            // Handle empty view
            if (mGroups.size() > 0) {
                // We have rooms to display
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);

            }
            else if (mPManager.isGroupsKnown() && mPManager.isRulesKnown()) {
                // There's no room to display and we know that
                mLoadingView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
            else {
                // We don't know if there is rooms to display
                mLoadingView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            // With no groups there is nothing to build; a non-empty list returns the cached
            // fragment for the group, creating and caching it on first request.
            if (mGroups.size() == 0)
                // View pager has no fragments to display
                f = null;
            else {
                // POSITION_NONE is mapped to the last index; for three groups this asks for
                // position 2.
                if (position == PagerAdapter.POSITION_NONE) {
                    // Show the last fragment we know.
                    position = mGroups.size() - 1;
                }
                final IGroup group = mGroups.get(position);
                // cache the fragment of each group
                f = mRoomFragments.get(group);
                if (f == null) {
                    f = RoomFragment.instanciate(group);
                    mRoomFragments.put(group, (RoomFragment)f);
                }
            }
            return f;
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter names each page fragment after this id, so a group's fragment
            // is found again when its position shifts.
            return mGroups.size() == 0 ? 0 : mGroups.get(position).hashCode();
        }

        @Override
        public int getCount() {
            return mGroups.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            if (mGroups.size() == 0)
                // View pager has no fragments to display
                title = "";
            else {
                if (position == PagerAdapter.POSITION_NONE) {
                    // Show the last fragment we know.
                    position = mGroups.size() - 1;
                }
                // An index past the end of the list gives an empty title instead of an exception.
                if (position >= mGroups.size())
                    title = "";
                else {
                    final IGroup group = mGroups.get(position);
                    title = group.getDisplayName(getActivity());
                }
            }
            return title ;
        }

        @Override
        public int getItemPosition(Object object){
            int position;
            if (mGroups.size() == 0)
                // View pager has no fragments to display
                position = 0;
            else {
                final RoomFragment f = (RoomFragment)object;
                final IGroup group = f.getGroup();
                if (group != null) {
                    position = mGroups.indexOf(group);
                }
                else
                    position = -1;

                if (position == -1)
                    position = POSITION_NONE;
            }
            return position;
        }
    }

    /**
     * The bar is placed in the fragment's frame layout, so the view must already be created.
     */
    public void createUiElementCreationBar(TextView subtitle) {
        UiElementCreationBar.getInstance().create(mFrameLayout, subtitle);
    }

    public void destroyUiElementCreationBar() {
        UiElementCreationBar.getInstance().destroy();
    }


    /**
     * Called from onStart and from both listeners, and needs mViewPager to be non-null. A pending
     * mCurrentItem wins over the pager's position once pages exist and is then reset to -1. For example, after
     * restoring 2, the first call selects 2 and later calls keep the user's page.
     */
    private void updateAdapter() {
        int currentItem = mViewPager.getCurrentItem();
        if (mCurrentItem != -1) {
            // If we have a stored current item, update current to the stored one.
            currentItem = mCurrentItem;
        }
        Log.d(TAG, "updateAdapter()   "+currentItem);
        if (mSectionsPagerAdapter!=null)
            mSectionsPagerAdapter.update();
        // The stored item stays pending until there are pages to select.
        if (mSectionsPagerAdapter != null && mSectionsPagerAdapter.getCount() > 0)
            mCurrentItem = -1;
        // When the list is empty or shorter than the stored index, ViewPager clamps the requested
        // page into range.
        mViewPager.setCurrentItem(currentItem);
    }

    @Override
    public void onRulesUpdate() {
        Log.d(TAG, "onRulesUpdate() calls updateAdapter()");
        updateAdapter();
    }
}
