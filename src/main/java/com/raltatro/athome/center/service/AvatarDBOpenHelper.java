/*
 * Opens the avatar SQLite database at version 3. A fresh install creates both tables. An upgrade
 * either creates or upgrades the geofence table, then runs the Wi-Fi table's upgrade for databases
 * older than version 3.
 */
package com.raltatro.athome.center.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.center.utils.SQLiteOpenHelperCompat;

public class AvatarDBOpenHelper extends SQLiteOpenHelperCompat{

    private static final String DB_NAME     = "avatar.db";
    private static final int    DB_VERSION  = 3;

    public AvatarDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        WifiAvatarTable.create(db);
        GeofenceAvatarTable.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database has no geofence table, so it is created here rather than upgraded.
        if (oldVersion < 2) {
            GeofenceAvatarTable.create(db);
        } else {
            GeofenceAvatarTable.onUpgrade(db, oldVersion, newVersion);
        }
        if (oldVersion < 3) {
            WifiAvatarTable.onUpgrade(db, oldVersion, newVersion);
        }

    }


}
