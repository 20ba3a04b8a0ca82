package com.raltatro.athome.center.ui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.raltatro.athome.lib.utils.NamedThreadFactory;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for various image loaders which handle the case where we might not yet have all data available
 * needed for decoding, for example because the data is still being transferred and the loading progress
 * should be shown meanwhile.
 *
 * <p>In this case this base class can be used to maintain a state which is given to the user to allow them to do
 * their flow and start decoding once the initial preloading actions are done.</p>
 *
 * <p>The simplest usage of this class is this:</p>
 * <code>
 * public class MyImageLoader extends ImageLoaderBase<Object, MyImageType, Void> {
 *   public MyImageLoader() {
 *     super(10, 10); // Up to 10 tasks max, up to 10 bitmaps in flight
 *   }
 *
 *   protected Bitmap decodeImage(MyImageType image, int width, int height) {
 *     // This gets called in background thread.
 *     // The bitmaps produced by this are recycled through handleBitmapRecycle() once they are no longer needed.
 *     // Requested width and height are passed for convenience, they might be 0 meaning "as-is".
 *     return null;
 *   }
 *
 *   // Override other interface methods as necessary to fit your usage.
 * }
 * </code>
 *
 * <p>This loader implements the following strategy with respect to its dependencies:</p>
 *
 * <ul>
 * <li>When the same image is requested again for the same target with the same size, or while it is still preloading,
 * the pending request is kept. Identity can be overridden with <code>isSameImage</code> and <code>isSameSize</code>.</li>
 * <li>There's no rate limiting for image requests as such. This means it is up to the caller to throttle requests.</li>
 * <li>When multiple requests for different images are made to the same target, the last wins, the old requests are aborted.</li>
 * <li>Concurrency is throttled based on the settings to the super constructor.</li>
 * </ul>
 *
 * @param <TagT> The type of the user data object passed along with each load request.
 * @param <ImageT> Specifies the type to use for a single image. This needs to be passed through from the caller to allow for identifying the opaque
 *                 dataset to read the image from.
 * @param <ProgressT> The type used to report the loading progress.
 */
public abstract class ImageLoaderBase<TagT, ImageT, ProgressT> {
    /** Enables general debugging logging if manual work in this class is needed. */
    private static final boolean DBG = false;

    /** The log tag if debugging output is enabled. */
    private static final String TAG = "ImageLoaderBase";

    /** For each requesting widget we keep a widget handle. */
    private class LoadState implements LoadReference<ImageT> {
        /** The requesting image widget. This is weak in order to not leak widgets. */
        public final WeakReference<ImageView> imageView;
        /** The image requested, used to know when someone requested the same thing again. */
        public final ImageT requestedImage;
        /** The width as requested when the loading kicked off. Used to determine identity through lengthy loading processes. */
        public int requestedWidth;
        /** The height as requested when the loading kicked off. Used to determine identity through lengthy loading processes. */
        public int requestedHeight;
        /** The user-data tag from the requesting call. */
        public TagT tag;

        /** True if we are still preloading. */
        public boolean isPreloading;
        /** If running, the decode task. */
        public AsyncDecodeTask decodeTask;
        /** The bitmap as retrieved during decoding. It's atomic because its accessed concurrently by the decoding thread and the main thread when cancelling it. */
        private final AtomicReference<Bitmap> resultingImage = new AtomicReference<>();

        /** The progress associated with the loading of the image. */
        public ProgressT progress;

        /**
         * Captures every request parameter; width and height stay mutable because loadImage
         * updates them while the state is still preloading.
         */
        public LoadState(ImageView imageView, ImageT requestedImage, int requestedWidth, int requestedHeight,
                         TagT tag, ProgressT progress, boolean isPreLoading) {
            // Held weakly, so a pending load never keeps a discarded view alive; every use must
            // cope with get() returning null.
            this.imageView = new WeakReference<>(imageView);
            this.requestedImage = requestedImage;
            this.requestedWidth = requestedWidth;
            this.requestedHeight = requestedHeight;
            this.tag = tag;
            this.progress = progress;
            this.isPreloading = isPreLoading;
        }

        /**
         * Sets the given bitmap as resulting image, only if no bitmap is currently set.
         * @param bm The bitmap to set.
         * @return true if succeeded, false if bitmap stays untouched.
         */
        public boolean setBitmap(Bitmap bm) {
            // Only the first bitmap is kept; a second call returns false and leaves the caller
            // owning its bitmap.
            return resultingImage.compareAndSet(null, bm);
        }

