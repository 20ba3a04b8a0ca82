/*
 * Opens the Home.db database at schema version 1 and creates its one home table on first use. Each
 * row holds a unique uuid text, a name and a last_used flag. onUpgrade is empty, so raising
 * DB_VERSION alone changes nothing in an existing schema.
 */
package com.raltatro.athome.center.home.admin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HomeDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "Home.db";
    private static final int DB_VERSION = 1;

    public HomeDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String CREATE_TABLE =
                "CREATE TABLE home(" +
                        "home_pk INTEGER PRIMARY KEY," +
                        "uuid TEXT UNIQUE," +
                        "name TEXT," +
                        "last_used BOOLEAN" +
                        ")";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {        
    }
}
