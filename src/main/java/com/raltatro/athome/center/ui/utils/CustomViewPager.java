/*
 * Extends ViewPager with two settings. setScrollable decides whether the pager intercepts and
 * handles touches at all. setScrollDuration uses reflection to swap the pager's private scroller
 * for one whose smooth scrolls always take a fixed time. Pages can still be changed from code
 * while swiping is off.
 */
package com.raltatro.athome.center.ui.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.raltatro.athome.center.utils.Logger;

import java.lang.reflect.Field;

/**
 * ViewPager whose smooth page scrolls take a set time, and whose swiping can be turned off so
 * that only the code changes pages.
 */
public class CustomViewPager extends ViewPager {

    private static final Logger LOG = Logger.getInstance("CustomViewPager");

    /**
     * True by default, so the pager swipes like a plain ViewPager until setScrollable(false) is
     * called.
     */
    private boolean mScrollable = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollDuration(int durationMs) {
        changeViewPagerScrollDuration(this, durationMs);
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While locked, touches are never intercepted, so child views still receive them.
        return mScrollable && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while locked refuses the gesture, so no swipe is handled.
        return mScrollable && super.onTouchEvent(event);
    }

    /**
     * Makes every smooth page scroll of the pager last durationMs. ViewPager has no setting for
     * it, so its scroller is replaced by one with a fixed duration.
     */
    public static void changeViewPagerScrollDuration(ViewPager pager, int durationMs) {
        if (pager == null) {
            return;
        }
        try {
            // The new scroller reuses ViewPager's static interpolator, read with get(null), so
            // only the duration changes and not the easing.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            // Each call builds and installs a new scroller for this pager only.
            scrollerField.set(pager, new FixedDurationScroller(pager.getContext(),
                    (Interpolator) interpolatorField.get(null), durationMs));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If either field cannot be found or set, the pager keeps its own scroller and its
            // normal duration.
            LOG.e("Cannot change the scroll duration", e);
        }
    }

    private static class FixedDurationScroller extends Scroller {
        private final int mDuration;

        FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            mDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration asked for is ignored, so every scroll takes mDuration; for example,
            // after setScrollDuration(600) each scroll takes 600.
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}
