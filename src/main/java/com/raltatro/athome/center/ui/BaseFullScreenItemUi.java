/*
 * Base fragment for full-screen item views that grow out of the on-screen rectangle of the item
 * that opened them. A caller passes that rectangle to setStartPositionForAnimation before
 * onViewCreated. On the first pre-draw the view is scaled and placed over the rectangle, then
 * animated to full size. The item's position in a 3x3 grid of the screen picks a zoom-out
 * animation, which getShrinkAnimResId returns for the exit.
 */
package com.raltatro.athome.center.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import com.raltatro.athome.center.R;

public abstract class BaseFullScreenItemUi extends Fragment {
    public static final String KEY_BACKGROUND_COLOR_OFFLINE = "bgcolor_offline";
    public static final String KEY_BACKGROUND_COLOR_ONLINE = "bgcolor_online";
    public static final String KEY_UI_ELEMENT_ID = "ui_element_id";
    /**
     * Null when no start position was given; then no enter animation runs and
     * mShrinkAnimationResId stays 0.
     */
    private Rect mEnterAnimationInitialPosition;
    private int mShrinkAnimationResId;
    protected View mView;
    protected View mBackgroundView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mEnterAnimationInitialPosition != null) {
            final View fullscreenView = view;
            // Waits for pre-draw because the view's width and height are only known after layout.
            fullscreenView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final float fullscreenW = fullscreenView.getWidth();
                    final float fullscreenH = fullscreenView.getHeight();

                    final float scaleW = mEnterAnimationInitialPosition.width() / fullscreenW;
                    final float scaleH = mEnterAnimationInitialPosition.height() / fullscreenH;
                    // The smaller scale keeps the aspect ratio, and the other axis is centered;
                    // e.g. a 200x100 rectangle over a 1000x800 view gives scale 0.125 and a width
                    // of 125, so startX moves right by (200-125)/2 = 37.5.
                    final float scale = Math.min(scaleW, scaleH);

                    float startX = mEnterAnimationInitialPosition.left;
                    if (scale != scaleW) {
                        startX += (mEnterAnimationInitialPosition.width() - fullscreenW * scale) / 2;
                    }
                    float startY = mEnterAnimationInitialPosition.top;
                    if (scale != scaleH) {
                        startY += (mEnterAnimationInitialPosition.height() - fullscreenH * scale) / 2;
                    }

                    fullscreenView.setAlpha(0.5f);

                    // Positioning is a bit tricky to ensure that all platforms are
                    // compliants.
                    // Follow this order to set the view's position and size
                    fullscreenView.setPivotX(0);
                    // With the pivot at the top-left corner, scaling leaves that corner at startX
                    // and startY.
                    fullscreenView.setPivotY(0);
                    fullscreenView.setScaleX(scale);
                    fullscreenView.setScaleY(scale);
                    fullscreenView.setX(startX);
                    fullscreenView.setY(startY);

                    final int animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    fullscreenView.animate()
                            .scaleX(1)
                            .scaleY(1)
                            .x(0f)
                            .y(0f)
                            .alpha(1)
                            .setDuration(animDuration)
                            .setInterpolator(new DecelerateInterpolator(2.0f));
                    // Removing the listener makes this setup run only once; returning true lets
                    // the frame draw.
                    fullscreenView.getViewTreeObserver().removeOnPreDrawListener(this);

                    float itemCenterX = mEnterAnimationInitialPosition.exactCenterX();
                    float itemCenterY = mEnterAnimationInitialPosition.exactCenterY();

                    // Splits the full view into thirds on each axis and picks the zoom-out toward
                    // the item's cell; e.g. a center x of 100 in a 900 px width falls in the left
                    // column.
                    if (itemCenterX < (fullscreenW / 3)) {
                        if (itemCenterY < (fullscreenH / 3)) {
                            mShrinkAnimationResId = R.anim.zoom_out_left_top;
                        } else if (itemCenterY < (2*fullscreenH / 3)) {
                            mShrinkAnimationResId = R.anim.zoom_out_left_middle;
                        } else {
                            mShrinkAnimationResId = R.anim.zoom_out_left_bottom;
                        }
                    } else if (itemCenterX < (2*fullscreenW / 3)) {
                        if (itemCenterY < (fullscreenH / 3)) {
                            mShrinkAnimationResId = R.anim.zoom_out_center_top;
                        } else if (itemCenterY < (2*fullscreenH / 3)) {
                            mShrinkAnimationResId = R.anim.zoom_out_center_middle;
                        } else {
                            mShrinkAnimationResId = R.anim.zoom_out_center_bottom;
                        }
                    } else {
                        if (itemCenterY < (fullscreenH / 3)) {
                            mShrinkAnimationResId = R.anim.zoom_out_right_top;
                        } else if (itemCenterY < (2*fullscreenH / 3)) {
                            mShrinkAnimationResId = R.anim.zoom_out_right_middle;
                        } else {
                            mShrinkAnimationResId = R.anim.zoom_out_right_bottom;
                        }
                    }
                    return true;
                }
            });
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the hosting activity rebuild its options menu for this fragment.
        getActivity().invalidateOptionsMenu();
    }

    public void exit() {
        // Leaving goes through the activity's normal back handling.
        getActivity().onBackPressed();
    }

    /**
     * Set the position of the View that calls this in order to perform an
     * Enter-Exit animation
     * (must be called before onViewCreated).
     */
    public void setStartPositionForAnimation(int left, int top, int right, int bottom) {
        mEnterAnimationInitialPosition = new Rect(left, top, right, bottom);
    }

    public int getShrinkAnimResId() {
        // 0 when no start position was set or the first pre-draw has not yet run.
        return mShrinkAnimationResId;
    }
}
