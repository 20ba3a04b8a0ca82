/*
 * Shows a one-time help overlay screen and records its dismissal in the default shared
 * preferences. A caller checks mustDisplayHelpOverlay and then calls displayHelpOverlay, which
 * starts this activity after a delay with a fade-in. The preference key is chosen by probing the
 * overlay layout for the hand view, so the check, the dismissal write and the reset all work on
 * the same key for the layout in use. Pressing OK or back finishes with a fade-out and stores
 * false under that key. While shown, onResume pulses the OK button's alpha and onPause stops it.
 */
package com.raltatro.athome.center.ui.help;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeManager;

public class HelpOverlayActivity extends BaseActivity {
    protected static final String TAG = "HelpOverlayActivity";
    private static final boolean DBG = true;

    private ObjectAnimator mOkAnimator;

    /**
     * The default of true means the overlay is due whenever nothing has been stored yet under the
     * key for the current layout.
     */
    public static boolean mustDisplayHelpOverlay(final Context context) {
        final String prefKey = getPreferenceKeyForThisConfiguration(context);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, true);
    }

    /**
     * Display the help overlay activity.
     * 
     * The activity is launched after a 500 ms delay, with a fade-in transition.
     */
    public static void displayHelpOverlay(final Activity context) {
        // The Runnable keeps a reference to the calling activity until it runs, and it uses that
        // activity both to launch and to set the transition.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                context.startActivity(new Intent(context, HelpOverlayActivity.class));
                // Called straight after startActivity so the fade-in applies to this launch rather
                // than to a later one.
                context.overridePendingTransition(android.R.anim.fade_in, 0);
            }
        };

        // A Handler built without a Looper binds to the calling thread's Looper, so this must be
        // called from a thread that has one, such as the UI thread.
        final Handler h = new Handler();
        h.postDelayed(r, 500);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DBG) Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_help_overlay);

        // we will display this illustration instead:
        if (HomeManager.hasLocalGateway(this)) {
            final View connectionItem = findViewById(R.id.help_connect_to_controller);
            if (connectionItem instanceof ImageView) {
                ((ImageView) connectionItem).setImageResource(R.drawable.img_archosapp_global);
            }
        }

        // change text to reflect the fact that we will make the connection automatically
        final TextView connectionSubtitle = (TextView) findViewById(R.id.help_connect_by_proximity);
        // The layout variant may not contain this subtitle, so its text is set only when the view
        // exists.
        if (connectionSubtitle != null) {
            if(HomeManager.hasLocalGateway(this)) {
                connectionSubtitle.setText(R.string.help_connection_auto);
            } else {
                connectionSubtitle.setText(R.string.help_connection_cloud);
            }
        }

        // The layout must contain help_overlay_ok, since the result is used without a null check.
        // Dismissing here matches onBackPressed: finish, fade out, then persist the flag.
        findViewById(R.id.help_overlay_ok).setOnClickListener(new
                View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                        HelpOverlayActivity.this.overridePendingTransition(0, android.R.anim.fade_out);
                        rememberToNotDisplayHelpOverlayAnymore();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
        rememberToNotDisplayHelpOverlayAnymore();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() does not return early, so the animator below is still built and is later
        // cancelled by onPause.
        if (!mustDisplayHelpOverlay(this)) {
            // the overlay was already dismissed
            finish();
        }

        final View okButton = findViewById(R.id.help_overlay_ok);
        // With CycleInterpolator(0.5f) the fraction follows sin(pi*t), rising from 0 to 1 and
        // back. Alpha therefore dips from 1.0 to 0.4 at 750 ms and is back at 1.0 at 1500 ms,
        // repeating without end.
        final ObjectAnimator animator =
            ObjectAnimator.ofFloat(okButton, "alpha", 1.0f, 0.4f);
        animator.setDuration(1500);
        animator.setInterpolator(new CycleInterpolator(0.5f));
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        mOkAnimator = animator;
    }

    @Override
    protected void onPause() {
        // The animator repeats forever, so it is cancelled on pause and dropped so that onResume
        // builds a fresh one.
        if (mOkAnimator != null) {
            mOkAnimator.cancel();
            mOkAnimator = null;
        }
        super.onPause();
    }

    /**
     * The whole layout is inflated on each call just to test for the hand view. Its presence
     * selects "help_overlay_main_slide", otherwise "help_overlay_main_icons", so each layout
     * variant keeps its own shown/dismissed state.
     */
    private static String getPreferenceKeyForThisConfiguration(final Context context) {
        final View hand = LayoutInflater.from(context).inflate(R.layout.activity_help_overlay, null)
                .findViewById(R.id.help_overlay_hand);

        // consider that if we have the hand, this is the second version of the design
        return (hand != null) ? "help_overlay_main_slide" : "help_overlay_main_icons";
    }

    private void rememberToNotDisplayHelpOverlayAnymore() {
        final String prefKey = getPreferenceKeyForThisConfiguration(this);
        // commit() writes synchronously, so a check made right after dismissal already sees false.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(prefKey, false).commit();
    }

    /**
     * Reset the preferences so the help overlay is displayed afterwards.
     */
    public static void resetTheMustDisplayFlags_testOnly(final Context context) {
        // Both keys are set, so the overlay shows again whichever layout variant is in use.
        PreferenceManager.getDefaultSharedPreferences(context)
        .edit()
        .putBoolean("help_overlay_main_icons", true)
        .putBoolean("help_overlay_main_slide", true)
        .commit();
    }

}
