/*
 * The video feature of a peripheral. It tracks the latest video, the camera's hardware status and
 * the state of the last video request, and it keeps the local files table in step with the device
 * through FileSyncManager. Incoming PbVideo and PbFileRemoval messages arrive through updateFrom.
 * addUpdate adds to an outgoing peripheral query whichever of the latest video and the request
 * status still needs fetching, and takeVideo sends a tracked set query and marks the request
 * ongoing. When the latest video is removed, an AsyncTask on the cache database executor reloads
 * the newest row from the files table. Going offline soft-resets the latest video and resets both
 * status values.
 */
package com.raltatro.athome.center.model.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.Loader;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IActionProviderVideo;
import com.raltatro.athome.center.model.IPeripheral.HwStatusErrorType;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.model.IVideo;
import com.raltatro.athome.center.model.IVideoFeature;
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
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbVideo;
import com.raltatro.athome.lib.protocol.AppProtocol.PbVideo.PbVideoData;
import com.google.protobuf.AbstractMessage;

import java.util.List;

class VideoFeature extends BaseFeature implements IVideoFeature {
    /**
     * Starting status: not busy, no error, progress 0.
     */
    private static final Status DEFAULT_STATUS = new Status(false, HwStatusErrorType.HW_STATUS_ERR_NONE, 0);

    /**
     * The reload task reads these columns by index, so their order is fixed: 0 is time, 1 is
     * remote name, 2 is the thumbnail blob and 3 is the file path.
     */
    private static final String[] COLUMNS_VIDEO = new String[] {
         "time", "remote_name", "thumbnail", "file",
    };

    /**
     * Asks only for the newest video (limit 1), with no video data entry.
     */
    private static final PbVideo LATEST_VIDEO = PbVideo.newBuilder()
            .setDataLimit(PbDataLimit.newBuilder().setLimit(1))
            .build();

    /**
     * The same limit 1, plus an empty video data entry like the one LATEST_STATUS carries.
     * addUpdate uses it when both the latest video and the request status need fetching.
     */
    private static final PbVideo LATEST_VIDEO_WITH_STATUS = PbVideo.newBuilder()
            .addVideoData(PbVideoData.getDefaultInstance())
            .setDataLimit(PbDataLimit.newBuilder().setLimit(1))
            .build();

    private static final PbVideo LATEST_STATUS = PbVideo.newBuilder()
            .addVideoData(PbVideoData.getDefaultInstance())
            .build();

    /**
     * Holds the newest known Video and starts as null. updateVideoIfNewer compares incoming
     * entries against it by time.
     */
    private RemoteTimedValue<Video> mLatestVideo = new RemoteTimedValue<>(true, null);
    private RemoteValue<Status> mCurrentStatus = new RemoteValue<>(true, DEFAULT_STATUS);
    private RemoteValue<RequestStatus> mCurrentReqStatus = new RemoteValue<>(true, RequestStatus.REQ_UNKNOWN);
    private final ActionProviderVideo mAction = new ActionProviderVideo(this);
    /**
     * An adapter that lets the generic FileSyncManager read video items and removals from
     * peripheral messages and turn items into files table rows. It also attaches data-limited
     * queries for both kinds.
     */
    private final FileSyncManager.IFileSyncable<PbVideoData> mSyncInterface = new FileSyncManager.IFileSyncable<PbVideoData>() {
        @Override
        public Home getHome() {
            return getPeripheral().getHome();
        }

        @Override
        public IFeatureInternal getFeature() {
            return VideoFeature.this;
        }

        @Override
        public List<PbFileRemovalData> getRemovedList(PbPeripheral source) {
            return source.getDeleteVideo().getFileList();
        }

        @Override
        public List<PbVideoData> getItemList(PbPeripheral source) {
            return source.getVideo().getVideoDataList();
        }

        @Override
        public ContentValues convertItem(PbVideoData item) {
            // An item without a file name is converted to null rather than to a row.
            return item.hasFileName() ? FilesTable.build(VideoFeature.this, item, getHome().getAppContext()) : null;
        }

        @Override
        public long getItemDate(PbVideoData elm) {
            return elm.getTime();
        }

        @Override
        public void attachRemovedItemsQuery(PbPeripheral.Builder target, PbDataLimit dataLimit) {
            target.getDeleteVideoBuilder().setDataLimit(dataLimit);
        }

        @Override
        public void attachExistingItemsQuery(PbPeripheral.Builder target, PbDataLimit dataLimit) {
            target.getVideoBuilder().setDataLimit(dataLimit);
        }
    };
    private final FileSyncManager<PbVideoData> mFileSync = new FileSyncManager<PbVideoData>(mSyncInterface);
    /**
     * Non-null while a latest-video reload is pending; onPostExecute sets it back to null.
     */
    private AsyncTask<Void, Void, Video> mReloadTask;

