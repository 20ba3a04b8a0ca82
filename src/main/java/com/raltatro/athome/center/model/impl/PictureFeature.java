/*
 * Keeps a peripheral's picture state: the latest picture, the hardware status of capture and the
 * status of the last capture request. Incoming PbPicture and PbFileRemoval messages reach the
 * private updateFrom overloads, which feed the file synchronizer, update the cached values and
 * report whether anything changed. addUpdate adds a picture query for whichever values still need
 * requesting, and takePicture sends a set query and tracks its result. When the cached latest
 * picture is deleted remotely, a background task reloads the newest row from the cache database.
 */
package com.raltatro.athome.center.model.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.Loader;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IActionProviderPicture;
import com.raltatro.athome.center.model.IMediaFile;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPicture;
import com.raltatro.athome.center.model.IPictureFeature;
import com.raltatro.athome.center.model.QueryCallback;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.EndsOnlyIteration;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbErrorCode;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileRemoval;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileRemoval.PbFileRemovalData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHardwareStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPicture;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPicture.PbPictureData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.google.protobuf.AbstractMessage;

import java.util.Iterator;
import java.util.List;

class PictureFeature extends BaseFeature implements IPictureFeature {

    // a nullable timed value for the latest picture
    private RemoteTimedValue<Picture> mLatestPicture = new RemoteTimedValue<Picture>(true, null);
    /**
     * Background reload of the latest picture; it is non-null only while a reload started by
     * updateLatestFromDb is pending, and onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Picture> mReloadTask;

    // last known status
    private static final Status DEFAULT_STATUS = new Status(false, IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE, 0);
    private RemoteValue<Status> mCurrentStatus = new RemoteValue<Status>(true, DEFAULT_STATUS);
    private RemoteValue<IPeripheral.RequestStatus> mCurrentReqStatus = new RemoteValue<IPeripheral.RequestStatus>(true, IPeripheral.RequestStatus.REQ_UNKNOWN);

    // action provider instance
    private final ActionProviderPicture mAction = new ActionProviderPicture(this);

    private static final String[] COLUMNS_PICTURE = new String[] {"time", "remote_name", "thumbnail", "file" };

    /**
     * Query templates chosen by addUpdate: this one asks for a single item through a data limit of
     * 1, the next one adds an empty picture data entry to that, and LATEST_STATUS sends only the
     * empty entry, with no limit.
     */
    private static final PbPicture LATEST_PICTURE = PbPicture.newBuilder()
            .setDataLimit(PbDataLimit.newBuilder().setLimit(1))
            .build();
    private static final PbPicture LATEST_PICTURE_WITH_STATUS = PbPicture.newBuilder()
            .addPictureData(PbPictureData.getDefaultInstance())
            .setDataLimit(PbDataLimit.newBuilder().setLimit(1))
            .build();
    private static final PbPicture LATEST_STATUS = PbPicture.newBuilder()
            .addPictureData(PbPictureData.getDefaultInstance())
            .build();

    /**
     * Adapter that lets FileSyncManager read picture items and removals out of PbPeripheral
     * messages, attach its own limited queries to an outgoing builder, and turn items into
     * FilesTable rows.
     */
    private final FileSyncManager.IFileSyncable<PbPictureData> mSyncInterface = new FileSyncManager.IFileSyncable<PbPictureData>() {
        @Override
        public Home getHome() {
            return PictureFeature.this.getPeripheral().getHome();
        }

        @Override
        public IFeatureInternal getFeature() {
            return PictureFeature.this;
        }

        @Override
        public List<PbFileRemovalData> getRemovedList(PbPeripheral source) {
            return source.getDeletePicture().getFileList();
        }

        @Override
        public List<PbPictureData> getItemList(PbPeripheral source) {
            return source.getPicture().getPictureDataList();
        }

        @Override
        public ContentValues convertItem(PbPictureData item) {
            // Items without a file name give null, so no row is built for them.
            return item.hasFileName() ? FilesTable.build(PictureFeature.this, item, getHome().getAppContext()) : null;
        }

        @Override
        public long getItemDate(PbPictureData data) {
            return data.getTime();
        }

        @Override
        public void attachRemovedItemsQuery(PbPeripheral.Builder target, PbDataLimit dataLimit) {
            target.getDeletePictureBuilder().setDataLimit(dataLimit);
        }

        @Override
        public void attachExistingItemsQuery(PbPeripheral.Builder target, PbDataLimit dataLimit) {
            target.getPictureBuilder().setDataLimit(dataLimit);
        }
    };

