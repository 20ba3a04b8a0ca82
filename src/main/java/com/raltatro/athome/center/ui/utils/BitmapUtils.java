/*
 * Bitmap helpers for loading, scaling and decorating images. File paths go through a two-pass
 * decode: a bounds-only pass reads the size, calculateInSampleSize picks a power-of-two subsample,
 * and a second pass decodes with it. decodeScaledBitmapFromPath then passes that result to
 * scaleBitmapToSize, which resizes it with createScaledBitmap and gives the replaced source to
 * BitmapRecycler. PLAY_ICON_SIZE is shared static state: each overlay call writes it and
 * getPlayIconSize reads it.
 */
package com.raltatro.athome.center.ui.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Helper functions around bitmaps
 *
 */
public class BitmapUtils {

    /**
     * Returns a new bitmap with the background's size and config and the icon drawn centered on
     * it, or null when background is null; the background itself is not changed. For example, a
     * 512-wide background and a 64-wide icon put the icon at x = 256 - 32 = 224, and an icon
     * larger than the background gets negative offsets and is clipped.
     */
    public static Bitmap overlayIconOnBitmap(Resources res, Bitmap background, int iconId) {

        Bitmap result = null;

        if (background != null) {
            Bitmap playIcon = BitmapFactory.decodeResource(res, iconId);
            result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
            Canvas canvas = new Canvas(result);
            Matrix matrix = new Matrix();
            canvas.drawBitmap(background, matrix, null);
               int centerX = background.getWidth() / 2 - (playIcon.getWidth() / 2);
               int centerY = background.getHeight() / 2 - (playIcon.getHeight() / 2);
            canvas.drawBitmap(playIcon, centerX, centerY, null);

            // Records the width of the icon drawn last, so getPlayIconSize reports 64 only until
            // the first overlay call.
            PLAY_ICON_SIZE = playIcon.getWidth();
        }
        return result;
    }

    private static int PLAY_ICON_SIZE = 64;

    public static int getPlayIconSize() {
        return PLAY_ICON_SIZE;
    }

    public static Bitmap getDefaultVideoThumbnails() {
        Bitmap grayScreen = Bitmap.createBitmap(512, 384, Bitmap.Config.RGB_565);
        if (grayScreen != null) {
            grayScreen.eraseColor(Color.GRAY);
        }
        return grayScreen;
    }

