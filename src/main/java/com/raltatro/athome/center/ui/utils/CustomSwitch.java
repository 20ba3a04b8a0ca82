/*
 * A two-label on/off switch with a handle view that covers one half. onMeasure sizes each half
 * from the wider label, and onLayout puts Off on the left, On on the right and the handle over the
 * checked half. internalSetChecked moves the handle and dims the unselected label. A click on a
 * label picks that side, and a drag on the handle snaps to the nearer half on release; both paths
 * end in internalSetChecked, which also calls the listener. mItemWidth and mHeight come from
 * measuring and mLayoutDone from layout, and they decide later positions and whether changes
 * animate.
 */
package com.raltatro.athome.center.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.raltatro.athome.center.R;

public class CustomSwitch extends ViewGroup implements View.OnClickListener, View.OnTouchListener, Checkable {
    final static String TAG = "CustomSwitch";

    final static boolean        DBG                             = false;

    final static int            DEFAULT_BACKGROUND_COLOR        = 0xffe0e0e0;
    final static int            DEFAULT_TEXT_COLOR              = Color.BLACK;

    final static int            DEFAULT_TEXT_HORIZONTAL_TEXT_PADDING = 24;
    final static int            DEFAULT_TEXT_VERTICAL_TEXT_PADDING = 4;

    final static String         DEFAULT_ON                      = "On";
    final static String         DEFAULT_OFF                     = "Off";

    final static float          DIMMED_TEXT_ALPHA               = 0.3f;

    public interface OnCheckChangedListener {
        public void checkChanged(boolean isChecked);
    }

    OnCheckChangedListener mListener;

    TextView mOffTv;
    TextView mOnTv;

    View mHandle;

    Context mContext;

    boolean mChecked;

    boolean mLayoutDone = false;
    int mItemWidth = -1;
    int mHeight = -1;

