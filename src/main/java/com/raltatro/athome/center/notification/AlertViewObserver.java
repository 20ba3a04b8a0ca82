/*
 * Process-wide singleton that holds the current alert view and a flag for whether the
 * notifications screen is open. Callers register the view and then query its visibility or dismiss
 * it, while the enter and exit calls set the flag.
 */
package com.raltatro.athome.center.notification;

import android.view.View;

import com.raltatro.athome.center.ui.AlertView;

public enum AlertViewObserver {
    INSTANCE;
    private AlertView mAlertView;
    private boolean mIsInNotificationsFragment;

    public void setAlertView(AlertView alertView) {
        mAlertView = alertView;
    }

    public boolean isShowing() {
        return mAlertView != null && mAlertView.getVisibility() == View.VISIBLE;
    }

    /** Hide AlertView and clear all notifications */
    public void requestDismiss(){
        // Does nothing until setAlertView has supplied a view.
        if (mAlertView != null) {
            mAlertView.hide(true);
            mAlertView.clearAllNotifs();
        }
    }

    public void enterNotificationsFragment() {
        mIsInNotificationsFragment = true;
    }

    public void exitNotificationsFragment() {
        mIsInNotificationsFragment = false;
    }

    public boolean isInNotificationsFragment() {
        return mIsInNotificationsFragment;
    }
}