        /**
         * Takes the resulting bitmap if present. This gives over ownership to the caller, who is responsible for cleaning them up.
         * @return The bitmap if one was set, null otherwise.
         */
        public Bitmap takeBitmap() {
            // The atomic swap gives the bitmap to exactly one caller, so the worker thread and the
            // main thread can both try to release it without recycling it or returning its permit
            // twice.
            Bitmap bm = resultingImage.getAndSet(null);
            return bm;
        }

        /**
         * Release the resulting bitmap hold by this instance.
         * @return true if there was a bitmap, false otherwise.
         */
        public boolean release() {
            // Goes through releaseBitmap, so an in-flight permit is returned only when a bitmap
            // was actually held.
            return releaseBitmap(takeBitmap());
        }

        /**
         * Aborts loading this, cancels the tasks and releases the bitmaps.
         */
        public void abort() {
            // cancel(true) may interrupt the worker; the decode task checks isCancelled() and
            // releases whatever it produced.
            if (decodeTask != null)
                decodeTask.cancel(true);
            // The subclass hook runs only while preloading, so subclasses can drop their own
            // staging bookkeeping; after signalPreloadingDone it is never called.
            if (isPreloading) {
                abortPreloading(this, imageView.get(), requestedImage, requestedWidth, requestedHeight, tag);
            }
            // Releasing last catches a bitmap that decoding has already stored in this state.
            release();
        }

        @Override
        public ImageT getRequestedImage() {
            return requestedImage;
        }
    }

    /**
     * Keyed weakly by ImageView, so views that are garbage-collected drop their entry. It is not
     * synchronized; onPostExecute and onCancelled touch it on the main thread, so loadImage and
     * the signal methods belong on that thread too.
     */
    private final WeakHashMap mLoadState = new WeakHashMap();

    /**
     * One permit per bitmap that is decoded but not yet handed to the main thread. It is taken in
     * doInBackground and returned by signalDecodingDone, releaseBitmap or an early return.
     */
    private final Semaphore mInFlightBitmaps;

    /**
     * The default memory cache, which stores nothing.
     */
    private final MemCache<ImageT> mDefaultMemCache = new MemCache<ImageT>() {
        @Override
        public void putDrawable(BitmapDrawable ds, ImageT image, int width, int height) {}

        @Override
        public BitmapDrawable getDrawable(ImageT image, int width, int height) {
            return null;
        }
    };

    /**
     * The default disk cache, which stores nothing.
     */
    private final DiskCache<ImageT> mDefaultDiskCache = new DiskCache<ImageT>() {
        @Override
        public void putBitmap(Bitmap bitmap, ImageT image, int width, int height) {}

        @Override
        public Bitmap getBitmap(ImageT image, int width, int height) {
            return null;
        }
    };

    /**
     * Our thread pool based executor for loading, it's limited so the loading tasks don't consume all resources and stall
     * the rest of the system.
     */
    private final ExecutorService mBitmapDecodeThreadPool;

    /**
     * Creates a new image loader. The given parameters are used as follows:
     *
     * <p>Concurrent load tasks defines how many tasks will decode at the same time when loading, it should typically be
     * less then the maximum number of available cores and always at least 1.</p>
     *
     * <p>The allowed in-flight bitmaps refers to the maximum number of decoded bitmaps which are not yet handed over to
     * their views.</p>
     *
     * <p>It is entirely plausible, and in fact not unlikely, for a lot of widgets to try to load an image in parallel.
     * If <code>N</code> threads try to upload the resulting bitmap, <code>N</code> bitmaps will be present in memory in parallel.</p>
     *
     * <p>In order to prevent massive allocations here, a semaphore limits how many bitmaps can be present in parallel.</p>
     *
     * @param concurrentLoadTasks Maximum number of load tasks which can be active in parallel, tune it so that it doesn't make
     *                            all the cores spike at once but still takes proper advantage of available resources.
     * @param allowedInflightBitmaps Numbers of pending bitmaps. This should be at least the number of concurrent load tasks.
     */
    protected ImageLoaderBase(int concurrentLoadTasks, int allowedInflightBitmaps) {
        Preconditions.checkArgument(concurrentLoadTasks > 0, "concurrentLoadTasks must be at least 1");
        Preconditions.checkArgument(allowedInflightBitmaps > 0, "allowedInflightBitmaps must be >= concurrentLoadTasks");

        // Bitmaps held past this count block further decode threads in acquire() until the main
        // thread takes one.
        mInFlightBitmaps = new Semaphore(allowedInflightBitmaps);

        // A fixed pool: requests beyond concurrentLoadTasks wait in the executor queue instead of
        // running at once.
        mBitmapDecodeThreadPool = Executors.newFixedThreadPool(concurrentLoadTasks,
                new NamedThreadFactory("ImageLoader:Decode", NamedThreadFactory.Priority.LOWEST));
    }

