/*
 * Shows a small popup above an anchor view whose arrow points at a chosen x position inside that
 * anchor. The constructor inflates the popup layout, finds both arrows and the info container, and
 * sets a touch interceptor that dismisses the window on outside touches. Callers set text and
 * animation style, then call show(). show() prepares the window in preShow(), rebuilds the info
 * view from the text and measures the layout. It then picks an x position that keeps the popup on
 * screen, aligns the visible arrow with the selected point, applies the animation and shows the
 * window at absolute coordinates.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltatro.athome.center.R;

public class GraphPopupWindow
{
    /** Popup's animation style. */
    public static final int ANIM_NONE = 0;
    public static final int ANIM_FAST_FADE = 1;

    /**
     * View the popup is positioned against; its global visible rect is the reference for both
     * coordinates.
     */
    private final View mAnchor;

    private CharSequence mText;

    private Drawable mBackground = null;
    private final PopupWindow mWindow;
    private View mRoot;
    private final ImageView mArrowDown;
    private final ImageView mArrowUp;
    private final LayoutInflater mInflater;
    /**
     * Horizontal offset, relative to the anchor's left edge, that the arrow tip should point at.
     */
    private final int mSelectX;
    /**
     * Added to the anchor's top, so the popup's bottom edge lands this many pixels below that top.
     */
    private final int mOffsetY;
    private final Context mContext;
    /**
     * Container that holds the current text view; mInfoView is the single child added to it by
     * show().
     */
    private ViewGroup mInfo;
    private View mInfoView;

    private int mAnimStyle;



    public GraphPopupWindow(View anchor, int selectX, int offsetY)
    {
        mAnchor = anchor;
        mSelectX = selectX;
        mOffsetY = offsetY;
        mContext = mAnchor.getContext();

        mWindow = new PopupWindow(mContext);
        // ACTION_OUTSIDE only arrives once preShow() has made the window outside-touchable;
        // consuming it closes the popup on taps elsewhere.
        mWindow.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    mWindow.dismiss();

                    return true;
                }
                return false;
            }
        });

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRoot = mInflater.inflate(R.layout.graph_popup, null);

        mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);

        mWindow.setContentView(mRoot);

        mAnimStyle = ANIM_FAST_FADE;

        mInfo = (ViewGroup) mRoot.findViewById(R.id.info);

    }

    public void setAnimStyle(int animStyle)
    {
        mAnimStyle = animStyle;
    }

    public void setText(CharSequence cs)
    {
        mText = cs;
    }

    private void preShow()
    {
        if (mRoot == null)
        {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        // When no background is set, an empty BitmapDrawable is installed, so the window always
        // has a background drawable.
        if (mBackground == null)
        {
            mWindow.setBackgroundDrawable(new BitmapDrawable());
        }
        else
        {
            mWindow.setBackgroundDrawable(mBackground);
        }

        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);

        mWindow.setOutsideTouchable(true);

        mWindow.setContentView(mRoot);
    }

    /**
     * Show the popup above the anchor, with its arrow pointing at the selected x position.
     */
    public void show()
    {
        preShow();

        Rect anchorRect = new Rect();
        mAnchor.getGlobalVisibleRect(anchorRect);
        int screenWidth = mAnchor.getRootView().getRight();
        mAnchor.getRootView().getBottom();

        boolean onTop = true;

        // Removes the view added by a previous show(), so repeated calls replace the text instead
        // of stacking views.
        if (mInfoView != null)
        {
            mInfo.removeView(mInfoView);
        }
        mInfoView = fillInfo(mText);
        mInfo.addView(mInfoView);

        mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measuring here is what lets the getMeasured* calls below return sizes before the window
        // is on screen.
        mRoot.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int popupInfoHeight = mInfo.getMeasuredHeight();
        final int upArrowHeight = mArrowUp.getMeasuredHeight();
        final int downArrowHeight = mArrowDown.getMeasuredHeight();
        final int upArrowMargin = mContext.getResources().getDimensionPixelSize(R.dimen.graph_popup_arrow_margin);
        final int downArrowMargin = mContext.getResources().getDimensionPixelSize(R.dimen.graph_popup_arrow_margin2);

        int xPos;
        final int yPos;
        final int popupWidth = mRoot.getMeasuredWidth();
        // Both arrows are counted because the hidden one is only INVISIBLE and keeps its space in
        // the layout.
        final int popupHeight = popupInfoHeight + downArrowHeight +  downArrowMargin + upArrowHeight + upArrowMargin;

        int popupArrowOffset;
        if (onTop)
        {
            // Half the arrow width plus a dimension offset is the distance from the popup's left
            // edge to the arrow centre when unclipped.
            popupArrowOffset = mArrowDown.getMeasuredWidth() / 2;
        }
        else
        {
            popupArrowOffset = mArrowUp.getMeasuredWidth() / 2;
        }
        popupArrowOffset += mContext.getResources().getDimensionPixelSize(R.dimen.graph_popup_arrow_offset);

        // Example: anchor left 10, selectX 100, width 200, arrow offset 15, screen 1080: 295 <
        // 1080, so xPos = 95. With selectX 1000 the popup is instead right-aligned: xPos = 1010 -
        // 200 + 15 = 825.
        if(anchorRect.left + mSelectX + popupWidth - popupArrowOffset < screenWidth)
            xPos = anchorRect.left + mSelectX - popupArrowOffset;
        else
        {
            xPos = anchorRect.left + mSelectX - popupWidth + popupArrowOffset;
            // Right-aligning can push a wide popup past the left screen edge, so x is clamped to
            // 0.
            if(xPos < 0)
            {
                xPos = 0;
            }
        }

        if (onTop)
        {
            yPos = anchorRect.top + mOffsetY - popupHeight;
        }
        else
        {
            yPos = anchorRect.bottom - mOffsetY;
        }

        // Arrow position is measured from the popup's left edge; in the first example above it is
        // 10 + 100 - 95 = 15.
        showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.left + mSelectX - xPos);
        // Applied before showAtLocation so the chosen animation is in place when the window
        // appears.
        setAnimationStyle();
        mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    /**
     * Set animation style
     */
    private void setAnimationStyle()
    {
        // ANIM_NONE, and any other value, leaves the window's current animation style untouched.
        switch (mAnimStyle)
        {
            case ANIM_FAST_FADE:
                mWindow.setAnimationStyle(R.style.Animations_FastFadeAnimation);
                break;
            case ANIM_NONE:
                break;
        }
    }

    private View fillInfo(CharSequence text)
    {
        // A new info layout is inflated on every call; with null text the TextView keeps what the
        // layout gives it.
        LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.graph_popup_info, null);
        TextView tv = (TextView) ll.findViewById(R.id.text);
        if(text != null)
            tv.setText(text);
        return ll;
    }

    /**
     * Set listener on window dismissed.
     *
     * @param listener
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener)
    {
        mWindow.setOnDismissListener(listener);
    }

    public void dismiss()
    {
        mWindow.dismiss();
    }

    /**
     * Show arrow
     *
     * @param whichArrow arrow type resource id
     * @param requestedX distance from left edge
     */
    private void showArrow(int whichArrow, int requestedX)
    {
        final int arrowWidth;
        final int arrowMargin;

        if (whichArrow == R.id.arrow_up)
        {
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)mArrowUp.getLayoutParams();
            arrowWidth = mArrowUp.getMeasuredWidth();
            // Subtracting half the arrow width centres the arrow on requestedX; e.g. requestedX 15
            // and width 20 give a left margin of 5.
            param.leftMargin = requestedX - arrowWidth / 2;
            arrowMargin = mContext.getResources().getDimensionPixelSize(R.dimen.graph_popup_arrow_margin);
            param.topMargin = arrowMargin;

            mArrowUp.setVisibility(View.VISIBLE);
            mArrowDown.setVisibility(View.INVISIBLE);
        }
        else
        {
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)mArrowDown.getLayoutParams();
            arrowWidth = mArrowDown.getMeasuredWidth();
            param.leftMargin = requestedX - arrowWidth / 2;
            arrowMargin = mContext.getResources().getDimensionPixelSize(R.dimen.graph_popup_arrow_margin2);
            param.topMargin = arrowMargin;

            mArrowUp.setVisibility(View.INVISIBLE);
            mArrowDown.setVisibility(View.VISIBLE);
        }
    }
}
