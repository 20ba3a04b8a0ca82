/*
 * Loads event history from the selected home's gateway in time windows and stores it in
 * HistoryTable, reporting each stage to one OnHistoryLoaderListener. prepare registers the loader
 * for query replies and home-list changes. firstLoad then requests the last hour, or everything
 * after a saved time, and afterwards asks for the time of the gateway's oldest event; loadMore
 * walks backwards in doubling windows until it passes that time. Each request batch is counted in
 * mWaitedResultNumber and closed either when all replies have come in through handleQuery or when
 * a 60-second timeout fires, with mWorkingStatus choosing which callback gets the batch. On
 * disconnection the current window is rolled back, and on reconnection the loader either fetches
 * what it missed or starts over.
 */
package com.raltatro.athome.center.ui.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.raltatro.athome.center.db.HistoryTable;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Home.ConnectionState;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBatteryV2;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHumidity;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHumidity.PbHumidityData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMagnet;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMagnet.PbMagnetData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMotion;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMotion.PbMotionData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotificationHistory;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralHistory;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPicture;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPicture.PbPictureData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPower;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPower.PbPowerData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPresence;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPresence.PbPresenceData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule.PbRuleHistory;
import com.raltatro.athome.lib.protocol.AppProtocol.PbSiren;
import com.raltatro.athome.lib.protocol.AppProtocol.PbSiren.PbSirenData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbSwitch;
import com.raltatro.athome.lib.protocol.AppProtocol.PbSwitch.PbSwitchData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbTemperature;
import com.raltatro.athome.lib.protocol.AppProtocol.PbTemperature.PbTemperatureData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbTimeRange;
import com.raltatro.athome.lib.protocol.AppProtocol.PbVideo;
import com.raltatro.athome.lib.protocol.AppProtocol.PbVideo.PbVideoData;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds loading state for one selected home at a time in mCurrentHome; real-time NOTIFY events go
 * straight to the listener and HistoryTable, outside the batch logic.
 */
public class HistoryLazyLoader implements HomeManager.HomeListListener, QueryHandler {

    Logger LOG = Logger.getInstance(HistoryLazyLoader.class.getSimpleName());

    /**
     * Base width of a request window, one hour in ms. firstLoad with no saved time asks for the
     * last hour, and loadMore multiplies it by mLoadIntervalCoefficient.
     */
    private static final long LOAD_INTERVAL = 60 * 60 * 1000;

    private static final int MAX_INTERVAL_COEFFICIENT = 24 * 7; // 1 week

    /**
     * How long a batch may wait for all its replies before mTimeoutChecker closes it with whatever
     * has arrived.
     */
    private static final long WAITING_TIMEOUT = 60 * 1000;

    // last time of the history database, database will be clear if last time is earlier than 1 hour
    private static final long PERIOD_FOR_FIRST_REQUEST = 60 * 60 * 1000;

    /**
     * Polling period, in ms, while firstLoad waits for PeripheralManager to know both peripherals
     * and rules.
     */
    private static final long WAIT_FOR_ALL_INITIALIZED = 100;

    // a stop longer than this value is considered as a long-time stop
    private final static long THRESHOLD_TO_EMPTY_HISTORY = 24 * 60 * 60 * 1000;

    // if disconnected for longer than this value, the history is reloaded from scratch instead of
    // loading the missed history
    private final static long THRESHOLD_TO_RESTART_BUT_NOT_LOAD_MISSED = 3 * 60 * 60 * 1000;

    /**
     * Used for SharedPreferences and HistoryAnalysor; set by prepare, and firstLoad returns early
     * while it is null.
     */
    private Context mContext;

    /**
     * Home whose history is being loaded; null until prepare finds a selected home, and
     * handleQuery ignores every query while it is null.
     */
    private HistoryHome mCurrentHome;

    private OnHistoryLoaderListener mOnHistoryLoaderListener;

    /**
     * HistoryHome objects for homes switched to in onHomeListUpdated, so a home switched back to
     * keeps its gateway oldest time and disconnect record. The one built in prepare is not added
     * here.
     */
    private List<HistoryHome> mHomes = Lists.newArrayList();

    /**
     * sendHistoryRequestForAll returns how many replies to expect, which every request method
     * stores in mWaitedResultNumber.
     */
    HistoryRequestHelper mRequestHelper = new HistoryRequestHelper();

    /**
     * Multiplier of LOAD_INTERVAL for loadMore windows; doubled by each auto-triggered loadMore
     * and reset to 1 when a LOAD_MORE batch ends and the listener asks for no more.
     */
    private int mLoadIntervalCoefficient = 1;

    /**
     * Current working status, used for providing effective solution for special action (like
     * connection lost).
     */
    private WorkingStatus mWorkingStatus = WorkingStatus.USUAL;

    /** Indicating how many results are waiting */
    private int mWaitedResultNumber = -1;

    /**
     * A no-argument Handler is bound to the Looper of the thread that creates the loader. It runs
     * both mTimeoutChecker and mInitializedChecker, so removeCallbacksAndMessages(null) cancels
     * either one.
     */
    private Handler mWaitingHandler = new Handler();

