/*
 * Builds a drag shadow that keeps strong references to the size point, touch point and canvas the
 * framework passes into the first callbacks. Holding them lets `keepToParentSize` and
 * `keepToOriginSize` rerun the callbacks later, switching the shadow between the dragged view and
 * a parent-sized rendering. The three-argument constructor builds that rendering from the view's
 * type and uid tags and caches it as a bitmap drawable. Both switch methods need that constructor,
 * and both callbacks must already have run.
 */
package com.raltatro.athome.center.ui.draganddrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.managedview.VirtualManagedViewFactory;
import com.google.common.collect.Lists;

import java.util.List;

public class StrongReferenceDragShadowBuilder extends View.DragShadowBuilder {
    private View mView;
    private View mOriginView;
    private View mParentView;
    private Drawable mShadow;
    private Canvas mCanvas;
    private Point mShadowSize;
    private Point mShadowTouchPoint;
    /**
     * Set by the first `onDrawShadow`, after which the captured point and canvas references are no
     * longer replaced.
     */
    private boolean mGotShadowReferences = false;
    private boolean mKeepToParentSize = false;
    private int mParentWidth;
    private int mParentHeight;
    private int mOriginWidth;
    private int mOriginHeight;
        
    public StrongReferenceDragShadowBuilder(View view) {
        super();
        
        mView = view;
        mOriginView = view;
    }
    
    public StrongReferenceDragShadowBuilder(View view, int parentWidth, int parentHeight) {
        this(view);
        
        mParentWidth = parentWidth;
        mParentHeight = parentHeight;
        mOriginWidth = view.getWidth();
        mOriginHeight = view.getHeight();
        String type = ((UiElementType)view.getTag(R.id.ElementType)).type();
        String uid = (String)view.getTag(R.id.ElementUid);
        createUiElementAsShadow(type, uid);
    }
    
    /**
     * Does nothing if already at parent size. Otherwise it measures and redraws from the
     * parent-sized view into the captured point and canvas.
     */
    public void keepToParentSize() {
        if (mKeepToParentSize) {
            return;
        }
        
        mKeepToParentSize = true;
        
        mView = mParentView;
        mShadow.setBounds(0, 0, mParentWidth, mParentHeight);
        onProvideShadowMetrics(mShadowSize, mShadowTouchPoint);
        onDrawShadow(mCanvas);
    }
    
    public void keepToOriginSize() {
        if (!mKeepToParentSize) {
            return;
        }
        
        mKeepToParentSize = false;
        
        mView = mOriginView;
        mShadow.setBounds(0, 0, mOriginWidth, mOriginHeight);
        onProvideShadowMetrics(mShadowSize, mShadowTouchPoint);
        onDrawShadow(mCanvas);
    }

    /**
     * The shadow has the current view's size, and the touch point is its centre; a 300x200 view
     * gives a touch point of (150, 100). With no view, the outputs are left unchanged.
     */
    @Override
    public void onProvideShadowMetrics(Point outShadowSize,
            Point outShadowTouchPoint) {
        if (!mGotShadowReferences) {
            mShadowSize = outShadowSize;
            mShadowTouchPoint = outShadowTouchPoint;
        }
        if (mView != null) {
            outShadowSize.set(mView.getWidth(), mView.getHeight());

            outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
        }
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        if (!mGotShadowReferences) {
            mCanvas = canvas;

            mGotShadowReferences = true;
        }
        if (mView != null) {
            mView.draw(canvas);
        }
    }
    
    /**
     * The virtual view is never laid out. Setting right and bottom with left and top at 0 gives it
     * the parent's width and height, so its drawing cache bitmap comes out at parent size.
     */
    private void createUiElementAsShadow(String type, String uid) {
        List<String> uidList = Lists.newArrayList();
        uidList.add(uid);
        mParentView = VirtualManagedViewFactory.create(mView.getContext(), type, uidList);
        mParentView.setRight(mParentWidth);
        mParentView.setBottom(mParentHeight);
        mParentView.setDrawingCacheEnabled(true);
        mParentView.buildDrawingCache();
        Bitmap bitmap = mParentView.getDrawingCache();
        mShadow = new BitmapDrawable(mParentView.getContext().getResources(), bitmap);
    }
}