    /**
     * Starts loading image into the given target view. The view can be the same as before, the loading will automatically be handled
     * in different ways:
     *
     * <ul>
     * <li>When the previous request is for a different image, it is aborted and the new request is started.</li>
     * <li>When the previous request is still preloading, the new size is stored and the pending request is kept.</li>
     * <li>When the previous request is decoding with the same size, the pending request is kept.</li>
     * <li>Otherwise the previous request is aborted and the new request is started.</li>
     * </ul>
     *
     *
     * @param target The target view to load the image in. If already set up, the previous request is replaced.
     * @param image Image to load.
     * @param width The width of the view in pixels, can be 0 if not yet known or not required.
     * @param height The height of the view in pixels, can be 0 if not yet known or not required.
     * @param tag A user data object which will be associated with this load request and available in the display methods.
     */
    public final void loadImage(ImageView target, ImageT image, int width, int height, TagT tag) {
        // At most one state per view; a view with no entry has nothing pending.
        LoadState state = (LoadState) mLoadState.get(target);
        if (state == null) {
            /*
             * No pending state for this view
             */
            startFreshLoading(target, image, width, height, tag);
        } else {
            /*
             * Okay, either still preloading or already decoding
             */
            if (!isSameImage(state.requestedImage, image)) {
                /*
                 * All loading will be aborted without displaying anything, the new state will start fresh
                 */
                abortLoading(target, image, width, height, tag, state);
                // The abort must come first, because it removes the map entry for this view;
                // starting first would let abortLoading remove the new state instead.
                startFreshLoading(target, image, width, height, tag);
            } else {
                if (state.isPreloading) {
                    /*
                     * Still preloading, just remember the new size which is used once decoding starts
                     */
                    state.requestedWidth = width;
                    // The size is read only when decoding starts, so updating it here means the
                    // decode uses the most recent request.
                    state.requestedHeight = height;
                    // The view may have been redrawn meanwhile, so the loading image is drawn
                    // again with the stored progress.
                    continueLoading(target, image, width, height, tag, state);
                } else if (!isSameSize(width, height, state.requestedWidth, state.requestedHeight)) {
                    /*
                     * All loading will be aborted without displaying anything, the new state will start fresh
                     */
                    abortLoading(target, image, width, height, tag, state);
                    // A decode already running at another size cannot be reused, because its
                    // result is cached under the old size.
                    startFreshLoading(target, image, width, height, tag);
                } else {
                    /*
                     * Additional display info, just pass through so subclass can migrate things.
                     */
                    continueLoading(target, image, width, height, tag, state);
                }
            }
        }
    }

    /**
     * Closes this, aborts all pending requests so loading is properly terminated.
     */
    public final void shutdown() {
        // The subclass hook runs before the states are aborted, so any abortPreloading calls from
        // the loop see subclass state that is already cleared.
        onShutdown();
        // abort() does not modify mLoadState, so iterating the live values view is allowed here.
        for (LoadState state : (Collection<LoadState>) mLoadState.values()) {
            state.abort();
        }
        // With no entry left, onCancelled callbacks that arrive later find their state not current
        // and draw nothing.
        mLoadState.clear();
        mBitmapDecodeThreadPool.shutdown();
    }

    /**
     * Implementation of the actual image decoding, runs in thread pool and can be executed in parallel with other
     * decoding operations.
     *
     * @param image The image to decode, any unique representation is supported.
     * @param requestedWidth The width the image as requested, can be 0 if not specified.
     * @param requestedHeight The height of the image as requested, can be 0 if not specified.
     * @return The resulting decoded image. If null, decoding is considered broken and the target view will be marked as failed.
     */
    protected abstract Bitmap decodeImage(ImageT image, int requestedWidth, int requestedHeight);

    /**
     * Called when loading of an image started, either for preloading or for background decoding, and when the same
     * image is requested again while loading.
     *
     * @param target The image view to draw to.
     * @param image The image which is currently being loaded.
     * @param progress The progress you have delivered with the preloading, or the initial one from <code>getProgressFor</code> in case
     *                 of an actual loading operation. Use it to update your UI beyond the image bitmap loading.
     * @param tag The user-data for the load request.
     */
    protected void drawLoadingImage(ImageView target, ImageT image, ProgressT progress, TagT tag) {
        // By default the view is cleared, so a recycled view never shows the previous image while
        // loading.
        target.setImageDrawable(null);
    }