    boolean mDrag = false;
    float mDragStartX = 0;
    float mHandleStartX = 0;

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        mListener = listener;
    }

    public void setTextOff(CharSequence text) {
        mOffTv.setText(text);
    }

    public void setTextOn(CharSequence text) {
        mOnTv.setText(text);
    }

    private void setTextSize(int unit, float size) {
        mOnTv.setTextSize(unit, size);
        mOffTv.setTextSize(unit, size);
    }

    /**
     * The integer division runs before the 1.1 factor: a 100 px half with the labels On and Off
     * gives 100 / 3 = 33, then 36.3 px. At least one label must be non-empty, because a zero
     * length makes the division throw ArithmeticException.
     */
    private float getAppropriateTextSize(int itemWidth) {
        int maxLength = Math.max(mOnTv.getText().length(), mOffTv.getText().length());
        return (itemWidth / maxLength) * 1.1f;
    }

    /**
     * Acts only when the current width exceeds desiredWidth. Each label then gets half of it and a
     * font size from getAppropriateTextSize.
     */
    public void adjustTexts(int desiredWidth) {
        int w = getWidth();
        if (w > desiredWidth) {
            int labelWidth = desiredWidth/2;
            mOnTv.setWidth(labelWidth);
            mOffTv.setWidth(labelWidth);
            float fontSize = getAppropriateTextSize(labelWidth);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSwitch);
        Drawable backgroundDrawable = a.getDrawable(R.styleable.CustomSwitch_cs_background);

        // -1 marks a missing text resource; only positive ids are used, and otherwise the built-in
        // On and Off strings apply.
        int textOff = a.getResourceId(R.styleable.CustomSwitch_cs_text_off, -1);
        int textOn = a.getResourceId(R.styleable.CustomSwitch_cs_text_on, -1);
        int horizontalTxtPadding = a.getDimensionPixelOffset(R.styleable.CustomSwitch_cs_text_padding_horizontal, DEFAULT_TEXT_HORIZONTAL_TEXT_PADDING);
        int verticalTxtPadding = a.getDimensionPixelOffset(R.styleable.CustomSwitch_cs_text_padding_vertical, DEFAULT_TEXT_VERTICAL_TEXT_PADDING);
        int textColor = a.getColor(R.styleable.CustomSwitch_cs_text_color, DEFAULT_TEXT_COLOR);
        // 0 means unset, which keeps the TextView's default size.
        int textSize = a.getDimensionPixelSize(R.styleable.CustomSwitch_cs_text_size, 0);
        boolean whiteHandle = a.getBoolean(R.styleable.CustomSwitch_cs_white_handle, false);
        boolean allCaps = a.getBoolean(R.styleable.CustomSwitch_cs_all_caps, true);

        boolean isChecked = a.getBoolean(R.styleable.CustomSwitch_cs_checked, false);
        boolean clickable = a.getBoolean(R.styleable.CustomSwitch_cs_clickable, true);

        a.recycle();

        if (backgroundDrawable == null) {
            backgroundDrawable = new ColorDrawable(DEFAULT_BACKGROUND_COLOR);
        }
        setBackgroundDrawable(backgroundDrawable);

        // Clickability is decided before the children exist, so a non-clickable switch gets no
        // click or touch listeners and changes only through setChecked or toggle.
        setClickable(clickable);

        mOffTv = new TextView(mContext);

        if (textOff > 0) {
            mOffTv.setText(textOff);
        } else {
            mOffTv.setText(DEFAULT_OFF);
        }

        mOnTv = new TextView(mContext);
        if (textOn > 0) {
            mOnTv.setText(textOn);
        } else {
            mOnTv.setText(DEFAULT_ON);
        }

        TextView [] tvs = {mOffTv, mOnTv};
        for (TextView tv : tvs) {
            if (textSize != 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(textColor);
            tv.setSingleLine(false);
            tv.setMaxLines(2);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setAllCaps(allCaps);

            tv.setPadding(horizontalTxtPadding, verticalTxtPadding, horizontalTxtPadding, verticalTxtPadding);
            // The labels are added before the handle, so the handle, added last, draws on top of
            // both.
            addView(tv, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            if (isClickable()) {
                tv.setOnClickListener(this);
            }
        }

        mHandle = new View(mContext);
        mHandle.setBackgroundResource(whiteHandle ? R.drawable.bg_switch_handle_white : R.drawable.bg_switch_handle_black);
        addView(mHandle);
        if (isClickable()) {
            mHandle.setOnTouchListener(this);
        }

        // Runs before any layout, so the state is applied without animation. mItemWidth is still
        // -1 here, and onLayout places the handle again from mChecked.
        internalSetChecked(isChecked, AnimationSpeed.NONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each label is measured against half the offered width and keeps the parent's mode.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec)/2;
        int newMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.getMode(widthMeasureSpec));

        mOnTv.measure(newMeasureSpec, heightMeasureSpec);
        int onTextWidth = mOnTv.getMeasuredWidth();
        int onTextHeight = mOnTv.getMeasuredHeight();

        mOffTv.measure(newMeasureSpec, heightMeasureSpec);
        int offTextWidth = mOffTv.getMeasuredWidth();
        int offTextHeight = mOffTv.getMeasuredHeight();

        // For example, labels measuring 90 and 110 give mItemWidth 110 and a total of 220. If the
        // minimum dimension is larger, say 241, Off gets 120 and On the remaining 121, and
        // mItemWidth becomes 120 so the handle matches the Off half.
        mItemWidth = Math.max(onTextWidth, offTextWidth);
        int totalWidth = 2 * mItemWidth;

        int minimumWidth = getResources().getDimensionPixelSize(R.dimen.customswitch_minimum_width);
        if (totalWidth < minimumWidth) {
            totalWidth = minimumWidth;
        }
        offTextWidth = totalWidth/2;
        onTextWidth = totalWidth - offTextWidth;
        mItemWidth = offTextWidth;

        mOffTv.setWidth(offTextWidth);
        mOnTv.setWidth(onTextWidth);

        // Both labels take the taller height, which is also the switch's height.
        mHeight = Math.max(onTextHeight, offTextHeight);

        mOffTv.setHeight(mHeight);
        mOnTv.setHeight(mHeight);

        setMeasuredDimension(totalWidth, mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int top = 0;
        int width = mItemWidth;
        int height = mHeight;

        // The labels are measured again to exactly the sizes settled in onMeasure before they are
        // placed.
        mOffTv.measure(MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
        mOffTv.layout(left, top, left + width, top + height);
        mOffTv.setGravity(Gravity.CENTER);

        // Off sits at 0, so left becomes mItemWidth, where the On half starts. On takes the rest
        // of the measured width, including any odd pixel.
        left += mOffTv.getLeft() + width;
        top += 0;
        width = getMeasuredWidth() - mItemWidth;
        height = mHeight;
        mOnTv.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
        mOnTv.layout(left, top, left + width, top + height);
        mOnTv.setGravity(Gravity.CENTER);

        // The handle goes at mItemWidth when checked and at 0 otherwise.
        left = (mChecked) ? left : 0;
        top = 0;
        width = mItemWidth;
        height = mHeight;
        mHandle.layout(left, top, left + width, top + height);

        // setX at the layout position resets any translation left by an earlier drag or animation,
        // so the handle shows exactly in its slot.
        mHandle.setX(left);
        mHandle.setY(top);

        mLayoutDone = true;
    }

    @Override
    public void onClick(View v) {
        // Tapping On checks the switch and tapping Off unchecks it; only the labels carry this
        // listener.
        internalSetChecked((v == mOnTv), AnimationSpeed.SLOW);
    }

    private enum AnimationSpeed {NONE, FAST, SLOW};

    private void internalSetChecked(boolean checked, AnimationSpeed animationSpeed) {
        mChecked = checked;

        long duration = 0;
        switch (animationSpeed) {
        case NONE:
            duration = 0L;
            break;
        case FAST:
            duration = 100L;
            break;
        case SLOW:
            duration = 200L;
            break;
        }

        // Before the first layout there are no sizes to animate between, so positions and alphas
        // are set directly.
        boolean animate = mLayoutDone;

        // For example, with mItemWidth 120, checking moves the handle to x = 120 over the On half,
        // and unchecking moves it back to 0.
        int handleX = (mChecked) ? mItemWidth : 0;
        if (animate) {
            mHandle.animate().x(handleX).setDuration(duration).start();
        } else {
            mHandle.setX(handleX);
        }

        View textToDim = (mChecked) ? mOffTv : mOnTv;
        View textToBrighten = (mChecked) ? mOnTv : mOffTv;
        if (animate) {
            textToDim.animate().alpha(DIMMED_TEXT_ALPHA).setDuration(duration).start();
            textToBrighten.animate().alpha(1).setDuration(duration).start();
        } else {
            textToDim.setAlpha(DIMMED_TEXT_ALPHA);
            textToBrighten.setAlpha(1);
        }

        // Called on every change, including a repeat of the current state and the snap after a
        // drag.
        if (mListener != null) {
            mListener.checkChanged(mChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        internalSetChecked(checked, AnimationSpeed.SLOW);
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isConsumed = true;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Raw screen X is used because the handle moves under the finger, which would shift
            // coordinates relative to the view.
            mDragStartX = event.getRawX();
            mHandleStartX = mHandle.getX();
            mDrag = true;
            break;
        case MotionEvent.ACTION_MOVE:
            float dX = event.getRawX() - mDragStartX;
            // Clamped to 0..mItemWidth so the handle stays within the switch.
            float handleNewX = mHandleStartX + dX;
            if (handleNewX < 0) {
                handleNewX = 0;
            } else if (handleNewX > mItemWidth) {
                handleNewX = mItemWidth;
            }
            mHandle.setX(handleNewX);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mDrag = false;
            // Snaps to the nearer half using the integer mItemWidth/2: with 120, a release at 61
            // turns the switch on and a release at 60 turns it off.
            boolean isOn = mHandle.getX() > (mItemWidth/2);
            internalSetChecked(isOn, AnimationSpeed.FAST);
            // Returning false for up, cancel and any other action lets the handle's own touch
            // handling see them; only down and move are consumed.
            isConsumed = false;
            break;
        default:
            isConsumed = false;
            break;
        }
        return isConsumed;
    }
}
