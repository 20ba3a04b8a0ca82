/*
 * Shows a scrolling list of home history entries, built from rows of a local "history" table and
 * from ContentValues batches delivered by a HistoryLazyLoader, filtered by the choices kept in
 * HistoryFilterByNameDialog. On the first start it either asks the loader for a fresh load or,
 * when the loader reports a positive last tracked time, first queries the table on a background
 * AsyncTask and then asks the loader for entries missed since that time. Every entry passes
 * through createListItem, which rejects filtered rows and picks an icon and colour by type, so
 * mHistoryList holds only displayable items, kept newest first. Work that must touch the adapter
 * after a background step is posted to a Handler that holds the fragment weakly, and the
 * mReadingDatabase flag stops scroll events from starting another read meanwhile. Real-time events
 * are put at the front one at a time, queued while the adapter's fade-in runs and drained as each
 * fade ends.
 */
package com.raltatro.athome.center.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.ui.history.History;
import com.raltatro.athome.center.ui.history.HistoryFilterByNameDialog;
import com.raltatro.athome.center.ui.history.HistoryLazyLoader;
import com.raltatro.athome.center.ui.history.HistoryListAdapter;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HistoryFragment extends ListFragment implements AbsListView.OnScrollListener,
        HistoryLazyLoader.OnHistoryLoaderListener, HistoryListAdapter.OnFadeInAnimationEndedListener {
    public static final String ANALYTICS_SCREEN_NAME = "HistoryFragment";

    /**
     * Table read by FilterHistoryFromDatabaseTask.
     */
    private static final String TABLE_NAME = "history";

    /**
     * Public, unlike the other two codes, so it can be sent from outside the class; handleMessage
     * turns it into filterHistory(0).
     */
    public static final int MSG_FILTER = 2;
    private static final int MSG_FILTER_FINISHED = 1;
    private static final int MSG_LOAD_MORE_FROM_SCROLL_EVENT = 0;

    /**
     * Item count below which more pages are requested without waiting for a scroll: after a filter
     * finishes, when the gateway's oldest history becomes known, and in the onMoreHistoryLoaded
     * chain.
     */
    private static final int MIN_NUMBER_FOR_NOT_AUTO_REQUEST_MORE = 100;
    /**
     * Rows of slack before the end of the list at which onScroll starts fetching more.
     */
    private static final int ITEM_NUMBER_BEFORE_END_TO_LOAD_MORE = 10;

    /**
     * Set in onCreate only when the PeripheralManager has a Home; the filter task reads the table
     * through it.
     */
    private CacheDb mCacheDb;

    /**
     * Built in onCreate around mHistoryList; it may show fewer rows than the list holds, which
     * onScroll detects by comparing counts.
     */
    private HistoryListAdapter mHistoryAdapter;
    /**
     * Full set of built items, newest first; onPostExecute replaces it with a new list object, so
     * resetData must be called afterwards to point the adapter at it.
     */
    private List<History> mHistoryList;

    private View mLoadingFooterView;
    private View mEndFooterView;

    /**
     * Captured in onAttach; createListItem rejects every row while it is null.
     */
    private Resources mResources;

    /**
     * Null until onCreateOptionsMenu runs, so the spinner swaps do nothing before then.
     */
    private MenuItem     mFilterMenuItem;

    private View    mProgressOnFilterMenu;
    /**
     * Remembers whether a load is running, so a rebuilt menu can show the spinner again.
     */
    private boolean mIsProgressShowing = false;

    /**
     * Real-time events held back while the adapter is fading one in; each is put at the front in
     * queue order, so the last entry is the newest.
     */
    private List<ContentValues> mWaitingQueueForAnimation;

    private HistoryLazyLoader mHistoryLoader = new HistoryLazyLoader();

    private Handler mHistoryHandler;
	
	/**
	 * Items accepted by onMoreHistoryLoaded since the last reset; reset by onFirstLoadFinished and
	 * whenever it reaches MIN_NUMBER_FOR_NOT_AUTO_REQUEST_MORE.
	 */
	private int mAutoAddedHistoryCount = 0;
	
	/**
	 * True until startHistoryLoader has run once; onStart checks it so the first start does not
	 * reload.
	 */
	private boolean mIsFirstStart = true;
    /**
     * True between onStart and onStop; footers change and fades start only while it is set.
     */
    private boolean mIsCurrentFragment = false;
    /**
     * Changed only through setIsCurrentInViewPager; gates enableFadeInAnimation.
     */
    private boolean mIsCurrentFragmentInViewPager = true;
	
    /**
     * Set by onAllHistoryLoaded and cleared on reload or home change; decides between the end
     * footer and the loading footer.
     */
    private boolean mAllResultLoaded = false;
    /**
     * Set when a filter read or a scroll-driven widen starts and cleared when it is handled; while
     * true, onScroll starts nothing.
     */
    private boolean mReadingDatabase = false;

	/**
	 * Runs from the handler after onScroll saw the adapter showing fewer rows than mHistoryList
	 * holds; the flag is cleared only after the refresh, so the next scroll can page again.
	 */
	private void actionForMsgLoadMoreFromScrollEvent() {
	    mHistoryAdapter.loadMore();
	    updateList();
	    mReadingDatabase = false;
	}
	
	/**
	 * Re-reads the table with the dialog's current choices; 0 as lastTime means no missed-history
	 * fetch follows.
	 */
	private void actionForMsgFilter() {
	    filterHistory(0);
	}
	
	/**
	 * Runs after onPostExecute swapped in a new list object, so the adapter is handed that object
	 * before the refresh; until then it still holds the old one.
	 */
	private void actionForMsgFilterFinished() {
	    reshowFilterMenuItem();

	    mHistoryAdapter.resetData(mHistoryList);

        updateList();

        mReadingDatabase = false;

        // If fewer than 100 items survived the filter, more are requested at once.
        if (mHistoryList.size() < MIN_NUMBER_FOR_NOT_AUTO_REQUEST_MORE)
            mHistoryLoader.loadMore(false);
	}
	
    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it reachable; a
     * message that arrives after the fragment was collected is dropped.
     */
    public static class HistoryFragmentHandler extends Handler {
        WeakReference<HistoryFragment> mHistoryFragment;
        
        public HistoryFragmentHandler(HistoryFragment historyFragment) {
            mHistoryFragment = new WeakReference<>(historyFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            HistoryFragment historyFragment = mHistoryFragment.get();
            
            if (historyFragment != null) {
                switch (msg.what) {
                case MSG_FILTER_FINISHED:
                    historyFragment.actionForMsgFilterFinished();
                    break;
                case MSG_FILTER:
                    historyFragment.actionForMsgFilter();
                    break;
                case MSG_LOAD_MORE_FROM_SCROLL_EVENT:
                    historyFragment.actionForMsgLoadMoreFromScrollEvent();
                    
                    break;
                }
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * its messages run on that thread.
     */
    public HistoryFragment() {
        mHistoryHandler = new HistoryFragmentHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mResources = activity.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance is retained across configuration changes only when AlphaMode's
        // notification-fragment check is false; its fields, the list and the loader then survive
        // recreation.
        if (!AlphaMode.isNotificationFragmentEnabled()) {
            setRetainInstance(true);
        }

        setHasOptionsMenu(true);

        Home home = PeripheralManager.getInstance().getHome();
        // With no Home, mCacheDb stays null.
        if (home!=null) mCacheDb = home.getCacheDb();

        mHistoryList = Lists.newArrayList();
        mHistoryAdapter = new HistoryListAdapter(getActivity(), this, mHistoryList);

        mWaitingQueueForAnimation = new LinkedList<>();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        // The fragment is its own scroll listener; onScroll drives paging, footers and stopping
        // fades.
        lv.setOnScrollListener(this);
        lv.setFastScrollEnabled(true);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLoadingFooterView = inflater.inflate(R.layout.footer_list_download, null, false);
        mEndFooterView = inflater.inflate(R.layout.footer_list_no_download, null, false);

        // Adding at least a footer is needed to remove and re-add it later.
        getListView().addFooterView(mLoadingFooterView);

        // Adding the footer before setListAdapter lets the list accept footers later.
        setListAdapter(mHistoryAdapter);

        // Removed at once so the list starts with no footer; the footer helpers add one only when
        // the footer count is zero.
        getListView().removeFooterView(mLoadingFooterView);
    }

    @Override
    public void onStart() {
        super.onStart();

        mIsCurrentFragment = true;

        // After the first start, a loader that isLongTimeStopped reports as stopped long enough
        // triggers a full reload with no missed-time; the first load itself starts from
        // onCreateOptionsMenu.
        if (!mIsFirstStart && mHistoryLoader.isLongTimeStopped()) {
            mHistoryList.clear();
            mAllResultLoaded = false;
            replaceFilterMenuItemByProgress();
            mHistoryLoader.firstLoad(0);
        }
    }

    @Override
    public void onStop() {
        mIsCurrentFragment = false;

        // The stop time recorded here feeds isLongTimeStopped in onStart.
        mHistoryLoader.recordStopTime();

        // Flushes queued real-time events into the list so none are lost while hidden, then turns
        // fading off.
        stopAllAnimation(getListView());
        mHistoryAdapter.disableFadeInAnimation();

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.option_filter_menu, menu);

        mFilterMenuItem = menu.findItem(R.id.menu_item_filter);

        // animation progress on menu
        mProgressOnFilterMenu = new ProgressBar(this.getActivity());
        // An eighth of the action bar height on each side; a 56-pixel bar gives 7 pixels.
        int padding = UIUtils.getActionBarHeight(this.getActivity()) / 8;
        mProgressOnFilterMenu.setPadding(padding, padding, padding, padding);

        // mIsProgressShowing outlives the old MenuItem, so a menu rebuilt mid-load shows the
        // spinner again.
        if (mIsProgressShowing)
            replaceFilterMenuItemByProgress();
        else
            reshowFilterMenuItem();

        // startHistoryLoader runs its body only once, and mFilterMenuItem now exists, so its
        // spinner swap takes effect.
        startHistoryLoader();
    }

    @Override
    public void onDestroy() {
        // Drops queued handler messages, detaches the loader listener and empties the shared
        // filter state before the loader is released.
        clear();
        mHistoryLoader.release();
        super.onDestroy();
    }
    
    private void startHistoryLoader() {
        if (mIsFirstStart) {
            replaceFilterMenuItemByProgress();

            HistoryFilterByNameDialog.initFromPreferences(getActivity());

            // Firstly load history from phone to avoid history missing.
            if (mHistoryLoader.prepare(getActivity())) {
                mHistoryLoader.setHistoryLoadedListener(this);
                // A positive time means the table already holds history: it is filtered locally
                // first, and onPostExecute then asks the loader for entries since that time;
                // otherwise the loader loads from scratch.
                long lastTime = mHistoryLoader.getLastTimeOfDatabaseTracking(this.getActivity());
                if(lastTime > 0)
                    filterHistory(lastTime);
                else
                    mHistoryLoader.firstLoad(0);
            }
            
            // Cleared whether or not prepare succeeded, so later menu rebuilds skip this body.
            mIsFirstStart = false;
        }
    }
    
    private void filterHistory(long lastTime) {
        replaceFilterMenuItemByProgress();

        // Set before the task starts so onScroll does not page a list about to be replaced;
        // cleared in actionForMsgFilterFinished or onFirstLoadMissedFinished.
        mReadingDatabase = true;

        // Checked peripherals and rules as strings carrying their uid or id, compared directly
        // with the table's peripheral and rule columns.
        ArrayList<String> peripheralList = HistoryFilterByNameDialog.getPeripheralCheckedListWithUid();
        ArrayList<String> ruleList = HistoryFilterByNameDialog.getRuleCheckedListWithId();

        // The dialog's two event flags are captured now, so the background query uses the values
        // of this moment.
        FilterHistoryFromDatabaseTask task = new FilterHistoryFromDatabaseTask(HistoryFilterByNameDialog
                .isDisplayBatteryEvents(), HistoryFilterByNameDialog.isDiaplayWeatherPowerEvents(), lastTime);
		// The only call site, passing two lists, so doInBackground takes its filtered branch.
		task.execute(peripheralList, ruleList);
    }

    /**
     * Reads matching rows off the UI thread, builds History items newest first, and on the UI
     * thread installs them as mHistoryList.
     */
    private class FilterHistoryFromDatabaseTask extends AsyncTask<ArrayList<String>, Integer, List<History>> {
        private boolean mDisplayBatteryEvents;
        private boolean mDispalyWeatherPowerEvents;
        private long mTimeForLoadingMissed;

        public FilterHistoryFromDatabaseTask(boolean displayBatteryEvents, boolean dispalyWeatherPowerEvents, long timeForLoadingMissed) {
            mDisplayBatteryEvents = displayBatteryEvents;
            mDispalyWeatherPowerEvents = dispalyWeatherPowerEvents;
            mTimeForLoadingMissed = timeForLoadingMissed;
        }

        @SafeVarargs
        @Override
        protected final List<History> doInBackground(ArrayList<String>... filterLists) {
            List<History> list = Lists.newArrayList();

            Cursor cursor;
            // Index 0 is read but unused; indexes 1 to 7 feed addToListEnd in this order.
            String[] columns = new String[]{"_id", "home", "room", "peripheral", "rule", "time", "action", "type"};
            // Ascending by time; the read loop walks the cursor backwards to produce newest first.
            String sortOrder = "time";

            // With any count of lists other than two there is no filter and every row is read.
            if (filterLists.length != 2) {
                cursor = mCacheDb.getDbBlocking().query(TABLE_NAME, columns, null, null, null, null, sortOrder, null);

            } else{
                String generatedWhereClause = generateWhereClause(filterLists[0], filterLists[1],
                        mDisplayBatteryEvents, mDispalyWeatherPowerEvents);

                // A blank clause returns the empty list without querying.
                if (generatedWhereClause.equals("") || generatedWhereClause.trim().equals(""))
                    return list;

                // The two "" values bind the two placeholders at the head of the clause.
                cursor = mCacheDb.getDbBlocking().query(
                        TABLE_NAME, columns, generatedWhereClause, new String[] {"", ""}, null, null, sortOrder, null);
            }

            // moveToLast, then one moveToPrevious per row, walks from newest to oldest; on an
            // empty cursor the loop body never runs. Rows createListItem rejects are skipped, so
            // the list can be shorter than the cursor.
            cursor.moveToLast();
            for (int i = 0; i < cursor.getCount(); i++) {
                addToListEnd(list, cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getLong(5), cursor.getString(6), cursor.getInt(7));
                cursor.moveToPrevious();
            }
            cursor.close();

            return list;
        }

        @Override
        protected void onPostExecute(List<History> list) {
            super.onPostExecute(list);

            // The adapter keeps the old list until resetData, which actionForMsgFilterFinished and
            // onFirstLoadMissedFinished call.
            HistoryFragment.this.mHistoryList = list;

            // With a tracked time the loader fetches entries missed since then, and they are
            // placed in front when onFirstLoadMissedFinished runs; otherwise finishing goes
            // through the handler.
            if(mTimeForLoadingMissed > 0) {
                mHistoryLoader.firstLoad(mTimeForLoadingMissed);
            } else {
                // Posted rather than called, so it runs after this callback returns; a message
                // still queued when clear() runs is removed.
                mHistoryHandler.sendEmptyMessage(MSG_FILTER_FINISHED);
            }
        }
    }

    private void clear() {
        mHistoryHandler.removeCallbacksAndMessages(null);

        mHistoryLoader.removeHistoryLoaderListener();

        // The dialog's checked lists are reached through static calls, so they are reset here
        // along with the fragment.
        HistoryFilterByNameDialog.clearCheckedList();
        mHistoryList.clear();
    }

    /**
     * Both swap helpers do nothing until the menu item exists, so mIsProgressShowing changes only
     * after onCreateOptionsMenu.
     */
    private void replaceFilterMenuItemByProgress() {
        if (mFilterMenuItem != null) {
            mFilterMenuItem.setActionView(mProgressOnFilterMenu);
            mIsProgressShowing = true;
        }
    }

    private void reshowFilterMenuItem() {
        if (mFilterMenuItem != null) {
            mFilterMenuItem.setActionView(null);
            mIsProgressShowing = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.menu_item_filter:
                result = true;
                // The dialog is handed mHistoryHandler, through which a MSG_FILTER can reach
                // actionForMsgFilter.
                new HistoryFilterByNameDialog(HistoryFragment.this.getActivity(), mHistoryHandler).showDialog();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Returns false when createListItem rejected the row; onMoreHistoryLoaded counts only true
     * results.
     */
    private boolean addToListEnd(List<History> list, String homeId, String roomName, String peripheralName,
            String ruleName, long timeInMills, String description, int type) {
        History item = createListItem(homeId, roomName, peripheralName, ruleName, timeInMills, description, type);
        if (item != null) {
            list.add(item);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Reads the seven columns by name; a missing time or type value makes the unboxing of
     * getAsLong or getAsInteger throw NullPointerException.
     */
    private boolean addToListFront(List<History> list, ContentValues c) {
        String homeId = c.getAsString("home");
        String roomName = c.getAsString("room");
        String peripheralName = c.getAsString("peripheral");
        String ruleName = c.getAsString("rule");
        long timeInMills = c.getAsLong("time");
        String description = c.getAsString("action");
        int type = c.getAsInteger("type");

        History item;
        item = createListItem(homeId, roomName, peripheralName, ruleName, timeInMills, description, type);
        if (item != null) {
            // Insert new item on front.
            list.add(0, item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends rather than prepends; used by first loads and paging, which add older entries after
     * the ones already listed.
     */
    private boolean addToListEnd(List<History> list, ContentValues c) {
        String homeId = c.getAsString("home");
        String roomName = c.getAsString("room");
        String peripheralName = c.getAsString("peripheral");
        String ruleName = c.getAsString("rule");
        long timeInMills = c.getAsLong("time");
        String description = c.getAsString("action");
        int type = c.getAsInteger("type");

        History item;
        item = createListItem(homeId, roomName, peripheralName, ruleName, timeInMills, description, type);
        if (item != null) {
            list.add(item);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts before the first item that is older or has no calendar, else appends. Example: times
     * 30, 20, 10 and new 25 stop at index 1, giving 30, 25, 20, 10; a new 20 goes after the
     * existing 20, since equal times do not stop the walk.
     */
    private boolean addToListWithTimeOrder(List<History> list, ContentValues c) {
        String homeId = c.getAsString("home");
        String roomName = c.getAsString("room");
        String peripheralName = c.getAsString("peripheral");
        String ruleName = c.getAsString("rule");
        long timeInMills = c.getAsLong("time");
        String description = c.getAsString("action");
        int type = c.getAsInteger("type");

        History item;
        item = createListItem(homeId, roomName, peripheralName, ruleName, timeInMills, description, type);
        if (item != null) {
            // Insert before the first older item (or item without date).
            int index = list.size();
            for (int i = 0; i < list.size(); i++) {
                History existingItem = list.get(i);
                Calendar calendar = existingItem.getCalendar();
                
                if (calendar == null || timeInMills > calendar.getTimeInMillis()) {
                    index = i;
                    break;
                }
            }
            
            list.add(index, item);
            // Refreshes once per inserted item, unlike the batch callers that refresh once per
            // batch.
            updateList();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns null to reject a row: when its rule or peripheral matches a known one the dialog
     * marks unchecked, for type 0 with battery events hidden, for types 1, 2 or 14 with
     * weather/power events hidden, or for any type while mResources is null. Names that match no
     * known rule or peripheral pass the name checks.
     */
    private History createListItem(String homeId, String roomName, String peripheralName, String ruleName,
            long timeInMills, String description, int type) {

        // A blank or whitespace-only rule name skips the check; otherwise its last word is read as
        // the id and the rest as the name, and both must match a known rule.
        if (!ruleName.equals("") && !ruleName.trim().equals("")) {
            Collection<IRule> ruleLyst = PeripheralManager.getInstance().getRules();
            Iterator<IRule> it = ruleLyst.iterator();
            while (it.hasNext()) {
                IRule rule = it.next();
                String ruleNameWithoutId = StringUtils.removeLastWord(ruleName);
                long id = StringUtils.parseLong(StringUtils.getLastWord(ruleName), 0);

                if (rule.getName().equals(ruleNameWithoutId) && rule.getId() == id) {
                    boolean isNotChecked = HistoryFilterByNameDialog.isRuleNotChecked(rule);

                    if (isNotChecked) {
                        return null;
                    }
                }
            }
        }

        // Same check for peripherals, with the last word compared as a uid string.
        if (!peripheralName.equals("") && !peripheralName.trim().equals("")) {
            Collection<IPeripheral> peripheralLyst = PeripheralManager.getInstance().getPeripherals();
            Iterator<IPeripheral> it = peripheralLyst.iterator();
            while (it.hasNext()) {
                IPeripheral peripheral = it.next();
                String peripheralNameWithoutUid = StringUtils.removeLastWord(peripheralName);
                String uid = StringUtils.getLastWord(peripheralName);

                if (peripheral.getName().equals(peripheralNameWithoutUid) && peripheral.getUid().equals(uid)) {
                    boolean isNotChecked = HistoryFilterByNameDialog.isPeripheralNotChecked(peripheral);

                    if (isNotChecked) {
                        return null;
                    }
                }
            }
        }

        // The same type tests that generateWhereClause adds, applied here to rows from the loader
        // too.
        if (!HistoryFilterByNameDialog.isDisplayBatteryEvents() && type == 0) {
            return null;
        }


        if (!HistoryFilterByNameDialog.isDiaplayWeatherPowerEvents() &&
                (type == 1 || type == 2 || type == 14)) {
            return null;
        }
        History.Builder builder = new History.Builder();

        // A zero time leaves the builder's time unset.
        if (timeInMills != 0)
            builder.setTimeInMillis(timeInMills);
        builder.setDescription(description);

        // Owner is the peripheral name when it is not empty, else a non-blank rule name, else
        // empty; a whitespace-only peripheral name still wins over the rule name.
        String ownerName = "";
        if (!ruleName.equals("") && !ruleName.trim().equals("")) {
            ownerName = ruleName;
        }

        if (!peripheralName.equals("")) {
            ownerName = peripheralName;
        }

        builder.setOwnerName(ownerName);

        builder.setGroupName(roomName);

        History item = null;
        // Each listed type picks a drawable and a colour, and types 12 and 15 also hide the group
        // icon; any other type is built with neither.
        switch (type) {
        case 0:
            // battery low
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_battery_low);
            builder.setColor(mResources.getColor(R.color.holo_red_light));
            item = builder.build();
            break;
        case 1:
            // power outage off
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_globe_power_off);
            builder.setColor(mResources.getColor(R.color.holo_orange_light));
            item = builder.build();
            break;
        case 2:
            // power outage on
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_globe_power_on);
            builder.setColor(mResources.getColor(R.color.holo_orange_light));
            item = builder.build();
            break;
        case 3:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_wheather_umberella);
            builder.setColor(mResources.getColor(R.color.holo_green_light));
            item = builder.build();
            break;
        case 4:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_alarm);
            builder.setColor(mResources.getColor(R.color.holo_red_light));
            item = builder.build();
            break;
        case 5:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_plug);
            builder.setColor(mResources.getColor(R.color.holo_purple));
            item = builder.build();
            break;
        case 6:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_stop_ci_espace_sans_l);
            builder.setColor(mResources.getColor(R.color.holo_purple));
            item = builder.build();
            break;
        case 7:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_lightbulb_off);
            builder.setColor(mResources.getColor(R.color.holo_purple));
            item = builder.build();
            break;
        case 8:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_lightbulb);
            builder.setColor(mResources.getColor(R.color.holo_purple));
            item = builder.build();
            break;
        case 9:
                if (mResources == null)
                    return null;
                builder.setImageResourceId(R.drawable.push_lightbulb_up);
                builder.setColor(mResources.getColor(R.color.holo_purple));
                item = builder.build();
                break;
        case 10:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_alarm_house);
            builder.setColor(mResources.getColor(R.color.holo_purple));
            item = builder.build();
            break;
        case 11:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_trigger);
            builder.setColor(mResources.getColor(R.color.holo_blue_light));
            item = builder.build();
            break;
        case 12:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_cancel);
            builder.setColor(mResources.getColor(R.color.white));
            builder.setIsGroupIconHidden(true);
            item = builder.build();
            break;
        case 13:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_microwave);
            builder.setColor(mResources.getColor(R.color.white));
            item = builder.build();
            break;
        case 14:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_alarm);
            builder.setColor(mResources.getColor(R.color.holo_red_light));
            item = builder.build();
            break;
        case 15:
            if (mResources == null)
                return null;
            builder.setImageResourceId(R.drawable.push_scheduled);
            builder.setColor(mResources.getColor(R.color.white));
            builder.setIsGroupIconHidden(true);
            item = builder.build();
            break;
        case 16:
                if (mResources == null)
                    return null;
                builder.setImageResourceId(R.drawable.push_alarm);
                builder.setColor(mResources.getColor(R.color.holo_red_light));
                item = builder.build();
                break;
        case 17:
                if (mResources == null)
                    return null;
                builder.setImageResourceId(R.drawable.push_holo_black_globe);
                builder.setColor(mResources.getColor(R.color.holo_orange_light));
                item = builder.build();
                break;
        case 18:
                if (mResources == null)
                    return null;
                builder.setImageResourceId(R.drawable.push_siren_intermittent);
                builder.setColor(mResources.getColor(R.color.white));
                item = builder.build();
                break;
        case 19:
                if (mResources == null)
                    return null;
                builder.setImageResourceId(R.drawable.push_alarm);
                builder.setColor(mResources.getColor(R.color.holo_red_light));
                item = builder.build();
                break;
        case 20:
                if (mResources == null)
                    return null;
                builder.setImageResourceId(R.drawable.push_holo_black_globe);
                builder.setColor(mResources.getColor(R.color.holo_orange_light));
                item = builder.build();
                break;
        default:
            if (mResources == null)
                return null;
            item = builder.build();
            break;
        }

        return item;
    }

    private void updateList() {
        mHistoryAdapter.notifyDataSetChanged();
    }

    /**
     * A null list view returns before the queue is flushed. Otherwise running view animations are
     * cleared and every queued event is put at the front in queue order, so the last queued ends
     * up first; the adapter is not refreshed here.
     */
    private void stopAllAnimation(ListView lv) {
        if (lv == null)
            return;

        for (int i = 0; i < lv.getChildCount(); i++) {
            lv.getChildAt(i).clearAnimation();
        }

        for (int i = 0; i < mWaitingQueueForAnimation.size(); i++) {
            ContentValues c = mWaitingQueueForAnimation.get(i);
            addToListFront(mHistoryList, c);
        }

        mWaitingQueueForAnimation.clear();
    }
    
    /**
     * Replaces the end footer with the loading footer; the count check stops a second loading
     * footer being added. The three footer helpers act only while the fragment is started.
     */
    private void showLoadingFooterView() {
        if (mIsCurrentFragment) {
            getListView().removeFooterView(mEndFooterView);
            if (getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(mLoadingFooterView);
            }
        }
    }
    
    private void removeLoadingFooterView() {
        if (mIsCurrentFragment) {
            getListView().removeFooterView(mLoadingFooterView);
        }
    }
    
    /**
     * Mirror of showLoadingFooterView, ending with the end footer shown.
     */
    private void showEndFooterView() {
        if (mIsCurrentFragment) {
            getListView().removeFooterView(mLoadingFooterView);
            if (getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(mEndFooterView);
            }
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Once the list has scrolled off the top, running fades stop and queued events are flushed
        // in.
        if (firstVisibleItem != 0 && totalItemCount != 0) {
            ListView lv = (ListView) view;
            stopAllAnimation(lv);
            mHistoryAdapter.disableFadeInAnimation();
        }
        
        // Example: 50 rows, first visible 35 and 6 visible give 35 + 6 + 10 = 51, which is at
        // least 50, so more is fetched.
        if (!mReadingDatabase && (totalItemCount != 0) && (firstVisibleItem + visibleItemCount + ITEM_NUMBER_BEFORE_END_TO_LOAD_MORE >= totalItemCount)) {
            // The adapter is hiding items already in mHistoryList, so it is widened through the
            // handler; otherwise the loader may have more, or everything is loaded and the end
            // footer shows.
            if (mHistoryAdapter.getCount() < mHistoryList.size()) {
                // Set before sending, so repeated scroll callbacks before the message runs do not
                // queue more.
                mReadingDatabase = true;
                
                mHistoryHandler.sendEmptyMessage(MSG_LOAD_MORE_FROM_SCROLL_EVENT);
            } else if (!mAllResultLoaded) {
                showLoadingFooterView();

                mHistoryLoader.loadMore(false);
            } else {
                showEndFooterView();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Generates where clause for the selected items and, as createListItem keeps them, the rows
     * with neither peripheral nor rule (notifications); its two parameters take "" each.
     * 
     * @return String generate SQL where clause
     */

    private String generateWhereClause(ArrayList<String> peripherals, ArrayList<String> rules, boolean isDisplayBatteryEvents, boolean isDiaplayWeatherPowerEvents) {

        // Starts with the placeholder group, so the OR chain is never empty; each selected
        // peripheral and rule adds an escaped equality test followed by " OR ".
        String sqlWhere = "(peripheral = ? AND rule = ?) OR ";

        final String columnName = "peripheral";
        for (String s : peripherals) {
            sqlWhere = sqlWhere + columnName + " = " + DatabaseUtils.sqlEscapeString(s) + " OR ";
        }

        final String ruleColumn = "rule";
        for (String s : rules) {
            sqlWhere = sqlWhere + ruleColumn + " = " + DatabaseUtils.sqlEscapeString(s) + " OR ";
        }

        sqlWhere = sqlWhere.trim();

        // Once trimmed, the chain ends in " OR", and removing three characters strips it with its
        // space: "(peripheral = ? AND rule = ?) OR" becomes "(peripheral = ? AND rule = ?)".
        if (sqlWhere != null && !sqlWhere.isEmpty())
            sqlWhere = sqlWhere.substring(0, sqlWhere.length() - 3);

        // multiple set so we need to break and add parenthesis
        if (!sqlWhere.isEmpty()) {
            // The OR chain is wrapped exactly once before type tests are ANDed on: by the battery
            // case when battery events are hidden, otherwise by the weather case.
            if (!isDisplayBatteryEvents)
                sqlWhere = "(" + sqlWhere + ")" + " AND ";

            if (!isDiaplayWeatherPowerEvents)
                if (isDisplayBatteryEvents) // not already wrapped by the battery case
                    sqlWhere = "(" + sqlWhere + ")" + " AND ";
        }

        // Each type test ends in " AND ", which the strip below removes from the last one.
        if (!isDisplayBatteryEvents) {
            String batteryClause = "type != 0" + " AND ";
            sqlWhere = sqlWhere + batteryClause;
        }

        if (!isDiaplayWeatherPowerEvents) {
            String powerOutageOff = "type != 1" + " AND ";
            String powerOutageOn = "type != 2" + " AND ";
            String commute = "type != 14" + " AND ";

            sqlWhere = sqlWhere + powerOutageOff;
            sqlWhere = sqlWhere + powerOutageOn;
            sqlWhere = sqlWhere + commute;
        }

        sqlWhere = sqlWhere.trim();

        // Strips the trailing " AND" (four characters once trimmed) left by the last type clause.
        // Example: peripherals ["a"], no rules, battery hidden, weather shown gives "((…) OR
        // peripheral = 'a') AND type != 0 AND", which becomes "((…) OR peripheral = 'a') AND type
        // != 0".
        if (!isDisplayBatteryEvents || !isDiaplayWeatherPowerEvents) {
            if (sqlWhere != null)
                sqlWhere = sqlWhere.substring(0, sqlWhere.length() - 4);
            else
                sqlWhere = "";
        }

        // With both kinds of event shown nothing is wrapped or ANDed, e.g. "(peripheral = ? AND
        // rule = ?) OR peripheral = 'a'".
        return sqlWhere;
    }

    @Override
    public void onFadeInAnimationEndedListener() {
        // Drains one queued event per finished fade: the head goes to the front and may start the
        // next fade, so queued events appear one by one; an empty queue turns fading off.
        if (mWaitingQueueForAnimation.isEmpty()) {
            mHistoryAdapter.disableFadeInAnimation();
        } else {
            ContentValues c = mWaitingQueueForAnimation.get(0);
            addToListFront(mHistoryList, c);
            mWaitingQueueForAnimation.remove(0);

            int type = c.getAsInteger("type");
            String peripheralName = c.getAsString("peripheral");
            String ruleName = c.getAsString("rule");
            
            enableFadeInAnimation(type, peripheralName, ruleName);
            
            updateList();
        }
    }
    
    @Override
    public void onFirstLoadFinished(List<ContentValues> historyList) {
        // Clears in place rather than replacing the object, so the adapter's reference stays
        // valid, then resets the auto-page counter.
        mHistoryList.clear();

        for (ContentValues value : historyList) {
            addToListEnd(mHistoryList, value);
        }

        updateList();
        reshowFilterMenuItem();

        mAutoAddedHistoryCount = 0;
    }
    
    @Override
    public void onFirstLoadMissedFinished(List<ContentValues> missedHistoryList) {
        // load most recent missing items
        for (int i = missedHistoryList.size() -1; i >= 0; --i) {
            addToListFront(mHistoryList, missedHistoryList.get(i));
        }
        // After a filter-task swap, this points the adapter at the new list object.
        mHistoryAdapter.resetData(mHistoryList);

        updateList();

        reshowFilterMenuItem();
        // Ends the read that filterHistory started.
        mReadingDatabase = false;
    }
    
    @Override
    public void onOldestHistoryOnGatewayKnown() {
        // Pages automatically while fewer than MIN_NUMBER_FOR_NOT_AUTO_REQUEST_MORE items are
        // listed.
        if (mHistoryList.size() < MIN_NUMBER_FOR_NOT_AUTO_REQUEST_MORE) {
            mHistoryLoader.loadMore(true);
        }        
    }

    @Override
    public boolean onMoreHistoryLoaded(List<ContentValues> historyList) {
        // Requests further pages until at least 100 accepted items have been added since the last
        // reset, then stops, hides the loading footer and returns false. Example: pages adding 40
        // each reach 40, 80, 120, so the third page stops the chain and resets the count to 0.
        boolean result = true;

        for (ContentValues value : historyList) {
            if (addToListEnd(mHistoryList, value))
                ++mAutoAddedHistoryCount;
        }

        updateList();

        reshowFilterMenuItem();

        if (mAutoAddedHistoryCount < MIN_NUMBER_FOR_NOT_AUTO_REQUEST_MORE)
            mHistoryLoader.loadMore(true);
        else {
            mAutoAddedHistoryCount = 0;
            removeLoadingFooterView();
            // end of scrolling
            result = false;
        }

        return result;
    }

    private void enableFadeInAnimation(int type, String peripheralName, String ruleName) {
        // Fades only when the fragment is started, current in the view pager and scrolled to the
        // top.
        if (!mIsCurrentFragment || !mIsCurrentFragmentInViewPager || getListView().getFirstVisiblePosition() != 0)
            return;

        // Types 11, 12 and 15 are checked against the rule filter by rule name without its last
        // word; every other type against the peripheral filter and the type filter.
        switch (type) {
            case 11:
            case 12:
            case 15:
                    // RULE
                    String filteredRuleName = StringUtils.removeLastWord(ruleName);

                    if (!HistoryFilterByNameDialog.isRuleFiltered(filteredRuleName)) {
                        mHistoryAdapter.enableFadeInAnimation();
                    }

                    break;
            
            default:
                    // PERIPHERAL
                    String filteredPeripheralName = StringUtils.removeLastWord(peripheralName);

                    if (!HistoryFilterByNameDialog.isPeripheralFiltered(filteredPeripheralName) && !HistoryFilterByNameDialog.isTypeFiltered(type)) {
                        mHistoryAdapter.enableFadeInAnimation();
                    }

                    break;
        }
    }

    /**
     * Rejects an empty batch, or any batch holding an event more than 50 ms older than the newest
     * known time, which is the head of mHistoryList or the queue's tail, whichever is later.
     * Example: newest 10000 lets an event at 9960 through, but one at 9940 rejects the whole
     * batch.
     */
    private boolean validationCheck(List<ContentValues> historyList) {
        if (historyList.isEmpty())
            return false;

        long mostRecentTime = 0;

        if (!mHistoryList.isEmpty())
            mostRecentTime = mHistoryList.get(0).getTimeInMillis();

        if (!mWaitingQueueForAnimation.isEmpty()) {
            ContentValues last = mWaitingQueueForAnimation.get(mWaitingQueueForAnimation.size() - 1);
            long timeInQueue = last.getAsLong("time");

            if (timeInQueue > mostRecentTime)
                mostRecentTime = timeInQueue;
        }

        // With nothing listed or queued there is no time to compare against, so any batch is
        // accepted.
        if (mostRecentTime == 0)
            return true;

        /*
        Out of order, don't add it => Forgive 50 ms.
         */
        for (ContentValues c : historyList) {
            long time = c.getAsLong("time");

            if (time < (mostRecentTime - 50))
                return false;
        }

        return true;
    }

    @Override
    public boolean onRealTimeEventsReceived(List<ContentValues> historyList) {
        boolean result = true;

        if (!validationCheck(historyList))
            return false;

        for (int i = historyList.size() - 1; i >= 0; i--) {
            ContentValues c = historyList.get(i);

            if (!mIsCurrentFragment || !mHistoryAdapter.isInAnimation()) {
                addToListFront(mHistoryList, c);

                int type = c.getAsInteger("type");
                String peripheralName = c.getAsString("peripheral");
                String ruleName = c.getAsString("rule");

                enableFadeInAnimation(type, peripheralName, ruleName);

                updateList();
            } else {
                mWaitingQueueForAnimation.add(c);
            }
        }

        return result;
    }
    
    @Override
    public void onMissedHistoryReceived(List<ContentValues> missedHistoryList) {
        for (ContentValues contentValues : missedHistoryList) {
            addToListWithTimeOrder(mHistoryList, contentValues);
        }
    }

    @Override
    public void onHomeChanged() {
        mHistoryList.clear();
        mAllResultLoaded = false;

        updateList();
    }

    @Override
    public void onAllHistoryLoaded() {
        mAllResultLoaded = true;
    }

    public void setIsCurrentInViewPager(boolean value) {
        // Ignored unless the fragment is started and AlphaMode's notification-fragment check is
        // true; the flag then gates enableFadeInAnimation.
        if (!mIsCurrentFragment || !AlphaMode.isNotificationFragmentEnabled())
            return;

        mIsCurrentFragmentInViewPager = value;
    }
}
