/*
 * Assembles a CREATE TABLE statement through chained calls. Each call adds one indented definition
 * line, and mContentCount decides whether a ",\n" separator goes before it. getSql closes the
 * statement.
 */
package com.raltatro.athome.center.db;

import com.raltatro.athome.center.utils.StringUtils;

public class TableBuilder {

    /**
     * Counts the lines added so far; only the first line gets no leading separator.
     */
    private int mContentCount;
    private final StringBuilder mSqlBuilder;

    public TableBuilder(String tableName) {
        mSqlBuilder = new StringBuilder("CREATE TABLE ")
            .append(tableName)
            .append(" (\n")
        ;
    }

    private void beforeLine() {
        if (mContentCount > 0) {
            mSqlBuilder.append(",\n");
        }
    }

    private TableBuilder afterLine() {
        mContentCount++;
        return this;
    }

    public TableBuilder column(String columnName, String columnDef) {
        beforeLine();
        mSqlBuilder
            .append("    ")
            .append(columnName)
            .append("  ")
            .append(columnDef);
        return afterLine();
    }

    public TableBuilder uniqueConstraint(String... columns) {
        beforeLine();
        mSqlBuilder.append("    UNIQUE ( ");
        StringUtils.concatStringsWithSeparator(mSqlBuilder, ", ", columns);
        mSqlBuilder.append(" )");
        return afterLine();
    }

    /**
     * The same column names are used in the child table and in the parent table, and the
     * constraint cascades both deletes and updates.
     */
    public TableBuilder foreignKeyConstraint(String parentTable, String... columns) {
        beforeLine();
        mSqlBuilder
            .append("    FOREIGN KEY ( ");
        StringUtils.concatStringsWithSeparator(mSqlBuilder, ", ", columns);
        mSqlBuilder.append(" )\n");
        mSqlBuilder.append("        REFERENCES ")
            .append(parentTable)
            .append(" ( ");
        StringUtils.concatStringsWithSeparator(mSqlBuilder, ", ", columns);
        mSqlBuilder.append(" )\n");
        mSqlBuilder.append("        ON DELETE CASCADE ON UPDATE CASCADE");
        return afterLine();
    }

    public TableBuilder genericLine(String def) {
        beforeLine();
        mSqlBuilder
            .append("    ")
            .append(def);
        return afterLine();
    }

    /**
     * Call this once, after the last line: each call appends another closing parenthesis to the
     * shared builder. Example: new TableBuilder("t").column("a", "TEXT").column("b",
     * "INTEGER").getSql() gives "CREATE TABLE t (\n    a  TEXT,\n    b  INTEGER\n)".
     */
    public String getSql() {
        return mSqlBuilder.append("\n)").toString();
    }

}
