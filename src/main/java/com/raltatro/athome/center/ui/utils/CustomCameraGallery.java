package com.raltatro.athome.center.ui.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager of the camera pictures. Paging can be locked, e.g. while a zoomed picture is panned.
 */
public class CustomCameraGallery extends CustomViewPager {

    public CustomCameraGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsPageChangeable(boolean changeable) {
        setScrollable(changeable);
    }

    /**
     * The page leaving to the left slides away as usual; the page coming from the right fades in
     * and grows from 3/4 of its size, as if it came up from below.
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                // Off screen
                page.setAlpha(0f);
            } else if (position <= 0) {
                page.setAlpha(1f);
                page.setTranslationX(0f);
                page.setScaleX(1f);
                page.setScaleY(1f);
            } else {
                page.setAlpha(1f - position);
                // Counteract the default slide so the page stays in place while it grows.
                page.setTranslationX(page.getWidth() * -position);
                float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
        }
    }
}
