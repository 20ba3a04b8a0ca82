/*
 * Keeps the local "files" table of one peripheral feature in step with the remote home, driven by
 * the IFileSyncable owner that supplies the feature, the conversions and the remote queries.
 * synchronize() reads the stored insertion and removal sync points on the cache executor, sends
 * two tracked queries from the UI thread, and the replies come back to the executor to be applied.
 * Items applied this way advance the stored sync points, while items pushed in through
 * addUnsynced/removeUnsynced are applied without moving them. requestFileRemoval goes the other
 * way: it maps a local file to its peripheral and feature and asks that feature to delete the
 * remote copy.
 */
package com.raltatro.athome.center.model.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.FeaturesTable;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileRemoval.PbFileRemovalData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbTimeRange;
import com.raltatro.athome.lib.utils.UiThread;
import com.google.common.collect.Lists;
import com.google.protobuf.AbstractMessage;

import java.io.File;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class FileSyncManager<DataType extends AbstractMessage> {
    private static final Logger LOG = Logger.getInstance("FileSync");

    /**
     * Items waiting to be applied. Each executor task drains whatever is queued at that moment, so
     * a later task may find the queue already empty and only log "nothing to insert."
     */
    private final LinkedBlockingQueue<DataType> mInsertQueue = new LinkedBlockingQueue<DataType>();
    private final LinkedBlockingQueue<PbFileRemovalData> mRemovalQueue = new LinkedBlockingQueue<PbFileRemovalData>();

    /**
     * Read by position in synchronizeInternal: index 0 is the insertion sync point, index 1 the
     * removal sync point.
     */
    private static final String[] SYNC_COLUMNS = new String[] {
        "synced_up_to", "removal_synced_up_to"
    };

    /**
     * The order matters: requestFileRemoval reads these columns with a running index in exactly
     * this order.
     */
    private static final String[] MEDIA_FILE_COLUMNS = new String[] {
        "remote_name", "peripheral_uuid", "feature_type"
    };

    final IFileSyncable<DataType> mSyncable;
    private final CacheDb mCache;

    public FileSyncManager(IFileSyncable<DataType> owner) {
        mSyncable = owner;
        // Taken once from the owner's home. synchronize() fetches the same CacheDb again through
        // mSyncable instead of using this field.
        mCache = owner.getHome().getCacheDb();
    }

    /* INSERT */
    public void addUnsynced(List<DataType> unsynced) {
        LOG.d("addUnsynced!");
        // Queued first and drained on the executor, so every database write happens on the cache
        // executor rather than on the caller's thread.
        mInsertQueue.addAll(unsynced);

        mCache.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<DataType> data = Lists.newArrayList();
                mInsertQueue.drainTo(data);

                // trySync is false here, so these items are stored but the feature's insertion
                // sync point stays where it was.
                insertList(data, false);
            }
        });
    }

    /* REMOVE */
    public void removeUnsynced(List<PbFileRemovalData> unsynced) {
        LOG.d("removeUnsynced!");
        mRemovalQueue.addAll(unsynced);

        // Drain the queue on the db executor
        mCache.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<PbFileRemovalData> data = Lists.newArrayList();
                mRemovalQueue.drainTo(data);

                // As with insertions, removals pushed in this way do not move the removal sync
                // point.
                removeList(data, false);
            }
        });
    }

    /* SYNC */
    public void synchronize() {
        LOG.d("synchronize!");
        mSyncable.getHome().getCacheDb().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronizeInternal();
            }
        });
    }

    /**
     * Runs on the cache executor because getDbBlocking may block. The two queries are sent later
     * on the UI thread, and each reply is handed back to the executor by insertSyncedAsync or
     * removeSyncedAsync.
     */
    private void synchronizeInternal() {
        LOG.d("syncing files..");
        final Home home = mSyncable.getHome();
        final CacheDb cacheDb = home.getCacheDb();
        SQLiteDatabase db = cacheDb.getDbBlocking();

        IFeatureInternal feature = mSyncable.getFeature();
        IPeripheralInternal peripheral = feature.getPeripheral();
        Cursor sync = FeaturesTable.query(db, feature, SYNC_COLUMNS);
        // With no row for the feature, nothing is queried and the sync does nothing.
        if (sync != null) {
            final long syncedUpTo = sync.getLong(0);
            final long removalSyncedUpTo = sync.getLong(1);
            sync.close();
            LOG.d("SyncPoint insertion: %d - deletion %d", syncedUpTo, removalSyncedUpTo);

            final IPeripheralInternal fPeripheral = peripheral;

            UiThread.runLater(new Runnable() {
                @Override
                public void run() {
                    // Asks the home for items newer than the insertion sync point. The reply is
                    // searched for this peripheral's entry before anything is inserted.
                    home.sendTrackedQuery(
                            queryForExistingItems(fPeripheral, syncedUpTo),
                            new QueryCallback() {
                                @Override
                                public boolean onQueryResult(PbQuery query, PbQuery response, PbMessage fullResponse) {
                                    LOG.d("Insert Request:\n%s", query);
                                    LOG.d("Insert Reply  :\n%s", response);
                                    LOG.d("Processing newly inserted");
                                    PbPeripheral pbPeripheral = findPeripheral(fPeripheral, response);
                                    if (pbPeripheral != null) {
                                        insertSyncedAsync(pbPeripheral);
                                    }
                                    return true;
                                }
                            });

                    // The removal query runs independently of the insertion query, using its own
                    // sync point, and the order of the two replies is not relied on.
                    home.sendTrackedQuery(
                    		queryForRemovedItems(fPeripheral, removalSyncedUpTo),
                                      new QueryCallback() {
                        @Override
                        public boolean onQueryResult(PbQuery query, PbQuery response, PbMessage fullResponse) {
                            LOG.d("Processing removed");
                            LOG.d("Remove Request:\n%s", query);
                            LOG.d("Remove Reply  :\n%s", response);
                            PbPeripheral pbPeripheral = findPeripheral(fPeripheral, response);
                            if (pbPeripheral != null) {
                                removeSyncedAsync(pbPeripheral);
                            }

                                      return true;
                                  }
                              });
                }
            });
        }
    }

    private void insertSyncedAsync(final PbPeripheral source) {
        mCache.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The owner pulls the typed items out of the matching peripheral in the reply.
                // trySync is true, so the newest item date becomes the new insertion sync point.
                List<DataType> data = mSyncable.getItemList(source);
                insertList(data, true);
            }
        });
    }

    private void removeSyncedAsync(final PbPeripheral source) {
        mCache.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<PbFileRemovalData> data = mSyncable.getRemovedList(source);
                removeList(data, true);
            }
        });
    }

    /**
     * Converts items to rows, inserts them in one transaction and, when trySync is set, stores the
     * newest accepted item date as the sync point in that same transaction. For example, with
     * dates 5, 9 and 7 where the item dated 9 converts to null, the point becomes 7.
     */
    private void insertList(List<DataType> itemList, boolean trySync) {
        if (itemList != null && !itemList.isEmpty()) {
            long newSyncPoint = 0;
            List<ContentValues> values = Lists.newArrayListWithCapacity(itemList.size());
            for (DataType item : itemList) {
                ContentValues cv = mSyncable.convertItem(item);
                // An item the owner cannot convert is dropped, and its date does not count toward
                // the sync point.
                if (cv != null) {
                    values.add(cv);
                    long date = mSyncable.getItemDate(item);
                    if (date > newSyncPoint) {
                        newSyncPoint = date;
                    }
                }
            }

            LOG.d("Got data for %d insertions, %d thereof valid.", itemList.size(), values.size());

            // If no item converted, no transaction is opened and the sync point is left unchanged
            // even when trySync is set.
            if (!values.isEmpty()) {
                SQLiteDatabase db = mCache.getDbBlocking();
                IFeatureInternal feature = mSyncable.getFeature();
                boolean change = false;

                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        LOG.d("inserting %s", cv.getAsString("remote_name"));
                        // CONFLICT_IGNORE skips rows that clash with an existing row, so resending
                        // known items is harmless. change is still set for them, which only means
                        // a possibly unneeded notification.
                        db.insertWithOnConflict("files", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                        change = true;
                    }
                    if (trySync) {
                        // The sync point is written inside the transaction, so it is only
                        // committed together with the rows it covers.
                        FeaturesTable.updateSync(db, feature, newSyncPoint);
                        LOG.d("setting insert sync time to %d", newSyncPoint);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                if (change) {
                    // Listeners are notified after the transaction has ended, so they see
                    // committed data.
                    FilesTable.notifyDataChange();
                }
            }
        } else {
            LOG.d("nothing to insert.");
        }
    }

    /**
     * Unlike insertList, the sync point here is the latest removal time over every entry,
     * including names with no local file. For example, removals at times 4 and 8 where only the
     * first is known locally still store 8.
     */
    private void removeList(List<PbFileRemovalData> itemList, boolean trySync) {
        if (itemList != null && !itemList.isEmpty()) {
            LOG.d("Got data for %d removals.", itemList.size());

            SQLiteDatabase db = mCache.getDbBlocking();
            IFeatureInternal feature = mSyncable.getFeature();
            // Both statements are compiled once and reused for every item. Only the remote name
            // parameter is rebound per item, and both are closed in the finally block.
            SQLiteStatement getFileStmt = FilesTable.createFileForRemotenameStmt(db, feature);
            SQLiteStatement deleteFileStmt = FilesTable.createDeleteRemotenameStmt(db, feature);
            boolean change = false;

            db.beginTransaction();
            try {
                long newSyncPoint = 0;
                for (PbFileRemovalData data : itemList) {
                    if (data.getTime() > newSyncPoint) {
                        newSyncPoint = data.getTime();
                    }
                    String remoteName = data.getFilename();
                    LOG.d("removing %s", remoteName);

                    String fileName = getLocalFileName(getFileStmt, remoteName);

                    if (fileName != null) {
                        change = true;

                        // delete the file
                        File file = new File(fileName);
                        // A failed delete counts as an error only if the file is still there, so a
                        // file that was already gone is not reported.
                        if (!file.delete() && file.exists()) {
                            LOG.e("Failed to delete file %s", fileName);
                        }

                        // delete the db entry
                        if (deleteFileFromDb(deleteFileStmt, remoteName) != 1) {
                            // The remote name is expected to match exactly one row. Any other
                            // count is logged, but the transaction still commits.
                            LOG.e("Failed to delete db entry for file %s", fileName);
                        }
                    }
                }
                if (trySync) {
                    // Stored even when no local file matched, so those removals are not asked for
                    // again.
                    FeaturesTable.updateRemovalSync(db, feature, newSyncPoint);
                    LOG.d("setting remove sync time to %d", newSyncPoint);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                getFileStmt.close();
                deleteFileStmt.close();
            }

            if (change) {
                FilesTable.notifyDataChange();
            }
        } else {
            LOG.d("nothing to remove.");
        }
    }

    private static String getLocalFileName(SQLiteStatement getFileStmt, String remoteName) {
        String fileName = null;

        // Only parameter 4 is rebound. The other parameters stay as FilesTable set them when it
        // prepared the statement.
        getFileStmt.bindString(4, remoteName);
        try {
            // simpleQueryForString throws SQLiteDoneException when no row matches, which turns
            // into a null return, and the caller then skips both the file and the database entry.
            fileName = getFileStmt.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // just skip the item and do not attempt to remove the db entry
        }
        return fileName;
    }

    private static int deleteFileFromDb(SQLiteStatement deleteFileStmt, String remoteName) {
        deleteFileStmt.bindString(4, remoteName);
        return deleteFileStmt.executeUpdateDelete();
    }

    /**
     * Returns the peripheral in the reply whose uid equals the local one, or null when the reply
     * has no peripherals or none matches. A null result makes the callbacks apply nothing.
     */
    private static PbPeripheral findPeripheral(IPeripheralInternal peripheral, PbQuery response) {
        if (response.getPeripheralCount() == 0) {
            return null;
        }
        String uid = peripheral.getUid();
        for (PbPeripheral peri : response.getPeripheralList()) {
            if (uid.equals(peri.getUid()))
            {
                return peri;
            }
        }
        return null;
    }

    /**
     * Hook to find sync items after a certain date
     */
    public interface IFileSyncable<ItemData> {
        IFeatureInternal getFeature();
        Home getHome();

        /**
         * Its value feeds the maximum in insertList that becomes the insertion sync point.
         */
        long getItemDate(ItemData item);
        /**
         * Returning null drops the item from the insert and from the sync point calculation.
         */
        ContentValues convertItem(ItemData item);

        List<ItemData> getItemList(PbPeripheral periData);
        List<PbFileRemovalData> getRemovedList(PbPeripheral periData);

        /**
         * The owner adds its own request under the peripheral builder, restricted by the given
         * limit whose time range starts at the stored sync point.
         */
        void attachExistingItemsQuery(PbPeripheral.Builder topPeripheral, PbDataLimit dataLimit);
        void attachRemovedItemsQuery(PbPeripheral.Builder topPeripheral, PbDataLimit dataLimit);
    }

    private PbQuery queryForExistingItems(IPeripheralInternal peri, long syncPoint) {
        final PbPeripheral.Builder topPeripheral = peri.asPbPeripheral();
        mSyncable.attachExistingItemsQuery(topPeripheral, dataLimitFrom(syncPoint));
        // Wraps the peripheral tree built from the local peripheral into a get query. The home's
        // reply is expected to echo the peripheral, which findPeripheral later locates by uid.
        return Queries.newGetQuery(topPeripheral.build());
    }

    private PbQuery queryForRemovedItems(IPeripheralInternal peri, long syncPoint) {
        final PbPeripheral.Builder topPeripheral = peri.asPbPeripheral();
        mSyncable.attachRemovedItemsQuery(topPeripheral, dataLimitFrom(syncPoint));
        return Queries.newGetQuery(topPeripheral.build());
    }

    /**
     * Only the lower bound of the time range is set. For example, a sync point of 0 asks for
     * everything from time 0 onward.
     */
    private static PbDataLimit dataLimitFrom(long since) {
        PbDataLimit dataLimit = PbDataLimit.newBuilder()
                .setTimeRange(PbTimeRange.newBuilder()
                        .setFrom(since))
                .build();
        return dataLimit;
    }

    public static void requestFileRemoval(final Home home, final File file) {
        final CacheDb cacheDb = home.getCacheDb();
        cacheDb.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = cacheDb.getDbBlocking();
                // The lookup is by the file's full local path. If no row matches, moveToFirst is
                // false and nothing is requested.
                Cursor c = FilesTable.queryByFullFile(db, MEDIA_FILE_COLUMNS, file);
                try {
                    if (c.moveToFirst()) {
                    	int i = 0;
                        String remoteName = c.getString(i++);
                        String peripheralUid = c.getString(i++);
                        String featureTypeString = c.getString(i++);
                        FeatureType featureType = FeatureType.valueOf(featureTypeString);
                        if (featureType == null) {
                            LOG.e("Error, did not find FeatureType: %s", featureTypeString);
                            return;
                        }

                        // The peripheral and feature are resolved on the UI thread, outside the
                        // cache executor.
                        requestRemoval(peripheralUid, featureType, remoteName);
                    }
                } finally {
                    c.close();
                }
            }
        });
    }

    private static void requestRemoval(final String peripheralUid, final FeatureType featureType, final String remoteName) {
        UiThread.runLater(new Runnable() {
            @Override
            public void run() {
                IPeripheral peripheral = PeripheralManager.getInstance().getPeripheralByUid(peripheralUid);
                if(peripheral == null) {
                    LOG.e("Error, unknown peripheral by uid: %s", peripheralUid);
                    return;
                }

                IFeature feature = peripheral.getFeature(featureType);
                if (feature == null) {
                    LOG.e("Error, peripheral %s has no feature %s", peripheralUid, featureType);
                    return;
                }

                // Only pictures and videos can be deleted remotely. Any other feature type is
                // logged and ignored.
                switch (featureType) {
                case PICTURE:
                    Picture.requestDelete((PictureFeature)feature, remoteName);
                    break;
                case VIDEO:
                    Video.requestDelete((VideoFeature)feature, remoteName);
                    break;
                default:
                    LOG.e("Error, unsupported feature for delete: %s", featureType);
                    break;
                }
            }
        });
    }
}