    /**
     * Called when the image has successfully loaded, either from the memory cache or after decoding. This is <strong>NOT</strong> called
     * with failed loading jobs, they're handled separately.
     *
     * @param target The image view to draw to.
     * @param image The loaded image.
     * @param requestedImage The image as passed to <code>loadImage</code>.
     * @param progress The progress you have delivered with the preloading, if any, or the initial one from <code>getProgressFor</code> in case
     *                 of an actual loading operation.
     * @param tag The user-data object given with the load request.
     */
    protected void drawImage(ImageView target, Drawable image, ImageT requestedImage, ProgressT progress, TagT tag) {
        target.setImageDrawable(image);
    }

    /**
     * Gets called when the image loading failed, be it because the preloading failed or when the actual decoding failed.
     *
     * @param target The image view which the image was to be loaded into.
     * @param image The image which couldn't be loaded.
     * @param progress The progress you have delivered with the preloading, if any, or the initial one from <code>getProgressFor</code> in case
     *                 of an actual loading operation.
     * @param tag The user-data object given with the load request.
     */
    protected void drawFailureImage(ImageView target, ImageT image, ProgressT progress, TagT tag) {
        // By default a failure only clears the view.
        target.setImageDrawable(null);
    }

    /**
     * Gets called when a new progress is signalled with <code>signalProgress</code>, to update your progress UI.
     *
     * @param target The image view to draw to.
     * @param image The image which is being loaded.
     * @param progress The most recent progress indicator.
     * @param tag The user-data object given with the load request.
     */
    protected void drawProgress(ImageView target, ImageT image, ProgressT progress, TagT tag) {}

    /**
     * Converts a given bitmap to a drawable. Can be overridden, must not return null.
     * @param res The resources of the target view.
     * @param bmp The bitmap to convert.
     * @return The drawable wrapping the bitmap.
     */
    protected BitmapDrawable convertBitmap(Resources res, Bitmap bmp) {
        // The result must not be null; signalDecodingDone checks this with Preconditions.
        return new BitmapDrawable(res, bmp);
    }

    /**
     * Provides the memory cache associated to the passed image for storing final rendered images.
     *
     * @param image The image which is currently deemed loadable.
     * @return The memory cache, must not be <code>null</code>.
     */
    protected MemCache<ImageT> getMemoryCache(ImageT image) {
        // The default cache always misses, so every request is decoded.
        return mDefaultMemCache;
    }

    /**
     * Provides the disk cache associated to the passed image for storing decoded bitmaps.
     *
     * @param image The image which is currently deemed loadable.
     * @return The disk cache, must not be <code>null</code>.
     */
    protected DiskCache<ImageT> getDiskCache(ImageT image) {
        // The default cache always misses and discards everything it is given.
        return mDefaultDiskCache;
    }

    /**
     * Gets called when the loader shuts down, use it to clean up your stuff.
     */
    protected void onShutdown() {}

    /**
     * Checks if the given image needs preloading before background decoding. If false is returned (default implementation)
     * the image is decoded in background right away.
     *
     * <p>If this returns true, <code>startPreloading</code> is called and you need to call <code>signalPreloadingDone</code>
     * or <code>signalPreloadingFailed</code> once preloading finished. Use <code>signalProgress</code> to update the UI
     * meanwhile.</p>
     *
     * <p>Note that it is invalid to return <code>true</code> without overriding <code>startPreloading</code> and
     * <code>abortPreloading</code>, otherwise the preloading will never finish.</p>
     *
     * @param target The current render target, same as passed already to <code>loadImage</code>.
     * @param image The image which is requested to be loaded.
     * @return true if preloading is required, false if the image is loaded directly.
     */
    protected boolean needsPreloading(ImageView target, ImageT image, int width, int height, TagT tag) {
        // Returning true without a matching signalPreloadingDone or signalPreloadingFailed leaves
        // the request pending until it is aborted.
        return false;
    }

