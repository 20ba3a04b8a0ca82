package com.raltatro.athome.center.preferences;

import android.app.Activity;

/**
 * Activity wrapper that shows LogsDialogFragment.
 */
public class LogsDialogActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();

        // A resume shows the dialog unless it is already shown; dismissing it finishes this activity.
        if (getFragmentManager().findFragmentByTag("LogsDialogFragment") == null) {
            new LogsDialogFragment().show(getFragmentManager(), "LogsDialogFragment");
        }
    }
}
