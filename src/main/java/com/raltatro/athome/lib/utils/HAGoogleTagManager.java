package com.raltatro.athome.lib.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

/**
 * The HAGoogleTagManager is used to retrieve the current public versions of HAcenter and Gateway
 * (denoted 'latest'), i.e. the ones visible to the public.
 */
public class HAGoogleTagManager {

    private static final String TAG = "HAGoogleTagManager";
    private static final boolean VERBOSE = false;
    private static final boolean FORCE_REFRESH = false;

    public static interface VersionsCallback {
        /**
         * Called when the versions are ready
         * @param hacenterVersion the latest version for the HAcenter (ie versionCode)
         * @param gatewayVersion the latest version for the Gateway (ie versionCode)
         */
      void onVersionsResult(int hacenterVersion, int gatewayVersion);
    }

    public static final String CONTAINER_ID = "GTM-XXXXXX";
    /**
     * These keys must match the value names defined in the container, or getString finds nothing.
     */
    public static final String HACENTER_LATEST_PUBLIC_VERSION ="HAcenter_Android_LatestPublicVersion";
    public static final String GATEWAY_LATEST_PUBLIC_VERSION ="Gateway_LatestPublicVersion";
    public static final int VERSION_CODE_INVALID = -1;

    /**
     * Retrieve the latest public versions for HAcenter and Gateway
     * @param context
     * @param callback
     */
    public static void getCurrentHAcenterAndGatewayVersions(Context context, final HAGoogleTagManager.VersionsCallback callback) {
        PendingResult<ContainerHolder> pending = TagManager.getInstance(context).loadContainerPreferFresh(CONTAINER_ID, -1);

        // This runs at most once. If there is no holder or no container, for example after the
        // timeout, the callback is never called.
        ResultCallback<ContainerHolder> resultCallback = new ResultCallback<ContainerHolder>() {
            @Override
            public void onResult(ContainerHolder containerHolder) {
                Log.d(TAG, "onResult containerHolder=" + containerHolder);

                if (containerHolder != null) {
                    // Get the container information from the containerHolder
                    Container container = containerHolder.getContainer();
                    Log.d(TAG, "onResult container=" + container);

                    if (container != null) {
                        // Each version stays VERSION_CODE_INVALID if its key is missing or not an
                        // integer.
                        int hacenterVersion = VERSION_CODE_INVALID;
                        int gatewayVersion = VERSION_CODE_INVALID;
                        // Extract the versions as versionCode from GTM
                        String hacenterVersionStr = container.getString(HACENTER_LATEST_PUBLIC_VERSION);
                        Log.d(TAG, "hacenterVersion=" + hacenterVersionStr);
                        if (hacenterVersionStr != null) {
                            try {
                                hacenterVersion = Integer.parseInt(hacenterVersionStr);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException: do not manage to parseInt for hacenterVersion=" + hacenterVersionStr);
                            }
                        }
                        String gatewayVersionStr = container.getString(GATEWAY_LATEST_PUBLIC_VERSION);

                        Log.d(TAG, "gatewayVersion=" + gatewayVersionStr);
                        if (gatewayVersionStr != null) {
                            try {
                                gatewayVersion = Integer.parseInt(gatewayVersionStr);
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException: do not manage to parseInt for gatewayVersion=" + gatewayVersionStr);
                            }
                        }

                        // Only report when at least one version was recovered
                        if (hacenterVersion != VERSION_CODE_INVALID || gatewayVersion != VERSION_CODE_INVALID) {
                            // One of the two may still be VERSION_CODE_INVALID, so callers must
                            // check each. Example: "123" and "abc" give (123, -1).
                            callback.onVersionsResult(hacenterVersion, gatewayVersion);
                        }

                    }
                }
            }
        };

        // 1 minute timeout
        pending.setResultCallback(resultCallback, 1, TimeUnit.MINUTES);
    }


}