    public static Bitmap getThumbnailFromVideoFile(String videoPath){
        Bitmap thumbnail;
        // A null result from ThumbnailUtils is replaced by the gray 512x384 frame, so this path
        // does not hand null to callers.
        thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if(thumbnail == null){
            thumbnail = getDefaultVideoThumbnails();
        }
        return thumbnail;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // Subsampling is considered only when both requested sizes are positive and the image
        // exceeds one of them; otherwise the factor stays 1.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            // Halving first makes the loop test the size that the next doubling would give. For
            // example, 4000x3000 with a 500x500 request halves to 2000x1500, doubles to 2 and then
            // to 4, and stops because 500 is not > 500, which gives a 1000x750 decode.
            height /= 2;
            width /= 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((height / inSampleSize) > reqHeight && (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public enum ScaleType {INSIDE,OUTSIDE};

    /**
     * Resizes so the bitmap fits inside (INSIDE) or covers (OUTSIDE) the requested box and keeps
     * its aspect ratio. A null input gives null, and a non-positive request or a bitmap already
     * within both limits is returned as it is.
     */
    public static Bitmap scaleBitmapToSize(Bitmap bitmap, int reqWidth, int reqHeight, ScaleType scaleType) {
        Bitmap scaledBitmap = null;

        if (bitmap == null) {
            scaledBitmap = null;
        } else if (reqWidth <= 0 || reqHeight <= 0) {
            scaledBitmap = bitmap;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (width <= reqWidth && height <= reqHeight) {
                scaledBitmap = bitmap;
            } else {
                // For example, 1000x750 into 500x500 gives scaleX 0.5 and scaleY about 0.667.
                // INSIDE then yields 500x375 and OUTSIDE roughly 667x500.
                float scaleX = (float)reqWidth / width;
                float scaleY = (float)reqHeight / height;
                float scale;
                if (scaleType == ScaleType.INSIDE) {
                    // use smaller scale relatively to get all the content
                    // inside the requested rectangle
                    scale = Math.min(scaleX, scaleY);
                } else {
                    // use larger scale relatively to fill the whole requested
                    // rectangle
                    scale = Math.max(scaleX, scaleY);
                }
                scaledBitmap = createScaledBitmap(bitmap, scale, true);

                // Bitmap.createBitmap can return its source, so the recycler gets the source only
                // when a different bitmap came back and never the one being returned.
                if (scaledBitmap != bitmap) {
                    // recycle
                    BitmapRecycler.recycleBitmap(bitmap);
                }
            }
        }

        return scaledBitmap;
    }

    static public Bitmap decodeScaledBitmapFromFile(File file,int reqWidth, int reqHeight, ScaleType scaleType) {
        return decodeScaledBitmapFromPath(file.getPath(), reqWidth, reqHeight, scaleType);
    }

    /**
     * The subsampled decode cheaply gets within a power of two of the request, and
     * scaleBitmapToSize then makes the exact resize. A file that can't be decoded gives null
     * through both steps.
     */
    static public Bitmap decodeScaledBitmapFromPath(String path, int reqWidth, int reqHeight, ScaleType scaleType) {
        // decode just in size
        Bitmap sampleSizeDecodedBitmap = decodeSampleBitmapFromFilePath(path, reqWidth, reqHeight);

        return scaleBitmapToSize(sampleSizeDecodedBitmap, reqWidth, reqHeight, scaleType);
    }

    static public Bitmap decodeSampleBitmapFromFile(File file, int reqWidth, int reqHeight) {
        return decodeSampleBitmapFromFilePath(file.getPath(), reqWidth, reqHeight);
    }

    static public Bitmap decodeSampleBitmapFromFilePath(String filepath, int reqWidth, int reqHeight) {

        Bitmap bitmap = null;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, and its
        // returned bitmap is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, options);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        // don't try to decode the image if it's size is not > 0
        if (options.outHeight > 0 && options.outWidth > 0) {
            // Reached only when the bounds are positive, so a file that can't be decoded goes
            // straight to returning null.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            BitmapRecycler.addInBitmapOptions(options);
            bitmap = BitmapFactory.decodeFile(filepath, options);
        }

        return bitmap;
    }

    /**
     * Applies the same bounds check as the path decode but does no subsampling, so the image comes
     * back at full size. The descriptor is read twice, once for each pass.
     */
    public static Bitmap decodeBitmapFromDescriptor(FileDescriptor descriptor) {
        Bitmap bitmap = null;
        // Decode dimensions only (w/o loading the bitmap)
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(descriptor, null, options);

        // don't try to decode the image if it's size is not > 0
        if (options.outHeight > 0 && options.outWidth > 0) {
            // decode bitmap
            options.inJustDecodeBounds = false;

            BitmapRecycler.addInBitmapOptions(options);
            bitmap = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        }

        return bitmap;
    }

    /**
     * Each thread has its own Matrix that createScaledBitmap reuses, so calls don't allocate one
     * and threads never share it.
     */
    private static final ThreadLocal<Matrix> sMatrix = new ThreadLocal<Matrix>() {
        @Override
        protected Matrix initialValue() {
            return new Matrix();
        }
    };

	public static Bitmap createScaledBitmap(Bitmap src, float scale, boolean filter) {
        final Matrix m = sMatrix.get();
        final int width = src.getWidth();
        final int height = src.getHeight();
        // setScale replaces the whole matrix, so nothing from an earlier call on this thread
        // carries over, and the equal factor on both axes keeps the aspect ratio.
        m.setScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(src, 0, 0, width, height, m, filter);
        return scaledBitmap;
    }

}
