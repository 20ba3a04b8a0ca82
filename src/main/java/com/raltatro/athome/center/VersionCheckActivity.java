/*
 * Prompts the user to update this app and the companion gateway app once an installed build is at
 * or below a fixed version code and a grace period after a fixed release day has passed. The
 * static launchVersionCheckActivityIfNeeded runs both checks only when a local gateway exists and
 * the user has not opted out, and starts this screen if either check is true. Each time the screen
 * resumes, onResume repeats both checks, shows the store button and text only for apps that still
 * need updating, and finishes once neither does. The opt-out is a boolean in the default shared
 * preferences, written by the cancel dialog and read by the launcher.
 */
package com.raltatro.athome.center;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.Calendar;

public class VersionCheckActivity extends BaseActivity {

    protected static final String TAG = "VersionCheckActivity";
    /**
     * Grace period in days added to the release day; the check reports an update only after the
     * whole period has elapsed.
     */
    static final int HACENTER_VALIDITY_DURATION_IN_DAYS = 30;
    /**
     * Inclusive threshold: a versionCode of 37 still counts as outdated, while 38 or higher skips
     * the date check entirely.
     */
    static final int HACENTER_VERSION_CODE_TO_UPDATE = 37;
    // month is a zero-based Calendar month
    static final int HACENTER_VERSION_RELEASE_DATE_YEAR = 2014;
    static final int HACENTER_VERSION_RELEASE_DATE_MONTH = 3;
    static final int HACENTER_VERSION_RELEASE_DATE_DAY = 1;

    static final int GATEWAY_VALIDITY_DURATION_IN_DAYS = 30;
    static final int GATEWAY_VERSION_CODE_TO_UPDATE = 37;
    // month is a zero-based Calendar month
    static final int GATEWAY_VERSION_RELEASE_DATE_YEAR = 2014;
    static final int GATEWAY_VERSION_RELEASE_DATE_MONTH = 3;
    static final int GATEWAY_VERSION_RELEASE_DATE_DAY = 1;

    /**
     * Opt-out flag; once stored as true, launchVersionCheckActivityIfNeeded returns false without
     * reading any version.
     */
    private static final String KEY_FORCE_SKIP = "version_check_skip_force";

    /**
     * Button and text views are kept so that onResume can show or hide each app's section on every
     * resume.
     */
    private View mHAcenterButton;
    private View mHAcenterText;
    private View mGatewayButton;
    private View mGatewayText;

