/*
 * Adapter that turns a list of ManagedViewFactory entries into item views. It ignores convertView
 * and instead reuses each built controller and View from an LRU cache keyed by the factory's cache
 * key. Removing an entry from the cache, whether for size or on a context change, destroys its
 * controller. Calling setListOrGrid on the hosting AbsListView routes removed children and item
 * clicks to the controller stored in each View's tag. It also records, per position, the animation
 * view of each BaseItemUi controller, which callers read through getAnimationViews.
 */
package com.raltatro.athome.center.ui.managedview;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.ui.BaseItemUi;
import com.raltatro.athome.center.ui.IFullscreenFragmentDisplay;
import com.raltatro.athome.center.ui.draganddrop.UiElementDragAnimator;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ManagedViewCacheAdapter extends BaseAdapter implements ViewGroup.OnHierarchyChangeListener, AdapterView.OnItemClickListener {
    
    private final List<ManagedViewFactory> mFactories = new ArrayList<ManagedViewFactory>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Keyed by the list position at which each view was last returned. Cleared when the cache is
     * evicted on a context change.
     */
    private Map<Integer, View> mAnimationViews = Maps.newTreeMap();

    /**
     * The anonymous subclass overrides only entryRemoved, so each entry counts as one toward the
     * limit of 50. Each removal, including evictAll and replacement by put, calls onDestroy on the
     * old controller.
     */
    private final LruCache<Object, ManagedItem> mViewCache = new LruCache<Object, ManagedItem>(50) {
        @Override
        protected void entryRemoved(boolean evicted, Object key, ManagedItem oldValue, ManagedItem newValue) {
            if (oldValue != null) {
                oldValue.managedView.onDestroy();
            }
        };
    };

    /**
     * Pairs a controller with the root View it built, so a cache hit returns that same View
     * without inflating again.
     */
    static class ManagedItem {
        public final ManagedView managedView;
        public final View resultingView;

        public ManagedItem(ManagedView managedView, View resultingView) {
            this.managedView = managedView;
            this.resultingView = resultingView;
        }
    }

    private final IFullscreenFragmentDisplay mFullscreenFragmentDisplay;

    public ManagedViewCacheAdapter(Context context, IFullscreenFragmentDisplay fullscreenFragmentDisplay) {
        setContext(context);
        mFullscreenFragmentDisplay = fullscreenFragmentDisplay;
    }

    public void setListOrGrid(AbsListView myListOrGrid) {
        myListOrGrid.setOnItemClickListener(this);
        myListOrGrid.setOnHierarchyChangeListener(this);
    }

    /**
     * Any change of context, including a change to null, evicts every cached item and clears the
     * animation views, because cached Views belong to the old context. Passing the same context
     * again keeps the cache.
     */
    public void setContext(Context context) {
        if (context != null) {
            if (mContext != context) {
                mLayoutInflater = LayoutInflater.from(context);
                mViewCache.evictAll();
                mAnimationViews.clear();
            }
        } else if (mContext != null) {
            mLayoutInflater = null;
            mViewCache.evictAll();
            mAnimationViews.clear();
        }
        mContext = context;
    }

    /**
     * Replaces the factories without calling notifyDataSetChanged, so refreshing the list is left
     * to the caller.
     */
    public void setData(Collection<? extends ManagedViewFactory> data) {
        mFactories.clear();
        mFactories.addAll(data);
    }
    
    public List<ManagedViewFactory> getData() {
        return mFactories;
    }
    
    public Map<Integer, View> getAnimationViews() {
        return mAnimationViews;
    }

    @Override
    public int getCount() {
        return mFactories.size();
    }

    @Override
    public Object getItem(int location) {
        return mFactories.get(location);
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    /**
     * On a cache miss, a new controller goes through onCreate, onCreateView and onPostCreate
     * before it is cached. Either way the controller is marked visible and onViewGetsVisible runs
     * on every call.
     */
    @Override
    public View getView(int location, View convertView, ViewGroup root) {
        ManagedView managedView;
        View resultingView; 
        ManagedViewFactory factory = mFactories.get(location);
        Object cacheKey = factory.getCacheKey();
        
        ManagedItem item = mViewCache.get(cacheKey);
        
        if (item == null) {
            managedView = factory.createNewManagedView(mContext);
            // The display is set before onCreate, so the controller already has it during
            // creation.
            if (managedView instanceof BaseItemUi) {
                
                ((BaseItemUi)managedView).setFullscreenFragmentDisplay(mFullscreenFragmentDisplay);

            }
            managedView.onCreate(mContext);
            resultingView = managedView.onCreateView(mContext, mLayoutInflater, root);
            managedView.onPostCreate(mContext);
            if (managedView instanceof BaseItemUi) {
                
                View animationView = ((BaseItemUi)managedView).getAnimationView();
                // Stores the current position. Cache hits below update the entry for their position.
                mAnimationViews.put(location, animationView);
                // The parent's tag must be an IGroup or null; any other tag type makes this cast
                // throw.
                IGroup group = (IGroup) root.getTag();
                if (group!=null) {
                    // While drag action mode is active, a newly built item gets its touch and
                    // click listeners restored for this position.
                    if (UiElementDragAnimator.INSTANCE.isInActionMode()) {
                        UiElementDragAnimator.INSTANCE.recoveryTouchAndClickListener(group, location);
                    }
                }
            }
            // The tag lets onChildViewRemoved and onItemClick find the controller from the bare
            // View.
            resultingView.setTag(managedView);
            item = new ManagedItem(managedView, resultingView);
            mViewCache.put(cacheKey, item);
        } else {
            managedView = item.managedView;
            resultingView = item.resultingView;
            if (managedView instanceof BaseItemUi) {
                // Cache hits refresh the entry for this position, so the map reflects where each
                // animation view was last returned.
                mAnimationViews.put(location, ((BaseItemUi)managedView).getAnimationView());
            }
        }
        managedView.setVisibility(true);
        managedView.onViewGetsVisible(mContext);
        return resultingView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return -1;
    }

    /**
     * Only clears the controller's visible flag; the cached View stays available for reuse.
     */
    @Override
    public void onChildViewRemoved(View parent, View child) {
        Object tag = child.getTag();
        if(tag instanceof ManagedView) {
            ((ManagedView) tag).onViewPotentiallyInvisible();
        }
    }

    @Override
    public void onChildViewAdded(View parent, View child) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        Object tag = item.getTag();
        if(tag instanceof ManagedView) {
            ((ManagedView) tag).onClickView();
        }
    }

}
