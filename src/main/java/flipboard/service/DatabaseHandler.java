package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import dk.StringFormatter;

import flipboard.util.FlipLogger;

import java.util.HashMap;

/**
 * Base for single-table helpers: one database, one table name and at most one open cursor, read by
 * column name through the typed getters.
 */
public abstract class DatabaseHandler {
    private HashMap<String, Integer> columnIndexCache;
    protected Cursor cursor;
    protected SQLiteDatabase database;
    protected String tableName;

    // Looks up a column index on the current cursor, caching it by column name.
    private int columnIndex(String str) {
        if (this.columnIndexCache == null) {
            // Indexes are cached by name for the handler's lifetime, so every cursor set later
            // must return its columns in the same order.
            this.columnIndexCache = new HashMap<>(10, 2.0f);
        }
        Integer num = this.columnIndexCache.get(str);
        if (num == null) {
            int columnIndexOrThrow = this.cursor.getColumnIndexOrThrow(str);
            this.columnIndexCache.put(str, Integer.valueOf(columnIndexOrThrow));
            return columnIndexOrThrow;
        }
        return num.intValue();
    }

    private void setCursor(Cursor cursor) {
        // Replacing a live cursor only logs; the old cursor stays open, so callers close it with
        // closeCursor first.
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

    protected int deleteRows(String str, String[] strArr) {
        return this.database.delete(this.tableName, str, strArr);
    }

    protected boolean deleteSingleRow(String str, String[] strArr) {
        // Success means exactly one row deleted; zero or several both log and return false.
        boolean z = this.database.delete(this.tableName, str, strArr) == 1;
        if (!z) {
            FlipLogger.main.error("FAILED TO DELETE ROW: table=%s, where=%s", this.tableName, str);
        }
        return z;
    }

    public byte[] getBlob(String str) {
        if (!this.cursor.isNull(columnIndex(str))) {
            // Rows store JSON as text; a text field's blob would carry SQLite's trailing NUL.
            if (this.cursor.getType(columnIndex(str)) == android.database.Cursor.FIELD_TYPE_STRING) {
                return this.cursor.getString(columnIndex(str)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
            return this.cursor.getBlob(columnIndex(str));
        }
        return null;
    }

    public boolean getBoolean(String str) {
        // SQL NULL reads as 0, so NULL and any value other than 1 give false.
        return getInt(str) == 1;
    }

    public int getInt(String str) {
        // NULL reads as 0, so a stored zero and a missing value look the same.
        if (!this.cursor.isNull(columnIndex(str))) {
            return this.cursor.getInt(columnIndex(str));
        }
        return 0;
    }

    public String getString(String str) {
        if (!this.cursor.isNull(columnIndex(str))) {
            return this.cursor.getString(columnIndex(str));
        }
        return null;
    }

    protected int insertRow(ContentValues contentValues) {
        long insert = this.database.insert(this.tableName, null, contentValues);
        if (insert < 0) {
            FlipLogger.main.error("FAILED TO INSERT ROW: table=%s, values=%s", this.tableName, contentValues);
        }
        // Row ids above Integer.MAX_VALUE throw rather than truncate; the -1 failure result is
        // logged and still returned.
        if (insert <= 2147483647L) {
            return (int) insert;
        }
        throw new IllegalArgumentException(StringFormatter.format("row id too larger for int: %d", Long.valueOf(insert)));
    }

    protected void runQuery(String str, String... strArr) {
        setCursor(this.database.rawQuery(str, strArr));
    }

    protected boolean tableExists(String str) {
        Cursor rawQuery = this.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{str});
        boolean z = rawQuery.getCount() > 0;
        rawQuery.close();
        return z;
    }

    protected boolean updateRows(ContentValues contentValues, String str, String[] strArr) {
        // True only when exactly one row changed; several matching rows count as failure.
        return this.database.update(this.tableName, contentValues, str, strArr) == 1;
    }
}
