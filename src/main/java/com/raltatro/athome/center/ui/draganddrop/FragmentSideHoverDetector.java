/*
 * Reports when a drag's x position has stayed inside the 100 px band at a view's left or right
 * edge for more than 300 ms. Entry times are kept per view in weak maps, and leaving a band or
 * moving to the middle clears them. Firing also removes the entry, so the next call restarts the
 * timer. For example, x=50 at t=0 stores t=0, then x=40 at t=350 returns HOVING_AT_LEFT.
 */
package com.raltatro.athome.center.ui.draganddrop;

import android.view.View;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.WeakHashMap;

enum FragmentSideHoverDetector {
    INSTANCE;
    
    public static final int NOT_HOVING_YET = 0;
    public static final int HOVING_AT_LEFT = 1;
    public static final int HOVING_AT_RIGHT = 2;
    
    private static final float SIDE_WIDTH = 100f;
    private static final long TIME_THRESHOLD = 300; // ms
    
    private Map<View, Long> mLeftSideData;
    private Map<View, Long> mRightSideData;
    
    private FragmentSideHoverDetector() {
        mLeftSideData = new WeakHashMap<View, Long>();
        mRightSideData = new WeakHashMap<View, Long>();
    }
    
    public int detect(View view, float x) {
        int hovingSide = NOT_HOVING_YET;
        // Boundary values such as x <= 0, x exactly 100, or x exactly width-100 fall through both
        // edge checks below and leave the maps unchanged.
        if (x > SIDE_WIDTH && x < view.getWidth()-SIDE_WIDTH) {
            mLeftSideData.remove(view);
            mRightSideData.remove(view);
        } else {
            long currentTime = System.currentTimeMillis();
            if (x > 0 && x < SIDE_WIDTH) {
                mRightSideData.remove(view);
                Long timeData = mLeftSideData.get(view);
                if (null == timeData) {
                    mLeftSideData.put(view, currentTime);
                } else if (currentTime - timeData > TIME_THRESHOLD) {
                    mLeftSideData.remove(view);
                    hovingSide = HOVING_AT_LEFT;
                }
            } else if (x > view.getWidth()-SIDE_WIDTH) {
                mLeftSideData.remove(view);
                Long timeData = mRightSideData.get(view);
                if (null == timeData) {
                    mRightSideData.put(view, currentTime);
                } else if (currentTime - timeData > TIME_THRESHOLD) {
                    mRightSideData.remove(view);
                    hovingSide = HOVING_AT_RIGHT;
                }
            }
        }
        return hovingSide;
    }
}
