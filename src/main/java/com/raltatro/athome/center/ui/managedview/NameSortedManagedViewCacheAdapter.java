/*
 * Adapter over a caller-sorted list of ManagedViewFactory entries that builds each item's view
 * once. Built views are cached in an LRU keyed by the uid of the BaseUiPeripheral each factory
 * returns as its cache key. When an entry leaves the cache through size pressure or a context
 * change, its controller's onDestroy is called. It registers no list listeners, so this adapter
 * only tells controllers they are visible.
 */
package com.raltatro.athome.center.ui.managedview;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.raltatro.athome.center.model.impl.BaseUiPeripheral;

import java.util.List;

public class NameSortedManagedViewCacheAdapter extends BaseAdapter {
    private List<ManagedViewFactory> mSortedFactories;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    /**
     * Limit of 50 entries, each counting as one. Every removal destroys the old controller.
     */
    private final LruCache<Object, ManagedItem> mViewCache = new LruCache<Object, ManagedItem>(50) {
        @Override
        protected void entryRemoved(boolean evicted, Object key, ManagedItem oldValue, ManagedItem newValue) {
            if (oldValue != null) {
                oldValue.managedView.onDestroy();
            }
        };
    };

    static class ManagedItem {
        public final ManagedView managedView;
        public final View resultingView;

        public ManagedItem(ManagedView managedView, View resultingView) {
            this.managedView = managedView;
            this.resultingView = resultingView;
        }
    }

    public NameSortedManagedViewCacheAdapter(Context context) {
        setContext(context);
    }
    
    /**
     * Any change of context, including to null, evicts all cached items built with the old one.
     * Passing the same context keeps them.
     */
    public void setContext(Context context) {
        if (context != null) {
            if (mContext != context) {
                mLayoutInflater = LayoutInflater.from(context);
                mViewCache.evictAll();
            }
        } else if (mContext != null) {
            mLayoutInflater = null;
            mViewCache.evictAll();
        }
        mContext = context;
    }

    /**
     * Kept by reference without notifying the list. A null list counts as empty.
     */
    public void setData(List<ManagedViewFactory> dataSorted) {
        mSortedFactories = dataSorted;
    }

    public int getCount() {
        return mSortedFactories == null ? 0 : mSortedFactories.size();
    }

    /**
     * Returns null for a null or empty list; otherwise location must be in range.
     */
    public Object getItem(int location) {
        return (mSortedFactories == null || mSortedFactories.isEmpty()) ? null : mSortedFactories.get(location);
    }

    public long getItemId(int location) {
        return location;
    }

    /**
     * Each factory's cache key must be a BaseUiPeripheral, or this cast throws. Keying by its uid
     * means two factories whose keys share a uid reuse one cached view.
     */
    public View getView(int location, View convertView, ViewGroup root) {
        ManagedView managedView;
        View resultingView; 
        ManagedViewFactory factory = (ManagedViewFactory) getItem(location);
        BaseUiPeripheral cacheObject = (BaseUiPeripheral) factory.getCacheKey();
        String cacheKey = cacheObject.getUid();
        
        ManagedItem item = mViewCache.get(cacheKey);
        
        if (item == null) {
            managedView = factory.createNewManagedView(mContext);
            managedView.onCreate(mContext);
            resultingView = managedView.onCreateView(mContext, mLayoutInflater, root);
            managedView.onPostCreate(mContext);
            // The tag links the View back to its controller.
            resultingView.setTag(managedView);
            item = new ManagedItem(managedView, resultingView);
            mViewCache.put(cacheKey, item);
        } else {
            managedView = item.managedView;
            resultingView = item.resultingView;
        }
        managedView.setVisibility(true);
        managedView.onViewGetsVisible(mContext);
        return resultingView;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return -1;
    }

}
