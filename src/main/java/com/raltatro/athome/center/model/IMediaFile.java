package com.raltatro.athome.center.model;

import com.raltatro.athome.center.model.impl.FileRequestManager;

import java.io.File;

/**
 * Media files are timed, through ITimed.
 */
public interface IMediaFile extends ITimed {

    public enum MediaType {
        PICTURE,
        VIDEO
    }

    /**
     * Returns the thumbnail data for the Picture or Video.
     */
    public byte[] getThumbData();

    /**
     * Returns the full-size media File.
     */
    public File getFullFile();

    public void requestDelete();

    public MediaType getMediaType();

    /**
     * Requests the full-size media file if it is missing.
     * 
     * @return the FileRequestContext of the request
     */
    public FileRequestManager.FileRequestContext requestFullsizedIfMissing();

}
