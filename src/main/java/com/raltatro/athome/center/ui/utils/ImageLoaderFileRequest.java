package com.raltatro.athome.center.ui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.impl.FileRequestManager;
import com.raltatro.athome.center.model.impl.FileRequestManager.FileRequestContext;
import com.raltatro.athome.center.model.impl.FileRequestManager.FileRequestEvent;
import com.raltatro.athome.center.model.impl.FileRequestManager.FileRequestFileType;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.lib.utils.MathUtils;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.Set;

/**
 * Image loader based on ImageLoaderBase, loads files from peripherals with the file request
 * model and caches them per home.
 */
public class ImageLoaderFileRequest<T> extends ImageLoaderBase<T, FileRequestManager.FileRequestContext, Integer> {
    /**
     * The number of bitmaps that can be parallely generated with a proper balance between speed and memory consumption.
     */
    private static final int CONCURRENCY = MathUtils.clamp(1, Runtime.getRuntime().availableProcessors() - 1, 3);

    /** The progress value to indicate that it's done. */
    static final Integer DONE = 100;

    /**
     * Used only when the requested size is 0 or negative; the no-argument constructor sets 0,
     * which is passed on unchanged.
     */
    private final int mDefaultWidth;
    private final int mDefaultHeight;

    /** All load requests waiting for their file request to finish before they can be decoded. */
    private final SetMultimap<FileRequestContext, ImageLoaderBase.LoadReference<FileRequestContext>> mStagedForDecode = MultimapBuilder.hashKeys().hashSetValues().build();

    /** Event bus listener, updates the display if image loading is progressing/stopped. */
    private final Object mEventListener = new Object() {
        @Subscribe
        public void onTransferEvent(FileRequestEvent event) {
            FileRequestContext request = event.getRequestContext();
            if (request.isDone()) {
                // removeAll returns the removed refs, so each staged request is signalled at most
                // once.
                Set<ImageLoaderBase.LoadReference<FileRequestContext>> stagedRequests = mStagedForDecode.removeAll(request);
                if (!stagedRequests.isEmpty()) {
                    // The bus listener is kept only while something is staged.
                    if (mStagedForDecode.isEmpty())
                        unregister();
                    for (ImageLoaderBase.LoadReference<FileRequestContext> loadref : stagedRequests) {
                        // A ref whose view has moved on returns false and starts no decode.
                        signalPreloadingDone(loadref, DONE);
                    }
                }
            } else {
                // A live view of the staged set; an empty set means the event belongs to another
                // request.
                Set<ImageLoaderBase.LoadReference<FileRequestContext>> stagedRequests = mStagedForDecode.get(request);
                if (!stagedRequests.isEmpty()) {
                    for (ImageLoaderBase.LoadReference<FileRequestContext> loadref : stagedRequests) {
                        signalProgress(loadref, request.getProgressPercent());
                    }
                }
            }
        }
    };

    /** true if subscribed to event bus, false otherwise. */
    private boolean mRegistered;

    /**
     * @param defaultWidth The width an image is decoded at if the requested width is 0.
     * @param defaultHeight The height an image is decoded at if the requested height is 0.
     */
    public ImageLoaderFileRequest(int defaultWidth, int defaultHeight) {
        // One more permit than decode threads, so one finished bitmap can wait for the main thread
        // while every thread keeps decoding.
        super(CONCURRENCY, CONCURRENCY + 1);
        mDefaultWidth = defaultWidth;
        mDefaultHeight = defaultHeight;
    }

    /**
     * Initializes an image loader without default decode size, i.e. a requested size of 0 is passed on as 0.
     */
    public ImageLoaderFileRequest() {
        this(0, 0);
    }

    @Override
    protected ImageLoaderBase.MemCache<FileRequestContext> getMemoryCache(FileRequestContext image) {
        return BitmapCaches.getMemCacheForHome(image.getHome());
    }

    @Override
    protected ImageLoaderBase.DiskCache<FileRequestContext> getDiskCache(FileRequestContext image) {
        return BitmapCaches.getDiskCacheForHome(image.getHome());
    }

    @Override
    protected BitmapDrawable convertBitmap(Resources res, Bitmap bmp) {
        return new RecyclingBitmapDrawable(res, bmp);
    }

    @Override
    protected boolean needsPreloading(ImageView target, FileRequestManager.FileRequestContext image, int width, int height, T tag) {
        // A file request that is still running is preloaded, which stages the state until the
        // transfer completes.
        return !image.isDone();
    }

    @Override
    protected Integer getProgressFor(ImageView target, FileRequestContext image, int width, int height, T tag) {
        return image.getProgressPercent();
    }

    @Override
    protected void startPreloading(LoadReference<FileRequestContext> state, ImageView target, FileRequestContext image, int requestedWidth, int requestedHeight, T tag) {
        // put returns false for a pair that is already staged; registering is idempotent anyway.
        if (mStagedForDecode.put(image, state)) {
            ensureRegistered();
        }
    }

    @Override
    protected void abortPreloading(LoadReference<FileRequestContext> state, ImageView target, FileRequestContext image, int requestedWidth, int requestedHeight, T tag) {
        // Removing the last staged request also stops listening to the bus.
        if (mStagedForDecode.remove(image, state) && mStagedForDecode.isEmpty()) {
            unregister();
        }
    }

    @Override
    protected void onShutdown() {
        // Runs before the base class aborts its states, so the abortPreloading calls that follow
        // find nothing to remove.
        mStagedForDecode.clear();
        unregister();
    }

    @Override
    protected void handleBitmapRecycle(Bitmap bm) {
        BitmapRecycler.recycleBitmap(bm);
    }

    @Override
    protected Bitmap decodeImage(FileRequestContext image, int requestedWidth, int requestedHeight) {
        Bitmap rval = null;
        File resultFile = image.getResultFile();
        if (resultFile != null && resultFile.exists()) {
            // For example, a request of 0x0 with defaults of 200x150 decodes at 200x150.
            int targetWidth = requestedWidth <= 0 ? mDefaultWidth : requestedWidth;
            int targetHeight = requestedHeight <= 0 ? mDefaultHeight : requestedHeight;
            /*
             * Discriminate for videos and prefer the stored thumbnail in case of video.
             */
            if (image.getFileType() == FileRequestFileType.VideoFile) {
                rval = FilesTable.getThumbForFile(image.getHome(), resultFile);
                if (rval == null) {
                    /* No stored thumbnail, extract one from the video file. */
                    rval = BitmapUtils.getThumbnailFromVideoFile(resultFile.getPath());
                } else {
                    // Only a stored thumbnail is scaled; a thumbnail extracted from the video file
                    // is returned as extracted.
                    rval = BitmapUtils.scaleBitmapToSize(rval, targetWidth, targetHeight, BitmapUtils.ScaleType.OUTSIDE);
                }
            } else {
                rval = BitmapUtils.decodeScaledBitmapFromFile(resultFile, targetWidth, targetHeight, BitmapUtils.ScaleType.OUTSIDE);
            }
        }
        // Null when the result file is missing, which the base class shows as a failure image.
        return rval;
    }

    /**
     * Ensures that we are hooked to the global event bus to get the latest notifications.
     */
    private void ensureRegistered() {
        if (!mRegistered) {
            // The flag keeps register and unregister paired, so repeated calls do not register the
            // listener twice.
            mRegistered = true;
            GlobalEventBus.register(mEventListener);
        }
    }

    /**
     * Unregisters from the event bus.
     */
    private void unregister() {
        if (mRegistered) {
            mRegistered = false;
            GlobalEventBus.unregister(mEventListener);
        }
    }
}
