/*
 * Creates and migrates the cache database schema and builds SQL snippets that the table classes
 * share. onCreate and onUpgrade delegate to each table class and to every FeatureValueTable in
 * CacheDb.TABLES, and the open configuration turns on write-ahead logging and foreign keys.
 */
package com.raltatro.athome.center.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raltatro.athome.center.utils.SQLiteOpenHelperCompat;
import com.raltatro.athome.center.utils.StringUtils;

import java.util.Arrays;

class CacheDbOpenHelper extends SQLiteOpenHelperCompat {
    private static final String DB_NAME = "cache.db";
    /**
     * Passed to the helper as the schema version; raising it makes the next open call onUpgrade
     * with the stored version as oldVersion.
     */
    static final int DB_VERSION = 12;

    public CacheDbOpenHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        HomesTable.create(db);
        PeripheralsTable.create(db);
        FeaturesTable.create(db);
        FilesTable.create(db);
        HistoryTable.create(db);
        FeatureValueManagementTable.create(db);
        for (FeatureValueTable table : CacheDb.TABLES.values()) {
            table.create(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HomesTable.onUpgrade(db, oldVersion, newVersion);
        PeripheralsTable.onUpgrade(db, oldVersion, newVersion);
        FeaturesTable.onUpgrade(db, oldVersion, newVersion);
        FilesTable.onUpgrade(db, oldVersion, newVersion);
        HistoryTable.onUpgrade(db, oldVersion, newVersion);
        NotificationsTable.onUpgrade(db, oldVersion, newVersion);

        // Version gates test only oldVersion, so upgrading from 3 runs both drop blocks; IF EXISTS
        // keeps them harmless when a table is already gone.
        if (oldVersion < 4) {
            db.execSQL(dropTable("history_text"));
            db.execSQL(dropTable("history_annales"));
        }

        if (oldVersion < 8) {
            db.execSQL(dropTable("pictures"));
            db.execSQL(dropTable("videos"));
        }

        FeatureValueManagementTable.onUpgrade(db, oldVersion, newVersion);
        // Runs after the shared tables and the value management table, in TABLES key order.
        for (FeatureValueTable table : CacheDb.TABLES.values()) {
            table.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onConfigureCompat(SQLiteDatabase db) {
        // Write-ahead logging lets reads proceed while a write is in progress.
        db.enableWriteAheadLogging();

        // SQLite keeps foreign keys off per connection unless enabled, so without this the CASCADE
        // clauses from foreignKeyConstraint would not act.
        SQLiteOpenHelperCompat.enableForeignKeyConstraints(db);
    }

    static String dropTable(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * Builds the same index name as createMultiColumnIdx, so ("t", "a", "b") drops t_a_b_idx.
     */
    static String dropMultiColumnIdx(String tableName, String... columnNames) {
        StringBuilder sb = new StringBuilder("DROP INDEX IF EXISTS ");
        sb.append(tableName).append('_');
        StringUtils.concatStringsWithSeparator(sb, "_", columnNames);
        sb.append("_idx");
        return sb.toString();
    }

    /**
     * For ("t", "a", "b") this gives "CREATE INDEX t_a_b_idx ON t (a, b)"; there is no IF NOT
     * EXISTS, so creating an existing index fails.
     */
    static String createMultiColumnIdx(String tableName, String... columnNames) {
        StringBuilder sb = new StringBuilder("CREATE INDEX ");
        sb.append(tableName).append('_');
        StringUtils.concatStringsWithSeparator(sb, "_", columnNames);
        sb.append("_idx ON ").append(tableName).append(" (");
        StringUtils.concatStringsWithSeparator(sb, ", ", columnNames);
        sb.append(")");
        return sb.toString();
    }

    static String uniqueConstraint(String column) {
        final String result = "    UNIQUE ( " + column + " )";
        Log.d("UNIQUEFOO", "uniqueConstraint(1: " + column + ")=[" + result + "]");
        return result;
    }

    /**
     * Indented line for a CREATE TABLE body: ("a", "b") gives "    UNIQUE ( a, b )".
     */
    static String uniqueConstraint(String... columns) {
        final StringBuilder sb = new StringBuilder("    UNIQUE ( ");
        StringUtils.concatStringsWithSeparator(sb, ", ", columns);
        sb.append(" )");
        final String result = sb.toString();
        Log.d("UNIQUEFOO", "uniqueConstraint(n: " + Arrays.toString(columns) + ")=[" + result + "]");
        return result;
    }

    /**
     * Child and parent columns share the same names, so the parent table must use those names too;
     * deleting or updating a parent row cascades to its children.
     */
    static String foreignKeyConstraint(String parentTable, String... columns) {
        final StringBuilder sb = new StringBuilder("    FOREIGN KEY ( ");
        StringUtils.concatStringsWithSeparator(sb, ", ", columns);
        sb.append(" )\n");

        sb.append("        REFERENCES ").append(parentTable).append(" ( ");
        StringUtils.concatStringsWithSeparator(sb, ", ", columns);
        sb.append(" )\n");

        sb.append("        ON DELETE CASCADE ON UPDATE CASCADE");
        return sb.toString();
    }

    /**
     * For ("a", "b") this gives "a=? AND b=?"; no columns give an empty string.
     */
    static String whereColumnsAnd(String... columns) {
        // returns a where clause with all columns combined with AND;
        // each column must be equal to the respective wildcard value
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : columns) {
            if (first) {
                first = false;
            } else {
                sb.append(" AND ");
            }
            sb.append(s).append("=?");
        }

        return sb.toString();
    }

    static void addColumnIfNotExists(SQLiteDatabase db, String table, String columnName, String columnDefinition) {
        boolean columnExists = false;
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        int nameIndex = cursor.getColumnIndexOrThrow("name");
        while (cursor.moveToNext()) {
            if (columnName.equals(cursor.getString(nameIndex))) {
                columnExists = true;
                break;
            }
        }
        cursor.close();
        if (!columnExists) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columnName + " " + columnDefinition);
        } else {
            Log.d("cachedb", "Not adding column " + columnName + " since it already exists in table " + table);
        }
    }
}
