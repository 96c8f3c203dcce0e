/*
 * Base for table helpers that wrap one SQLiteDatabase table and at most one current query Cursor.
 * A subclass runs a query with runQuery, reads columns of the current row through the typed
 * getters, then releases the cursor with closeCursor. The getters turn SQL NULL into null, 0 or
 * false. Failed inserts and deletes are logged rather than thrown.
 */
package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.StringFormatter;

import flipboard.util.FlipLogger;

import java.util.HashMap;

public abstract class DatabaseHandler {
    /**
     * Filled lazily by columnIndex and never cleared, even when the cursor changes, so every query
     * run through one handler must put a given column name at the same position.
     */
    private HashMap<String, Integer> columnIndexCache;
    protected Cursor cursor;
    protected SQLiteDatabase database;
    protected String tableName;

    // Looks up a column index on the current cursor, caching it by column name.
    private int columnIndex(String columnName) {
        if (this.columnIndexCache == null) {
            this.columnIndexCache = new HashMap<>(10, 2.0f);
        }
        Integer num = this.columnIndexCache.get(columnName);
        if (num == null) {
            // Throws IllegalArgumentException for a column the cursor lacks, so nothing is cached
            // for that name.
            int columnIndexOrThrow = this.cursor.getColumnIndexOrThrow(columnName);
            this.columnIndexCache.put(columnName, columnIndexOrThrow);
            return columnIndexOrThrow;
        }
        return num;
    }

    private void setCursor(Cursor cursor) {
        // Replacing a live cursor with another is logged, not refused; closeCursor passes null,
        // which never logs.
        if (this.cursor != null && cursor != null) {
            FlipLogger.main.error("DatabaseHandler with existing cursor will have cursor overwritten");
        }
        this.cursor = cursor;
    }

    protected abstract void initialize();

    void closeCursor() {
        Cursor cursor = this.cursor;
        if (cursor != null) {
            cursor.close();
            setCursor(null);
        }
    }

    protected int deleteRows(String whereClause, String[] whereArgs) {
        return this.database.delete(this.tableName, whereClause, whereArgs);
    }

    protected boolean deleteSingleRow(String whereClause, String[] whereArgs) {
        // True only when exactly one row matched; zero rows and several rows both count as failure
        // and are logged.
        boolean deleted = this.database.delete(this.tableName, whereClause, whereArgs) == 1;
        if (!deleted) {
            FlipLogger.main.error("FAILED TO DELETE ROW: table=%s, where=%s", this.tableName, whereClause);
        }
        return deleted;
    }

    public byte[] getBlob(String columnName) {
        if (!this.cursor.isNull(columnIndex(columnName))) {
            // Rows store JSON as text; a text field's blob would carry SQLite's trailing NUL.
            if (this.cursor.getType(columnIndex(columnName)) == android.database.Cursor.FIELD_TYPE_STRING) {
                return this.cursor.getString(columnIndex(columnName)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
            return this.cursor.getBlob(columnIndex(columnName));
        }
        return null;
    }

    public boolean getBoolean(String columnName) {
        // SQL NULL reads as 0 and so gives false, as does any stored value other than 1, such as
        // 2.
        return getInt(columnName) == 1;
    }

    public int getInt(String columnName) {
        if (!this.cursor.isNull(columnIndex(columnName))) {
            return this.cursor.getInt(columnIndex(columnName));
        }
        return 0;
    }

    public String getString(String columnName) {
        if (!this.cursor.isNull(columnIndex(columnName))) {
            return this.cursor.getString(columnIndex(columnName));
        }
        return null;
    }

    protected int insertRow(ContentValues contentValues) {
        long insert = this.database.insert(this.tableName, null, contentValues);
        if (insert < 0) {
            FlipLogger.main.error("FAILED TO INSERT ROW: table=%s, values=%s", this.tableName, contentValues);
        }
        // SQLite reports failure as -1, which passes this check and comes back as -1; a row id of
        // 2147483648 throws instead.
        if (insert <= Integer.MAX_VALUE) {
            return (int) insert;
        }
        throw new IllegalArgumentException(StringFormatter.format("row id too larger for int: %d", insert));
    }

    protected void runQuery(String sql, String... selectionArgs) {
        // Callers close the previous cursor with closeCursor first; otherwise setCursor logs an
        // error before replacing it.
        setCursor(this.database.rawQuery(sql, selectionArgs));
    }

    protected boolean tableExists(String name) {
        // Uses its own cursor and closes it before returning, so the handler's current cursor and
        // column cache are untouched.
        Cursor rawQuery = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{name});
        boolean exists = rawQuery.getCount() > 0;
        rawQuery.close();
        return exists;
    }

    protected boolean updateRows(ContentValues contentValues, String whereClause, String[] whereArgs) {
        // Like deleteSingleRow, success means exactly one row changed, but a failure is not
        // logged.
        return this.database.update(this.tableName, contentValues, whereClause, whereArgs) == 1;
    }
}