    /**
     * Closes a batch whose replies did not all arrive within WAITING_TIMEOUT. The partial
     * mTempList goes to the callback for the current status and into HistoryTable as collected,
     * without the sort and trimming that handleHistoryResult applies, and no last-history time is
     * saved.
     */
    private Runnable mTimeoutChecker = new Runnable() {

        @Override
        public void run() {
            LOG.d("Timeout !!!");

            // Captured before resetWorkingStatus changes the status. Only a plain FIRST_LOAD goes
            // on to ask for the oldest event here; a timed-out FIRST_LOAD_MISSED does not, while
            // the complete-batch path in handleHistoryResult asks after both.
            boolean requestOldest = mWorkingStatus == WorkingStatus.FIRST_LOAD;
            switch (mWorkingStatus) {
                case FIRST_LOAD:
                    LOG.d(mTempList.size() + " history loaded from first load");
                    notifyFirstLoadFinished(mTempList);
                    break;
                case FIRST_LOAD_MISSED:
                    LOG.d(mTempList.size() + " missed history loaded from first load");
                    notifyFirstLoadMissedFinished(mTempList);
                    break;
                case LOAD_MORE:
                    LOG.d(mTempList.size() + " more history received");
                    notifyMoreHistoryLoaded(mTempList);
                    break;
                case LOAD_MISSED:
                    LOG.d(mTempList.size() + " missed history received");
                    notifyMissedHistoryReceived(mTempList);
                    break;
                // A timed-out GET_OLDEST lands here: it sends no callback, and
                // remoteOldestHistoryTime keeps whatever minimum the replies received so far gave
                // it.
                default:
                    break;
            }

            HistoryTable.insertBlocking(mTempList);
            mTempList.clear();
            resetWorkingStatus();
            // -1 marks that no batch is outstanding, as 0 does; loadMore and handleHistoryResult
            // only treat values above 0 as a pending batch.
            mWaitedResultNumber = -1;
            if (requestOldest) {
                requestForOldestEvent();
            }
        }

    };

    /**
     * Retries the start every WAIT_FOR_ALL_INITIALIZED ms until PeripheralManager knows both
     * peripherals and rules. It resumes through freshRestart, so the table is cleared and loading
     * starts over with firstLoad(0), whatever time the first firstLoad call was given.
     */
    private Runnable mInitializedChecker = new Runnable() {

        @Override
        public void run() {
            if (PeripheralManager.getInstance().isPeripheralsKnown()
                    && PeripheralManager.getInstance().isRulesKnown()) {
                freshRestart();
            } else {
                mWaitingHandler.postDelayed(this, WAIT_FOR_ALL_INITIALIZED);
            }
        }

    };

    /** Temporary storage of received events before they are inserted in History DB */
    private List<ContentValues> mTempList = Lists.newArrayList();

    /**
     * Last recorded stop time. It is disabled (set to 0) when the listener is removed or when the
     * connection is lost.
     */
    private long lastOnStopTime = 0;

