/*
 * In-memory LruCache of drawables shared across homes, keyed by requested size and remote name and
 * sized in kilobytes. Drawables that track their cache state are flagged as cached when stored.
 * They are unflagged whenever the cache drops them, whether by eviction, replacement, removal or
 * clearCache.
 */
package com.raltatro.athome.center.ui.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.LruCache;

import com.raltatro.athome.center.model.impl.FileRequestManager;

public class BitmapMemCacheFileRequest 
    extends LruCache<String, BitmapDrawable> 
    implements ImageLoaderBase.MemCache<FileRequestManager.FileRequestContext> {

    public BitmapMemCacheFileRequest(int maxSize) {
        super(maxSize);
    }

    /**
     * Entry size in KB, so maxSize is a KB budget. From KitKat on the whole allocation is counted,
     * which can exceed the pixel bytes of a reused bitmap. A 100 x 100 ARGB_8888 bitmap is 40000
     * bytes, which counts as 39 KB.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected int sizeOf(String key, BitmapDrawable value) {
        final Bitmap bitmap = value.getBitmap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount() / 1024;
        } else {
            return bitmap.getByteCount() / 1024;
        }
    }
    
    @Override
    public BitmapDrawable getDrawable(FileRequestManager.FileRequestContext requestedImage, int requestedWidth, int requestedHeight) {
        return get(keyFor(requestedImage, requestedWidth, requestedHeight));
    }

    @Override
    public void putDrawable(BitmapDrawable resultingDrawable, FileRequestManager.FileRequestContext requestedImage, int requestedWidth,
            int requestedHeight) {
        // The flag is set before insertion, so the drawable counts as cached as soon as the cache
        // can return it.
        if (resultingDrawable instanceof RecyclingBitmapDrawable) {
            final RecyclingBitmapDrawable recyclingDrawable = (RecyclingBitmapDrawable)resultingDrawable;
            recyclingDrawable.setIsCached(true);
        }
        put(keyFor(requestedImage, requestedWidth, requestedHeight), 
            resultingDrawable);
    }
    
    /**
     * Gives, for example, "120X80_" followed by the remote name; unlike the disk key, it is not
     * hashed.
     */
    private static String keyFor(FileRequestManager.FileRequestContext requestedImage, int requestedWidth, int requestedHeight) {
        StringBuilder sb = new StringBuilder();
        sb.append(requestedWidth);
        sb.append("X");
        sb.append(requestedHeight);
        sb.append("_");
        sb.append(requestedImage.getRemoteName());
        return sb.toString();
    }

    /**
     * LruCache calls this for evictions, for values replaced by put and for removals, with evicted
     * true only for evictions.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue,
            BitmapDrawable newValue) {
        if (oldValue instanceof RecyclingBitmapDrawable) {
            final RecyclingBitmapDrawable recyclingDrawable = (RecyclingBitmapDrawable)oldValue;
            // removed entry is no longer cached
            recyclingDrawable.setIsCached(false);
        }
    }
    
    /**
     * evictAll passes every entry through entryRemoved, so each tracking drawable loses its cached
     * flag.
     */
    public void clearCache() {
        // dispose all cached drawables
        evictAll();
    }
}
