/*
 * Tracks files requested from the home, keyed by request name. requestFile creates or reuses one
 * shared FileRequestContext per key. On the cache DB executor it checks whether the target file
 * already holds content: if so the request is marked done, otherwise a single PbFileQuery is sent
 * for that context. Contexts hold progress, done and error state and an opaque
 * transfer-continuation object. They post FileRequestEvent to the UI thread on completion and on
 * throttled progress. connectionReset forgets every context.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.os.SystemClock;

import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.event.Event;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the state of all pending file requests
 *
 */
public class FileRequestManager {


    private final ConcurrentHashMap<String, FileRequestContext> mRequests = new ConcurrentHashMap<>(8, 0.75f, 2);

    FileRequestManager() {}

    FileRequestContext getRequestContext( String requestKey) {
        return mRequests.get(requestKey);
    }

    /**
     * Cleanup all pending requests when home reconnection happens
     */
    void connectionReset() {
        mRequests.clear();
    }

    public FileRequestContext requestFile(final String requestKey, Context context, final ResultFileSupplier target) {

        FileRequestContext data = getRequestContext(requestKey);

        if (data == null) {

            FileRequestContext tmp = new FileRequestContext(requestKey, target.getHome(), target.getFileType());
            // putIfAbsent makes callers racing on the same key share one context; if another
            // thread inserted first, its context is used and tmp is dropped.
            data = mRequests.putIfAbsent(requestKey, tmp);

            if (data == null) {
                data = tmp;
            }
        }

        // A done context is returned as is; one not yet done reruns the file check on every call.
        if ( !data.isDone()) {

            // setup the jobs for checking the file existence and requesting it if needed
            final CacheDb cacheDb = CacheDb.instance(context.getApplicationContext());
            final FileRequestContext request = data;
            cacheDb.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    File targetFile = target.getResultingFile(cacheDb);
                    request.setResultFile(targetFile);

                    // An existing non-empty regular file counts as success; setDone(false) means
                    // no error.
                    if (targetFile.exists() && targetFile.isFile() && targetFile.length() > 0) {
                            request.setDone(false);
                    } else {
                        // check that the file has not been requested already
                        if (request.takeRequested()) {
                            AppProtocol.PbFileQuery fileQuery = AppProtocol.PbFileQuery.newBuilder()
                                    .setName(requestKey)
                                    .build();

                            PeripheralManager.getInstance().send(fileQuery);
                        }
                    }
                }
            });
        }
        // Returns at once; the outcome arrives later as FileRequestEvent.
        return data;
    }


    /**
     * takeAction returns true at most once per delay, on elapsedRealtime; with 500, calls at 0,
     * 300 and 600 give true, false and true, the last moving the next allowed time to 1100.
     */
    private static class Throttle {

        private final long mDelay;
        private long mNextAction;

        public Throttle( long debounce) {
            mDelay = debounce;
            mNextAction = now();
        }

        public synchronized boolean takeAction() {
            long currentTime = now();
            if (currentTime >= mNextAction) {
                mNextAction = currentTime + mDelay;
                return true;
            } else {
                return false;
            }
        }

        private static long now() {
            return SystemClock.elapsedRealtime();
        }
    }

    public static enum FileRequestFileType {
        VideoFile,
        PictureFile
    }

    public static class FileRequestContext {

        private final String mRemoteName;
        private final Home mHome;
        private final FileRequestFileType mFileType;
        private volatile boolean mDone;
        private volatile File mResultFile;
        private boolean mError;
        private final AtomicBoolean mRequested = new AtomicBoolean();
        private final Throttle mProgressThrottle = new Throttle(500);
        private volatile long mSizeTotal;
        private volatile long mSizeTransferred;
        private Object mTransferCache;

        FileRequestContext(String remoteName, Home home, FileRequestFileType fileType) {
            super();
            mRemoteName = remoteName;
            mHome = home;
            mFileType = fileType;
        }

        public String getRemoteName() {
            return mRemoteName;
        }
        /**
         * Something the file provider can use to save a transfer continuation point
         */
        protected void setTransferCacheObject( Object o) {
            mTransferCache = o;
        }

        protected Object getTransferCacheObject() {
            return mTransferCache;
        }

        protected void setResultFile( File file) {
            mResultFile = file;
        }
        public File getResultFile() {
            return mResultFile;
        }

        public boolean isError() {
            return mError;
        }

        public boolean isDone() {
            return mDone;
        }

        /**
         * mError is written before the volatile mDone, so a caller that sees isDone() true and
         * then calls isError() sees the error value.
         */
        protected void setDone( boolean error) {
            mError = error;
            mDone = true;

            GlobalEventBus.postToUiThread(new FileRequestEvent(this));
        }

        protected boolean takeRequested() {
            return mRequested.compareAndSet(false, true);
        }

        /**
         * Mark the file request progression
         */
        public void setProgress( long currentSize, long targetSize) {

            mSizeTotal = targetSize;
            mSizeTransferred = currentSize;

            // Progress events are posted only while incomplete and at most every 500 ms; the final
            // event comes from setDone.
            if (currentSize < targetSize && mProgressThrottle.takeAction()) {
                GlobalEventBus.postToUiThread(new FileRequestEvent(this));
            }
        }

        /**
         * Returns the download progress percentage
         * @return 0 if no information about progression, or 0-100 percentage of download
         */
        public int getProgressPercent() {
            // A done request reports 100 even if it ended in error or sizes were never set.
            if (mDone) {
                return 100;
            }

            long total = mSizeTotal;
            long current = mSizeTransferred;

            if (total > 0) {
                // Truncates; 250 of 1000 gives 25, 999 of 1000 gives 99, and an unknown total of 0
                // gives 0.
                double percent = (100.0 * current) / total;
                return (int) percent;
            } else {
                return 0;
            }
        }

        /**
         * Returns the total size to be downloaded
         */
        public long getTotalSize() {
            return mSizeTotal;
        }

        /**
         * Returns the current amount of bytes transferred
         */
        public long getTransferredSize() {
            return mSizeTransferred;
        }

        public Home getHome() {
            return mHome;
        }

        public FileRequestFileType getFileType() {
            return mFileType;
        }


    }

    public static class FileRequestEvent implements Event {

        private FileRequestContext mRequestContext;

        public FileRequestEvent(FileRequestContext requestContext) {
            mRequestContext = requestContext;
        }

        public FileRequestContext getRequestContext() {
            return mRequestContext;
        }
    }

    /**
     * Supplies the local file a request should end up in, plus the home and file type used to
     * create its context.
     */
    public interface ResultFileSupplier {

        File getResultingFile( CacheDb cacheDb);

        Home getHome();

        FileRequestFileType getFileType();
    }
}
