package com.raltatro.athome.center.model;

import android.graphics.Bitmap;

/**
 * A picture taken by an IPictureFeature; its thumbnail is delivered through a callback rather than
 * returned.
 */
public interface IPicture extends IMediaFile {

    /**
     * Callback for thumbnail load completion.
     */
    public interface IPictureCallback {
        /**
         * Called when a Picture instance thumbnail image is loaded
         *
         * @param picture the picture instance
         * @param bmp the thumbnail bitmap image
         * @param success true if request has succeeded, false otherwise
         */
        void onPictureLoaded(IPicture picture, Bitmap bmp, boolean success);
    }

    /**
     * Load the picture thumbnail.
     */
    void loadThumbnail(IPictureCallback cbk);

    /**
     * Get the feature to which this picture belongs
     */
    IPictureFeature getFeature();

}
