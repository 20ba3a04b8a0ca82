package com.raltatro.athome.center.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * SQLiteOpenHelper with a connection configuration hook on every API level: onConfigureCompat
 * runs from onConfigure where Android has it (API 16+), else from onOpen.
 */
public abstract class SQLiteOpenHelperCompat extends SQLiteOpenHelper {

    public SQLiteOpenHelperCompat(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
    }

    /**
     * Configures the connection (write-ahead logging, foreign keys...). Does nothing by default.
     */
    public void onConfigureCompat(SQLiteDatabase db) {
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        onConfigureCompat(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            onConfigureCompat(db);
        }
    }

    public static void enableForeignKeyConstraints(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        } else {
            db.execSQL("PRAGMA foreign_keys = ON");
        }
    }
}