    /**
     * Called when <code>needsPreloading</code> returned true for a fresh load request.
     *
     * <p>As soon as the preloading is done it is required to call <code>signalPreloadingDone</code>, which starts the
     * decoding. If preloading fails, call <code>signalPreloadingFailed</code> with an object appropriate
     * for telling the user that loading the image has failed.</p>
     *
     * @param state The current load state, which can be signalled progress with <code>signalProgress</code>,
     *              <code>signalPreloadingDone</code> or <code>signalPreloadingFailed</code>.
     * @param target The current render target, same as passed already to <code>loadImage</code>.
     * @param image The image which is requested to be loaded.
     * @param requestedWidth The width of the image to render.
     * @param requestedHeight The height of the image to render.
     * @param tag The user data object associated already to this pending request.
     */
    protected void startPreloading(LoadReference<ImageT> state, ImageView target, ImageT image, int requestedWidth, int requestedHeight, TagT tag) {}

    /**
     * Called when a request which is still preloading gets aborted.
     *
     * @param state The load state which was passed to <code>startPreloading</code>.
     * @param target The current render target, same as passed already to <code>loadImage</code>. It may be null if the view is gone.
     *               You should only use it to look up other information and not alter presentation from here.
     * @param image The image which is requested to be loaded.
     * @param requestedWidth The width of the image to render.
     * @param requestedHeight The height of the image to render.
     * @param tag The user data object associated already to this pending request.
     */
    protected void abortPreloading(LoadReference<ImageT> state, ImageView target, ImageT image, int requestedWidth, int requestedHeight, TagT tag) {}

    /**
     * Determines the initial progress object for a given image, called when a fresh load request starts.
     *
     * @param target The current render target, same as passed already to <code>loadImage</code>.
     * @param image The image which is currently being loaded, as passed to <code>loadImage</code>.
     * @param width The requested width of the image to render, can be 0 if this must be guessed.
     * @param height The requested height of the image to render, can be 0 if this must be guessed.
     * @param tag The user data object associated already to this pending request.
     * @return The progress, this is used to init the progress UI.
     */
    protected ProgressT getProgressFor(ImageView target, ImageT image, int width, int height, TagT tag) {
        // The null default is passed as progress to the draw callbacks unchanged.
        return null;
    }

    /**
     * Updates the progress for the given load state, can be called at any time from the UI thread. If the state is not
     * associated with a load operation anymore, it is ignored and returns <code>false</code>.
     *
     * @param ref The request state associated to the preloading flow, must be one of the objects passed to
     *            <code>startPreloading</code>.
     * @param progress The new progress which is to be set.
     * @return <code>true</code> if everything proceeded like usual, <code>false</code> if the associated loading state can't be found.
     */
    protected final boolean signalProgress(LoadReference<ImageT> ref, ProgressT progress) {
        boolean rval = false;
        // References not created by this loader are ignored and reported as false.
        if (ref instanceof ImageLoaderBase.LoadState) {
            LoadState state = (LoadState) ref;
            // A state that was superseded, aborted or whose view is gone yields null, so late
            // progress is ignored.
            ImageView target = getIfCurrent(state);
            if (target != null) {
                rval = true;
                state.progress = progress;
                drawProgress(target, state.requestedImage, state.progress, state.tag);
            }
        }
        return rval;
    }

    /**
     * Must be called when preloading failed, with the same object you've got from startPreloading. If the state is not
     * associated with a load operation anymore, it is ignored and returns <code>false</code>.
     *
     * @param ref The request state associated to the preloading flow, must be one of the objects passed to <code>startPreloading</code>.
     * @param fail Progress for displaying to the user once you can't progress anymore.
     * @return <code>true</code> if everything proceeded like usual, <code>false</code> if the associated loading state can't be found. This means that the view is gone meanwhile.
     */
    protected final boolean signalPreloadingFailed(LoadReference<ImageT> ref, ProgressT fail) {
        boolean rval = false;
        if (ref instanceof ImageLoaderBase.LoadState) {
            LoadState state = (LoadState) ref;
            // Failure ends the request, so the state is removed from the view as well as looked
            // up.
            ImageView target = removeIfCurrent(state);
            if (target != null) {
                rval = true;

                state.progress = fail;
                drawFailureImage(target, state.requestedImage, state.progress, state.tag);
            }
        }
        return rval;
    }

    /**
     * Must be called when a preloading call is done, expects the origin LoadState (given to startPreloading) and the new progress indicator.
     *
     * @param ref The request state associated to the preloading flow, must be one of the objects passed to <code>startPreloading</code>.
     * @param loadingProgress Progress for displaying to the user once loading of UI is done.
     * @return <code>true</code> if everything proceeded like usual, <code>false</code> if the associated loading state can't be found. This means that the view is gone meanwhile.
     */
    protected final boolean signalPreloadingDone(LoadReference<ImageT> ref, ProgressT loadingProgress) {
        boolean rval = false;
        if (ref instanceof ImageLoaderBase.LoadState) {
            LoadState state = (LoadState) ref;
            ImageView target = getIfCurrent(state);
            if (target != null) {
                rval = true;
                // Cleared before decoding, so a later loadImage with another size aborts and
                // restarts, and abort() no longer calls abortPreloading.
                state.isPreloading = false;
                state.progress = loadingProgress;
                drawLoadingImage(target, state.requestedImage, state.progress, state.tag);
                // The decode reads requestedWidth/requestedHeight as they are now, including sizes
                // updated during preloading.
                startDecoding(state);
            }
        }
        return rval;
    }

