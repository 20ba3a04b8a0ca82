/*
 * A single video of a video feature, built from a protocol message, from explicit values, or from
 * a cached database row that also names a local file path. It can send a delete request for its
 * remote file through the peripheral's home. It can decode its embedded thumbnail into a Bitmap
 * for a callback, and it starts at most one full-size file request per instance through the file
 * request manager. It passes itself to that request as the ResultFileSupplier, supplying its
 * remote name, thumbnail bytes, home and file type. It resolves its local full file from a cached
 * path, from the request's result file, or from the files table.
 */
package com.raltatro.athome.center.model.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IMediaFile;
import com.raltatro.athome.center.model.IVideo;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.io.File;
import java.util.Date;

class Video implements IVideo, FileRequestManager.ResultFileSupplier {
    private final VideoFeature mFeature;
    private final long mTime;
    private final String mRemoteName;
    private final byte[] mThumbnail;

    /**
     * Kept so that repeated requestFullsizedIfMissing calls reuse one request instead of starting
     * new ones.
     */
    private FileRequestManager.FileRequestContext mRequestContext;
    private Date mDate;
    /**
     * Set up front only by the cached-file constructor; otherwise filled in lazily by getFullFile
     * or getResultingFile.
     */
    private File mFullFile;

    /**
     * The thumbnail bytes are taken only when the message has a thumbnail. Otherwise null is
     * stored, which loadThumbnail and toString treat as no thumbnail.
     */
    public Video(VideoFeature feature, AppProtocol.PbVideo.PbVideoData pbVideoData) {
        this(feature,
             pbVideoData.getTime(),
             pbVideoData.getFileName(),
             pbVideoData.hasThumbnail() ? pbVideoData.getThumbnail().toByteArray() : null);
    }

    public Video(VideoFeature feature, long time, String remoteName, byte[] thumbnail) {
        mFeature = feature;
        mTime = time;
        mRemoteName = remoteName;
        mThumbnail = thumbnail;
    }

    public Video(VideoFeature feature, long time, String remoteName, byte[] thumbnail, String cachedFile) {
        this(feature, time, remoteName, thumbnail);
        // The path is passed straight to File, and File's constructor throws NullPointerException
        // for a null path.
        mFullFile = new File(cachedFile);
    }

    @Override
    public IMediaFile.MediaType getMediaType() {
        return IMediaFile.MediaType.VIDEO;
    }

    @Override
    public void requestDelete() {
        requestDelete(mFeature, getRemoteName());
    }

    /**
     * Static, so a file can be deleted by its remote name without a Video object. It sends a set
     * query whose peripheral message holds one file-removal entry. It changes no local state;
     * VideoFeature clears its latest video only when a PbFileRemoval naming the file reaches
     * updateFrom.
     */
    static void requestDelete(VideoFeature feature, String remoteName) {
        IPeripheralInternal peripheral = feature.getPeripheral();
        AppProtocol.PbPeripheral.Builder pb = peripheral.asPbPeripheral();
        pb.getDeleteVideoBuilder().addFile(
                AppProtocol.PbFileRemoval.PbFileRemovalData.newBuilder().setFilename(remoteName));
        peripheral.getHome().send(Queries.newSetQuery(pb.build()));
    }


    @Override
	public long getTimeInMs() {
        return mTime;
    }

    @Override
    public Date getTime() {
        // The Date is built once from mTime, read as milliseconds since the epoch, and then
        // reused.
        if (mDate != null) {
            return mDate;
        } else {
            mDate = new Date(mTime);
            return mDate;
        }
    }

    @Override
    public void loadThumbnail(IVideo.IVideoCallback callback) {
        Bitmap bitmap = null;
        // With no thumbnail the callback is never called. If the bytes cannot be decoded,
        // BitmapFactory returns null and the callback receives a null bitmap.
        if (mThumbnail != null) {
            bitmap = BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length);
            callback.onVideoLoaded(this, bitmap, true);
        }
    }

    @Override
    public FileRequestManager.FileRequestContext requestFullsizedIfMissing() {
        FileRequestManager.FileRequestContext ctx = mRequestContext;
        // Only the first call creates a request; later calls return the same context whatever its
        // state.
        if (ctx == null) {
            FileRequestManager mgr = PeripheralManager.getInstance().getFileRequestManager();
            // The app context is reached through the feature's peripheral and its home.
            ctx = mgr.requestFile(mRemoteName, getFeature().getPeripheral().getHome().getAppContext(), this);
            mRequestContext = ctx;
        }

        return ctx;
    }

    @Override
    public VideoFeature getFeature() {
        return mFeature;
    }

	public String getRemoteName() {
		return mRemoteName;
	}

	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, a time of 1500 with a 2048-byte thumbnail gives "VID:1500 thumb:2048".
        sb.append("VID:").append(mTime).append(" thumb:");
        sb.append(mThumbnail != null ? String.valueOf(mThumbnail.length) : "null");
        return sb.toString();
    }


    // FileRequestManager.ResultFileSupplier implementation //

    @Override
    public File getFullFile() {
        File full = mFullFile;
        // Falls back to the request's result file only if a request was started, and returns null
        // when there is neither a file nor a request. A non-null result is kept for later calls.
        if (full == null) {
            FileRequestManager.FileRequestContext ctx = mRequestContext;
            if (ctx != null) {
                full = ctx.getResultFile();
                mFullFile = full;
            }
        }
        return full;
    }

    @Override
    public byte[] getThumbData() {
        return mThumbnail;
    }

    @Override
    public File getResultingFile(CacheDb dbHelper) {
        // Looks up the full file in the files table by feature and remote name. It uses the
        // blocking database getter, so the call waits on the database.
        File full = mFullFile;
        if (full == null) {
            full = FilesTable.getFullFile(dbHelper.getDbBlocking(), mFeature, mRemoteName);
            mFullFile = full;
        }
        return full;
    }

    @Override
    public Home getHome() {
        return getFeature().getPeripheral().getHome();
    }

    @Override
    public FileRequestManager.FileRequestFileType getFileType() {
        return FileRequestManager.FileRequestFileType.VideoFile;
    }
}
