/*
 * Stores and loads bitmaps in a DiskLruCache under the application's cache directory, with one
 * file value per string key supplied by subclasses. The cache is opened lazily on the first store,
 * load or close through a memoized supplier, so opening happens at most once. A failed open is
 * kept in the holder, and later calls skip their work instead of retrying. Encoding defaults to
 * JPEG and decoding to BitmapFactory, and subclasses may override both. Read and write failures,
 * including use after close, are swallowed: stores are dropped and loads return null.
 */
package com.raltatro.athome.center.ui.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.raltatro.athome.lib.utils.IOUtils;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class BitmapDiskCacheBase {
    
    /**
     * Outcome of one open attempt: either the cache or the IOException, with error telling which
     * of the two is set.
     */
    private static class DiskLruCacheHolder {
        public final DiskLruCache cache;
        public final IOException exception;
        public final boolean error;
        
        public DiskLruCacheHolder(DiskLruCache cache) {
            this(cache, null, false);
        }
        
        public DiskLruCacheHolder(IOException exception) {
            this(null, exception, true);
        }
        
        private DiskLruCacheHolder(DiskLruCache cache, IOException exception, boolean error) {
            this.cache = cache;
            this.exception = exception;
            this.error = error;
        }
    }
    
    private static final boolean DBG = false;
    private static final String TAG = "BitmapDiskCache";
    
    private final Supplier<DiskLruCacheHolder> mDiskLruCache;
    
    public BitmapDiskCacheBase(final Context context, final String subDirectoryName, final long kbSize) {
        // Suppliers.memoize runs open once and afterwards returns that same holder to every
        // caller, including a failure holder.
        mDiskLruCache = Suppliers.memoize(new Supplier<DiskLruCacheHolder>() {
            @Override
            public DiskLruCacheHolder get() {
                return open(context, subDirectoryName, kbSize);
            }
        });
    }

    protected Bitmap decodeFromFD(FileDescriptor fd) {
        return BitmapFactory.decodeFileDescriptor(fd);
    }
    
    /**
     * JPEG at quality 90; overriding this changes the bytes written for every key.
     */
    protected void compressToStream(Bitmap bitmap, OutputStream os) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
    }
    
    protected final void storeBitmap(String key, Bitmap bitmap) {
        DiskLruCacheHolder holder = mDiskLruCache.get();
        if (!holder.error) {
            put(holder.cache, key, bitmap);
        } else {
            if (DBG) {
                Log.i(TAG, "Failed to open DiskLrucache ... Drop storing bitmap!", holder.exception);
            }
        }
    }
    
    protected final Bitmap getBitmap(String key) {
        DiskLruCacheHolder holder = mDiskLruCache.get();
        if (!holder.error) {
            return get(holder.cache, key);
        } else {
            if (DBG) {
                Log.i(TAG, "Failed to open DiskLrucache ... Drop retrieving bitmap!", holder.exception);
            }
            return null;
        }
    }
    
    /**
     * The closed cache stays in the memoized holder, so later store and load calls hit
     * IllegalStateException, which put and get catch.
     */
    protected final void close() {
        DiskLruCacheHolder holder = mDiskLruCache.get();
        if (!holder.error) {
            try {
                holder.cache.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    // ============================= private implementation ==================================================== 
    
    /**
     * Synchronously store Bitmap to disk.
     */
    private synchronized void put(DiskLruCache diskLruCache, String key, Bitmap bitmap) {
        // try to open edit on provided key, might return null
        DiskLruCache.Editor edit = null;
        try {
            edit = diskLruCache.edit(key);
            if (edit == null) {
                // this shouldn't happen, we did a sync on diskache
                Log.e(TAG, "no editor, sync broken?");
                return;
            }
            
            // Index 0 is the only value slot, because the cache is opened with one value per
            // entry.
            OutputStream os = edit.newOutputStream(0);
            try {
                compressToStream(bitmap, os);
                edit.commit();
                if (DBG) Log.d(TAG, "committed");
            } finally {
                IOUtils.closeSilently(os);
            }
            
        } catch (IOException e) {
            if(DBG) {
                Log.e(TAG, "failed to edit diskcache entry on key:" + key, e);
            }
        } catch (IllegalStateException e) {
            if(DBG) {
                Log.e(TAG, "diskcache closed, dropping entry on key:" + key, e);
            }
        } finally {
            // this is ok, if we already did commit, 
            // else aborting the edit
            if (edit != null) {
                // Runs after both success and failure: it does nothing once the edit is committed,
                // and otherwise aborts so the key is not left locked and the partial file is
                // discarded.
                try {
                    edit.abortUnlessCommitted();
                } catch (IllegalStateException e) {
                    // the closed cache already aborted this edit
                }
            }
        }
    }
    
    /**
     * Returns a bitmap from the diskcache, that must be from the exact requested size
     * @param key
     * @return the decoded bitmap or null, if none can be found
     */
    private Bitmap get(DiskLruCache diskLruCache, String key) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            // Null means no readable entry exists for this key.
            snapshot = diskLruCache.get(key);
            if (snapshot == null) {
                if (DBG) Log.d(TAG, "snapshot was null");
                return null;
            }
            Bitmap bitmap = null;
            if (DBG) Log.d(TAG, "Reading snapshot");
            // Snapshot streams read the entry file directly, so the cast yields a FileInputStream
            // whose descriptor the decoder reads.
            FileInputStream is = (FileInputStream)snapshot.getInputStream(0);
            if (is == null) {
                return null;
            }
            try {
                // Decode into Bitmap
                bitmap =  decodeFromFD(is.getFD());
            } finally {
                IOUtils.closeSilently(is);
            }
            return bitmap;
        } catch (IOException e) {
            if (DBG) {
                Log.e(TAG, "failed to get key" + key, e);
            }
        } catch (IllegalStateException e) {
            if (DBG) {
                Log.e(TAG, "diskcache closed, failed to get key" + key, e);
            }
        } finally {
            // Closes the snapshot on every path, including the early returns and the caught
            // exceptions.
            if (snapshot != null) {
                IOUtils.closeSilently(snapshot);
            }
        }
        return null;
    }
    
    private static DiskLruCacheHolder open(Context context, String subDirectoryName, long kbSize) {
        // Open cache
        final Context appContext = context.getApplicationContext();
        // The version code is passed as the cache's app version; DiskLruCache discards existing
        // entries when it differs from the version recorded in its journal.
        final int appVersion = getAppVersion(appContext);
        final File cacheDir = new File(appContext.getCacheDir(), subDirectoryName);
        DiskLruCacheHolder holder;
        try {
            // One value per entry; the limit is converted from kilobytes to bytes, so 2048 KB
            // becomes 2097152 bytes.
            holder = new DiskLruCacheHolder(DiskLruCache.open(cacheDir, 
                    appVersion, 
                    1, 
                    kbSize*1024));
        } catch (IOException e) {
            holder = new DiskLruCacheHolder(e);
            if (DBG) {
                Log.e(TAG, "failed to open diskLruCache", e);
            }
        }
        return holder;
    }
    
    /**
     * Looks up this app's own package; NameNotFoundException is rethrown unchecked, so it escapes
     * open instead of becoming a failure holder.
     */
    private static int getAppVersion(Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should not happen
            throw new RuntimeException("Our own package name is unknown!?", e);
        }
    }
}
