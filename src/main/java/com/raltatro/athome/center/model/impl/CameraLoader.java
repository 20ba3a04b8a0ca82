/*
 * Loads the cached media files of a camera peripheral from the cache database and turns each row
 * into a Picture or a Video. doQuery selects the COLUMNS array, and convertRow reads those columns
 * back by position.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.DbListLoader;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IMediaFile;

public class CameraLoader extends DbListLoader<IMediaFile> {
    /**
     * The order is fixed because convertRow reads index 0 as the feature type, 1 as time, 2 as
     * remote name, 3 as the thumbnail blob and 4 as the file.
     */
    private static final String[] COLUMNS = {"feature_type", "time",
        "remote_name", "thumbnail", "file"
    };

    private final PictureFeature mPicture;
    private final VideoFeature mVideo;

    public CameraLoader(Context context, CacheDb cacheDb, PictureFeature pictureFeature,
            VideoFeature videoFeature) {
        super(context, cacheDb, "files");
        mPicture = pictureFeature;
        mVideo = videoFeature;
    }

    @Override
    protected Cursor doQuery(SQLiteDatabase db) {
        // Rows are filtered by the picture feature's peripheral only.
        return FilesTable.queryAllFiles(db, COLUMNS, mPicture.getPeripheral());
    }

    @Override
    protected IMediaFile convertRow(Cursor cursor) {
        // valueOf throws IllegalArgumentException if the stored name matches no FeatureType
        // constant; any type other than PICTURE or VIDEO leaves element null, and null is
        // returned.
        FeatureType type = FeatureType.valueOf(cursor.getString(0));
        IMediaFile element = null;
        switch (type) {
        case PICTURE:
            element = new Picture(mPicture, cursor.getLong(1), cursor.getString(2),
                    cursor.getBlob(3), cursor.getString(4));
            break;
        case VIDEO:
            element = new Video(mVideo, cursor.getLong(1), cursor.getString(2),
                    cursor.getBlob(3), cursor.getString(4));
            break;
        }
        return element;
    }
}
