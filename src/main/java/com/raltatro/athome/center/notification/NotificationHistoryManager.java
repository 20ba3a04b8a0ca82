package com.raltatro.athome.center.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotification;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotificationHistory;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery.PbQueryType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbTimeRange;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fetches the selected gateway's history, asking only for entries newer than that gateway's saved
 * timestamp.
 */
public class NotificationHistoryManager implements QueryHandler {
    private static final String TAG = "NotificationHistoryManager";
    private static final String KEY_LAST_NOTIFICATION_TIME = "last_notification_time_";
    /**
     * Created lazily on the first getInstance call.
     */
    private static NotificationHistoryManager INSTANCE;

    public static NotificationHistoryManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NotificationHistoryManager();
        }
        return INSTANCE;
    }

    /**
     * To distinguish different gateways the timestamp will be saved in the preferences with different keys
     * Selected gateway's gateway id will be appended for the key.
     * @return key for the timestamp in the preferences, or {@code null} if no home is selected.
     */
    private static String getPrefsKeyForCurrentGateway() {
        String gatewayId = HomeManager.getInstance().getSelectedHomeIndentifier();
        // A gateway id G gives the key "last_notification_time_G".
        return gatewayId == null? null: KEY_LAST_NOTIFICATION_TIME + gatewayId;
    }

    /**
     * Retrieve the time stamp from shared preferences.
     * @return timestamp. -1 if no home is selected, 0 if none saved yet
     */
    private static long getLastNotificationTime(Context appCtx) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appCtx);
        String prefsKey = getPrefsKeyForCurrentGateway();
        // -1 marks "no home selected". 0, the value when nothing is saved, requests the whole
        // history.
        return prefsKey == null ? -1 : sp.getLong(prefsKey, 0);
    }

    /**
     * For shared preference's key, gateway id is appended
     * Save the given time to shared preferences
     * @param timeStamp
     */
    public void saveLastNotificationTime(Context appCtx, long timeStamp) {
        if (appCtx == null) return; // No context

        final String prefsKey = getPrefsKeyForCurrentGateway();
        if (prefsKey == null) return; // No home selected
        Log.d(TAG, "Save last notif time " + timeStamp + " with key " + prefsKey);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appCtx);
        final Editor edit = sp.edit();
        edit.putLong(prefsKey, timeStamp);
        // apply writes to disk later, but reads that follow already see the new value.
        edit.apply();
    }

    /**
     * Time stamp of the last notification, used as the lower bound of the requested history.
     * 0 requests the whole history.
     */
    private long mLastNotificationTime;

    public interface OnNotificationHistoryReceivedListener {
        void onNotificationHistoryReceived(List<AppProtocol.PbNotification> dataList);
    }

    private OnNotificationHistoryReceivedListener mOnNotificationHistoryReceivedListener;

    public void setOnNotificationHistoryReceivedListener(OnNotificationHistoryReceivedListener listener) {
        mOnNotificationHistoryReceivedListener = listener;
    }

    public void removeOnNotificationHistoryReceivedListener() {
        mOnNotificationHistoryReceivedListener = null;
    }

    private void notifyOnNotificationHistoryReceivedListener(List<AppProtocol.PbNotification> dataList) {
        if (mOnNotificationHistoryReceivedListener != null) {
            mOnNotificationHistoryReceivedListener.onNotificationHistoryReceived(dataList);
        }
    }

    /**
     * 1. Register to HomeManager's QueryRouter FIELD source
     * 2. Get timeStamp
     * 3. send a request with timestamp
     */
    public void sendRequestForNotificationHistory(Context appCtx) {
        if (appCtx == null) return; // No context
        // Registered before sending so the reply cannot be missed, and undone right away when no
        // home is selected.
        HomeManager.getInstance().getQueryRouter().registerForAllWithField(INSTANCE, QueryRouter.Field.NOTIFICATION_HISTORY);
        long lastNotificationTimeStamp = getLastNotificationTime(appCtx);
        Log.d(TAG, "Get last notif time " + lastNotificationTimeStamp);
        if (lastNotificationTimeStamp == -1) {
            HomeManager.getInstance().getQueryRouter().unregister(INSTANCE);
            return; // No home selected
        }
        // Kept so isExpectedResult can match the reply against this exact request.
        mLastNotificationTime = lastNotificationTimeStamp;

        PbDataLimit.Builder pbHistoryLimitBuilder = PbDataLimit.newBuilder();
        // The start is last + 1 so the newest entry already seen is not sent again. A last time of
        // 1000 requests from 1001. With 0, no range is set.
        if (mLastNotificationTime > 0) {
            pbHistoryLimitBuilder.setTimeRange(PbTimeRange.newBuilder().setFrom(mLastNotificationTime + 1));
        }

        PbNotificationHistory.Builder pbNotificationHistoryBuilder = PbNotificationHistory.newBuilder();
        pbNotificationHistoryBuilder.setHistoryLimit(pbHistoryLimitBuilder);

        PbQuery query = Queries.newGetQuery(pbNotificationHistoryBuilder.build());
        // The reply arrives later through handleQuery.
        PeripheralManager.getInstance().send(query);
    }

    /**
     * request data limit:
     * new (.from = last time stamp + 1, .to not set)
     * all (no time range, last time stamp is 0)
     * @param dataLimit
     * @return true if the result matches the pending request
     */
    private boolean isExpectedResult(PbDataLimit dataLimit) {
        // This must mirror the request built in sendRequestForNotificationHistory. Otherwise
        // replies are dropped and the handler stays registered.
        boolean isExpected = false;
        if (dataLimit != null) {
            if (dataLimit.hasTimeRange()) {
                PbTimeRange range = dataLimit.getTimeRange();
                // A range with an upper bound or a different start belongs to another request.
                if (!range.hasTo() && range.hasFrom() && range.getFrom() == mLastNotificationTime + 1) {
                    isExpected = true;
                }
            } else if (mLastNotificationTime == 0) {
                isExpected = true;
            }
        }
        return isExpected;
    }

    private void handlerQuery(AppProtocol.PbQuery query) {
        boolean result = false;
        // All matching histories in one reply are merged into one list.
        List<PbNotification> dataList = Lists.newArrayList();
        for (PbNotificationHistory history: query.getNotificationHistoryList()) {
            if (history.hasHistoryLimit() && isExpectedResult(history.getHistoryLimit())) {
                int size = history.getHistoryList().size();
                Log.d(TAG, "Got " + size +" notification history");
                dataList.addAll(history.getHistoryList());
                result = true;
            }
        }
        // Only a matching reply notifies the listener and unregisters; a match with no entries
        // still notifies with an empty list. Otherwise the handler keeps waiting.
        if (result) {
            Log.d(TAG, "Result received from gateway. size = " + dataList.size());
            Collections.sort(dataList, new NotificationComparator());
            notifyOnNotificationHistoryReceivedListener(dataList);
            HomeManager.getInstance().getQueryRouter().unregister(INSTANCE);
        }
    }

    @Override
    public boolean handleQuery(HomeConnection source, int sourceId, PbQuery query) {
        if (query.getType() == PbQueryType.RESULT) {
            handlerQuery(query);
        }
        return false;
    }

    @Override
    public boolean handleQuery(HomeConnection source, int sourceId, PbFileQuery query) {
        return false;
    }

    // Newest notifications first
    private class NotificationComparator implements Comparator<AppProtocol.PbNotification> {
        @Override
        public int compare(AppProtocol.PbNotification lhs, AppProtocol.PbNotification rhs) {
            long timeLhs = lhs.getTime();
            long timeRhs = rhs.getTime();
            // Explicit comparison avoids the overflow that subtracting two longs could cause.
            // Times 5 and 9 sort 9 first.
            return timeLhs > timeRhs ? -1 : (timeLhs == timeRhs ? 0 : 1);
        }
    }
}
