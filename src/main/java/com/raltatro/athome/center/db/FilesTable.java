/*
 * Stores one row per picture or video file of a feature in the "files" SQLite table and works out
 * where each full-size file lives in the app's external files directory. build turns a protocol
 * record into ContentValues, deriving the local path from the home id, the peripheral uid, the
 * record time and the remote file's extension. insertBlocking writes that row, leaves an existing
 * row with the same home, peripheral, feature type and remote name untouched, and on success
 * schedules a content-changed event. The query helpers select rows by remote name, feature,
 * peripheral or full path, newest first, and getThumbForFile runs its query on the cache database
 * executor and waits for the result.
 */
package com.raltatro.athome.center.db;

import static com.raltatro.athome.center.db.CacheDbOpenHelper.createMultiColumnIdx;
import static com.raltatro.athome.center.db.CacheDbOpenHelper.foreignKeyConstraint;
import static com.raltatro.athome.center.db.CacheDbOpenHelper.uniqueConstraint;
import static com.raltatro.athome.center.db.CacheDbOpenHelper.whereColumnsAnd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.IFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IPictureFeature;
import com.raltatro.athome.center.model.IVideoFeature;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.utils.DateFormatUtils;
import com.raltatro.athome.center.utils.ScheduleOnceHelper;
import com.raltatro.athome.center.utils.UUIDUtils;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPicture.PbPictureData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbVideo.PbVideoData;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * Table for the files of the video and pictures features.
 */
public final class FilesTable {
    /**
     * Besides naming the table, this value is the payload of the ContentChangedEvent that
     * executeOnce posts, so listeners can tell which table changed.
     */
    public static final String TABLE_NAME = "files";
    public static final String PICTURE_DIRECTORY_NAME = "Pictures";
    public static final String VIDEO_DIRECTORY_NAME = "Videos";

    /**
     * The prefixes are used both to build local file names and to parse them back in
     * getTimeFromFullFileName, so changing them stops names that are already stored from being
     * parsed.
     */
    private static final String PICTURE_PREFIX = "img_";
    private static final String VIDEO_PREFIX = "video_";

    /** Default picture extension. */
    private static final String PICTURE_EXTENTION = ".jpg";

    /** Default video extension. */
    private static final String VIDEO_EXTENSION = ".mp4";

    /**
     * These three columns identify a feature; queries bind them as the home UUID string, the
     * peripheral uid and the feature type enum name, in that order.
     */
    private static final String HOME_UUID = "home_uuid";
    private static final String PERIPHERAL_UUID = "peripheral_uuid";
    private static final String FEATURE_TYPE = "feature_type";

    /** remote file unique key */
    private static final String REMOTE_KEY = "remote_name";

    /** 'full' fullsize bitmap or video file name */
    private static final String FULL_FILE = "file";

    /** timestamp */
    private static final String TIME = "time";

    /** thumbnail preview */
    private static final String THUMBNAIL = "thumbnail";

    /** file format */
    private static final String FORMAT = "format";

    /** full returning values */
    private static final String[] COL_FILE = { FULL_FILE };

    /**
     * Each row must reference a features row through (home_uuid, peripheral_uuid, feature_type).
     * The unique constraint on those three plus remote_name lets a remote file appear only once
     * per feature, and it is what makes CONFLICT_IGNORE skip repeated inserts.
     */
    private static final String CREATE_TBL_STMT =
            "CREATE TABLE " + TABLE_NAME + " ( \n" +
            "    " + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    " + HOME_UUID + "   TEXT NOT NULL,\n" +
            "    " + PERIPHERAL_UUID + " TEXT NOT NULL,\n" +
            "    " + FEATURE_TYPE + " TEXT NOT NULL,\n" +
            "    " + REMOTE_KEY + " TEXT NOT NULL,\n" +
            "    " + FORMAT + "      TEXT,\n" +
            "    " + FULL_FILE + "        TEXT,\n" +
            "    " + TIME + "        INTEGER NOT NULL,\n" +
            "    " + THUMBNAIL + "   BLOB,\n" +
            foreignKeyConstraint("features", HOME_UUID, PERIPHERAL_UUID, FEATURE_TYPE) + ",\n" +
            uniqueConstraint(HOME_UUID, PERIPHERAL_UUID, FEATURE_TYPE, REMOTE_KEY) + "\n" +
            ")";

