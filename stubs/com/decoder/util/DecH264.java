// Stand-in for the camera vendor's native H.264 decoder (com.decoder.util.DecH264): it hands the
// stream on to jcodec's pure-Java H.264 decoder and writes each picture out as RGB_565 pixels.
package com.decoder.util;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;

/**
 * Decodes H.264 access units (Annex B start codes, SPS and PPS ahead of the first picture) into
 * RGB_565 pixels in native (little-endian) order, row after row, as Bitmap.copyPixelsFromBuffer
 * reads them.
 */
public class DecH264 {

    private H264Decoder mDecoder;
    private int mWidth;
    private int mHeight;
    private byte[][] mPlanes;

    public int InitDecoder() {
        mDecoder = new H264Decoder();
        mWidth = 0;
        mHeight = 0;
        mPlanes = null;
        return 0;
    }

    public int UninitDecoder() {
        mDecoder = null;
        mPlanes = null;
        return 0;
    }

    /**
     * Decodes the first len bytes of nal. When a picture comes out, info[0] is 1, info[2] and
     * info[3] are its width and height and pixels holds it; otherwise info[0] is 0. A picture that
     * does not fit in pixels is dropped.
     *
     * @return 0, or -1 when the data could not be decoded
     */
    public int DecoderNal(byte[] nal, int len, int[] info, byte[] pixels) {
        info[0] = 0;
        if (mDecoder == null || nal == null || len <= 0) {
            return -1;
        }
        try {
            ByteBuffer data = ByteBuffer.wrap(nal, 0, len).slice();
            VideoCodecMeta meta = mDecoder.getCodecMeta(data.duplicate());
            if (meta != null && meta.getSize() != null
                    && (meta.getSize().getWidth() != mWidth || meta.getSize().getHeight() != mHeight)) {
                mWidth = meta.getSize().getWidth();
                mHeight = meta.getSize().getHeight();
                // Luma plane plus two quarter-size chroma planes, with room for padding to whole
                // macroblocks.
                int w = (mWidth + 15) & ~15;
                int h = (mHeight + 15) & ~15;
                mPlanes = new byte[][] {new byte[w * h], new byte[w * h / 4], new byte[w * h / 4]};
            }
            if (mPlanes == null) {
                return -1; // no sequence parameters seen yet
            }
            Picture picture = mDecoder.decodeFrame(data, mPlanes);
            if (picture == null) {
                return 0;
            }
            int width = picture.getCroppedWidth();
            int height = picture.getCroppedHeight();
            if (width * height * 2 > pixels.length) {
                return 0;
            }
            toRgb565(picture, width, height, pixels);
            info[0] = 1;
            info[2] = width;
            info[3] = height;
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * BT.601 limited-range YUV 4:2:0 to RGB_565. jcodec keeps each 8-bit sample minus 128.
     */
    private static void toRgb565(Picture picture, int width, int height, byte[] pixels) {
        byte[] yPlane = picture.getPlaneData(0);
        byte[] uPlane = picture.getPlaneData(1);
        byte[] vPlane = picture.getPlaneData(2);
        int yStride = picture.getPlaneWidth(0);
        int cStride = picture.getPlaneWidth(1);
        int x0 = picture.getStartX();
        int y0 = picture.getStartY();
        int out = 0;
        for (int row = y0; row < y0 + height; row++) {
            for (int col = x0; col < x0 + width; col++) {
                int y = yPlane[row * yStride + col] + 128 - 16;
                int u = uPlane[(row >> 1) * cStride + (col >> 1)];
                int v = vPlane[(row >> 1) * cStride + (col >> 1)];
                int r = clip((298 * y + 409 * v + 128) >> 8);
                int g = clip((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clip((298 * y + 516 * u + 128) >> 8);
                int rgb = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                pixels[out++] = (byte) rgb;
                pixels[out++] = (byte) (rgb >> 8);
            }
        }
    }

    private static int clip(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
