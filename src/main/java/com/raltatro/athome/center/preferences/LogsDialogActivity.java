package com.raltatro.athome.center.preferences;

import android.app.Activity;

/**
 * Activity wrapper that shows LogsDialogFragment.
 */
public class LogsDialogActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume shows a new dialog; dismissing it finishes this activity.
        new LogsDialogFragment().show(getFragmentManager(), "LogsDialogFragment");
    }
}
