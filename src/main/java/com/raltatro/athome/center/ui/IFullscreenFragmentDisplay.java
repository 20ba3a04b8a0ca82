package com.raltatro.athome.center.ui;

import android.support.v4.app.Fragment;

// lets a caller ask for a fragment to be displayed fullscreen
public interface IFullscreenFragmentDisplay {
    /**
     * display the given fragment fullscreen.
     */
    public void displayFullscreenFragment(Fragment fragment);
}
