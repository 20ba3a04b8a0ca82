package com.raltatro.athome.gattlib.helpers.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

public class JpegDiffReBuilder {

    private static final String TAG = "JpegDiffReBuilder";

    // Rebuilds a full jpg from a received diff image.
    // First it checks for errors. Next, it decompresses the input diff bitmap image.
    // Afterwards it gets/builds the reference frame, on first access it builds the uncompressed version of the file
    // and stores in that variable.
    // Then it takes both uncompressed versions, applies the diff to the reference,
    // and recompresses the resulting image and returns the new file

    private CnxImageData mReferenceFrame = null;

    public void setReferenceFrame(CnxImageData reference) {
        mReferenceFrame = reference;
    }

    /**
     * Throws IllegalArgumentException when the diff or its file is missing or cannot be decoded,
     * or when there is no reference or it cannot be decoded. It mutates imageDif: the bitmap
     * becomes the rebuilt frame and finalFile its JPEG at quality 70.
     */
    public byte[] buildJpgFromDiff(CnxImageData imageDif) throws IllegalArgumentException {
        ByteArrayOutputStream difBitmapOutputStream = new ByteArrayOutputStream();

        // integrity checks
        if ((imageDif == null) || (imageDif.finalFile == null)) {
            throw new IllegalArgumentException();
        }

        // get received diff bitmap
        if (imageDif.finalBitmap == null) {
            imageDif.finalBitmap = BitmapFactory.decodeByteArray(imageDif.finalFile, 0, imageDif.finalFile.length);
            if (imageDif.finalBitmap == null)
                throw new IllegalArgumentException();
        }

        // get reference
        if (mReferenceFrame == null || mReferenceFrame.finalBitmap == null) {
            if (mReferenceFrame != null) {

                try {
                    // The decoded reference is cached on the reference object, so later diffs
                    // reuse it.
                    mReferenceFrame.finalBitmap = BitmapFactory.decodeByteArray(mReferenceFrame.finalFile, 0,
                            mReferenceFrame.finalFile.length);
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OOM: " + e);
                }
                if (mReferenceFrame.finalBitmap == null)
                    throw new IllegalArgumentException();
            } else
                throw new IllegalArgumentException();

        }

        // perform dif
        imageDif.finalBitmap = imageDif.finalBitmap.copy(imageDif.finalBitmap.getConfig(), true);
        // The copy above is mutable; bitmaps from BitmapFactory are immutable by default, and
        // setPixels needs a mutable one.
        doDiff(imageDif.finalBitmap, mReferenceFrame.finalBitmap);
        int quality = 70;
        imageDif.finalBitmap.compress(Bitmap.CompressFormat.JPEG, quality, difBitmapOutputStream);
        imageDif.finalFile = difBitmapOutputStream.toByteArray();
        return imageDif.finalFile;
    }

    /**
     * The diff channel is centred on 128 with a doubled step, then clamped to 0..255. Example:
     * orig 100 with dif 140 gives 124; dif 0 gives 100-256, clamped to 0.
     */
    int diffComp(int dif, int orig) {
        int result = ((orig + 2 * (dif - 128)));
        if (result < 0)
            result = 0;
        else if (result > 255)
            result = 255;
        return result;
    }

    /**
     * Pixels are matched by index using the diff's width, so both bitmaps are expected to share
     * dimensions.
     */
    private void doDiff(Bitmap diff, Bitmap reference) {

        int[] difBuff = new int[diff.getWidth() * diff.getHeight()];
        int[] origBuff = new int[reference.getWidth() * reference.getHeight()];

        int difB = 0;
        int difG = 0;
        int difR = 0;

        int oriB = 0;
        int oriG = 0;
        int oriR = 0;

        diff.getPixels(difBuff, 0, diff.getWidth(), 0, 0, diff.getWidth(), diff.getHeight());
        reference.getPixels(origBuff, 0, reference.getWidth(), 0, 0, reference.getWidth(), reference.getHeight());

        int writeB = 0;
        int writeG = 0;
        int writeR = 0;

        for (int y = 0; y < diff.getHeight(); y++) {
            for (int x = 0; x < diff.getWidth(); x++) {
                int index = y * diff.getWidth() + x;

                difB = (difBuff[index] & 0x00FF0000) >> 16;
                difG = (difBuff[index] & 0x0000FF00) >> 8;
                difR = (difBuff[index] & 0x000000FF);

                oriB = (origBuff[index] & 0x00FF0000) >> 16;
                oriG = (origBuff[index] & 0x0000FF00) >> 8;
                oriR = (origBuff[index] & 0x000000FF);

                writeB = diffComp(difB, oriB);
                writeG = diffComp(difG, oriG);
                writeR = diffComp(difR, oriR);

                // Each 8-bit channel is combined separately; alpha is dropped and written back as
                // opaque 0xff.
                difBuff[index] = 0xff << 24 | writeB << 16 | writeG << 8 | writeR;
            }
        }
        diff.setPixels(difBuff, 0, diff.getWidth(), 0, 0, diff.getWidth(), diff.getHeight());
    }
}
