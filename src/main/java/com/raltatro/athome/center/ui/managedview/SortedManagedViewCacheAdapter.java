/*
 * Sectioned adapter over a mixed list in which String entries are section titles and all other
 * entries are ManagedViewFactory items. Title rows are inflated anew on each call. Items are
 * cached in an LRU keyed by section title plus peripheral uid, so one peripheral listed under two
 * sections gets two separate views. Once setSelectedItem picks a position, every other row is
 * animated to 30% alpha. Those animations are tracked so that the next selection can cancel the
 * ones still running before the list redraws.
 */
package com.raltatro.athome.center.ui.managedview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.impl.BaseUiPeripheral;
import com.raltatro.athome.center.ui.IFullscreenFragmentDisplay;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

public class SortedManagedViewCacheAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int ViEW_TYPE_ACCESSORY = 1;
    /**
     * Every entry is either a String title or a ManagedViewFactory, as getItemViewType and getView
     * assume.
     */
    private List<Object> mData = Lists.newArrayList();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * SELECT_NONE means every row is animated to full opacity.
     */
    private int mSelectedPosition = -1;
    public static final int SELECT_NONE = -1;
    /**
     * Alpha animations started by getView that have not ended yet.
     */
    private LinkedList<ViewPropertyAnimator> mAnimators = new LinkedList<ViewPropertyAnimator>();
    private final LruCache<Object, ManagedItem> mViewCache = new LruCache<Object, ManagedItem>(50) {
        @Override
        protected void entryRemoved(boolean evicted, Object key, ManagedItem oldValue, ManagedItem newValue) {
            if (oldValue != null) {
                oldValue.managedView.onDestroy();
            }
        };
    };

    /**
     * Cancelling can fire onAnimationEnd, whose listener removes from mAnimators, so the loop runs
     * over a copy. notifyDataSetChanged then reruns getView, which applies the new alpha.
     */
    public void setSelectedItem(int position) {
        mSelectedPosition = position;
        for (ViewPropertyAnimator zeAnim : new LinkedList<ViewPropertyAnimator>(mAnimators)) {
            zeAnim.cancel();
        }
        mAnimators.clear();
        notifyDataSetChanged();
    }
    
    static class ManagedItem {
        public final ManagedView managedView;
        public final View resultingView;

        public ManagedItem(ManagedView managedView, View resultingView) {
            this.managedView = managedView;
            this.resultingView = resultingView;
        }
    }

    public SortedManagedViewCacheAdapter(Context context, IFullscreenFragmentDisplay fullscreenFragmentDisplay) {
        setContext(context);
    }
    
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
     * Evicting destroys every cached controller, so the next getView rebuilds them.
     */
    public void clearViewCache() {
        mViewCache.evictAll();
    }

    /**
     * Copies the entries and notifies the list right away.
     */
    public void setData(List<Object> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int location) {
        return mData.get(location);
    }

    public long getItemId(int location) {
        return location;
    }

    public View getView(int location, View convertView, ViewGroup root) {
        ManagedView managedView;
        View resultingView;
        // Title rows are inflated with no parent and never cached. They are disabled and have no
        // click listener.
        if (getItemViewType(location) == VIEW_TYPE_TITLE) {
            resultingView = mLayoutInflater.inflate(R.layout.list_ui_element_section, null);
            String title = (String) getItem(location);
            ((TextView) resultingView).setText(title);
            resultingView.setEnabled(false);
            resultingView.setOnClickListener(null);
        } else {
            ManagedViewFactory factory = (ManagedViewFactory) getItem(location);
            BaseUiPeripheral cacheObject = (BaseUiPeripheral) factory.getCacheKey();
            // For an item under the title "Lights" with uid "a1", the key is "Lights - a1". If no
            // title precedes it, null is concatenated as "null".
            String cacheKey = getItemViewTitle(location) + " - " + cacheObject.getUid();
            ManagedItem item = mViewCache.get(cacheKey);

            if (item == null) {
                managedView = factory.createNewManagedView(mContext);
                managedView.onCreate(mContext);
                resultingView = managedView.onCreateView(mContext, mLayoutInflater, root);
                managedView.onPostCreate(mContext);
                resultingView.setTag(managedView);
                item = new ManagedItem(managedView, resultingView);
                mViewCache.put(cacheKey, item);
            } else {
                managedView = item.managedView;
                resultingView = item.resultingView;
            }
            managedView.setVisibility(true);
            managedView.onViewGetsVisible(mContext);
        }
        // With position 2 selected, rows 0, 1 and 3 animate to 0.3 alpha and row 2 to 1. Title
        // rows are dimmed too.
        if (mSelectedPosition != SELECT_NONE && mSelectedPosition != location) {
            ViewPropertyAnimator animator = resultingView.animate();
            animator.alpha(0.3f);
            trackAnimator(animator);
        } else {
            ViewPropertyAnimator animator = resultingView.animate();
            animator.alpha(1f);
            trackAnimator(animator);
        }
        return resultingView;
    }

    /**
     * The end listener removes the animator, so mAnimators only keeps animations that have not
     * ended.
     */
    private void trackAnimator(final ViewPropertyAnimator animator) {
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimators.remove(animator);
            }
        });
        mAnimators.add(animator);
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Any String entry is a title row.
     */
    public int getItemViewType(int position) {
        if (mData.get(position) instanceof String) {
            return VIEW_TYPE_TITLE;
        }
        return ViEW_TYPE_ACCESSORY;
    }

    /**
     * Scans backward from position inclusive. For data ["A", f1, f2, "B", f3], position 2 gives
     * "A" and position 4 gives "B". Returns null if no String is found.
     */
    private String getItemViewTitle(int position) {
        String title = null;
        for (int i = position; i >= 0; i--) {
            if (mData.get(i) instanceof String) {
                title = (String) mData.get(i);
                break;
            }
        }
        return title;
    }
}
