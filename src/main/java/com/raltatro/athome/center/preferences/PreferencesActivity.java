/*
 * Shows the settings headers and hides some of them. The tutorial and UI-test categories are
 * removed unless alpha mode is on, and the diagnostic category is removed unless log generation is
 * enabled. An action-bar item counts taps down toward unlocking alpha mode. When the count reaches
 * zero, alpha mode is switched on, the headers are rebuilt and a toast confirms it. The up button
 * returns to the parent screen.
 */
package com.raltatro.athome.center.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.raltatro.athome.center.BasePreferenceActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeMessageHandler;
import com.raltatro.athome.center.utils.AlphaMode;

import java.util.Iterator;
import java.util.List;

public class PreferencesActivity extends BasePreferenceActivity {
    /**
     * Menu id added in onCreateOptionsMenu and matched in onOptionsItemSelected, so it must not
     * equal any other item id in this menu.
     */
    private static final int ALPHA_MODE_ITEM_ID = 987654;
    static final int TAPS_TO_BE_IN_ALPHA_MODE = 7;
    /**
     * Taps still needed to unlock: -1 means alpha mode was already on at creation, a positive
     * value counts down, and 0 means it was unlocked in this session, after which further taps do
     * nothing.
     */
    int mAlphaModeHitCountdown;
    /**
     * Kept so that each new toast cancels the previous one instead of queueing behind it.
     */
    Toast mAlphaModeHitToast;
    long[] mHits = new long[3];


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Starting at 7, taps bring the count to 6 and 5 silently, then show countdown toasts for
        // 4, 3, 2 and 1, and the seventh tap reaches 0 and unlocks.
        mAlphaModeHitCountdown = AlphaMode.isAlphaModeOn() ? -1
                : TAPS_TO_BE_IN_ALPHA_MODE;
        mAlphaModeHitToast = null;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts every fragment name, so any fragment named by the loaded headers may be
        // launched.
        return true;
    }

    @Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // add headers from the preference xml
        loadHeadersFromResource(R.xml.preference_headers, target);
        // remove alpha mode related categories and, unless log generation is enabled, the diagnostic one
        Iterator<PreferenceActivity.Header> it = target.iterator();
        // Removal goes through the iterator so the list can shrink while it is being walked.
        while (it.hasNext()) {
            PreferenceActivity.Header header = it.next();
            if (header.id == R.id.pref_category_tutorials) {
                if (!AlphaMode.isAlphaModeOn()) {
                    it.remove();
                }
            }
            else if (header.id == R.id.pref_category_uitest) {
                if (!AlphaMode.isAlphaModeOn()) {
                    it.remove();
                }
            }
            else if (header.id == R.id.pref_category_diagnostic) {
                if (!HomeMessageHandler.isGenerateLogsEnabled()) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem item = menu.add(0, ALPHA_MODE_ITEM_ID, 0, "Alpha mode");
        item.setIcon(R.drawable.ic_launcher)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case ALPHA_MODE_ITEM_ID:
            if (mAlphaModeHitCountdown > 0) {
                mAlphaModeHitCountdown--;
                // On reaching zero, invalidateHeaders makes onBuildHeaders run again, and the
                // tutorial and UI-test headers now stay because alpha mode is on.
                if (mAlphaModeHitCountdown == 0) {
                    AlphaMode.setAlphaMode(this, true);
                    if (mAlphaModeHitToast != null) {
                        mAlphaModeHitToast.cancel();
                    }
                    invalidateHeaders();
                    mAlphaModeHitToast = Toast.makeText(this, R.string.alpha_mode_unlocked, Toast.LENGTH_LONG);
                    mAlphaModeHitToast.show();
                } else if (mAlphaModeHitCountdown > 0 && mAlphaModeHitCountdown < 5) {
                    if (mAlphaModeHitToast != null) {
                        mAlphaModeHitToast.cancel();
                    }
                    mAlphaModeHitToast = Toast.makeText(this, getString(R.string.alpha_mode_unlock_countdown, mAlphaModeHitCountdown), Toast.LENGTH_SHORT);
                    mAlphaModeHitToast.show();
                }
            } else if (mAlphaModeHitCountdown < 0) {
                if (mAlphaModeHitToast != null) {
                    mAlphaModeHitToast.cancel();
                }
                mAlphaModeHitToast = Toast.makeText(this, R.string.alpha_already, Toast.LENGTH_LONG);
                mAlphaModeHitToast.show();
            }
            break;
        case android.R.id.home:
            // app icon in action bar clicked; go back to main home screen (homemanager) without restarting activity
            NavUtils.navigateUpFromSameTask(this);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the alpha item and the up button as handled; other items were
        // already passed to the superclass.
        return true;
    }
}