    /**
     * Returns true only when it actually starts the screen. Both checks run before they are
     * combined, so each result is logged even when the first is already true.
     */
    public static boolean launchVersionCheckActivityIfNeeded(final Context context) {
        boolean launched = false;
        if (HomeManager.hasLocalGateway(context)) {
            boolean skipForce = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    KEY_FORCE_SKIP, false);
            if (!skipForce) {
                boolean hacenterUpdateNeeded = isHAcenterUpdateNeeded(context);
                Log.d(TAG, "hacenterUpdateNeeded = " + hacenterUpdateNeeded);

                boolean gatewayUpdateNeeded = isGatewayUpdateNeeded(context);
                Log.d(TAG, "gatewayUpdateNeeded = " + gatewayUpdateNeeded);

                launched = hacenterUpdateNeeded || gatewayUpdateNeeded;
                if (launched) {
                    context.startActivity(new Intent(context, VersionCheckActivity.class));
                }
            }
        }
        return launched;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_version_check);
        mHAcenterButton = findViewById(R.id.button_hacenter);
        mHAcenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openHAcenterPageOnGooglePlay(VersionCheckActivity.this);
            }
        });
        mHAcenterText = findViewById(R.id.text_hacenter);

        mGatewayButton = findViewById(R.id.button_gateway);
        mGatewayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openGatewayPageOnGooglePlay(VersionCheckActivity.this);
            }
        });
        mGatewayText = findViewById(R.id.text_gateway);

        // Cancel asks for confirmation first. OK stores the opt-out with commit(), which writes
        // synchronously, before finish(), so the flag is saved before the screen closes. The
        // negative button only dismisses the dialog and keeps the user on this screen.
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(VersionCheckActivity.this)
                        .setTitle(R.string.dialog_version_check_not_recommanded_title)
                        .setMessage(R.string.dialog_version_check_not_recommanded_message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        PreferenceManager
                                                .getDefaultSharedPreferences(
                                                        VersionCheckActivity.this)
                                                .edit().putBoolean(KEY_FORCE_SKIP, true)
                                                .commit();
                                        finish();
                                    }})
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Rechecking on every resume lets the screen react after the user returns from the store:
        // the section for an app that is now current disappears, and the screen closes itself when
        // both apps are current.
        boolean hacenterUpdateNeeded = isHAcenterUpdateNeeded(this);
        Log.d(TAG, "hacenterUpdateNeeded = " + hacenterUpdateNeeded);
        mHAcenterButton.setVisibility(hacenterUpdateNeeded ? View.VISIBLE : View.GONE);
        mHAcenterText.setVisibility(hacenterUpdateNeeded ? View.VISIBLE : View.GONE);

        boolean gatewayUpdateNeeded = isGatewayUpdateNeeded(this);
        Log.d(TAG, "gatewayUpdateNeeded = " + gatewayUpdateNeeded);
        mGatewayButton.setVisibility(gatewayUpdateNeeded ? View.VISIBLE : View.GONE);
        mGatewayText.setVisibility(gatewayUpdateNeeded ? View.VISIBLE : View.GONE);

        if (!hacenterUpdateNeeded && !gatewayUpdateNeeded) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // back is disabled; the screen is left through the cancel button
    }

    /**
     * Reads this app's own versionCode. A version above the threshold gives false. A current time
     * before the release day gives false. Otherwise the result is true only when the current time
     * is strictly past release plus 30 days. For example, a version 37 build checked 10 days after
     * release gives false, and checked 31 days after release gives true. A lookup failure is
     * printed and gives false.
     */
    private static boolean isHAcenterUpdateNeeded(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            Log.d(TAG, context.getPackageName() + " version " + info.versionCode);
            boolean versionCheckNeeded = info.versionCode <= HACENTER_VERSION_CODE_TO_UPDATE;
            if (versionCheckNeeded) {
                Calendar now = Calendar.getInstance();
                Log.d(TAG, "HAcenter now = " + now.getTime());
                // The calendar starts at the current instant. set(year, month, day, hour, minute)
                // then leaves its seconds and milliseconds as they were, so the release instant
                // carries the current second.
                Calendar release = Calendar.getInstance();
                release.set(HACENTER_VERSION_RELEASE_DATE_YEAR,
                        HACENTER_VERSION_RELEASE_DATE_MONTH, HACENTER_VERSION_RELEASE_DATE_DAY, 0,
                        0);
                Log.d(TAG, "HAcenter release = " + release.getTime());
                boolean isAfterRelease = now.compareTo(release) >= 0;
                if (!isAfterRelease) {
                    return false;
                }
                release.add(Calendar.DATE, HACENTER_VALIDITY_DURATION_IN_DAYS);
                Log.d(TAG, "HAcenter release + validity duration = " + release.getTime());
                // The comparison is strict, so at exactly the end of the grace period the result
                // is still false.
                boolean deprecationReached = release.compareTo(now) < 0;
                return deprecationReached;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same decision as isHAcenterUpdateNeeded but reads the gateway package by name. If
     * that package is not installed, NameNotFoundException is caught and the result is false, so a
     * missing gateway app never triggers the prompt.
     */
    private static boolean isGatewayUpdateNeeded(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.raltatro.athome.gateway", 0);
            Log.d(TAG, context.getPackageName() + " version " + info.versionCode);
            boolean versionCheckNeeded = info.versionCode <= GATEWAY_VERSION_CODE_TO_UPDATE;
            if (versionCheckNeeded) {
                Calendar now = Calendar.getInstance();
                Log.d(TAG, "Gateway now = " + now.getTime());
                Calendar release = Calendar.getInstance();
                release.set(GATEWAY_VERSION_RELEASE_DATE_YEAR, GATEWAY_VERSION_RELEASE_DATE_MONTH,
                        GATEWAY_VERSION_RELEASE_DATE_DAY, 0, 0);
                Log.d(TAG, "Gateway release = " + release.getTime());
                boolean isAfterRelease = now.compareTo(release) >= 0;
                if (!isAfterRelease) {
                    return false;
                }
                release.add(Calendar.DATE, GATEWAY_VALIDITY_DURATION_IN_DAYS);
                Log.d(TAG, "Gateway release + validity duration = " + release.getTime());
                boolean deprecationReached = release.compareTo(now) < 0;
                return deprecationReached;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
}
