/*
 * Base class for a controller that builds its own item View, tracks whether that View is shown,
 * and runs blinking animations on sub-views. Adapters drive it in order: onCreate, onCreateView,
 * onPostCreate, then setVisibility(true) and onViewGetsVisible each time the item is shown.
 * onViewPotentiallyInvisible and onDestroy clear the visible flag. Controllers can be chained
 * through setParent and an overridable getChild, and the typed lookups walk that chain up or down.
 */
package com.raltatro.athome.center.ui.managedview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ManagedView {
    private boolean mIsVisible;
    private ManagedView mParent;
    protected final Context mContext;
    /**
     * Holds at most one animator per sub-view: blinkInfinite adds the entry and stopAnimation
     * removes it.
     */
    HashMap<View,ObjectAnimator> mAnimators = new HashMap<View, ObjectAnimator>();

    protected ManagedView(Context context) {
        mContext = context;
    }
    
    protected final Context getContext() {
        return mContext;
    }
    
    protected final boolean isVisible() {
        return mIsVisible;
    }
    
    protected final void setParent(ManagedView parent) {
        mParent = parent;
    }
    
    protected final ManagedView getParent() {
        return mParent;
    }
    
    protected final boolean hasParent() {
        return mParent!=null;
    }
    
    /**
     * Returns the nearest ancestor that is an instance of theClass, or null if none is. For
     * example, asking from a child for its list item's class checks the direct parent first, then
     * recurses from that parent.
     */
    @SuppressWarnings("unchecked")
    protected final <T> T getParentByType(Class<T> theClass) {
        T result = null;
        if(hasParent()) {
            ManagedView parent = getParent();
            if(theClass.isInstance(parent)) {
                result = theClass.cast(parent);
            } else {
                result = parent.getParentByType(theClass);
            }
        }
        return result;
    }
    
    protected final boolean hasChild() {
        return getChild()!=null;
    }
    
    /**
     * Returns null here, so hasChild is false and getChildByType finds nothing unless a subclass
     * overrides this.
     */
    protected ManagedView getChild() {
        return null;
    }
    
    /**
     * Walks down the getChild chain and returns the first controller that is an instance of
     * theClass, or null when the chain ends without a match.
     */
    @SuppressWarnings("unchecked")
    protected final <T> T getChildByType(Class<T> theClass) {
        T result = null;
        if(hasChild()) {
            ManagedView child = getChild();
            if(theClass.isInstance(child)) {
                result = theClass.cast(child);
            } else {
                result = child.getChildByType(theClass);
            }
        }
        return result;
    }
    
    protected void onCreate(Context context) {
    }
    
    protected void onPostCreate(Context context) {
    }
    
    protected abstract View onCreateView(Context context, LayoutInflater inflater, ViewGroup parentViewGroup);
    
    /**
     * Called when the corresponding view becomes visible.
     * @param context
     */
    protected abstract void onViewGetsVisible(Context context);
    
    void setVisibility(boolean isVisible) {
        mIsVisible = isVisible;
    }
    
    /**
     * Called when list adapter removes view from container
     */
    protected void onViewPotentiallyInvisible() {
        mIsVisible = false;
    }
    
    /**
     * Called when the view is evicted from an adapter's view cache
     */
    protected void onDestroy() {
        mIsVisible = false;
        // iterate over a copy, stopAnimation removes entries from the map
        for(View v : new ArrayList<View>(mAnimators.keySet())) {
            stopAnimation(v);
        }
    }
    
    protected void onClickView() {
    }
    
    /**
     * Fades alpha from 1 toward 0 over one second, using one full interpolator cycle per pass, and
     * repeats forever. A later call for the same sub-view does nothing while its animator is still
     * in the map.
     */
    protected void blinkInfinite(View subView) {
        ObjectAnimator animator = mAnimators.get(subView);
        if(animator==null) {
            animator = ObjectAnimator.ofFloat(subView, "alpha", 1.0f, 0.0f);
            mAnimators.put(subView, animator);
            animator.setDuration(1000);
            animator.setInterpolator(new CycleInterpolator(1f));
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
        }
    }
    
    protected void stopAnimation(View subView) {
        ObjectAnimator animator = mAnimators.get(subView);
        if(animator!=null) {
            animator.cancel();
            mAnimators.remove(subView);
            // Restores full opacity, since cancel leaves alpha at whatever value the animation had
            // reached.
            subView.setAlpha(1.0f);
        }
    }

}
