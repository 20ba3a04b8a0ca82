/*
 * A compound button whose label reads upper-cased ON or OFF text that follows its checked state.
 * The text is bright white when checked and faint white when not. Every setter stores its value
 * and calls syncTextState, which applies the matching label, or clears the text when it is hidden.
 */
package com.raltatro.athome.center.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;

import java.util.Locale;

public class OnOffCheckBox extends CompoundButton {

    private CharSequence mTextOn = "ON";
    private CharSequence mTextOff = "OFF";
    private boolean mIsTextVisible = true;

    public OnOffCheckBox(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // Field initializers run only after the super constructor returns, so a setChecked call
        // made during the super constructor sees default field values. This call re-syncs the text
        // with the initialized fields.
        syncTextState();
    }

    public OnOffCheckBox(Context context, AttributeSet attrs) {
        // Uses the platform's toggle-button style attribute as the default style.
        this(context, attrs, android.R.attr.buttonStyleToggle);
    }

    public OnOffCheckBox(Context context) {
        this(context, null);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        syncTextState();
    }

    public void setIsTextVisible(boolean isVisible) {
        mIsTextVisible = isVisible;
        syncTextState();
    }

    public void setTextOn(CharSequence text) {
        // Upper-cased with the device's default locale, e.g. "on" becomes "ON". Locale-specific
        // casing rules apply.
        mTextOn = text.toString().toUpperCase(Locale.getDefault());
        syncTextState();
    }

    public void setTextOn(int res) {
        setTextOn(getContext().getString(res));
        syncTextState();
    }

    public void setTextOff(CharSequence text) {
        mTextOff = text.toString().toUpperCase(Locale.getDefault());
        syncTextState();
    }

    public void setTextOff(int res) {
        setTextOff(getContext().getString(res));
        syncTextState();
    }

    private void syncTextState() {
        if (mIsTextVisible) {
            boolean isChecked = isChecked();
            // A null label leaves the current text unchanged.
            if (isChecked && mTextOn != null) {
                setText(mTextOn);
            } else if (!isChecked && mTextOff != null) {
                setText(mTextOff);
            }
        } else {
            setText("");
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // 0xffffffff is opaque white and 0x55ffffff is white at 85/255 alpha, about a third
        // opaque. This runs on every drawable state change, so the colour follows the checked
        // state.
        setTextColor(isChecked() ? 0xffffffff : 0x55ffffff);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reports this class's name to accessibility services instead of CompoundButton's.
        event.setClassName(OnOffCheckBox.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(OnOffCheckBox.class.getName());
    }

}