    public VideoFeature(IPeripheralInternal peripheral) {
        super(peripheral, FeatureType.VIDEO);
        // Synchronisation runs here at construction and again on every connection to the home.
        mFileSync.synchronize();
    }

    @Override
    public void onConnectedToHome() {
        super.onConnectedToHome();
        mFileSync.synchronize();
    }

    @Override
    public void onConnectionOffline() {
        mLatestVideo.softReset();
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
    public IActionProviderVideo getActionProvider() {
        return mAction;
    }

    @Override
    public Loader<List<IVideo>> createVideoLoader() {
        Home home = getPeripheral().getHome();
        // Each call builds a new loader over the home's cache database.
        return new VideoLoader(home.getAppContext(), home.getCacheDb(), this);
    }

	@Override
	public boolean updateFrom(AbstractMessage feature) {
		// Any other message type is ignored and reports no change.
		if (feature instanceof PbVideo){
			return updateFrom((PbVideo)feature);
		} else if (feature instanceof PbFileRemoval) {
		    return updateFrom((PbFileRemoval) feature);
		} else {
			return false;
		}
	}

    private boolean updateFrom(PbVideo video) {
        boolean changeDetected = false;
        if (video.hasStatus()) {
            PbHardwareStatus hwStatus = video.getStatus();
            // Status.create returns the previous object when busy, error and progress all match,
            // and a new Status otherwise.
            changeDetected |= mCurrentStatus.update(Status.create(hwStatus, getStatus()));
        }
        if (video.hasReqStatus()) {
            RequestStatus reqStatus = RequestStatus.MAPPING.getByKey(video.getReqStatus());
            boolean update = mCurrentReqStatus.update(reqStatus);
            // The status is reset only when the request status actually changed to ongoing and
            // this message carried no hardware status of its own.
            if (update && reqStatus == RequestStatus.REQ_ONGOING && !video.hasStatus()) {
                // a video request is ongoing: invalidate the status,
                // otherwise it may show an "error" from a previous request
                mCurrentStatus.reset();
            }
            changeDetected |= update;
        }
        // Every item goes to the file sync. The latest-video check then runs only over the entries
        // that EndsOnlyIteration.ofList yields from the same list.
        if (video.getVideoDataCount() != 0) {
            mFileSync.addUnsynced(video.getVideoDataList());
            // Consumes and updates/deletes the current items
            for (PbVideoData pbVideoData : EndsOnlyIteration.ofList(video.getVideoDataList())) {
                if (pbVideoData.hasFileName()) {
                // Entries without a file name never replace the latest video.
                final boolean change = updateVideoIfNewer(pbVideoData);

                changeDetected |= change;
                }
            }
        }

        return changeDetected;
    }

    private boolean updateFrom(PbFileRemoval fileRemoval) {
        // update
        List<PbFileRemovalData> list = fileRemoval.getFileList();
        // An empty removal list changes nothing and starts no reload.
        if (list.isEmpty()) {
            return false;
        }
        mFileSync.removeUnsynced(list);

        // clean up
        // invalidate on removal, handle races by double refetching (it should be unlikely to have double removal)
        boolean removalDone = false;
        // If the removed names include the latest video's, the latest video is cleared and the
        // peripheral is notified. A database reload is then started to find the next newest video.
        Video latestVideo = mLatestVideo.getValue();
        if (latestVideo != null) {
            String latestName = latestVideo.getRemoteName();
            if (latestName != null) {
                for (PbFileRemoval.PbFileRemovalData data : list) {
                    // One match is enough, so the loop stops here.
                    if (data.hasFilename() && latestName.equals(data.getFilename())) {
                        mLatestVideo.update(null);
                        getPeripheral().notifyChange();
                        updateLatestFromDb();
                        removalDone = true;
                        break;
                    }
                }
            }
        }
        // When a reload is already pending and the latest video was not among those removed, the
        // reload is restarted. This way the newest row is read again after this removal instead of
        // one that may just have been removed.
        if (!removalDone && mReloadTask != null) {
            // re-find the latest
            updateLatestFromDb();
        }
        // Returns true only when the latest video was among the removed files; removing other
        // files reports no change.
        return removalDone;
    }

    private boolean updateVideoIfNewer(PbVideoData pbVideoData) {
        final long newTime = pbVideoData.getTime();
        // The entry replaces the latest video only when mLatestVideo.isOlderThan holds for the
        // entry's time. The result of update is returned as the change flag.
        if (mLatestVideo.isOlderThan(newTime)) {
            return mLatestVideo.update(new Video(this, pbVideoData));
        } else {
            return false;
        }
    }

    private void updateLatestFromDb() {
        // cancel(false) lets a running doInBackground finish, but AsyncTask then skips
        // onPostExecute. A stale result therefore never overwrites the latest video.
        if (mReloadTask != null) {
            mReloadTask.cancel(false);
        }

        final VideoFeature feature = this;
        final CacheDb cacheDb = getPeripheral().getHome().getCacheDb();
        mReloadTask = new AsyncTask<Void, Void, Video>() {
            @Override
            protected Video doInBackground(Void... voids) {
                // The query and the cursor reads run on the background thread of the cache
                // database executor.
                Cursor c = FilesTable.queryLatest(feature, COLUMNS_VIDEO);
                Video latestVideo = null;
                // An empty result yields null, and onPostExecute then leaves the latest video as
                // it is.
                if (c.moveToFirst()) {
                    latestVideo = new Video(feature,
                            c.getLong(0), // time
                            c.getString(1), // remote name
                            c.getBlob(2), // thumb
                            c.getString(3)); // filepath
                }
                c.close();
                return latestVideo;
            }

            @Override
            protected void onPostExecute(Video video) {
                // Clearing the field tells updateFrom(PbFileRemoval) that no reload is pending.
                mReloadTask = null;
                if (video != null) {
                    mLatestVideo.update(video);
                    getPeripheral().notifyChange();
                }
            }
        };
        // Runs on the cache database's executor rather than on AsyncTask's default executor.
        mReloadTask.executeOnExecutor(cacheDb.getExecutor());
    }

    @Override
    public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
        boolean needsSend = false;
        // At most one of the three prebuilt PbVideo requests is set on the query: the combined one
        // when both values need a request, otherwise the one for whichever value needs it. Returns
        // true only if a request was added.
        if (mLatestVideo.needsRequest() && mCurrentReqStatus.needsRequest()) {
            mLatestVideo.setRequested();
            mCurrentReqStatus.setRequested();
            peripheralQuery.setVideo(LATEST_VIDEO_WITH_STATUS);
            needsSend = true;
        } else if (mLatestVideo.needsRequest()) {
            mLatestVideo.setRequested();
            peripheralQuery.setVideo(LATEST_VIDEO);
            needsSend = true;
        } else if (mCurrentReqStatus.needsRequest()) {
            // we already have the latest video
            mCurrentReqStatus.setRequested();
            peripheralQuery.setVideo(LATEST_STATUS);
            needsSend = true;
        }
        return needsSend;
    }

