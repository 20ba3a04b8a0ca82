/*
 * Loads every cached file of one picture feature from the cache database as an IPicture list, one
 * Picture per cursor row, for use as an Android Loader.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.db.DbListLoader;
import com.raltatro.athome.center.db.FilesTable;
import com.raltatro.athome.center.model.IPicture;

public class PictureLoader extends DbListLoader<IPicture> {

    /**
     * Order must match the indexes read in convertRow: 0 time, 1 remote name, 2 thumbnail, 3 file.
     */
    private static final String[] COLUMNS = new String[]{"time", "remote_name", "thumbnail", "file"};
    private final PictureFeature mFeature;

    public PictureLoader(Context context, CacheDb cacheDb, PictureFeature feature) {
        super(context, cacheDb, "files");
        mFeature = feature;
    }

    @Override
    protected Cursor doQuery(SQLiteDatabase db) {
        return FilesTable.queryAllFiles(db, COLUMNS, mFeature);
    }

    @Override
    protected IPicture convertRow(Cursor cursor) {
        return new Picture(mFeature, cursor.getLong(0), cursor.getString(1), cursor.getBlob(2), cursor.getString(3));
    }
}
