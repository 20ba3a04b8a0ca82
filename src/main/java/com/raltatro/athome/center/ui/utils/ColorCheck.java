/*
 * A checkable color swatch: a background frame with one child View filled with the configured
 * color and inset on every side by the internal padding. Check state lives only in mChecked, and
 * every change, whether from setChecked, toggle or onClick, goes through internalSetChecked, which
 * calls the listener.
 */
package com.raltatro.athome.center.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.raltatro.athome.center.R;

public class ColorCheck extends FrameLayout implements View.OnClickListener, Checkable {
    static final String TAG = "ColorCheck";
    static final boolean DBG = true;

    public interface OnCheckChangedListener {
        public void checkChanged(boolean isChecked);
    }

    OnCheckChangedListener mListener;
    Context mContext;
    boolean mChecked;
    int mColor;
    int mInternalPadding;

    /**
     * init has to run before the child is built because it supplies mColor and mInternalPadding.
     * It also applies the initial check state before any listener can be registered, so that state
     * notifies nobody.
     */
    public ColorCheck(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        init(attrs);
        setBackgroundResource(R.drawable.bg_colorcheck_window);
        LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.bottomMargin = mInternalPadding;
        lp.topMargin = mInternalPadding;
        lp.rightMargin = mInternalPadding;
        lp.leftMargin = mInternalPadding;

        View color = new View(mContext);
        color.setBackgroundColor(mColor);

        addView(color, lp);
    }

    public void setOnCheckChangedListener(OnCheckChangedListener listener) {
        mListener = listener;
    }

    private void init(AttributeSet attrs) {
        if (DBG) {
            Log.d(TAG, "init");
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ColorCheck);
        mColor = a.getColor(R.styleable.ColorCheck_cc_color, Color.TRANSPARENT);
        // The fallback of 16 is in pixels, not dp.
        mInternalPadding = a.getDimensionPixelSize(R.styleable.ColorCheck_cc_internal_padding, 16);

        boolean isChecked = a.getBoolean(R.styleable.ColorCheck_cc_checked, false);
        a.recycle();

        internalSetChecked(isChecked);
    }

    @Override
    public void onClick(View v) {
        // A click only ever checks the swatch; unchecking needs setChecked(false) or toggle.
        internalSetChecked(true);
    }

    private void internalSetChecked(boolean checked) {
        mChecked = checked;
        // The listener is called on every set, even when the state doesn't change.
        if (mListener != null) {
            mListener.checkChanged(mChecked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    public int getColor() {
        return mColor;
    }

    @Override
    public void setChecked(boolean checked) {
        Log.d(TAG, "setChecked " + checked);
        internalSetChecked(checked);
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