	@Override
	public String toString(){
		return "Video:";
	}

    @Override
    public void takeVideo() {
        final IPeripheralInternal peripheral = getPeripheral();
        // The set query carries one empty video data entry inside the peripheral's own message.
        final PbPeripheral pb = peripheral.asPbPeripheral()
                .setVideo(PbVideo.newBuilder().addVideoData(PbVideo.PbVideoData.getDefaultInstance())).build();
        // Both statuses are reset first, so that nothing from a previous request remains before
        // the request is marked ongoing.
        mCurrentReqStatus.reset();
        mCurrentStatus.reset();

        if (mCurrentReqStatus.update(RequestStatus.REQ_ONGOING)) {
            peripheral.notifyChange();
        }
        // Only a non-success error code marks the request as failed. On success the status stays
        // ongoing until a later PbVideo reports a different request status.
        PeripheralManager.getInstance().sendTrackedQuery(Queries.newSetQuery(pb), new QueryCallback() {
            @Override
            public boolean onQueryResult(PbQuery request, PbQuery reply, PbMessage entireReply) {
                // an unsuccessful reply marks the video request as failed
                if (entireReply.getStatus().getErrorCode() != PbErrorCode.SUCCESS &&
                        mCurrentReqStatus.update(RequestStatus.REQ_FAILED)) {
                    peripheral.notifyChange();
                }
                return true;
            }
        });
    }