    /**
     * Checks if the given image request represents the same image. This is called for each request made and needs to be really fast.
     *
     * <p>The default implementation compares the references, i.e. <code>new == old</code>.</p>
     *
     * @param oldImg The last image passed to loadImage.
     * @param newImg The just passed image to compare with old.
     * @return True if same, false if different.
     */
    protected boolean isSameImage(ImageT oldImg, ImageT newImg) {
        // Reference identity: equal but distinct objects count as a different image and restart
        // the load.
        return (oldImg == newImg);
    }

    /**
     * Checks if the given width/height are to be considered identical. The default implementation compares both values exactly.
     */
    protected boolean isSameSize(int widthA, int heightA, int widthB, int heightB) {
        // Exact match only; a size differing by one pixel aborts a running decode.
        return widthA == widthB && heightA == heightB;
    }

    /**
     * Handles a bitmap which is no longer needed by this loader.
     *
     * <p>Default implementation calls <code>bm.recycle()</code>.</p>
     */
    protected void handleBitmapRecycle(Bitmap bm) {
        // By default the bitmap is recycled immediately, so it must not be drawn anywhere after
        // this.
        bm.recycle();
    }

    /**
     * Actually starts the loading process from none, checks the memory cache and preloading (optionally).
     *
     * @param target The current render target, same as passed already to <code>loadImage</code>.
     * @param image The image which is requested to be loaded.
     * @param width The requested width of the image to render, can be 0 if this must be guessed.
     * @param height The requested height of the image to render, can be 0 if this must be guessed.
     * @param tag The user data object associated already to this pending request.
     */
    private final void startFreshLoading(ImageView target, ImageT image, int width, int height, TagT tag) {
        /*
         * Try to find the image in the memory cache
         */
        BitmapDrawable matching = getMemoryCache(image).getDrawable(image, width, height);
        // Computed before the cache lookup, so a cache hit still passes a progress object to
        // drawImage.
        ProgressT progress = getProgressFor(target, image, width, height, tag);

        // A cache hit registers no state, so the view has no pending entry afterwards.
        if (matching != null) {
            /*
             * We have everything in memory already, simply draw it and go ahead.
             */
            drawImage(target, matching, image, progress, tag);
        } else {
            /*
             * Get the internal record for this,
             */
            boolean preloading = needsPreloading(target, image, width, height, tag);
            // The state is registered before decoding or preloading starts, so signal calls made
            // synchronously from startPreloading already find it current.
            LoadState state = new LoadState(target, image, width, height, tag, progress, preloading);
            mLoadState.put(target, state);

            // This runs on both paths and before any signal, so the loading image replaces the
            // view's old content right away and never overwrites a synchronously drawn result.
            drawLoadingImage(target, image, progress, tag);

            /*
             * Either decode right away or wait for the preloading to finish.
             */
            if (!preloading) {
                // A decode result is always delivered later in onPostExecute.
                startDecoding(state);
            } else {
                startPreloading(state, target, image, width, height, tag);
            }
        }
    }

    /**
     * This ticks off the actual decoding part, which runs in background.
     *
     * @param state The current load state object.
     */
    private final void startDecoding(LoadState state) {
        // The task is stored on the state before it runs, so abort() can always find it and cancel
        // it.
        AsyncDecodeTask decodeTask = new AsyncDecodeTask(state);
        state.decodeTask = decodeTask;
        // Each call creates a new task; an AsyncTask instance can be executed only once.
        decodeTask.execute();
    }

    /**
     * Handles the case where the pending request for the image is kept.
     * @param target The image target view, same as passed to <code>loadImage</code> already.
     * @param image The image passed to <code>loadImage</code>.
     * @param width The width as requested to <code>loadImage</code>. Note that this might be 0, that has to be handled on the caller side!
     * @param height The height as requested to <code>loadImage</code>. Note that this might be 0, that has to be handled on the caller side!
     * @param tag The user data object associated already to this pending request.
     */
    private final void continueLoading(ImageView target, ImageT image, int width, int height, TagT tag, LoadState state) {
        /**
         * Simply record this.
         */
        state.tag = tag;
        // Same image, redraw the loading state with the current progress.
        drawLoadingImage(target, image, state.progress, tag);
    }

