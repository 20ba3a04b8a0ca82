/*
 * Keeps a pool of mutable bitmaps, held by soft references, whose memory a later decode can reuse
 * through BitmapFactory.Options.inBitmap. recycleBitmap feeds the pool or frees immutable bitmaps,
 * and addInBitmapOptions takes a matching bitmap out of it. setImage updates the displayed flag of
 * tracking drawables when an ImageView changes image. A strategy chosen once by SDK level decides
 * which bitmap may be reused: before KitKat only an exact size match with no subsampling, and from
 * KitKat on any bitmap that is large enough.
 */
package com.raltatro.athome.center.ui.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.google.common.collect.Sets;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Set;

public final class BitmapRecycler {
    
    private static final boolean DBG = false;
    
    private static final String TAG = "BitmapRecycler";
    
    /**
     * Guarded by synchronizing on itself, since HashSet is not thread-safe; soft references let
     * the garbage collector clear pooled bitmaps under memory pressure.
     */
    private static final Set<SoftReference<Bitmap>> BITMAPS = Sets.newHashSet();
    
    private static final RecyclingStrategy IMPL;
    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            IMPL = new LegacyImpl();
        } else {
            IMPL = new KitKatImpl();
        }
    }
    
    public static void setImage(ImageView target, Drawable image) {
        if (target != null) {
            final Drawable previousDrawable = target.getDrawable();
            // set the new image first
            target.setImageDrawable(image);
            // iff previous drawable was coming from cache we do reset it
            if (previousDrawable instanceof RecyclingBitmapDrawable) {
                final RecyclingBitmapDrawable recyclingBitmapDrawable = (RecyclingBitmapDrawable)previousDrawable;
                recyclingBitmapDrawable.setIsDisplayed(false);
            }
            if (image instanceof RecyclingBitmapDrawable) {
                final RecyclingBitmapDrawable recyclingBitmapDrawable = (RecyclingBitmapDrawable)image;
                recyclingBitmapDrawable.setIsDisplayed(true);
            }
        }
    }
    
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // Only mutable bitmaps can serve as inBitmap, so immutable ones are recycled right
            // away.
            if (bitmap.isMutable()) {
                addBitmap(bitmap);
            } else {
                bitmap.recycle();
            }
        }
    }
    
    /**
     * Reads outWidth, outHeight and inSampleSize, so the source size must already be in the
     * options, for example from a bounds-only decode.
     */
    public static void addInBitmapOptions(BitmapFactory.Options options) {
        if (options != null) {
            // Asks for a mutable result, so the decoded bitmap can join the pool later.
            options.inMutable = true;
            // Values below 1 become 1, which also keeps the KitKat strategy from dividing by zero.
            if (options.inSampleSize < 1) {
                options.inSampleSize = 1;
            }
            if (IMPL.canUseOptions(options)) {
                final Iterator<SoftReference<Bitmap>> it;
                synchronized (BITMAPS) {
                    it = BITMAPS.iterator();
                    while (it.hasNext()) {
                        final SoftReference<Bitmap> softReference = it.next();
                        final Bitmap bitmap = softReference.get();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (IMPL.canUseBitmap(bitmap, options)) {
                                // Taken out of the pool so the same bitmap is never handed to two
                                // decodes.
                                it.remove();
                                options.inBitmap = bitmap;
                                if (DBG) Log.i(TAG, "Reusing bitmap");
                                return;
                            }
                        } else {
                            // Entries whose bitmap was collected or already recycled are dropped
                            // during the scan.
                            if (DBG) Log.i(TAG, "Soft reference was already collected. Drop it.");
                            it.remove();
                        }
                    }
                }
            }
        }
    }
    
    private static void addBitmap(Bitmap bitmap) {
        if (DBG) Log.i(TAG, "Add bitmap for reuse");
        final SoftReference<Bitmap> softReference = new SoftReference<>(bitmap);
        synchronized(BITMAPS) {
            BITMAPS.add(softReference);
        }
    }
    
    private interface RecyclingStrategy {
        
        boolean canCache(Bitmap bitmap);
        
        boolean canUseOptions(BitmapFactory.Options options);
        
        boolean canUseBitmap(Bitmap candidate, BitmapFactory.Options options);
    }
    
    private static class LegacyImpl implements RecyclingStrategy {

        @Override
        public boolean canCache(Bitmap bitmap) {
            return true;
        }

        @Override
        public boolean canUseOptions(BitmapFactory.Options options) {
            // Before KitKat, reuse needs no subsampling and a candidate of exactly the source
            // size.
            return options.inSampleSize == 1;
        }

        @Override
        public boolean canUseBitmap(Bitmap candidate, BitmapFactory.Options options) {
            return candidate.getWidth() == options.outWidth && 
                    candidate.getHeight() == options.outHeight;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class KitKatImpl implements RecyclingStrategy {

        @Override
        public boolean canCache(Bitmap bitmap) {
            return bitmap.getConfig() != null;
        }

        @Override
        public boolean canUseOptions(BitmapFactory.Options options) {
            return true;
        }

        @Override
        public boolean canUseBitmap(Bitmap candidate, BitmapFactory.Options options) {
            // Example: a 1000 x 800 source with inSampleSize 2 decodes to 500 x 400 and needs
            // 800000 bytes, so any candidate with at least that allocation fits.
            final int width = options.outWidth / options.inSampleSize;
            final int height = options.outHeight / options.inSampleSize;
            // 4 bytes per pixel (ARGB_8888)
            final int byteCount = (width * height) * 4; 
            return byteCount <= candidate.getAllocationByteCount();
        }

        /**
         * Maps each listed config to its bytes per pixel; any other value reaches default and
         * throws IllegalStateException.
         */
        private static int getBytesPerPixel(Bitmap.Config config) {
            switch(config) {
                default:
                    throw new IllegalStateException("config is null");
                case ALPHA_8: {
                    return 1;
                }
                case RGB_565: {
                    return 2;
                }
                case ARGB_4444: {
                    return 2;
                }
                case ARGB_8888: {
                    return 4;
                }
            }
        }
    }
}
