/*
 * Stores homes in the home table, as uuid and name pairs, through one shared manager. Every method
 * reaches the database through a single lazily created helper. save looks the home up by uuid and
 * then updates its name or inserts a new row. delete removes the row by uuid. load returns one
 * home or null, and loadAll returns every stored home.
 */
package com.raltatro.athome.center.home.admin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raltatro.athome.lib.connect.home.AHome;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class HomeDatabaseManager {
	private static final String TAG = "HomeDatabaseManager";
	private static HomeDatabaseManager instance = new HomeDatabaseManager();
	/**
	 * Created on first use and then reused for all later calls.
	 */
	private HomeDatabaseHelper mDbHelper = null;
	
	// Singleton pattern
	public static HomeDatabaseManager getInstance() {
		return instance;
	}
	/**
	 * Synchronized so that concurrent first calls create only one helper. The helper keeps the
	 * first context it was given, and contexts passed later are ignored.
	 */
	private synchronized HomeDatabaseHelper getDb(Context context) {
		if (mDbHelper == null)
			mDbHelper = new HomeDatabaseHelper(context);
		return mDbHelper;
	}
	
	/**
	 * Returns a cursor already positioned on the matching row, or null once the empty cursor has
	 * been closed. A non-null cursor must be closed by the caller. The limit of 1 matches the
	 * unique uuid column.
	 */
	private static Cursor query(SQLiteDatabase db, UUID uuid) {
		String[] columns = { "home_pk", "uuid", "name" };
		String selection = "uuid = ?";
		String[] selectionArgs = { uuid.toString() };
		String limit = "1";
		Cursor c = db.query("home", columns, selection, selectionArgs, null, null, null, limit); 
		if (c.moveToFirst()) 
			return c;
		c.close();
		return null;
	}

	
	/**
	 * Only the name is written on update; the uuid goes in only when the row is new. Saving the
	 * same uuid twice with names "A" then "B" leaves one row named "B".
	 */
	public void save(Context context, AHome home) {
		Log.i(TAG, "Save home name : " + home.getName());
		Log.i(TAG, "Save home UUID : " + home.getUUID().toString());
		
		ContentValues values = new ContentValues();
		values.put("name", home.getName());
		
		SQLiteDatabase db = getDb(context).getWritableDatabase();
		
		Cursor c = query(db, home.getUUID());
		if (c == null) {
			values.put("uuid", home.getUUID().toString());
			db.insert("home", null, values);
			
		} else {
			String selection = "uuid = ?";
			String[] selectionArgs = { home.getUUID().toString() };
			db.update("home", values, selection, selectionArgs);
			c.close();
		}
	}

	/**
	 * Deleting a uuid that is not stored matches no rows and changes nothing.
	 */
	public void delete(Context context, AHome home) {
		SQLiteDatabase db = getDb(context).getWritableDatabase();
		String selection = "uuid = ?";
		String[] selectionArgs = { home.getUUID().toString() };
		db.delete("home", selection, selectionArgs);
	}
	
	/**
	 * Load home model by uuid
	 * @param context the activity context
	 * @param uuid UUID of home model to load
	 * @return home model or null if not found
	 */
	public AHome load(Context context, UUID uuid) {				
		AHome home = null;
		if (uuid == null)
			return null;
		
		Log.d(TAG, "Loading remote " + uuid.toString());
		SQLiteDatabase db = getDb(context).getWritableDatabase();
		
		Cursor c = query(db, uuid);
		// query() returns null when no row matches
		if (c == null)
			return null;
		// The cursor from query is already on its row, so this is true whenever the null check
		// above passed.
		if (c.moveToFirst()) {
			String name = c.getString(c.getColumnIndexOrThrow("name"));
			home = new AHome(uuid, name);
		}
		
		c.close();
		return home;
	}

	/**
	 * Load all home models
	 * @param context
	 * @return the homes
	 */
	public Set<AHome> loadAll(Context context) {
		Set<AHome> homes = new HashSet<AHome>();
		
		SQLiteDatabase db = getDb(context).getReadableDatabase();
		String[] projection = { "home_pk", "uuid", "name" };
		// Reads every row with no filter or ordering.
		Cursor c = db.query("home", projection, null, null, null, null, null, null); 
		while (c.moveToNext()) {
			String uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
			String name = c.getString(c.getColumnIndexOrThrow("name"));
			Log.d(TAG, "********************************************");
			Log.d(TAG, "  uuid:  " + uuid);
			Log.d(TAG, "  name:  " + name);
			Log.d(TAG, "********************************************");
			// UUID.fromString throws IllegalArgumentException for text that is not a UUID; rows
			// written by save always hold UUID.toString output.
			homes.add(new AHome(UUID.fromString(uuid), name));
		}
		
		c.close();
		return homes;
	}
	
}