    /**
     * Binds the loader to the currently selected home. Returns false and registers nothing when no
     * home is selected, which leaves mCurrentHome null.
     */
    public boolean prepare(Context context) {
        boolean result = true;

        mContext = context;
        Home mConnectedHome = HomeManager.getInstance().getSelectedHome();
        if (mConnectedHome != null) {
            mCurrentHome = createHistoryHome(mConnectedHome);
            // Subscribes to replies carrying peripheral, rule and notification data, the sections
            // that analyzeResultType and HistoryAnalysor read.
            HomeManager
                    .getInstance()
                    .getQueryRouter()
                    .registerForAllWithAnyField(
                            this,
                            QueryRouter.Field.PERIPHERAL,
                            QueryRouter.Field.RULE,
                            QueryRouter.Field.NOTIFICATION,
                            QueryRouter.Field.NOTIFICATION_HISTORY);
            HomeManager.getInstance().addHomeListListener(this);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Undoes the registrations made by prepare and drops any pending timeout or initialization
     * retry; mCurrentHome and the listener are left as they are.
     */
    public void release() {
        HomeManager.getInstance().getQueryRouter().unregister(this);
        HomeManager.getInstance().removeHomeListListener(this);
        mWaitingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns to USUAL and marks the request window as no longer backed up, so a later
     * disconnection does not roll back a window that has completed.
     */
    private void resetWorkingStatus() {
        mWorkingStatus = WorkingStatus.USUAL;

        if (mCurrentHome != null) {
            mCurrentHome.isBackuped = false;
        }
    }

    // store time of last history
    private void saveLastHistoryTimeInDatabase(Context mContext, long time) {
        // Writes to the default SharedPreferences, not to HistoryTable; apply() updates memory at
        // once and disk asynchronously. A null context drops the write silently.
        if (mContext != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("last_time_exit_history_fragment", time);
            editor.apply();
        }
    }

    // read time of last history
    private long getLastHistoryTimeInDatabase(Context mContext) {
        // Returns 0 both when no time was saved and when the context is null;
        // getLastTimeOfDatabaseTracking treats 0 as nothing to resume from.
        if (mContext != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            return sp.getLong("last_time_exit_history_fragment", 0);
        } else {
            return 0;
        }
    }

    /**
     * Decides whether stored history can be kept. It returns the saved time of the newest stored
     * event if that is at most PERIOD_FOR_FIRST_REQUEST old, and otherwise clears HistoryTable and
     * returns 0. Example: saved 10:00 and now 10:40 gives 10:00, so firstLoad fetches only what
     * came after it; at 11:05 the gap is 65 minutes, so the table is cleared and 0 starts a fresh
     * one-hour load.
     */
    public long getLastTimeOfDatabaseTracking(Context mContext) {
        long time;

        time = getLastHistoryTimeInDatabase(mContext);
        if (time == 0) {
            HistoryTable.clearData();
            time = 0;
        } else {
            long currentTime = System.currentTimeMillis();
            long interval = currentTime - time;
            if (interval > PERIOD_FOR_FIRST_REQUEST) {
                HistoryTable.clearData();
                time = 0;
            }
        }
        return time;
    }

    /**
     * time > 0 resumes after that saved time and sets FIRST_LOAD_MISSED; 0 loads the last
     * LOAD_INTERVAL and sets FIRST_LOAD. In both cases the end time is 0, as loadMissed also uses,
     * and requestOldestTime starts at the window start so that loadMore continues below it.
     */
    public void firstLoad(long time) {
        if (PeripheralManager.getInstance().isPeripheralsKnown()
                && PeripheralManager.getInstance().isRulesKnown()) {
            if (mCurrentHome == null) {
                LOG.d("fisrtLoad(), but mCurrentHome is null");
                return;
            }

            if (mContext == null) {
                LOG.d("firstLoad(), but mContext is null");
                return;
            }

            // Snapshot of the previous window, restored by onHomeListUpdated if the connection
            // drops before this batch completes.
            mCurrentHome.backup();

            if (time > 0) {
                // The saved time belongs to an event already in HistoryTable, and the gateway's
                // bounds are inclusive, so starting 1 ms later avoids fetching that event again: a
                // saved 1000 requests from 1001.
                mCurrentHome.requestStartTime = time + 1;
            } else {
                mCurrentHome.requestStartTime = System.currentTimeMillis() - LOAD_INTERVAL;
            }
            mCurrentHome.requestOldestTime = mCurrentHome.requestStartTime;
            mCurrentHome.requestEndTime = 0;
            mWaitedResultNumber = mRequestHelper.sendHistoryRequestForAll(mCurrentHome.requestStartTime,
                    mCurrentHome.requestEndTime);
            // The status changes only when something was sent; with zero requests no timeout is
            // armed and the status stays as it was.
            if (mWaitedResultNumber > 0) {
                mWaitingHandler.postDelayed(mTimeoutChecker, WAITING_TIMEOUT);
                if (time > 0) {
                    mWorkingStatus = WorkingStatus.FIRST_LOAD_MISSED;
                } else {
                    mWorkingStatus = WorkingStatus.FIRST_LOAD;
                }
                LOG.d("First load with the time range " + mCurrentHome.requestStartTime + " - "
                        + mCurrentHome.requestEndTime + " with " + mWaitedResultNumber
                        + " requests");
                LOG.d("Working status changed to " + mWorkingStatus
                        + " after the request for first load");
            } else {
                // This value is set to -1 for indicating that there is absolutely no history
                mCurrentHome.remoteOldestHistoryTime = -1;
            }
        } else {
            LOG.d("Peripheral and rule list are not valid yet, wait " + WAIT_FOR_ALL_INITIALIZED
                    + " ms");
            // Posted on the same handler as the timeout, so release and a disconnection also
            // cancel this retry.
            mWaitingHandler.postDelayed(mInitializedChecker, WAIT_FOR_ALL_INITIALIZED);
        }

    }

    /**
     * Asks every source for its oldest event. Replies are recognised by isOldestEvent and folded
     * into remoteOldestHistoryTime by updateOldestEvent. When zero requests are sent, the status
     * is left unchanged.
     */
    private void requestForOldestEvent() {
        mWaitedResultNumber = mRequestHelper.sendHistoryRequestForAll(-1L);
        if (mWaitedResultNumber > 0) {
            mWaitingHandler.postDelayed(mTimeoutChecker, WAITING_TIMEOUT);
            mWorkingStatus = WorkingStatus.GET_OLDEST;
            LOG.d("Trying to get the oldest event with " + mWaitedResultNumber + " requests");
            LOG.d("Working status changed to " + mWorkingStatus
                    + " after the request for oldest event");
        }
    }

    /**
     * Only one request may be pending, and nothing is sent once the gateway's oldest event is
     * reached. Each auto-triggered call doubles the window, capped at 168 hours: 1, 2, 4 … 128,
     * then 168. The gateway's bounds are inclusive, so the window ends 1 ms before the oldest
     * event held. Example: oldest 12:00 with coefficient 4 requests 08:00–11:59:59.999 and moves
     * requestOldestTime to 08:00.
     */
    public void loadMore(boolean isAutoTriggered) {
        // A batch is still outstanding. Another request would mix two windows' replies in
        // mTempList, and isExpectedDataLimit only matches the latest requestStartTime.
        if (mWaitedResultNumber > 0) {
            return;
        }

        if (mCurrentHome == null) {
            LOG.d("mCurrentHome is null");
            return;
        }
        
        if (isAllResultLoaded()) {
            return;
        }

        if (isAutoTriggered) {
            // Manual calls keep the current width; only auto-triggered calls grow it.
            mLoadIntervalCoefficient *= 2;
            if (mLoadIntervalCoefficient > MAX_INTERVAL_COEFFICIENT) {
                mLoadIntervalCoefficient = MAX_INTERVAL_COEFFICIENT;
            }
        }

        mCurrentHome.backup();

        mCurrentHome.requestStartTime = mCurrentHome.requestOldestTime - LOAD_INTERVAL
                * mLoadIntervalCoefficient;
        mCurrentHome.requestEndTime = mCurrentHome.requestOldestTime - 1;
        // Advanced before sending, so the next loadMore continues below this window and
        // removeEventsEarlierBeforeOldest trims replies to this new bound.
        mCurrentHome.requestOldestTime = mCurrentHome.requestStartTime;
        mWaitedResultNumber = mRequestHelper.sendHistoryRequestForAll(
                mCurrentHome.requestStartTime, mCurrentHome.requestEndTime);
        if (mWaitedResultNumber > 0) {
            mWaitingHandler.postDelayed(mTimeoutChecker, WAITING_TIMEOUT);
            mWorkingStatus = WorkingStatus.LOAD_MORE;
            LOG.d("Load more with the time range " + mCurrentHome.requestStartTime + " - "
                    + mCurrentHome.requestEndTime + " with " + mWaitedResultNumber + " requests");
            LOG.d("Working status changed to " + mWorkingStatus
                    + " after the request for loading more");
        }
    }

    /**
     * Fetches from the disconnection time onward with an end of 0, leaving requestOldestTime
     * unchanged so that later loadMore calls carry on where they were.
     */
    private void loadMissed() {
        if (mCurrentHome == null) {
            LOG.d("mCurrentHome is null");
            return;
        }

        mCurrentHome.backup();

        mCurrentHome.requestStartTime = mCurrentHome.disconnectedTime;
        mWaitedResultNumber = mRequestHelper.sendHistoryRequestForAll(mCurrentHome.requestStartTime,
                0L);
        if (mWaitedResultNumber > 0) {
            mWaitingHandler.postDelayed(mTimeoutChecker, WAITING_TIMEOUT);
            mWorkingStatus = WorkingStatus.LOAD_MISSED;
            LOG.d("Load missed from " + mCurrentHome.disconnectedTime + " with "
                    + mWaitedResultNumber + " requests");
            LOG.d("Working status changed to " + mWorkingStatus
                    + " after the request for loading missed history");
        }
    }
    
    /**
     * True once the loaded windows reach below the gateway's oldest event. Example: an oldest
     * event at 08:30 with requestOldestTime 08:00 gives true; 09:00 gives false. While the oldest
     * time is still NOT_INITIALIZED (Long.MAX_VALUE) the first test would always pass, so the
     * second test keeps the result false.
     */
    private boolean isAllResultLoaded() {
        return mCurrentHome.requestOldestTime < mCurrentHome.remoteOldestHistoryTime
                && mCurrentHome.remoteOldestHistoryTime != HistoryHome.NOT_INITIALIZED;
    }

    /**
     * Chooses how to resume after a short disconnection, from the status left in place when the
     * connection dropped. An interrupted first load or oldest-event query is restarted; otherwise
     * only events since disconnectedTime are fetched, and an interrupted LOAD_MORE window has
     * already been rolled back, so loadMore can ask for it again.
     */
    private void recoveryProcessBeforeDisconnection() {
        switch (mWorkingStatus) {
            case FIRST_LOAD:
            case FIRST_LOAD_MISSED:
            case GET_OLDEST:
                freshRestart();
                break;
            case LOAD_MORE:
            case LOAD_MISSED:
            case USUAL:
                loadMissed();
                break;
            default:
                break;
        }
    }

    /**
     * Discards all stored history and begins again with a one-hour first load.
     */
    private void freshRestart() {
        HistoryTable.clearData();
        firstLoad(0);      
    }

    /**
     * Shape of an oldest-event reply: a limit of -1 and no time range.
     */
    private boolean isOldestEvent(PbDataLimit dataLimit) {
        return dataLimit.hasLimit() && !dataLimit.hasTimeRange() && dataLimit.getLimit() == -1;
    }

    /**
     * A reply belongs to the current batch only when its range starts exactly at requestStartTime.
     * Replies for an earlier window fail this test and end up as NOT_RESULT unless they look like
     * oldest-event replies.
     */
    private boolean isExpectedDataLimit(PbDataLimit dataLimit) {
        if (dataLimit.hasTimeRange()) {
            PbTimeRange timeRange = dataLimit.getTimeRange();
            if (timeRange.hasFrom() && timeRange.getFrom() == mCurrentHome.requestStartTime) {
                return true;
            }
        }

        return false;
    }

    /**
     * Kind of reply handleHistoryResult is dealing with; NOT_RESULT is ignored without counting
     * against mWaitedResultNumber.
     */
    private enum ResultType {
        NOT_RESULT,
        OLDEST_EVENT,
        PERIPHERAL,
        RULE,
        NOTIFICATION
    }

    /**
     * Lowers remoteOldestHistoryTime to the earliest timestamp found in any per-type peripheral
     * data list, peripheral history or rule history of the reply. It starts at NOT_INITIALIZED
     * (Long.MAX_VALUE), so the first timestamp seen replaces it. Buttons and notification history
     * are not examined.
     */
    private void updateOldestEvent(PbQuery query) {
        for (PbPeripheral pbPeripheral : query.getPeripheralList()) {
            if (pbPeripheral.hasBatteryV2()) {
                PbBatteryV2 pbBattery = pbPeripheral.getBatteryV2();
                for (PbBatteryV2.PbBatteryV2Data pbBatteryData : pbBattery.getBatteryDataList()) {
                    if (pbBatteryData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbBatteryData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasTemperature()) {
                PbTemperature pbTemperature = pbPeripheral.getTemperature();
                for (PbTemperatureData pbTemperatureData : pbTemperature.getTemperatureDataList()) {
                    if (pbTemperatureData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbTemperatureData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasPicture()) {
                PbPicture pbPicture = pbPeripheral.getPicture();
                for (PbPictureData pbPictureData : pbPicture.getPictureDataList()) {
                    if (pbPictureData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbPictureData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasSwitch()) {
                PbSwitch pbSwitch = pbPeripheral.getSwitch();
                for (PbSwitchData pbSwitchData : pbSwitch.getSwitchDataList()) {
                    if (pbSwitchData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbSwitchData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasButton()) {
                // Not handled
            }

            if (pbPeripheral.hasHumidity()) {
                PbHumidity pbHumidity = pbPeripheral.getHumidity();
                for (PbHumidityData pbHumidityData : pbHumidity.getHumidityDataList()) {
                    if (pbHumidityData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbHumidityData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasPresence()) {
                PbPresence pbPresence = pbPeripheral.getPresence();
                for (PbPresenceData pbPresenceData : pbPresence.getPresenceDataList()) {
                    if (pbPresenceData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbPresenceData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasVideo()) {
                PbVideo pbVideo = pbPeripheral.getVideo();
                for (PbVideoData pbVideoData : pbVideo.getVideoDataList()) {
                    if (pbVideoData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbVideoData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasMotion()) {
                PbMotion pbMotion = pbPeripheral.getMotion();
                for (PbMotionData pbMotionData : pbMotion.getMotionDataList()) {
                    if (pbMotionData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbMotionData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasMagnet()) {
                PbMagnet pbMagnet = pbPeripheral.getMagnet();
                for (PbMagnetData pbMagnetData : pbMagnet.getMagnetDataList()) {
                    if (pbMagnetData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbMagnetData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasSiren()) {
                PbSiren pbSiren = pbPeripheral.getSiren();
                for (PbSirenData pbSirenData : pbSiren.getSirenDataList()) {
                    if (pbSirenData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbSirenData.getTime());
                    }
                }
            }

            if (pbPeripheral.hasPower()) {
                PbPower pbPower = pbPeripheral.getPower();
                for (PbPowerData pbPowerData : pbPower.getPowerDataList()) {
                    if (pbPowerData.hasTime()) {
                        mCurrentHome.remoteOldestHistoryTime = Math.min(
                                mCurrentHome.remoteOldestHistoryTime, pbPowerData.getTime());
                    }
                }
            }

            for (PbPeripheralHistory history : pbPeripheral.getHistoryList()) {
                if (history.hasTime()) {
                    mCurrentHome.remoteOldestHistoryTime = Math.min(
                            mCurrentHome.remoteOldestHistoryTime, history.getTime());
                }
            }
        }

        for (PbRule pbRule : query.getRuleList()) {
            for (PbRuleHistory ruleHistory : pbRule.getHistoryList()) {
                if (ruleHistory.hasTime()) {
                    mCurrentHome.remoteOldestHistoryTime = Math.min(
                            mCurrentHome.remoteOldestHistoryTime, ruleHistory.getTime());
                }
            }
        }
    }

    /**
     * Classifies a reply by the first data limit it finds. Peripheral types are checked in this
     * order, then rules, then notification history. At each limit the current-window test wins
     * over the oldest-event test, and the first hit decides for the whole reply.
     */
    private ResultType analyzeResultType(PbQuery query) {
        PbDataLimit dataLimit;

        for (PbPeripheral peripheral : query.getPeripheralList()) {
            if (peripheral.hasBatteryV2()) {
                PbBatteryV2 battery = peripheral.getBatteryV2();
                if (battery.hasDataLimit()) {
                    dataLimit = battery.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasTemperature()) {
                PbTemperature temperature = peripheral.getTemperature();
                if (temperature.hasDataLimit()) {
                    dataLimit = temperature.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasHumidity()) {
                PbHumidity humidity = peripheral.getHumidity();
                if (humidity.hasDataLimit()) {
                    dataLimit = humidity.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasButton()) {
                // Not handled
            }

            if (peripheral.hasSwitch()) {
                PbSwitch mSwitch = peripheral.getSwitch();
                if (mSwitch.hasDataLimit()) {
                    dataLimit = mSwitch.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasPicture()) {
                PbPicture picture = peripheral.getPicture();
                if (picture.hasDataLimit()) {
                    dataLimit = picture.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasVideo()) {
                PbVideo video = peripheral.getVideo();
                if (video.hasDataLimit()) {
                    dataLimit = video.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasMotion()) {
                PbMotion motion = peripheral.getMotion();
                if (motion.hasDataLimit()) {
                    dataLimit = motion.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasPresence()) {
                PbPresence presence = peripheral.getPresence();
                if (presence.hasDataLimit()) {
                    dataLimit = presence.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasPower()) {
                PbPower power = peripheral.getPower();
                if (power.hasDataLimit()) {
                    dataLimit = power.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasMagnet()) {
                PbMagnet magnet = peripheral.getMagnet();
                if (magnet.hasDataLimit()) {
                    dataLimit = magnet.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            if (peripheral.hasSiren()) {
                PbSiren siren = peripheral.getSiren();
                if (siren.hasDataLimit()) {
                    dataLimit = siren.getDataLimit();
                    if (isExpectedDataLimit(dataLimit)) {
                        return ResultType.PERIPHERAL;
                    } else if (isOldestEvent(dataLimit)) {
                        return ResultType.OLDEST_EVENT;
                    }
                }
            }

            // The peripheral-level history limit is checked after all type-specific limits of the
            // same peripheral.
            if (peripheral.hasHistoryLimit()) {
                dataLimit = peripheral.getHistoryLimit();
                if (isExpectedDataLimit(dataLimit)) {
                    return ResultType.PERIPHERAL;
                } else if (isOldestEvent(dataLimit)) {
                    return ResultType.OLDEST_EVENT;
                }
            }
        }

        for (PbRule rule : query.getRuleList()) {
            if (rule.hasHistoryLimit()) {
                dataLimit = rule.getHistoryLimit();
                if (isExpectedDataLimit(dataLimit)) {
                    return ResultType.RULE;
                } else if (isOldestEvent(dataLimit)) {
                    return ResultType.OLDEST_EVENT;
                }
            }
        }

        for (PbNotificationHistory notif : query.getNotificationHistoryList()) {
            if (notif.hasHistoryLimit()) {
                dataLimit = notif.getHistoryLimit();
                if (isExpectedDataLimit(dataLimit)) {
                    return ResultType.NOTIFICATION;
                } else if (isOldestEvent(dataLimit)) {
                    return ResultType.OLDEST_EVENT;
                }
            }
        }

        return ResultType.NOT_RESULT;
    }

    /**
     * The result may include history older than the requested range. This function is used for
     * removing these items from the end of the sorted list before they are inserted into the
     * History DB.
     */
    private void removeEventsEarlierBeforeOldest(List<ContentValues> sortedList) {
        long time;
        int i;
        int irregularNumber = 0;
        boolean firstIrregularFound = false;

        // The list is sorted newest first, so out-of-range items sit at the end; the walk starts
        // there and stops at the first item inside the range. Example with bound 11:00 and times
        // 12:05, 11:30, 10:50, 10:40: 10:40 and 10:50 are counted, 11:30 stops the walk, and two
        // items are removed.
        for (i = sortedList.size() - 1; i >= 0; i--) {
            time = sortedList.get(i).getAsLong("time");
            switch (mWorkingStatus) {
                case FIRST_LOAD:
                case FIRST_LOAD_MISSED:
                case LOAD_MORE:
                    // For FIRST_LOAD_MISSED the bound is requestOldestTime, which firstLoad set to
                    // the window start.
                    if (time < mCurrentHome.requestOldestTime) {
                        irregularNumber++;
                    } else {
                        firstIrregularFound = true;
                    }
                    break;

                case LOAD_MISSED:
                    if (time < mCurrentHome.disconnectedTime) {
                        irregularNumber++;
                    } else {
                        firstIrregularFound = true;
                    }
                    break;
                    
                // Other statuses count nothing and never stop early, so the walk covers the whole
                // list and nothing is removed.
                default:
                    break;
            }

            if (firstIrregularFound) {
                break;
            }
        }

        // Removes from the end, which leaves the order of the items inside the range untouched.
        for (i = 0; i < irregularNumber; i++) {
            sortedList.remove(sortedList.size() - 1);
        }
    }

    /**
     * Handles pushed real-time events. They are stored only if the listener accepts them, then
     * sorted newest first so that index 0 gives the time saved for the next
     * getLastTimeOfDatabaseTracking.
     */
    private void handleEventNotify(PbQuery message) {
        List<ContentValues> contentList = HistoryAnalysor.analyzeQuery(mContext, message);

        if (notifyRealTimeEventsReceived(contentList)) {
            Collections.sort(contentList, new HistoryComparator());
            HistoryTable.insertBlocking(contentList);
    
            saveLastHistoryTimeInDatabase(mContext, contentList.get(0).getAsLong("time"));
        } else {
            LOG.d("Event notify is rejected.");
        }
    }

    /**
     * These statuses send requests with an end time of 0, so the newest item in their batch is the
     * newest stored history. LOAD_MORE fetches older windows, and saving its newest item would
     * move the saved time backwards.
     */
    private boolean hasRequestedNewerHistory(WorkingStatus status) {
        switch (status) {
            case FIRST_LOAD:
            case FIRST_LOAD_MISSED:
            case LOAD_MISSED:
                return true;
        
            default:
                return false;
        }
    }

    /**
     * Collects replies for the current batch. Each matching reply counts mWaitedResultNumber down;
     * at 0 the batch is sorted, trimmed, handed to the listener by status and stored, and then the
     * next step follows.
     */
    private void handleHistoryResult(PbQuery message) {
        List<ContentValues> contentList;

        if (mWaitedResultNumber <= 0 || message.getType() != PbQuery.PbQueryType.RESULT) {
            return;
        }

        ResultType resultType = analyzeResultType(message);
        // Oldest-event replies only lower remoteOldestHistoryTime and produce no rows; unmatched
        // replies are dropped without being counted.
        if (resultType == ResultType.NOT_RESULT || resultType == ResultType.OLDEST_EVENT) {
            if (resultType == ResultType.OLDEST_EVENT) {
                mWaitedResultNumber--;
                updateOldestEvent(message);
                if (mWaitedResultNumber == 0) {
                    mWaitingHandler.removeCallbacks(mTimeoutChecker);
                    resetWorkingStatus();
                    LOG.d("Got the time of oldest event on Gateway : " + mCurrentHome.remoteOldestHistoryTime);
                    LOG.d("Working status changed to " + mWorkingStatus
                            + " after all oldest events are received");
                    notifyOldestHistoryOnGatewayKnown();
                }
            }
            return;
        }

        mWaitedResultNumber--;
        contentList = HistoryAnalysor.analyzeResultQuery(mContext, message);
        mTempList.addAll(contentList);

        boolean stillToLoadMore = false;
        if (mWaitedResultNumber == 0) {
            // Sorted newest first before trimming, because trimming relies on out-of-range items
            // being at the end.
            Collections.sort(mTempList, new HistoryComparator());

            removeEventsEarlierBeforeOldest(mTempList);

            switch (mWorkingStatus) {
                case FIRST_LOAD:
                    LOG.d(mTempList.size() + " history loaded from first load");
                    notifyFirstLoadFinished(mTempList);
                    break;

                case FIRST_LOAD_MISSED:
                    LOG.d(mTempList.size() + " history loaded from first load missed");
                    notifyFirstLoadMissedFinished(mTempList);

                    Home selectedHome = HomeManager.getInstance().getSelectedHome();
                    if (selectedHome != null) {
                        // Moves the load-more start to the oldest row already in the cache
                        // database, because a resumed load keeps the rows stored before it;
                        // loadMore then fetches below those rows instead of below the resume
                        // point.
                        mCurrentHome.requestOldestTime = HistoryTable.getOldestTime(selectedHome.getCacheDb().getDbBlocking());
                    }
                    break;

                case LOAD_MORE:
                    LOG.d(mTempList.size() + " more history received");
                    // The listener's answer decides whether the status stays LOAD_MORE with the
                    // current coefficient, ready for the next auto-triggered loadMore to double
                    // it.
                    stillToLoadMore = notifyMoreHistoryLoaded(mTempList);
                    break;

                case LOAD_MISSED:
                    LOG.d(mTempList.size() + " missed history received");
                    notifyMissedHistoryReceived(mTempList);
                    break;

                default:
                    break;
            }

            // Stored after the listener has seen the list and before mTempList is cleared.
            HistoryTable.insertBlocking(mTempList);

            if (hasRequestedNewerHistory(mWorkingStatus) && !mTempList.isEmpty()) {
                saveLastHistoryTimeInDatabase(mContext, mTempList.get(0).getAsLong("time"));
            }
            mTempList.clear();

            mWaitingHandler.removeCallbacks(mTimeoutChecker);

            // After a first load the gateway's oldest event time is fetched next so that
            // isAllResultLoaded can work; requestForOldestEvent sets GET_OLDEST only if it sends
            // something.
            if (mWorkingStatus == WorkingStatus.FIRST_LOAD
                    || mWorkingStatus == WorkingStatus.FIRST_LOAD_MISSED) {
                // Request for the time of the oldest event time on Gateway
                resetWorkingStatus();
                requestForOldestEvent();
            } else {
                // When the listener wants more, mWorkingStatus stays LOAD_MORE and the backup
                // stays marked, so a disconnection before the next loadMore rolls back to the
                // values saved before this window.
                if (!stillToLoadMore) {
                    mLoadIntervalCoefficient = 1;
                    resetWorkingStatus();
                    LOG.d("Working status changed to " + mWorkingStatus
                            + " after all history results are received");
                }
            }

            // Checked after each completed batch, so once true it can be reported after several
            // batches.
            if (isAllResultLoaded()) {
                notifyAllHistoryLoaded();
            }
        }
    }

    /**
     * Entry point for replies and pushed events on the registered fields; returns false in every
     * case.
     */
    @Override
    public boolean handleQuery(HomeConnection connection, int connectionId, PbQuery message) {
        if (mCurrentHome == null) {
            return false;
        }

        switch (message.getType()) {
            case RESULT:
                handleHistoryResult(message);
                break;

            case NOTIFY:
                handleEventNotify(message);
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * File queries play no part in history loading.
     */
    @Override
    public boolean handleQuery(HomeConnection connection, int connectionId, PbFileQuery message) {
        return false;
    }

    /**
     * Only one listener is held; a new one replaces the old one.
     */
    public void setHistoryLoadedListener(OnHistoryLoaderListener listener) {
        mOnHistoryLoaderListener = listener;
    }

    /**
     * Also clears the recorded stop time, so isLongTimeStopped reports false until recordStopTime
     * is called again.
     */
    public void removeHistoryLoaderListener() {
        mOnHistoryLoaderListener = null;
        disableLastOnStopTimeRecord();
    }

    /**
     * Orders items newest first. Example: times 5 and 3 compare to -1, so 5 comes first; index 0
     * is therefore the newest event wherever this comparator is used.
     */
    private class HistoryComparator implements Comparator<ContentValues> {
        @Override
        public int compare(ContentValues lhs, ContentValues rhs) {
            long time1 = lhs.getAsLong("time");
            long time2 = rhs.getAsLong("time");
            return time1 > time2 ? -1 : (time1 == time2 ? 0 : 1);
        }
    }

    /**
     * Per-home loading state, with times in ms. NOT_INITIALIZED is Long.MAX_VALUE so that Math.min
     * in updateOldestEvent replaces it with the first real time.
     */
    private class HistoryHome {
        // Represent that the information is not valid
        public static final long NOT_VALID = -1;

        // Represent that the information is not initialized
        public static final long NOT_INITIALIZED = Long.MAX_VALUE;

        public Home home;

        // Records the time of the oldest event on Gateway
        public long remoteOldestHistoryTime = NOT_INITIALIZED;

        /**
         * Lower bound of everything requested so far; the next loadMore window ends 1 ms below it.
         */
        public long requestOldestTime = NOT_INITIALIZED;

        public long requestStartTime = NOT_INITIALIZED;

        /**
         * Set to 0 by firstLoad and to requestOldestTime - 1 by loadMore.
         */
        public long requestEndTime = NOT_INITIALIZED;

        // Whether a disconnection happened since last successful connection
        public boolean disconnectRecorded = false;

        // Records last disconnected time from this home
        public long disconnectedTime = NOT_INITIALIZED;

        /**
         * Copies taken by backup for recovery to restore.
         */
        private long lastRequestOldestTime = NOT_INITIALIZED;

        private long lastRequestStartTime = NOT_INITIALIZED;

        private long lastRequestEndTime = NOT_INITIALIZED;

        // Represents whether the request times are backed up
        private boolean isBackuped = false;

        /**
         * Called by firstLoad, loadMore and loadMissed before they change the request times.
         */
        public void backup() {
            lastRequestOldestTime = requestOldestTime;
            lastRequestStartTime = requestStartTime;
            lastRequestEndTime = requestEndTime;

            isBackuped = true;
        }

        /**
         * Used by onHomeListUpdated when a connection drops while a backed-up request is in
         * flight, so the interrupted window is requested again rather than treated as loaded.
         */
        public void recovery() {
            requestOldestTime = lastRequestOldestTime;
            requestStartTime = lastRequestStartTime;
            requestEndTime = lastRequestEndTime;

            isBackuped = false;
        }
    }

    /**
     * Linear lookup by Home.equals; returns null when the home has not been switched to before.
     */
    private HistoryHome getExistHistoryHome(Home home) {
        for (HistoryHome candidate : mHomes) {
            if (candidate.home.equals(home)) {
                return candidate;
            }
        }

        return null;
    }

    private HistoryHome createHistoryHome(Home home) {
        HistoryHome result = new HistoryHome();
        result.home = home;
        return result;
    }

    /**
     * USUAL means no batch is being processed. Each other value names the request whose replies
     * are awaited and picks the listener callback in handleHistoryResult and mTimeoutChecker.
     */
    private enum WorkingStatus {
        USUAL, FIRST_LOAD, FIRST_LOAD_MISSED, GET_OLDEST, LOAD_MORE, LOAD_MISSED
    }

    /**
     * A drop is recorded once. A switch to another home restarts loading for that home, and a
     * reconnection to the same home resumes or restarts depending on how long it was away.
     */
    @Override
    public void onHomeListUpdated(List<Home> list) {
        Home selectedHome = HomeManager.getInstance().getSelectedHome();

        if (selectedHome == null || mCurrentHome == null) {
            return;
        }

        // the selected Home is not connected
        if (selectedHome.state() != ConnectionState.STATE_CONNECTED) {
            // Repeated updates while still disconnected would move disconnectedTime forward, and
            // loadMissed would then skip the events in between.
            if (!mCurrentHome.disconnectRecorded) {
                // Reserve latest disconnected time
                mCurrentHome.disconnectedTime = System.currentTimeMillis();
                mCurrentHome.disconnectRecorded = true;

                // Abandons the in-flight batch: later replies are ignored because
                // mWaitedResultNumber is 0, and the timeout and any initialization retry are
                // cancelled. mWorkingStatus is left unchanged, because
                // recoveryProcessBeforeDisconnection reads it on reconnection.
                mWaitedResultNumber = 0;
                mTempList.clear();
                mWaitingHandler.removeCallbacksAndMessages(null);

                // Rolls back the window of the abandoned request so it is requested again;
                // resetWorkingStatus clears the flag whenever a batch ends, so windows that have
                // completed are kept.
                if (mCurrentHome.isBackuped) {
                    mCurrentHome.recovery();
                }

                // clear the last on-stop time
                disableLastOnStopTimeRecord();

                LOG.d("Disconnected from " + mCurrentHome.home.getHomeName() + " at time "
                        + mCurrentHome.disconnectedTime);
            }
        } else if (!selectedHome.equals(mCurrentHome.home)) {
        	// The listener is told before mCurrentHome changes and before the table is cleared.
        	notifyHomeChanged();
            LOG.d("Home changed");
            mCurrentHome = getExistHistoryHome(selectedHome);
            if (mCurrentHome == null) {
                mCurrentHome = createHistoryHome(selectedHome);
                mHomes.add(mCurrentHome);
            }
            LOG.d("Connected to " + mCurrentHome.home.getHomeName());

            // Reload the History for the new Home
            freshRestart();
            // Cleared after the restart, since a disconnection recorded for this home on an
            // earlier visit no longer applies.
            mCurrentHome.disconnectRecorded = false;
        } else if (mCurrentHome.disconnectRecorded) {
            // Connected to the same Home but disconnection had happen
            // So there are two choices: get missed history or restart to load history
            if (System.currentTimeMillis() - mCurrentHome.disconnectedTime > THRESHOLD_TO_RESTART_BUT_NOT_LOAD_MISSED) {
                // Away more than 3 hours, so reload from scratch. Example: disconnected at 10:00
                // and back at 13:30 restarts; back at 12:00 is 2 hours away and goes to
                // recoveryProcessBeforeDisconnection.
                freshRestart();
            } else {
                recoveryProcessBeforeDisconnection();
            }
            mCurrentHome.disconnectRecorded = false;
        }
    }

    private void disableLastOnStopTimeRecord() {
        lastOnStopTime = 0;
    }

    /**
     * True only when a stop was recorded and it is more than 24 hours old; the 0 set by
     * disableLastOnStopTimeRecord always gives false.
     */
    public boolean isLongTimeStopped() {
        return lastOnStopTime > 0 && System.currentTimeMillis() - lastOnStopTime > THRESHOLD_TO_EMPTY_HISTORY;
    }

    /**
     * Records the current time for isLongTimeStopped.
     */
    public void recordStopTime() {
        lastOnStopTime = System.currentTimeMillis();
    }

    /**
     * Every list passed to a batch callback is the loader's own mTempList and is cleared right
     * after the callback returns, so a listener has to copy what it keeps; only
     * onRealTimeEventsReceived gets a list of its own.
     */
    public static interface OnHistoryLoaderListener {
        /**
         * Gets the last hour of history after a fresh start.
         */
        public void onFirstLoadFinished(List<ContentValues> contents);

        /**
         * Gets the events newer than the saved time passed to firstLoad.
         */
        public void onFirstLoadMissedFinished(List<ContentValues> contents);

        /**
         * Called once all oldest-event replies are in, but not after a timeout.
         */
        public void onOldestHistoryOnGatewayKnown();

        /**
         * Return true to keep LOAD_MORE and the current window coefficient for another automatic
         * loadMore; false ends the load-more run.
         */
        public boolean onMoreHistoryLoaded(List<ContentValues> contents);

        // return false if the real time events are rejected
        public boolean onRealTimeEventsReceived(List<ContentValues> contents);

        /**
         * Gets the events fetched after a reconnection, from disconnectedTime onward.
         */
        public void onMissedHistoryReceived(List<ContentValues> contents);

        // notify the selected Home is changed
        public void onHomeChanged();

        /**
         * Fired when isAllResultLoaded is true at the end of a batch.
         */
        public void onAllHistoryLoaded();
    }

    private void notifyFirstLoadFinished(List<ContentValues> contents) {
        if (mOnHistoryLoaderListener != null) {
            mOnHistoryLoaderListener.onFirstLoadFinished(contents);
        }
    }

    private void notifyFirstLoadMissedFinished(List<ContentValues> contents) {
        if (mOnHistoryLoaderListener != null) {
            mOnHistoryLoaderListener.onFirstLoadMissedFinished(contents);
        }
    }

    private void notifyOldestHistoryOnGatewayKnown() {
        if (mOnHistoryLoaderListener != null) {
            mOnHistoryLoaderListener.onOldestHistoryOnGatewayKnown();
        }
    }

    /**
     * Without a listener this returns false, which ends a load-more run.
     */
    private boolean notifyMoreHistoryLoaded(List<ContentValues> contents) {
        boolean stillToLoadMore = false;

        if (mOnHistoryLoaderListener != null) {
            stillToLoadMore = mOnHistoryLoaderListener.onMoreHistoryLoaded(contents);
        }

        return stillToLoadMore;
    }

    /**
     * Without a listener this returns false, so real-time events are not stored.
     */
    private boolean notifyRealTimeEventsReceived(List<ContentValues> contents) {
        boolean handled = false;

        if (mOnHistoryLoaderListener != null) {
            handled = mOnHistoryLoaderListener.onRealTimeEventsReceived(contents);
        }

        return handled;
    }

    private void notifyMissedHistoryReceived(List<ContentValues> contents) {
        if (mOnHistoryLoaderListener != null) {
            mOnHistoryLoaderListener.onMissedHistoryReceived(contents);
        }
    }

    private void notifyHomeChanged() {
        if (mOnHistoryLoaderListener != null) {
            mOnHistoryLoaderListener.onHomeChanged();
        }
    }

    private void notifyAllHistoryLoaded() {
        if (mOnHistoryLoaderListener != null) {
            mOnHistoryLoaderListener.onAllHistoryLoaded();
        }
    }

}
