/*
 * Shows the selected home's notifications newest first and keeps the list in step with the local
 * database and the home. On first start a background task reads the stored notifications, then
 * registers for live notifications and asks for the history received since, which is prepended,
 * stored, and ends the loading state shown in the menu. A live notification is put on top with a
 * fade-in when the top of the list is visible, or queued while an animation runs; each animation
 * end inserts one queued item. When the selected home reconnects, the list is cleared and the same
 * load sequence runs again.
 */
package com.raltatro.athome.center.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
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
import com.raltatro.athome.center.db.NotificationsTable;
import com.raltatro.athome.center.model.IUserNotification;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.impl.UserNotification;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.CollectionUtils;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

public class NotificationsFragment extends ListFragment implements AbsListView.OnScrollListener,
        PeripheralManager.UserNotificationListener,
        NotificationHistoryManager.OnNotificationHistoryReceivedListener,
        NotificationsAdapter.OnFadeInAnimationEndedListener, HomeManager.HomeListListener {

    private static final String TAG = "NotificationsFragment";

    public static final String ANALYTICS_SCREEN_NAME = TAG;

    /**
     * Index 0 is the newest notification; the adapter shares this exact instance, so each change
     * here is followed by notifyDataSetChanged.
     */
    private List<IUserNotification> mNotificationsList = Lists.newArrayList();

    // The queue storing pending notifications to show
    // with fade-in animation.
    private LinkedList<IUserNotification> mWaitingQueueForAnimation = Lists.newLinkedList();

    /**
     * Keeps the database load and the home listener registration to once per fragment instance,
     * even if onActivityCreated runs again.
     */
    private boolean mIsFirstStart;

    /**
     * True only between onStart and onStop; guards the calls to getListView.
     */
    private boolean mIsContentViewCreated = false;

    /**
     * True from the start of a database load until the history reply arrives; it decides whether
     * the menu shows a progress view instead of the delete action.
     */
    private boolean mIsLoading;

    private MenuItem mDeleteMenuItem;
    private View mProgressOnDeleteMenu;

    private NotificationsAdapter mAdapter;

    /**
     * Starts as connected so only a change from another state into connected triggers a reload,
     * not the first report of a connected home.
     */
    private Home.ConnectionState mLastConnectionState = Home.ConnectionState.STATE_CONNECTED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mIsFirstStart = true;
        mAdapter = new NotificationsAdapter(getActivity(), mNotificationsList);
        setListAdapter(mAdapter);

        // setup UI
        mAdapter.setOnFadeInAnimationEndedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // For the first start phase, the fragment allows to load fast the notifications and then
        // send a request to get recent notifications. The fast loading is done by a background
        // task reading the local database. The data are loaded
        // according to the current selected home
        if (mIsFirstStart) {
            // listen to changes in the home connection
            HomeManager.getInstance().addHomeListListener(this);
            mIsLoading = true;
            new NotificationDatabaseTask().execute();
            mIsFirstStart = false;
        }

        getListView().setFastScrollEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_notifications_fragment, menu);
        mDeleteMenuItem = menu.findItem(R.id.action_delete_notifications);
        mProgressOnDeleteMenu = new ProgressBar(getActivity());
        // Each side gets an eighth of the action bar height as padding; e.g. a 56-pixel bar gives
        // 7 pixels.
        int margin = UIUtils.getActionBarHeight(getActivity()) / 8;
        mProgressOnDeleteMenu.setPadding(margin, margin, margin, margin);
        // The menu may be created after loading has already started or finished, so the current
        // state picks the action view here.
        if (mIsLoading) {
            replaceDeleteMenuItemByProgress();
        } else {
            showDeleteMenuItem();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_delete_notifications:
                // With an empty list no dialog is shown, yet the selection still counts as
                // handled.
                if (mNotificationsList.size() == 0) {
                    // nothing to clear
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.notifications_clear_list)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            clearNotification();
                                        }
                                    });
                    builder.show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set after the view exists, so the other methods may call getListView while it is true.
        mIsContentViewCreated = true;
    }

    @Override
    public void onStop() {
        mIsContentViewCreated = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Listener registrations made in onActivityCreated and by the database task are all
        // dropped here.
        PeripheralManager.getInstance().removeUserNotificationListener(this);
        HomeManager.getInstance().removeHomeListListener(this);
        NotificationHistoryManager.getInstance().removeOnNotificationHistoryReceivedListener();
        super.onDestroy();
    }

    @Override
    public void onUserNotificationsChanged() {
        List<IUserNotification> userNotifs = PeripheralManager.getInstance()
                .getUserNotificationList();
        // Only the last element of the manager's list is treated as the new arrival; when there is
        // none, nothing changes.
        IUserNotification lastNotif = CollectionUtils.getLast(userNotifs);
        if (lastNotif != null) {
            Log.d(TAG, "onNotificationHistoryReceived");
            // While the top row is fading in, the new item is queued rather than inserted, so the
            // running animation is not rebound to another item.
            if (mAdapter.isInAnimation()) {
                mWaitingQueueForAnimation.add(lastNotif);
            } else {
                mNotificationsList.add(0, lastNotif);
                // animate only if the notifications screen shows the top of the list
                if (AlertViewObserver.INSTANCE.isInNotificationsFragment()
                        && mIsContentViewCreated
                        && getListView().getFirstVisiblePosition() == 0) {
                    mAdapter.enableFadeInAnimation();
                }
                mAdapter.notifyDataSetChanged();
            }
            // Store the newly received notification in the local database
            NotificationsTable.insertBlocking(lastNotif);
            // Update the settings for selected home
            long lastNotifTime = lastNotif.getTime();
            NotificationHistoryManager.getInstance().saveLastNotificationTime(getActivity(),
                    lastNotifTime);
        }
    }

    /**
     * The task takes all existing entries of the local database and adds them
     * into the notification list.
     */
    private class NotificationDatabaseTask extends AsyncTask<Void, Integer, List<IUserNotification>> {
        @Override
        protected List<IUserNotification> doInBackground(Void... params) {
            List<IUserNotification> result = Lists.newArrayList();
            // Retrieve all the notifications previously saved in the
            // local database.
            Home home = HomeManager.getInstance().getSelectedHome();
            if (home != null) {
                // Rows come back ordered by ascending time and are read from the last cursor row
                // to the first, so the result is newest first, matching the list order.
                String[] NOTIFS_COLUMNS = {"id", "recipient", "color", "time", "subject", "message", "read"};
                String orderBy = "time";
                SQLiteDatabase db = home.getCacheDb().getDbBlocking();
                // The table for the current home is ensured before querying; with no table name
                // the result stays empty.
                NotificationsTable.ensureTableForCurrentHome(db);
                Cursor dataCursor = null;
                String tableName = NotificationsTable.getTableName();
                if (tableName != null) {
                    // get the list from the data base
                    dataCursor = db.query(tableName, NOTIFS_COLUMNS, null, null, null, null,
                            orderBy);
                    dataCursor.moveToLast();
                    for (int i = 0; i < dataCursor.getCount(); i++) {
                        String id = dataCursor.getString(dataCursor.getColumnIndex("id"));
                        String subject = dataCursor.getString(dataCursor.getColumnIndex("recipient"));
                        int color = dataCursor.getInt(dataCursor.getColumnIndex("color"));
                        String title = dataCursor.getString(dataCursor.getColumnIndex("subject"));
                        String text = dataCursor.getString(dataCursor.getColumnIndex("message"));
                        long time = dataCursor.getLong(dataCursor.getColumnIndex("time"));
                        int r = dataCursor.getInt(dataCursor.getColumnIndex("read"));
                        IUserNotification toAddNotif = new UserNotification(id, subject, title, text,
                                color, time);
                        // A read value of 1 marks the notification displayed; any other value
                        // leaves it not displayed.
                        toAddNotif.setDisplayed(r == 1);
                        result.add(toAddNotif);
                        dataCursor.moveToPrevious();
                    }
                    dataCursor.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<IUserNotification> result) {
            // A fragment destroyed while the task ran registers nothing.
            if (getActivity() == null) {
                return;
            }
            // Appended after anything already in the list; a reload empties the list before this
            // task starts.
            mNotificationsList.addAll(result);
            Log.d(TAG, "Read notifactions from local database, size = " + result.size());
            mAdapter.notifyDataSetChanged();
            // Listen to new coming notifications
            PeripheralManager.getInstance().addUserNotificationListener(NotificationsFragment.this);
            // After the loading of the history from the local database, the request for getting
            // the new notifications is sent
            NotificationHistoryManager.getInstance()
                    .setOnNotificationHistoryReceivedListener(NotificationsFragment.this);
            // The request for newer notifications goes out only after the local load, and its
            // reply is prepended on top of the stored items.
            NotificationHistoryManager.getInstance().sendRequestForNotificationHistory(
                    getActivity());
        }
    }

    /**
     * Called from the {@link NotificationHistoryManager} when it received new
     * notifications.
     *
     * @param data the data with type {@link AppProtocol.PbNotification}
     */
    @Override
    public void onNotificationHistoryReceived(List<AppProtocol.PbNotification> data) {
        Log.d(TAG, "onNotificationHistoryReceived, data.size() = " + data.size());

        // Stop current animations
        if (mIsContentViewCreated) {
            // Stopping also flushes queued items into the list before the history is added above
            // them.
            stopAllAnimation(getListView());
        }

        mAdapter.disableFadeInAnimation();
        // Walking from the end and inserting each at index 0 keeps the reply's order; e.g. [A, B,
        // C] inserts C, then B, then A, leaving A on top, so data.get(0) is taken as the newest.
        for (int i = data.size() - 1; i >= 0; i--) {
            AppProtocol.PbNotification pbNotif = data.get(i);
            if (UserNotification.isValidMessage(pbNotif)) {
                UserNotification notif = new UserNotification(pbNotif);
                mNotificationsList.add(0, notif);
                // Store the newly received notification in the local database
                NotificationsTable.insertBlocking(notif);
            }
        }
        mAdapter.notifyDataSetChanged();
        // Update the settings of the selected home with the time of the newest
        if (data.size() > 0) {
            // The saved time comes from the first reply element, whether or not that element
            // passed validation.
            long lastNotifTime = data.get(0).getTime();
            NotificationHistoryManager.getInstance().saveLastNotificationTime(getActivity(),
                    lastNotifTime);
        }
        // Loading ends here, and the menu switches from the progress view back to the delete
        // action.
        mIsLoading = false;
        showDeleteMenuItem();
    }

    @Override
    public void onFadeInAnimationEndedListener() {
        // With nothing queued the fade-in is switched off; otherwise the oldest queued item goes
        // on top and animates, and its end calls this method again, so the queue drains one item
        // per animation; e.g. [X, Y] shows X, then Y.
        if (mWaitingQueueForAnimation.isEmpty()) {
            mAdapter.disableFadeInAnimation();
        } else {
            mNotificationsList.add(0, mWaitingQueueForAnimation.pollFirst());
            mAdapter.enableFadeInAnimation();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // no-op
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Stop animation if the items are not the first visible
        if (firstVisibleItem != 0 && totalItemCount != 0) {
            stopAllAnimation((ListView) view);
            mAdapter.disableFadeInAnimation();
        }
    }

    @Override
    public void onHomeListUpdated(List<Home> homes) {
        Home selectedHome = HomeManager.getInstance().getSelectedHome();
        if (selectedHome != null) {
            // Only a change from a non-connected state into connected reloads; every other report
            // just records the state.
            if (selectedHome.state() == Home.ConnectionState.STATE_CONNECTED
                    && mLastConnectionState != Home.ConnectionState.STATE_CONNECTED) {
                mLastConnectionState = Home.ConnectionState.STATE_CONNECTED;
                // List and queue are both emptied so no items from the previous home stay behind.
                mNotificationsList.clear();
                mAdapter.notifyDataSetChanged();
                mWaitingQueueForAnimation.clear();
                replaceDeleteMenuItemByProgress();
                mIsLoading = true;
                // Stop listening to new coming notifications
                PeripheralManager.getInstance().removeUserNotificationListener(this);
                // Load data from local database again with the
                // data belonging to the new home
                new NotificationDatabaseTask().execute();
            } else {
                mLastConnectionState = selectedHome.state();
            }
        }
    }

    private void replaceDeleteMenuItemByProgress() {
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setActionView(mProgressOnDeleteMenu);
        }
    }

    private void showDeleteMenuItem() {
        if (mDeleteMenuItem != null) {
            mDeleteMenuItem.setActionView(null);
        }
    }

    /**
     * Stop current fade in animations and move the notifications still waiting
     * in the queue to the top of the list.
     */
    private void stopAllAnimation(ListView listView) {
        if (listView != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                listView.getChildAt(i).clearAnimation();
            }

            // Each queued item is inserted at index 0 in arrival order, so the last queued ends on
            // top; e.g. [X, Y] yields Y, X above the older items.
            for (int i = 0; i < mWaitingQueueForAnimation.size(); i++) {
                IUserNotification toAddNotif = mWaitingQueueForAnimation.get(i);
                mNotificationsList.add(0, toAddNotif);
            }
            mWaitingQueueForAnimation.clear();
        }
    }

    /**
     * Clear the notification list and also the local database of the selected home.
     */
    private void clearNotification() {
        mNotificationsList.clear();
        // Removes the stored notifications of the selected home as well as the ones on screen.
        NotificationsTable.clearData();
        ListView listView = null;
        // The list view is only fetched while the fragment is started; otherwise no animations are
        // stopped and the queue is left as it is.
        if (mIsContentViewCreated) {
            listView = getListView();
        }
        if (listView != null) {
            stopAllAnimation(listView);
        }
        mAdapter.notifyDataSetChanged();
    }

}
