/*
 * Per-home disk cache for decoded request images, keyed by the image's remote name and requested
 * size. Each home gets its own subdirectory named from its UUID, with a 2 MB limit. Keys are
 * hashed so any remote name becomes a short lowercase token, and decoding is routed through
 * BitmapUtils.
 */
package com.raltatro.athome.center.ui.utils;

import android.graphics.Bitmap;

import com.raltatro.athome.center.model.impl.FileRequestManager;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.utils.UUIDUtils;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.FileDescriptor;
import java.util.UUID;

public class BitmapDiskCacheFileRequest 
    extends BitmapDiskCacheBase 
    implements ImageLoaderBase.DiskCache<FileRequestManager.FileRequestContext> {
    
    /**
     * subdirectory for this cache
     */
    private static final String SUBDIR = "bitmaps" + File.separator;
    /**
     * Size limit of each home's cache, in kilobytes.
     */
    private static final long PER_HOME_SIZE_KB = 2048L; // 2 MB
    private static final HashFunction HASHER = Hashing.murmur3_128();
    private static final BaseEncoding ENCODER = BaseEncoding.base32Hex().omitPadding().lowerCase();
    
    public BitmapDiskCacheFileRequest(Home home) {
        super(home.getAppContext(), getHomeDir(home), PER_HOME_SIZE_KB);
    }
    
    @Override
    public Bitmap getBitmap(FileRequestManager.FileRequestContext requestedImage, int requestedWidth, int requestedHeight) {
        return getBitmap(keyFor(requestedImage, requestedWidth, requestedHeight));
    }

    @Override
    public void putBitmap(Bitmap resultingBitmap, FileRequestManager.FileRequestContext requestedImage, int requestedWidth,
            int requestedHeight) {
        storeBitmap(keyFor(requestedImage, requestedWidth, requestedHeight), resultingBitmap);
    }

    @Override
    protected Bitmap decodeFromFD(FileDescriptor fd) {
        return BitmapUtils.decodeBitmapFromDescriptor(fd);
    }
    
    /**
     * Hashes width, height and remote name with 128-bit murmur3, so each requested size of one
     * image is a separate entry. The 16 hash bytes encode to 26 base32hex characters with no
     * padding, using only digits and lowercase a to v.
     */
    private static String keyFor(FileRequestManager.FileRequestContext context, int requestedWidth, int requestedHeight) {
        final HashCode key = HASHER.newHasher()
                .putInt(requestedWidth)
                .putInt(requestedHeight)
                .putUnencodedChars(context.getRemoteName())
                .hash();
        return ENCODER.encode(key.asBytes());
    }
    
    /**
     * The directory is the bitmaps subdirectory plus the home's UUID in hex, so homes with
     * different ids share neither entries nor size budget.
     */
    private static String getHomeDir(Home home) {
        UUID uuid = home.getHomeId();
        return SUBDIR + UUIDUtils.hexStringFromUUID(uuid);
    }
}