    private final FileSyncManager<PbPictureData> mFileSync = new FileSyncManager<PbPictureData>(mSyncInterface);

    public PictureFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.PICTURE);
        // Synchronization runs once at construction and again on every connection to home.
        mFileSync.synchronize();
    }

    @Override
    public void onConnectedToHome() {
        super.onConnectedToHome();
        mFileSync.synchronize();
    }

    @Override
    public void onConnectionOffline() {
        mLatestPicture.softReset();
        mCurrentStatus.reset();
        mCurrentReqStatus.reset();
    }

    @Override
    public void onConnectionOnline() {
    }

    @Override
    public boolean providesTriggers() {
        return false;
    }

    @Override
    public boolean providesActions() {
        return true;
    }

    @Override
    public IActionProviderPicture getActionProvider() {
        return mAction;
    }

    @Override
    public Loader<List<IPicture>> createPictureLoader() {
        Home home = getPeripheral().getHome();
        return new PictureLoader(home.getAppContext(), home.getCacheDb(), this);
    }

    @Override
    public Loader<List<IMediaFile>> createCameraLoader() {
        Home home = getPeripheral().getHome();
        // The cast requires the peripheral's VIDEO feature to be a VideoFeature, or a
        // ClassCastException is thrown.
        return new CameraLoader(home.getAppContext(), home.getCacheDb(), this, (VideoFeature) getPeripheral().getFeature(FeatureType.VIDEO));
    }

    /**
     * Returns true if the status, the request status or the latest picture changed; each part uses
     * |=, so later parts still run after an earlier change.
     */
    private boolean updateFrom(PbPicture pbPicture) {
        boolean change = false;

        if (pbPicture.hasStatus()){
            PbHardwareStatus status = pbPicture.getStatus();
            // The current status is passed in so that create can return that same instance when no
            // field differs.
            change |= mCurrentStatus.update(Status.create(status, getStatus()));
        }

        if (pbPicture.hasReqStatus()){
            IPeripheral.RequestStatus status = IPeripheral.RequestStatus.MAPPING.getByKey(pbPicture.getReqStatus());

            boolean statusChanged = mCurrentReqStatus.update(status);

            // When a request has just become ongoing and the message carries no hardware status,
            // the previous status belongs to an older request, so it is reset.
            if (statusChanged && status == IPeripheral.RequestStatus.REQ_ONGOING && !pbPicture.hasStatus()) {
                mCurrentStatus.reset();
            }

            change |= statusChanged;
        }

        if (pbPicture.getPictureDataCount() != 0) {
            // Every item goes to the synchronizer, but only items with a file name from the
            // ends-only iteration may replace the latest picture, and only when newer.
            mFileSync.addUnsynced(pbPicture.getPictureDataList());
            for(PbPictureData value : EndsOnlyIteration.ofList(pbPicture.getPictureDataList())) {
                if (value.hasFileName()) {
                    change |= updatePictureIfNewer(value);
                }
            }
        }

        return change;
    }

    /**
     * Returns true only when the cached latest picture was among the removed files; in that case
     * it is cleared, listeners are notified, and a reload of the newest remaining row is started.
     */
    private boolean updateFrom(PbFileRemoval pbFileRemoval) {
        List<PbFileRemoval.PbFileRemovalData> fileList = pbFileRemoval.getFileList();

        if (!fileList.isEmpty()) {
            mFileSync.removeUnsynced(fileList);

            // update latest picture if necessary
            boolean updated = false;
            Picture latest = mLatestPicture.getValue();
            String latestName = (latest == null) ? null : latest.getRemoteName();
            if (latestName != null) {
                // we have a name, search if the deleted contains it
                Iterator<PbFileRemoval.PbFileRemovalData> iterator = fileList.iterator();
                PbFileRemoval.PbFileRemovalData data;
                while(iterator.hasNext()) {
                    data = iterator.next();
                    // Matching is by remote name; removal entries without a filename are skipped.
                    if (data.hasFilename() && latestName.equals(data.getFilename())) {
                        // we got it
                        mLatestPicture.update(null);
                        getPeripheral().notifyChange();
                        updateLatestFromDb();
                        updated = true;
                        break;
                    }
                }
            }

            // A reload that is already pending may have read a row that this removal just deleted,
            // so it is started over.
            if (!updated && mReloadTask != null) {
                // a reload is still running, restart it
                updateLatestFromDb();
            }

            return updated;
        }
        return false;
    }

    /**
     * Replaces any pending reload with a new AsyncTask on the cache database's executor; it reads
     * the newest FilesTable row for this feature, with columns in COLUMNS_PICTURE order: time,
     * remote name, thumbnail, file.
     */
    private void updateLatestFromDb() {
        if (mReloadTask != null) {
            // cancel(false) lets a running query finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so a stale result never reaches mLatestPicture.
            mReloadTask.cancel(false);
        }
        CacheDb cacheDb = getPeripheral().getHome().getCacheDb();
        mReloadTask = new AsyncTask<Void, Void, Picture>() {
            @Override
            protected Picture doInBackground(Void... voids) {
                Picture result = null;
                Cursor cursor = FilesTable.queryLatest(PictureFeature.this, COLUMNS_PICTURE);
                // An empty table gives a null result.
                if (cursor.moveToFirst()) {
                    result = new Picture(PictureFeature.this,
                            cursor.getLong(0),
                            cursor.getString(1),
                            cursor.getBlob(2),
                            cursor.getString(3));
                }
                cursor.close();
                return result;
            }

            @Override
            protected void onPostExecute(Picture latestPicture) {
                mReloadTask = null;
                // A null result leaves the latest picture as it was, which after a removal is the
                // cleared null value, and sends no notification.
                if (latestPicture != null) {
                    mLatestPicture.update(latestPicture);
                    getPeripheral().notifyChange();
                }
            }
        };
        mReloadTask.executeOnExecutor(cacheDb.getExecutor());
    }

    @Override
    public boolean updateFrom(AbstractMessage message) {
        if (message instanceof PbPicture) {
            return updateFrom((PbPicture) message);
        } else if (message instanceof PbFileRemoval) {
            return updateFrom((PbFileRemoval) message);
        }
        return false;
    }

    /**
     * The item is ignored when a picture is cached and isOlderThan reports that picture is not
     * older than the item's time; otherwise it replaces the cache.
     */
    private boolean updatePictureIfNewer(PbPictureData value) {
        long time = value.getTime();
        if (mLatestPicture.getValue() != null && !mLatestPicture.isOlderThan(time)) {
            return false;
        }
        return mLatestPicture.update(new Picture(this, value));
    }

    /**
     * Adds at most one picture query per call, because each branch calls setPicture; a combined
     * query is used when both the picture and the request status need requesting, and each branch
     * marks as requested only what it covers. Returns true when a query was added.
     */
    @Override
    public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
        boolean reply = false;
        if (mLatestPicture.needsRequest() && mCurrentReqStatus.needsRequest()) {
            mLatestPicture.setRequested();
            mCurrentReqStatus.setRequested();
            peripheralQuery.setPicture(LATEST_PICTURE_WITH_STATUS);
            reply = true;
        } else if (mLatestPicture.needsRequest()) {
            mLatestPicture.setRequested();
            peripheralQuery.setPicture(LATEST_PICTURE);
            reply = true;
        } else if (mCurrentReqStatus.needsRequest()) {
            mCurrentReqStatus.setRequested();
            peripheralQuery.setPicture(LATEST_STATUS);
            reply = true;
        }
        return reply;
    }

    @Override
    public String toString() {
        return "Picture:" + getLatestPicture();
    }

    /**
     * Sends a set query with one empty picture data entry. Both statuses are reset and the request
     * is marked ongoing before sending, so listeners see the ongoing state at once. The callback
     * only records a failure for a non-success error code; other request states come from later
     * PbPicture messages through updateFrom.
     */
    @Override
    public void takePicture() {
        final IPeripheralInternal peripheral = getPeripheral();

        PbPeripheral pbPeripheral = peripheral.asPbPeripheral()
                .setPicture(PbPicture.newBuilder()
                        .addPictureData(PbPicture.PbPictureData.getDefaultInstance())).build();

        mCurrentReqStatus.reset();
        mCurrentStatus.reset();

        if (mCurrentReqStatus.update(IPeripheral.RequestStatus.REQ_ONGOING)) {
            peripheral.notifyChange();
        }

        PeripheralManager.getInstance().sendTrackedQuery(Queries.newSetQuery(pbPeripheral), new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                if (entireReply.getStatus().getErrorCode() != PbErrorCode.SUCCESS) {
                    if (mCurrentReqStatus.update(IPeripheral.RequestStatus.REQ_FAILED)) {
                        peripheral.notifyChange();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public IPicture getLatestPicture() {
        return mLatestPicture.getValue();
    }

    @Override
    public Status getStatus() {
        return mCurrentStatus.getValue();
    }

    /**
     * Clears only the error type and keeps busy and progress; it does nothing when there is no
     * error.
     */
    @Override
    public void resetErrorStatus() {
        Status currentStatus = getStatus();
        if (currentStatus.isError()) {
            final IPeripheralInternal peripheral = getPeripheral();
            Status newStatus = new Status(currentStatus.mBusy, IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE, currentStatus.mProgress);
            mCurrentStatus.update(newStatus);
            peripheral.notifyChange();
        }
    }

    @Override
    public IPeripheral.RequestStatus getReqStatus() {
        return mCurrentReqStatus.getValue();
    }

    /**
     * Immutable snapshot of capture hardware status, so an unchanged status can be kept as the
     * same instance.
     */
    private static class Status implements IPictureFeature.IPictureStatus {

        private final boolean mBusy;
        private final IPeripheral.HwStatusErrorType mErrorType;
        private final int mProgress;

        /**
         * Fields missing from the message fall back to not busy, no error and zero progress rather
         * than to the previous values. Progress 100 forces not busy; an error forces not busy and
         * progress 100, with HW_STATUS_ERR_CAM_RECORD when no type is given. Example: busy true
         * with progress 100 gives busy false, progress 100, no error. The previous instance is
         * returned when all three fields match it.
         */
        public static Status create(PbHardwareStatus status, Status previous) {
            boolean busy = false;
            IPeripheral.HwStatusErrorType error = IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE;
            int progress = 0;

            if (status.hasBusy()) {
                busy = status.getBusy();
            }
            if (status.hasProgress()) {
                progress = status.getProgress();
                if (progress == 100) {
                    busy = false;
                }
            }
            if (status.hasError() && status.getError()) {
                if (status.hasErrorType()) {
                    error = IPeripheral.HwStatusErrorType.MAPPING.getByKey(status.getErrorType());
                } else {
                    error = IPeripheral.HwStatusErrorType.HW_STATUS_ERR_CAM_RECORD;
                }
                busy = false;
                progress = 100;
            }

            if (previous == null
                    || previous.mBusy != busy
                    || previous.mErrorType != error
                    || previous.mProgress != progress) {
                return new Status(busy, error, progress);
            } else {
                return previous;
            }
        }

        public Status(boolean busy, IPeripheral.HwStatusErrorType error, int progress) {
            mBusy = busy;
            mErrorType = error;
            mProgress = progress;
        }

        @Override
        public boolean isBusy() {
            return mBusy;
        }

        @Override
        public boolean isError() {
            return mErrorType != IPeripheral.HwStatusErrorType.HW_STATUS_ERR_NONE;
        }

        @Override
        public int getProgress() {
            return mProgress;
        }

        @Override
        public int getErrorId() {
            return mErrorType.getDisplayId();
        }
    }
}
