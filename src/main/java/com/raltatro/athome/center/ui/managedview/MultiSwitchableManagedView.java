/*
 * Composite controller that keeps several child controllers and shows one at a time inside a
 * ViewAnimator. Creation steps and onDestroy go to every child, while visibility, click and
 * potentially-invisible events go only to the displayed child. The ViewAnimator exists only after
 * onCreateView, so switching and index methods must not be called before it.
 */
package com.raltatro.athome.center.ui.managedview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import java.util.List;

public class MultiSwitchableManagedView extends ManagedView {
    
    private final List<ManagedView> mChildViews;
    private ViewAnimator mViewAnimator;

    /**
     * Becoming each child's parent lets getParentByType from a child find this view. The list is
     * stored by reference.
     */
    public MultiSwitchableManagedView(Context context, List<ManagedView> children) {
        super(context);
        mChildViews = children;
        for(ManagedView child : children) {
            child.setParent(this);
        }
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        
        for(ManagedView child : mChildViews) {
            child.onCreate(context);
        }
    }

    @Override
    protected View onCreateView(Context context, LayoutInflater inflater, ViewGroup parentViewGroup) {
        mViewAnimator = new ViewAnimator(context);
        for(ManagedView child : mChildViews) {
            // Each child's index in the animator equals its index in mChildViews, which
            // getChildView relies on.
            mViewAnimator.addView(child.onCreateView(context, inflater, mViewAnimator));
        }
        
        return mViewAnimator;
    }

    @Override
    protected void onPostCreate(Context context) {
        super.onPostCreate(context);
        
        for(ManagedView child : mChildViews) {
            child.onPostCreate(context);
        }
    }

    @Override
    protected void onViewGetsVisible(Context context) {
        ManagedView childView = getCurrentChildView();
        childView.setVisibility(true);
        childView.onViewGetsVisible(context);
    }

    @Override
    protected void onClickView() {
        super.onClickView();
        getCurrentChildView().onClickView();
    }

    @Override
    protected void onViewPotentiallyInvisible() {
        super.onViewPotentiallyInvisible();
        getCurrentChildView().onViewPotentiallyInvisible();
    }

    /**
     * ViewAnimator wraps around: with three children and index 2 displayed, showNext moves to 0.
     */
    public void showNext() {
        mViewAnimator.showNext();
        updateVisibility();
    }
    
    public void showPrevious() {
        mViewAnimator.showPrevious();
        updateVisibility();
    }
    
    public int getCurrentChild() {
        return mViewAnimator.getDisplayedChild();
    }
    
    public int getChildCount() {
        return mViewAnimator.getChildCount();
    }
    
    protected ManagedView getChildView(int idx) {
        return mChildViews.get(idx);
    }
    
    protected ManagedView getCurrentChildView() {
        return getChildView(getCurrentChild());
    }
    
    public void showChild(int idx) {
        mViewAnimator.setDisplayedChild(idx);
        updateVisibility();
    }
    
    /**
     * getChildByType descends only into the currently displayed child.
     */
    @Override
    protected ManagedView getChild() {
        return getCurrentChildView();
    }
    
    /**
     * With three children, child 1 displayed and this view visible, child 1 is marked visible and
     * notified while children 0 and 2 get onViewPotentiallyInvisible. If this view is not visible,
     * all three get the latter.
     */
    private void updateVisibility() {
        boolean selfVisible = isVisible();
        int visibleChild = getCurrentChild();
        for(int i=0; i<getChildCount(); i++) {
            ManagedView childView = getChildView(i);
            if(i==visibleChild && selfVisible) {
                childView.setVisibility(true);
                childView.onViewGetsVisible(getContext());
            } else {
                childView.onViewPotentiallyInvisible();
            }
        }
    }
    
    /**
     * super stops this view's own blink animations first, then each child is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        for(ManagedView child : mChildViews) {
            child.onDestroy();
        }
    }

}
