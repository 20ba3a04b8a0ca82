/*
 * Stores user notifications in one SQLite table per selected home, named "notifications_" plus the
 * identifier that HomeManager reports for the selected home. ensureTableForCurrentHome must create
 * that table before rows can be inserted into it or cleared from it. When no home is selected the
 * name is null: inserts then return -1 and clearData only logs. The single and list insert helpers
 * convert notifications on the calling thread and queue the writes on the cache database executor,
 * so they return before the rows are stored.
 */
package com.raltatro.athome.center.db;

import static com.raltatro.athome.center.db.CacheDbOpenHelper.dropTable;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.raltatro.athome.center.model.IUserNotification;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;

import java.util.List;

/**
 * Table for notifications. Each Home has its own table.
 */
public class NotificationsTable {

    /** Prefix format for the NotificationsTable table name */
    private static final String TABLE_NAME_FORMAT = "notifications_%s";

    /**
     * Get the table name for the current home.
     */
    public static String getTableName() {
        // The table name is home specific.
        String homeUuid = HomeManager.getInstance().getSelectedHomeIndentifier();
        // Null means no home is selected; callers treat that as "no table".
        if (homeUuid != null) {
            // The identifier is inserted into the SQL table name as it is, with no quoting.
            return String.format(TABLE_NAME_FORMAT, homeUuid);
        } else {
            return null;
        }
    }

    /**
     * Format of the statement creating the table of a home, if it does not exist yet.
     */
    private static final String CREATE_TBL_STMT_FORMAT =
            "CREATE TABLE IF NOT EXISTS notifications_%s (\n" +
            "   " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "   id TEXT NOT NULL,\n" + // notif id
            "   recipient TEXT NOT NULL,\n" + // notif recipient
            "   color INTEGER,\n" +
            "   time INTEGER NOT NULL,\n" + // timestamp
            "   subject TEXT,\n" + // notif subject
            "   message TEXT,\n" + // notif text
            "   read INTEGER\n" +
            ")";

    /**
     * IF NOT EXISTS means repeated calls leave an existing table and its rows unchanged. Nothing
     * is created while no home is selected.
     */
    public static void ensureTableForCurrentHome(SQLiteDatabase db) {
        String homeUuid = HomeManager.getInstance().getSelectedHomeIndentifier();
        if (homeUuid != null) {
            String stmt = String.format(CREATE_TBL_STMT_FORMAT, homeUuid);
            db.execSQL(stmt);
        }
    }

    // There is a sub-table for each home!
    // Upgrading from a version before 10 drops the former "notifications" table.
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the old single "notifications" table is dropped; per-home tables are not touched by
        // upgrades.
        if (oldVersion < 10) {
            db.execSQL(dropTable("notifications"));
        }
    }

    public static ContentValues build(String notifUuid, String peripheralUuid, int color,
            long time, String subject, String message, boolean read) {
        final ContentValues cv = new ContentValues();
        cv.put("id", notifUuid);
        cv.put("recipient", peripheralUuid);
        cv.put("color", color);
        cv.put("time", time);
        cv.put("subject", subject);
        cv.put("message", message);
        // The boolean is stored as 1 or 0 in the INTEGER read column.
        cv.put("read", read ? 1 : 0);

        return cv;
    }

    /**
     * The table name is resolved at call time. For queued writes that means when the executor task
     * runs, so a row lands in whichever home is selected at that moment.
     */
    public static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        String tableName = NotificationsTable.getTableName();
        if (tableName != null) {
            return db.insertWithOnConflict(tableName, BaseColumns._ID, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            return -1;
        }
    }

    /**
     * The home comes from PeripheralManager while the table name comes from HomeManager. When
     * PeripheralManager has no home, the notification is dropped without any log.
     */
    public static void insertBlocking(IUserNotification notif) {
        Home home = PeripheralManager.getInstance().getHome();
        if (home != null) {
            final CacheDb cacheDb = home.getCacheDb();
            final ContentValues cv = notificationToContentValues(notif);
            cacheDb.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    insertBlocking(cacheDb.getDbBlocking(), cv);
                }
            });
        }
    }

    /**
     * Each notification gets its own executor task, and the ContentValues are built before the
     * task is queued.
     */
    public static void insertBlocking(List<IUserNotification> notifs) {
        Home home = PeripheralManager.getInstance().getHome();
        if (home != null) {
            final CacheDb cacheDb = home.getCacheDb();
            for (int i = 0; i < notifs.size(); i++) {
                final ContentValues cv = notificationToContentValues(notifs.get(i));
                cacheDb.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        insertBlocking(cacheDb.getDbBlocking(), cv);
                    }
                });
            }
        }
    }

    /**
     * The notification's displayed state is stored as the read flag.
     */
    private static ContentValues notificationToContentValues(IUserNotification notif) {
        return build(notif.getId(), notif.getRecipient(), notif.getColor(), notif.getTime(),
                notif.getSubject(), notif.getText(), notif.wasDisplayed());
    }

    /**
     * Deletes every row of the current home's table but keeps the table itself.
     */
    public static void clearData() {
        Home home = PeripheralManager.getInstance().getHome();
        String tableName = NotificationsTable.getTableName();
        if (home != null && tableName != null) {
            SQLiteDatabase db = home.getCacheDb().getDbBlocking();
            db.delete(tableName, null, null);
        }
        else {
            Log.d("HistoryTable", "Can not clear data base, got NULL home object");
        }
    }
}