    /**
     * Aborts all loading operations, this removes the image view completely from the book.
     * @param target The image target view, same as passed to <code>loadImage</code> already.
     * @param image The image passed to <code>loadImage</code>.
     * @param width The width as requested to <code>loadImage</code>. Note that this might be 0, that has to be handled on the caller side!
     * @param height The height as requested to <code>loadImage</code>. Note that this might be 0, that has to be handled on the caller side!
     * @param tag The user data object associated already to this pending request.
     */
    private final void abortLoading(ImageView target, ImageT image, int width, int height, TagT tag, LoadState state) {
        /*
         * Unregister the state from the view, then release it.
         */
        mLoadState.remove(target);

        /**
         * Cancel the task and clean up
         */
        state.abort();
    }

    /**
     * Recycles a bitmap and gives its in-flight slot back.
     * @param bm The bitmap to release.
     * @return True if it was a live bitmap, false if null was passed.
     */
    private final boolean releaseBitmap(Bitmap bm)  {
        // The permit is returned only when there was a bitmap, which keeps the permit count equal
        // to the bitmaps held.
        boolean rval = false;
        if (bm != null) {
            rval = true;
            // Recycling happens before the permit is returned, so the next decode does not start
            // while this bitmap is still allocated.
            handleBitmapRecycle(bm);
            mInFlightBitmaps.release();
        }
        return rval;
    }

    /**
     * Signals that the decoding is done or was cancelled, publishing the image to the image view if it still
     * belongs to this request.
     *
     * This is running in UI thread.
     */
    private final void signalDecodingDone(LoadState state) {
        // The bitmap is taken and its permit returned whether or not the view still wants it, so a
        // superseded request never keeps a decode slot.
        Bitmap bmp = state.takeBitmap();
        if (bmp != null) {
            /*
             * Let another load operation go, this one is done.
             */
            mInFlightBitmaps.release();
        }

        // A request that was superseded, aborted or whose view is gone draws nothing here.
        ImageView target = removeIfCurrent(state);
        if (target == null && bmp != null) {
            handleBitmapRecycle(bmp);
        }
        if (target != null) {
            if (bmp != null) {
                /*
                 * Now, tell the caches so we can reuse it all later on.
                 */
                BitmapDrawable wrapper = convertBitmap(target.getResources(), bmp);
                // A null drawable would reach both the cache and drawImage, so it fails fast here.
                Preconditions.checkNotNull(wrapper, "must not return null in convertBitmap()");
                // Cached under the size used for decoding, which is the size a matching loadImage
                // call later looks up.
                getMemoryCache(state.requestedImage).putDrawable(wrapper, state.requestedImage, state.requestedWidth, state.requestedHeight);

                drawImage(target, wrapper, state.requestedImage, state.progress, state.tag);
            } else {
                // A null bitmap means decodeImage failed or the task was cancelled; the failure
                // image is drawn only if the view still belongs to this state.
                drawFailureImage(target, state.requestedImage, state.progress, state.tag);
            }
        }
    }

    /**
     * Gets the image view only if it still exists and the given state is the one registered for it.
     *
     * @param candidate The load state to check.
     */
    private ImageView getIfCurrent(LoadState candidate) {
        // A cleared reference means the view was collected; nothing can be drawn.
        ImageView rval = candidate.imageView.get();
        if (rval != null) {
            LoadState published = (LoadState) mLoadState.get(rval);
            // Identity check: a newer request for the same view makes this state stale.
            if (published != candidate) {
                rval = null;
            }
        }
        return rval;
    }

    /**
     * Like <code>getIfCurrent</code>, but also unregisters the state from the image view.
     * @param candidate The load state to check.
     * @return The image view, or null if the state is not current.
     */
    private ImageView removeIfCurrent(LoadState candidate) {
        ImageView rval = getIfCurrent(candidate);
        if (rval != null) {
            // Removing the entry ends the request; later signals on this state return false.
            mLoadState.remove(rval);
        }
        return rval;
    }

    /**
     * The bitmap loader AsyncTask handling the decoding part in a reasonably controlled manner.
     */
    private class AsyncDecodeTask extends AsyncTask<Void, Void, Void> {
        private final LoadState mState;

        /**
         * Creates a new decode task for the given load state.
         *
         * @param state The current load state object.
         */
        public AsyncDecodeTask(LoadState state) {
            mState = state;
        }