    /**
     * Selection args used with this clause follow the column order: home, peripheral, feature
     * type, remote name.
     */
    private static final String WHERE_REMOTE_KEY = whereColumnsAnd(HOME_UUID, PERIPHERAL_UUID,
            FEATURE_TYPE, REMOTE_KEY);

    private static final String WHERE_FEATURE = whereColumnsAnd(HOME_UUID, PERIPHERAL_UUID, FEATURE_TYPE);

    private static final String WHERE_PERIPHERAL = whereColumnsAnd(HOME_UUID, PERIPHERAL_UUID);
    /**
     * Matches the exact string stored by build, which is an absolute path.
     */
    private static final String WHERE_FULL_FILE = FULL_FILE + "=?";

    private static final String ORDER_TIME_DESC = TIME + " DESC";
    private static final String DEFAULT_ORDER = ORDER_TIME_DESC;

    /** extension char. Used to remove the extension from full-size file name */
    private static final int FILENAME_EXTENSION_CHAR = '.';

    /** Used to remove the extension from full-size file name */
    private static final int FILENAME_EXTENSION_SIZE = 4;


    /**
     * The multi-column index covers the three feature columns that WHERE_FEATURE and the
     * remote-key lookups filter on.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL(CREATE_TBL_STMT);
        db.execSQL(createMultiColumnIdx(TABLE_NAME, HOME_UUID, PERIPHERAL_UUID, FEATURE_TYPE));
    }

    /**
     * Only databases below version 8 get the table created; from version 8 up nothing happens
     * here, so any schema change to this table would not reach existing databases without another
     * branch.
     */
    static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 8) {
            create(db);
        }
    }

    /**
     * The home id is stored in UUID string form, unlike the hex form used in the directory path;
     * every query binds the same toString value, so the two must stay in step.
     */
    private static void putCommon(ContentValues cv, IFeature feature) {
        cv.put(HOME_UUID, feature.getPeripheral().getHome().getHomeId().toString());
        cv.put(PERIPHERAL_UUID, feature.getPeripheral().getUid());
        cv.put(FEATURE_TYPE, feature.getType().name());
    }

    /**
     * The remote key is the file name reported by the device. When the record has no thumbnail,
     * the THUMBNAIL column is left out and stays NULL.
     */
    public static ContentValues build(IVideoFeature feature, PbVideoData value, Context context) {
        final ContentValues cv = new ContentValues();
        putCommon(cv, feature);
        cv.put(REMOTE_KEY, value.getFileName());
        cv.put(FULL_FILE, createFullFileName(context, feature, value));
        cv.put(FORMAT, value.getFormat());
        cv.put(TIME, value.getTime());
        if (value.hasThumbnail()) {
            cv.put(THUMBNAIL, value.getThumbnail().toByteArray());
        }
        return cv;
    }

    /**
     * Same layout as the video variant, but the full-file path points into the Pictures directory.
     */
    public static ContentValues build(IPictureFeature feature, PbPictureData value, Context context) {
        final ContentValues cv = new ContentValues();
        putCommon(cv, feature);
        cv.put(REMOTE_KEY, value.getFileName());
        cv.put(FULL_FILE, createFullFileName(context, feature, value));
        cv.put(FORMAT, value.getFormat());
        cv.put(TIME, value.getTime());
        if (value.hasThumbnail()) {
            cv.put(THUMBNAIL, value.getThumbnail().toByteArray());
        }
        return cv;
    }

    /**
     * Returns the extension of this filename or the default one.
     */
    private static String getExtension(String fileName, String defaultExtension) {
        // The extension is returned with its dot only when the last dot is not at index 0 and
        // exactly three characters follow it. For example, "clip.mov" has length 8 and its dot at
        // 4 = 8 - 4, so ".mov" is returned; "photo.jpeg" has its dot at 5 but 10 - 4 = 6, so the
        // default comes back; ".jpg" and null also give the default.
        if (fileName != null) {
            // find the file extension, only a 3 char extension is kept
            int extensionStartIdx = fileName.lastIndexOf(FILENAME_EXTENSION_CHAR);
            if (extensionStartIdx > 0 && extensionStartIdx == (fileName.length() - FILENAME_EXTENSION_SIZE)) {
                return fileName.substring(extensionStartIdx);
            }
        }
        return defaultExtension;
    }

    /**
     * The path is <external files dir>/<home id hex>/<uid without colons>/Pictures/img_<UTC stamp
     * of time><ext>. Two records of one feature with the same time and extension therefore map to
     * the same path.
     */
    private static String createFullFileName(Context context, IPictureFeature feature, PbPictureData value) {
        IPeripheral peripheral = feature.getPeripheral();
        Home home = peripheral.getHome();
        byte[] bytes = UUIDUtils.bytesFromUUID(home.getHomeId());
        // The UUID bytes are Guava base16 encoded, which gives uppercase hex digits with no
        // dashes.
        String homeUuid = BaseEncoding.base16().encode(bytes);
        // Colons are stripped from the peripheral uid before it is used as a directory name.
        String peripheralUuid = peripheral.getUid().replaceAll(":", "");
        String directory = homeUuid + "/" + peripheralUuid + "/" + PICTURE_DIRECTORY_NAME;
        File pictures = context.getExternalFilesDir(directory);
        return new File(pictures, PICTURE_PREFIX
                + DateFormatUtils.utcFileTimeStamp(value.getTime())
                + getExtension(value.getFileName(), PICTURE_EXTENTION)).getAbsolutePath();
    }

    /**
     * Mirrors the picture variant, using the Videos directory, the video_ prefix and .mp4 as the
     * default extension.
     */
    private static String createFullFileName(Context context, IVideoFeature feature, PbVideoData value) {
        IPeripheral peripheral = feature.getPeripheral();
        Home home = peripheral.getHome();
        byte[] bytes = UUIDUtils.bytesFromUUID(home.getHomeId());
        String homeUuid = BaseEncoding.base16().encode(bytes);
        String peripheralUuid = peripheral.getUid().replaceAll(":", "");
        String directory = homeUuid + "/" + peripheralUuid + "/" + VIDEO_DIRECTORY_NAME;
        File video = context.getExternalFilesDir(directory);
        return new File(video, VIDEO_PREFIX
                + DateFormatUtils.utcFileTimeStamp(value.getTime())
                + getExtension(value.getFileName(), VIDEO_EXTENSION)).getAbsolutePath();
    }

    /**
     * Expects a bare file name, because the prefix must sit at index 0; an absolute path from
     * createFullFileName starts with a separator and yields 0. For "img_<stamp>.jpg", the text
     * between the prefix and the last four characters is handed to timeFromFileTimeStamp. A name
     * without a three-character extension also yields 0, and a null argument throws.
     */
    public static long getTimeFromFullFileName(String fullFileName) {
        if(fullFileName.indexOf(PICTURE_PREFIX) == 0
                && fullFileName.lastIndexOf(FILENAME_EXTENSION_CHAR) == fullFileName.length() - FILENAME_EXTENSION_SIZE) {
            return DateFormatUtils.timeFromFileTimeStamp(fullFileName.substring(PICTURE_PREFIX.length(),
                    fullFileName.length() - FILENAME_EXTENSION_SIZE));
        } else if(fullFileName.indexOf(VIDEO_PREFIX) == 0
                && fullFileName.lastIndexOf(FILENAME_EXTENSION_CHAR) == fullFileName.length() - FILENAME_EXTENSION_SIZE) {
            return DateFormatUtils.timeFromFileTimeStamp(fullFileName.substring(VIDEO_PREFIX.length(),
                    fullFileName.length() - FILENAME_EXTENSION_SIZE));
        }
        return 0; // failed
    }

    public static long insertBlocking(SQLiteDatabase db, IPictureFeature feature, PbPictureData value, Context context) {
        ContentValues cv = build(feature, value, context);
        return insertBlocking(db, cv);
    }

    public static long insertBlocking(SQLiteDatabase db, IVideoFeature feature, PbVideoData value, Context context) {
        ContentValues cv = build(feature, value, context);
        return insertBlocking(db, cv);
    }

    /**
     * -1 means no row was written, so only a result other than -1 schedules the change event.
     */
    private static long insertBlocking(SQLiteDatabase db, ContentValues cv) {
        long res = db.insertWithOnConflict(TABLE_NAME, BaseColumns._ID, cv, SQLiteDatabase.CONFLICT_IGNORE);
        if (res != -1) {
            // insert has succeeded, notify data set changed
            notifyDataChange();
        }
        return res;
    }

    /**
     * Bound to a Handler on the main looper; when the helper runs executeOnce, it posts the
     * table's ContentChangedEvent through the global event bus to the UI thread.
     */
    private static final ScheduleOnceHelper sContentChangeHelper =
            new ScheduleOnceHelper(new Handler(Looper.getMainLooper())) {
        @Override
        protected void executeOnce() {
            GlobalEventBus.postToUiThread(new ContentChangedEvent(TABLE_NAME));
        }
    };

    /**
     * Public so other code can raise the same change event for this table.
     */
    public static void notifyDataChange() {
        sContentChangeHelper.schedule();
    }

    /**
     * Returns null when no row matches. The unique constraint allows at most one match. The
     * returned File is built from the stored path and is not checked for existence.
     */
    public static File getFullFile(SQLiteDatabase db, IFeature feature, String remoteName) {
        IPeripheral peripheral = feature.getPeripheral();
        String homeUuid = peripheral.getHome().getHomeId().toString();
        String peripheralUuid = peripheral.getUid();
        String type = feature.getType().name();
        String [] selectionArgs = { homeUuid, peripheralUuid, type, remoteName };
        Cursor cursor = db.query(TABLE_NAME, COL_FILE, WHERE_REMOTE_KEY, selectionArgs, null, null, null);
        File file = null;
        if (cursor.moveToFirst()) {
            file = new File(cursor.getString(0));
        }
        cursor.close();
        return file;
    }

    /**
     * Opens the database through the home's cache db on the calling thread and returns only the
     * newest row of the feature. The caller owns the cursor and must close it.
     */
    public static Cursor queryLatest(IFeature feature, String[] projection) {
        IPeripheral peripheral = feature.getPeripheral();
        Home home = peripheral.getHome();
        String homeUuid = home.getHomeId().toString();
        String peripheralUuid = peripheral.getUid();
        String type = feature.getType().name();
        String [] selectionArgs = { homeUuid, peripheralUuid, type };
        SQLiteDatabase db = home.getCacheDb().getDbBlocking();
        return db.query(TABLE_NAME, projection, WHERE_FEATURE, selectionArgs, null, null, ORDER_TIME_DESC, "1");
    }

    /**
     * Covers every feature type of the peripheral, newest first.
     */
    public static Cursor queryAllFiles(SQLiteDatabase db, String[] projection, IPeripheral peripheral) {
        String homeUuid = peripheral.getHome().getHomeId().toString();
        String peripheralUuid = peripheral.getUid();
        String[] selectionArgs = { homeUuid, peripheralUuid };
        return db.query(TABLE_NAME, projection, WHERE_PERIPHERAL,
                selectionArgs, null, null, DEFAULT_ORDER);
    }

    public static Cursor queryAllFiles(SQLiteDatabase db, String[] projection, IFeature feature) {
        IPeripheral peripheral = feature.getPeripheral();
        String homeUuid = peripheral.getHome().getHomeId().toString();
        String peripheralUuid = peripheral.getUid();
        String type = feature.getType().name();
        String [] selectionArgs = { homeUuid, peripheralUuid, type };
        return db.query(TABLE_NAME, projection, WHERE_FEATURE,
                selectionArgs, null, null, DEFAULT_ORDER);
    }

    /**
     * The File is turned into its absolute path so it can match the absolute paths stored by
     * build.
     */
    public static Cursor queryByFullFile(SQLiteDatabase db, String[] projection, File file) {
        String [] selectionArgs = { file.getAbsolutePath() };
        return db.query(TABLE_NAME, projection, WHERE_FULL_FILE,
                selectionArgs, null, null, DEFAULT_ORDER);
    }

    /**
     * Only the first three parameters are bound here. The caller binds parameter 4, the remote
     * name, before each execution and owns closing the statement.
     */
    public static SQLiteStatement createFileForRemotenameStmt(SQLiteDatabase db, IFeature feature) {
        SQLiteStatement stmt = db.compileStatement(
                "SELECT " + FULL_FILE + " FROM " + TABLE_NAME +
                " WHERE " + WHERE_REMOTE_KEY);
        IPeripheral peripheral = feature.getPeripheral();
        String homeUuid = peripheral.getHome().getHomeId().toString();
        String peripheralUuid = peripheral.getUid();
        String type = feature.getType().name();
        stmt.bindString(1, homeUuid);
        stmt.bindString(2, peripheralUuid);
        stmt.bindString(3, type);

        return stmt;
    }

    /**
     * Bound the same way as the select statement, with the remote name at index 4 left to the
     * caller. Running it removes only the row: it neither deletes the file on disk nor calls
     * notifyDataChange.
     */
    public static SQLiteStatement createDeleteRemotenameStmt(SQLiteDatabase db, IFeature feature) {
        SQLiteStatement stmt = db.compileStatement(
                "DELETE FROM " + TABLE_NAME +
                " WHERE " + WHERE_REMOTE_KEY);
        IPeripheral peripheral = feature.getPeripheral();
        String homeUuid = peripheral.getHome().getHomeId().toString();
        String peripheralUuid = peripheral.getUid();
        String type = feature.getType().name();
        stmt.bindString(1, homeUuid);
        stmt.bindString(2, peripheralUuid);
        stmt.bindString(3, type);
        return stmt;
    }

    private static final String [] THUMBS_COLUMN = { THUMBNAIL } ;
    /**
     * The query runs on the cache database executor while the calling thread blocks on the latch
     * until it finishes. The result is null when the wait is interrupted, when no row matches,
     * when the thumbnail is NULL, or when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getThumbForFile(Home home, final File file) {
        Bitmap bitmap = null;
        final CacheDb cacheDb = home.getCacheDb();
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous Runnable hand the blob back through a final
        // reference.
        final byte [][] imageByteArray = new byte [1][];
        cacheDb.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final SQLiteDatabase db = cacheDb.getDbBlocking();
                    Cursor c = queryByFullFile(db, THUMBS_COLUMN, file);
                    try {
                        if (c.moveToFirst()) {
                            imageByteArray[0] = c.getBlob(c.getColumnIndex(THUMBNAIL));
                        }
                    } finally {
                        c.close();
                    }
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            return bitmap;
        }

        if (imageByteArray[0] != null) {
            bitmap = BitmapFactory.decodeByteArray(imageByteArray[0], 0, imageByteArray[0].length);
        }
        return bitmap;
    }
}
