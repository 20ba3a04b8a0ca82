/*
 * Offers Google Play update notifications for this app and for the gateway app. It compares their
 * installed version codes with the latest codes returned through HAGoogleTagManager. The installed
 * codes are read in the constructor, and the gateway code is read again whenever a
 * package-replaced broadcast names the gateway package; each read is followed by a fresh
 * comparison. When a local gateway is present the comparison also repeats every eight hours on the
 * UI thread. notifyUpdate keeps one flag per app and refreshes the manager only when either flips,
 * and getNotification builds up to two items from those flags.
 */
package com.raltatro.athome.center.systemnotification.providers;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.systemnotification.SystemNotificationItemData;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.utils.HAGoogleTagManager;
import com.raltatro.athome.lib.utils.UiThread;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayUpdateNotificationProvider extends SystemNotificationProvider {

    protected static final String TAG = "GooglePlayUpdateNotificationProvider";
    /**
     * Eight hours, 8 x 3,600,000 = 28,800,000 ms, the delay between repeated version checks.
     */
    private static final long REGULAR_UPDATE_PERIOD_MS = AlarmManager.INTERVAL_HOUR * 8;
    private static final String GATEWAY_PACKAGE = "com.raltatro.athome.gateway";

    /**
     * Kept for package lookups, receiver registration and the HAGoogleTagManager call, which all
     * run after the constructor returns.
     */
    private Context mAppContext;
    private boolean mNotifyHAcenterUpdate = false;
    private boolean mNotifyGatewayUpdate = false;
    private int mCurrentHAcenterVersionCode;
    private int mCurrentGatewayVersionCode;

    public GooglePlayUpdateNotificationProvider(
            SystemNotificationProvider.ManagerInterface manager, Context appContext) {
        super(manager);
        mAppContext = appContext;
        // Get current version code for HA center and gateway app
        try {
            // versionCode of this app's own package, later compared with the remote code in
            // checkVersionsFromTagManager.
            mCurrentHAcenterVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Not supposed to happen, but anyway, if not found
            // put the variable to max, so not pointing any updates
            mCurrentHAcenterVersionCode = Integer.MAX_VALUE;
        }
        // With the gateway app absent, a remote gateway code of 57 is compared as 57 > 2147483647,
        // which is false, so no gateway item appears.
        try {
            mCurrentGatewayVersionCode = appContext.getPackageManager().getPackageInfo(GATEWAY_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If gateway app is not installed in the location then set max so
            // not pointing any updates
            mCurrentGatewayVersionCode = Integer.MAX_VALUE;
        }
        Log.d(TAG, "mCurrentHAcenterVersionCode="+mCurrentHAcenterVersionCode);
        Log.d(TAG, "mCurrentGatewayVersionCode="+mCurrentGatewayVersionCode);

        // The first comparison is started once both installed codes are known; its outcome arrives
        // through the callback.
        checkVersionsFromTagManager();

        // If location is GW then add regular (8h) update
        // check versions so that if GW is not get upgraded by anything
        // and it is in local location, then this will still inform the user
        if (HomeManager.hasLocalGateway(appContext))
            UiThread.runDelayed(REGULAR_UPDATE_PERIOD_MS, mRefreshRunnable);

        Log.d(TAG, "Registering BroadcastReceiver for ACTION_PACKAGE_REPLACED");
        // Package broadcasts carry a package: URI, so the filter needs the package data scheme to
        // match them.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mAppContext.registerReceiver(new GatewayApkUpdateReceiver(), filter);
    }

    private void checkVersionsFromTagManager() {
        Log.d(TAG, "checkVersionsFromTagManager()");
        HAGoogleTagManager.getCurrentHAcenterAndGatewayVersions(mAppContext, new HAGoogleTagManager.VersionsCallback() {

            @Override
            public void onVersionsResult(int hacenterVersionCode, int gatewayVersionCode) {
                // The comparisons use the installed codes as they are when the callback runs, so a
                // gateway code re-read by the receiver is taken into account.
                if (hacenterVersionCode > mCurrentHAcenterVersionCode) {
                    Log.d(TAG, hacenterVersionCode+" > "+mCurrentHAcenterVersionCode);
                }
                if (gatewayVersionCode > mCurrentGatewayVersionCode) {
                    Log.d(TAG, gatewayVersionCode+" > "+mCurrentGatewayVersionCode);
                }
                // Example: remote codes 120 and 45 against installed 118 and 45 give (true,
                // false), so only the app item is flagged.
                notifyUpdate(hacenterVersionCode > mCurrentHAcenterVersionCode,
                        gatewayVersionCode > mCurrentGatewayVersionCode);
            }
        });
    }

   /**
    * Schedules itself again after each check, so once started by the constructor the check repeats
    * every REGULAR_UPDATE_PERIOD_MS; being a field initializer, it is already set when the
    * constructor first posts it.
    */
   Runnable mRefreshRunnable = new Runnable() {

       @Override
       public void run() {
           Log.d(TAG, "mRefreshRunnable run()");
           checkVersionsFromTagManager();
           UiThread.runDelayed(REGULAR_UPDATE_PERIOD_MS, mRefreshRunnable);
       }

    };

    private void notifyUpdate(boolean hacenterUdpate, boolean gatewayUdpate) {
        boolean needToNotify = false;
        // Each flag is compared and stored on its own, but the manager is refreshed at most once
        // per call even when both change.
        if (mNotifyHAcenterUpdate != hacenterUdpate) {
            mNotifyHAcenterUpdate = hacenterUdpate;
            needToNotify = true;
        }
        if (mNotifyGatewayUpdate != gatewayUdpate) {
            mNotifyGatewayUpdate = gatewayUdpate;
            needToNotify = true;
        }
        if (needToNotify)
            mManager.notifyUpdate();
    }

    /**
     * Receive notification on replaced packages.<br>
     * <br>
     * If we are aware of gateway apk being installed
     * with ACTION_PACKAGE_REPLACED intent message,
     * we fetch the new installed apps current version
     * and check for updates again.
     *
     */
    private class GatewayApkUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                Log.d(TAG, "GatewayApkUpdateBroadcastReceiver onReceive ACTION_PACKAGE_REPLACED");
                Uri data = intent.getData();
                if (data != null) {
                    // The scheme-specific part of a package: URI is the package name, so only
                    // replacements of the gateway package go further.
                    final String pack = data.getSchemeSpecificPart();
                    if (pack != null && pack.equals(GATEWAY_PACKAGE)) {
                        Log.d(TAG, "GatewayApkUpdateReceiver: Gateway updated!");
                        try {
                            // Re-reads the gateway code so the following comparison uses the newly
                            // installed version.
                            mCurrentGatewayVersionCode = mAppContext.getPackageManager().getPackageInfo(GATEWAY_PACKAGE, 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            // Not supposed to happen, but anyway, if not found
                            // put the variable to max, so not pointing any updates
                            mCurrentGatewayVersionCode = Integer.MAX_VALUE;
                        }
                        Log.d(TAG, "mCurrentGatewayVersionCode="+mCurrentGatewayVersionCode);
                        // since gateway apk updated then retry to check
                        checkVersionsFromTagManager();
                    }
                }
            }
        }
    }

    @Override
    public List<SystemNotificationItemData> getNotification(final Context context) {
        List<SystemNotificationItemData> result = null;
        // Returns null when neither flag is set; otherwise the app item, when flagged, is added
        // before the gateway item.
        if (mNotifyHAcenterUpdate || mNotifyGatewayUpdate) {
            result = new ArrayList<>();
            if (mNotifyHAcenterUpdate) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.openHAcenterPageOnGooglePlay(context);
                    }
                };
                result.add(new SystemNotificationItemData(R.drawable.ic_update_white_24dp,
                        context.getResources().getColor(R.color.blue),
                        context.getResources().getString(R.string.notification_update_available_title),
                        context.getResources().getString(R.string.notification_update_available_text_haca),
                        false, action));
            }
            if (mNotifyGatewayUpdate) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.openGatewayPageOnGooglePlay(context);
                    }
                };
                result.add(new SystemNotificationItemData(R.drawable.ic_update_white_24dp,
                        context.getResources().getColor(R.color.blue),
                        context.getResources().getString(R.string.notification_update_available_gateway),
                        context.getResources().getString(R.string.notification_update_available_text_gateway),
                        false, action));
            }
        } else
            Log.d(TAG, "getNotification returns null");
        return result;
    }

    @Override
    public void reset() {
        // not applicable here
    }
}