    @Override
    public IVideo getLatestVideo() {
        return mLatestVideo.getValue();
    }

    @Override
	public Status getStatus() {
        return mCurrentStatus.getValue();
    }

    @Override
    public void resetErrorStatus() {
        // Only an error status is replaced. Busy and progress are kept, the error type becomes
        // none, and the peripheral is notified.
        Status status = getStatus();
        if (status.isError()) {
            IPeripheralInternal peripheral = getPeripheral();
            mCurrentStatus.update(
                    new Status(status.mBusy, HwStatusErrorType.HW_STATUS_ERR_NONE, status.mProgress));
            peripheral.notifyChange();
        }
    }

    @Override
    public RequestStatus getReqStatus() {
        return mCurrentReqStatus.getValue();
    }

    private static class Status implements IVideoFeature.IVideoStatus {
        private final boolean mBusy;
        private final HwStatusErrorType mErrorType;
        private final int mProgress;

        /**
         * Fields missing from the message default to not busy, no error and 0; they are not taken
         * from previousStatus. Example: busy true with progress 100 gives busy false. An error
         * flag with no error type gives a recording error, busy false and progress 100.
         */
        public static Status create(PbHardwareStatus hwStatus, Status previousStatus) {
            boolean busy = false;
            HwStatusErrorType errorType = HwStatusErrorType.HW_STATUS_ERR_NONE;
            int progress = 0;

            if (hwStatus.hasBusy()) {
                busy = hwStatus.getBusy();
            }

            if (hwStatus.hasProgress()) {
                progress = hwStatus.getProgress();
                if (progress == 100) {
                    busy = false;
                }
            }

            if (hwStatus.hasError() && hwStatus.getError()) {
                if (hwStatus.hasErrorType()) {
                    errorType = HwStatusErrorType.MAPPING.getByKey(hwStatus.getErrorType());
                } else {
                    // no error type given: assume a recording error
                    errorType = HwStatusErrorType.HW_STATUS_ERR_CAM_RECORD;
                }
                busy = false;
                progress = 100;
            }

            // Returning the same previous object when every field matches lets callers tell that
            // nothing changed.
            if (previousStatus == null ||
                previousStatus.mBusy != busy ||
                previousStatus.mErrorType != errorType ||
                previousStatus.mProgress != progress) {
                return new Status(busy, errorType, progress);
            } else {
                return previousStatus;
            }
        }

        public Status(boolean busy, HwStatusErrorType type, int progress) {
            mBusy = busy;
            mErrorType = type;
            mProgress = progress;
        }

        @Override
        public boolean isBusy() {
            return mBusy;
        }

        @Override
        public boolean isError() {
            return mErrorType != HwStatusErrorType.HW_STATUS_ERR_NONE;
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