        /**
         * Runs on a pool thread; blocking in acquire() here stalls only that thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Bitmap rval = null;
            try {
                /*
                 * Limit the number of bitmaps which are decoded but not yet handed over.
                 *
                 * The semaphore is *not* taken in onPreExecute to prevent it from clogging up the UI thread.
                 */
                mInFlightBitmaps.acquire();

                /*
                 * Cancel before it even kicks off.
                 */
                if (isCancelled()) {
                    // Nothing was produced, so the permit just taken is returned right away.
                    mInFlightBitmaps.release();
                    return null;
                }

                /*
                 * Lookup in disk cache first, decode and store if it's not there.
                 */
                DiskCache<ImageT> diskCache = getDiskCache(mState.requestedImage);
                // Disk cache entries are keyed by the requested size as well as by the image.
                rval = diskCache.getBitmap(mState.requestedImage, mState.requestedWidth, mState.requestedHeight);
                if (rval == null) {
                    rval = decodeImage(mState.requestedImage, mState.requestedWidth, mState.requestedHeight);
                    if (rval != null) {
                        // Only successful decodes are stored, so a failure is retried on the next
                        // request.
                        diskCache.putBitmap(rval, mState.requestedImage, mState.requestedWidth, mState.requestedHeight);
                    }
                }

                /*
                 * No image means no image
                 */
                if (rval == null) {
                    // No bitmap will carry this permit, so it is returned here; signalDecodingDone
                    // then draws the failure image.
                    mInFlightBitmaps.release();
                    return null;
                }

                /*
                 * Apply to the state.
                 */
                mState.setBitmap(rval);
            } catch (InterruptedException E) {
            }

            /*
             * Became cancelled while we worked, release the bitmap on our own.
             */
            if (isCancelled()) {
                // Cancelled after the bitmap was set: it is recycled and its permit returned here.
                // The atomic take means onCancelled's release then finds nothing.
                mState.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void t) {
            signalDecodingDone(mState);
        }

        @Override
        protected void onCancelled(Void v) {
            // Runs instead of onPostExecute after cancel. A bitmap still held is released first,
            // so signalDecodingDone never draws it; after abortLoading or shutdown the state is no
            // longer registered either.
            mState.release();
            signalDecodingDone(mState);
        }

        /**
         * Executes the decoder task.
         */
        public void execute() {
            // Uses this loader's own bounded pool instead of the shared AsyncTask executor, so
            // decodes from different loaders do not queue behind each other.
            executeOnExecutor(mBitmapDecodeThreadPool, new Void[0]);
        }
    }

    /**
     * Implement this and return an proper instance to use as memory cache. This then gets called for
     * each image.
     */
    public static interface MemCache<ImageT> {
        /**
         * Gets a drawable from the memory cache.
         * @param image The requested image, as passed in <code>loadImage()</code>.
         * @param width The requested width, may be 0.
         * @param height The requested height, may be 0.
         * @return A drawable that matches best, or null if no drawable found.
         */
        public BitmapDrawable getDrawable(ImageT image, int width, int height);

        /**
         * Puts a fresh drawable into the memory cache. Called when decoding finished.
         * @param resultingDrawable The drawable which is rendered normally.
         * @param image The requested image, as passed in <code>loadImage()</code>.
         * @param width The requested width, may be 0.
         * @param height The requested height, may be 0.
         */
        public void putDrawable(BitmapDrawable resultingDrawable, ImageT image, int width, int height);
    }

    /**
     * Implement this for your disk cache. This will get called in background.
     */
    public interface DiskCache<ImageT> {
        /**
         * Stores a bitmap for the given image.
         * @param bitmap The bitmap to store.
         * @param image The requested image, as passed in <code>loadImage()</code>.
         * @param width The requested width, may be 0.
         * @param height The requested height, may be 0.
         */
        public void putBitmap(Bitmap bitmap, ImageT image, int width, int height);

        /**
         * Gets a stored bitmap matching the given image.
         * @param image The requested image, as passed in <code>loadImage()</code>.
         * @param width The requested width, may be 0.
         * @param height The requested height, may be 0.
         * @return The stored bitmap or null if nothing matched or not implemented.
         */
        public Bitmap getBitmap(ImageT image, int width, int height);
    }

    /**
     * Statemachine access interface for the preloading workers.
     */
    public static interface LoadReference<ImageT> {
        /**
         * Gets the request image,
         * @return The requested image.
         */
        public ImageT getRequestedImage();
    }
}
