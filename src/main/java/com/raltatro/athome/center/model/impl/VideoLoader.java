/*
 * Loads every files-table row of one video feature as a list of IVideo. It works through
 * DbListLoader over the given cache database and its "files" table.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.DbListLoader;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IVideo;

public class VideoLoader extends DbListLoader<IVideo> {
    /**
     * convertRow reads these columns by index, so the order matters: time, remote name, thumbnail,
     * file path.
     */
    private static final String[] COLUMNS = new String[] {
            "time", "remote_name",
            "thumbnail", "file"};

    private final VideoFeature mFeature;

    public VideoLoader(Context context, CacheDb cacheDb, VideoFeature feature) {
        super(context, cacheDb, "files");
        mFeature = feature;

    }

    @Override
    protected Cursor doQuery(SQLiteDatabase db) {
        return FilesTable.queryAllFiles(db, COLUMNS, mFeature);
    }

    @Override
    protected IVideo convertRow(Cursor c) {
        // The file column goes to the cached-file constructor, which wraps it in a File.
        return new Video(mFeature, c.getLong(0), c.getString(1), c.getBlob(2), c.getString(3));
    }
}
