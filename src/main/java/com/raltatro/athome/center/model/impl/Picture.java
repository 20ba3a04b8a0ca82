/*
 * A picture taken by a picture feature, identified by its capture time and remote file name, with
 * optional thumbnail bytes. The full-size file is fetched on demand through the shared
 * FileRequestManager, and this object also acts as the supplier that resolves the local file for
 * that request. Local file, request context and Date are each computed once and cached in fields.
 */
package com.raltatro.athome.center.model.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IMediaFile;
import com.raltatro.athome.center.model.IPicture;
import com.raltatro.athome.center.model.IPictureFeature;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.io.File;
import java.util.Date;

class Picture implements IPicture, FileRequestManager.ResultFileSupplier {
    private final PictureFeature mFeature;
    private final long mTime;
    private final String mRemoteName;
    private final byte[] mThumbnail;
    private File mFullFile;
    private Date mDate;
    private FileRequestManager.FileRequestContext mRequestContext;

    public Picture(PictureFeature feature, AppProtocol.PbPicture.PbPictureData pictureData) {
        // The thumbnail bytes are copied out of the protobuf only when the message has one;
        // otherwise the field stays null.
        this(feature, pictureData.getTime(), pictureData.getFileName(), pictureData.hasThumbnail()?pictureData.getThumbnail().toByteArray():null);
    }
    
    public Picture(PictureFeature feature, long time, String remoteName, byte[] thumbnail) {
        mFeature = feature;
        mTime = time;
        mRemoteName = remoteName;
        mThumbnail = thumbnail;
    }
    
    /**
     * Used when the full-size file's local path is already known, so no later lookup or request is
     * needed to resolve it.
     */
    public Picture(PictureFeature feature, long time, String remoteName, byte[] thumbnail, String fullFile) {
        mFeature = feature;
        mTime = time;
        mRemoteName = remoteName;
        mThumbnail = thumbnail;
        mFullFile = new File(fullFile);
    }
    
    @Override
    public IMediaFile.MediaType getMediaType() {
        return IMediaFile.MediaType.PICTURE;
    }

    /**
     * Static so a deletion can be sent by remote name without a Picture instance. It adds a
     * removal entry to the peripheral's message and sends it to the home as a set query.
     */
    static void requestDelete(PictureFeature feature, String remoteName) {
        IPeripheralInternal peripheral = feature.getPeripheral();
        AppProtocol.PbPeripheral.Builder pbPeripheral = peripheral.asPbPeripheral();
        AppProtocol.PbFileRemoval.Builder deletePictureBuilder = pbPeripheral.getDeletePictureBuilder();
        deletePictureBuilder.addFile(AppProtocol.PbFileRemoval.PbFileRemovalData.newBuilder().setFilename(remoteName));
        peripheral.getHome().send(Queries.newSetQuery(pbPeripheral.build()));
    }
    
    @Override
    public void requestDelete() {
        requestDelete(mFeature, getRemoteName());
    }
    
    @Override
    public long getTimeInMs() {
        return mTime;
    }

    @Override
    public Date getTime() {
        // The Date is created on first use and reused afterwards.
        if(mDate != null) {
            return mDate;
        } else {
            mDate = new Date(mTime);
            return mDate;
        }
    }

    @Override
    public void loadThumbnail(IPicture.IPictureCallback callback) {
        // Without a thumbnail the callback is never invoked, so callers must not wait on it in
        // that case.
        if(mThumbnail != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length);
            callback.onPictureLoaded(this, bitmap, true);
        }
    }

    @Override
    public FileRequestManager.FileRequestContext requestFullsizedIfMissing() {
        // The request is started at most once per picture; later calls return the same context.
        FileRequestManager.FileRequestContext requestContext = mRequestContext;
        if(requestContext == null) {
            FileRequestManager fileRequestManager = PeripheralManager.getInstance().getFileRequestManager();
            requestContext = fileRequestManager.requestFile(mRemoteName, getFeature().getPeripheral().getHome().getAppContext(), this);
            mRequestContext = requestContext;
        }
        return requestContext;
    }

    @Override
    public IPictureFeature getFeature() {
        return mFeature;
    }

    public String getRemoteName() {
        return mRemoteName;
    }

    @Override
    public String toString() {
        return "PIC:" + mTime + " thumb:" + (mThumbnail != null?String.valueOf(mThumbnail.length):"null");
    }

    @Override
    public File getResultingFile(CacheDb cacheDb) {
        File fullFile = mFullFile;
        // Resolves the local path from the files table with a blocking database read, then caches
        // it for getFullFile.
        if(fullFile == null) {
            fullFile = FilesTable.getFullFile(cacheDb.getDbBlocking(), mFeature, mRemoteName);
            mFullFile = fullFile;
        }
        return fullFile;
    }
    
    @Override
    public Home getHome() {
        return getFeature().getPeripheral().getHome();
    }

    @Override
    public FileRequestManager.FileRequestFileType getFileType() {
        return FileRequestManager.FileRequestFileType.PictureFile;
    }

    @Override
    public File getFullFile() {
        // Never starts a download: it returns null until a file is known from construction or from
        // the context of a request made through requestFullsizedIfMissing.
        File fullFile = mFullFile;
        if(fullFile == null) {
            FileRequestManager.FileRequestContext requestContext = mRequestContext;
            if(requestContext != null) {
                fullFile = requestContext.getResultFile();
                mFullFile = fullFile;
            }
        }
        return fullFile;
    }

    @Override
    public byte[] getThumbData() {
        return mThumbnail;
    }

}
