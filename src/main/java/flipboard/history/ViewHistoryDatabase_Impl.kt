/*
 * Gives Room an open helper that creates, drops and opens the one view_history table, and a
 * hand-written DAO that runs its SQL on that database's connection. Reads go through db.query and
 * one shared cursor reader, while writes go straight to the writable database. The DAO is made
 * once per database instance, and rows whose stored item fails to parse are reported and skipped,
 * not allowed to fail the whole list.
 */
package flipboard.history

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.startup.CrashReporter

/**
 * The implementation of [ViewHistoryDatabase] that Room's builder looks up by name
 * (ViewHistoryDatabase_Impl), written out since the build runs no Room annotation processor:
 * schema version 3 with the one view_history table.
 */
class ViewHistoryDatabase_Impl : ViewHistoryDatabase() {
    /**
     * Created on first use and reused for every later getViewHistoryDao call.
     */
    private val dao by lazy { ViewHistoryDao_Impl(this) }

    override fun getViewHistoryDao(): ViewHistoryDao = dao

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // RoomOpenHelper compares version 3 with the file's version; the same identity hash is
        // passed as both current and legacy.
        val callback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(3) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL(CREATE_TABLE_SQL)
                // Both statements use IF NOT EXISTS, so running them on an existing schema changes
                // nothing.
                db.execSQL("CREATE INDEX IF NOT EXISTS `type_index` ON `view_history` (`item_type`)")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                // Used when Room recreates the database destructively; view_history is the only
                // table to drop.
                db.execSQL("DROP TABLE IF EXISTS `view_history`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) = Unit

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Starts Room's invalidation tracking on the opened connection.
                internalInitInvalidationTracker(db)
            }

            // Validation always succeeds, so a schema that differs from these tables is not caught
            // here.
            override fun onValidateSchema(db: SupportSQLiteDatabase) = RoomOpenHelper.ValidationResult(true, null)
        }, IDENTITY_HASH, IDENTITY_HASH)
        // The SQLite helper takes the database name from Room's config and the Room callback for
        // create, upgrade and open.
        return config.sqliteOpenHelperFactory.create(
            SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build()
        )
    }

    /**
     * Only view_history is tracked, the one table the DAO touches.
     */
    override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, "view_history")

    override fun clearAllTables() {
        openHelper.writableDatabase.execSQL("DELETE FROM `view_history`")
    }

    companion object {
        private const val IDENTITY_HASH = "flipboard-view-history-3"
        /**
         * id is the primary key, which the replace-on-conflict insert relies on to keep one row
         * per item.
         */
        private const val CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS `view_history` (`id` TEXT NOT NULL, " +
            "`time_viewed` INTEGER NOT NULL, `valid_item` TEXT NOT NULL, `title` TEXT, `publisher_name` TEXT, " +
            "`domain_name` TEXT, `item_type` TEXT NOT NULL, PRIMARY KEY(`id`))"
    }
}

/**
 * [ViewHistoryDao] over the database's own SQLite connection; rows whose stored item can no
 * longer be read are left out (and reported).
 */
class ViewHistoryDao_Impl(private val db: RoomDatabase) : ViewHistoryDao {
    /**
     * One parser serves every row, converting the stored item to and from JSON.
     */
    private val parser = ValidItemParser()

    override fun insert(entity: ViewHistoryEntity) {
        val values = ContentValues().apply {
            put("id", entity.id)
            // Stored in seconds; HistoryViewHolder multiplies by 1000 before formatting it.
            put("time_viewed", entity.timeViewedSeconds)
            put("valid_item", parser.toJson(entity.validItem))
            put("title", entity.title)
            put("publisher_name", entity.publisherName)
            put("domain_name", entity.domainName)
            put("item_type", entity.type)
        }
        // CONFLICT_REPLACE removes the row with the same id and inserts this one, so a re-viewed
        // item keeps a single row with the new time.
        db.openHelper.writableDatabase.insert("view_history", SQLiteDatabase.CONFLICT_REPLACE, values)
    }

    override fun getAll(): List<ViewHistoryEntity> =
        read(db.query(SimpleSQLiteQuery("SELECT * FROM view_history ORDER BY time_viewed DESC")))

    /**
     * text is bound three times, once per LIKE, and wrapped in % to match anywhere; a % or _
     * inside text still acts as a wildcard, so "a_c" matches "abc".
     */
    override fun search(text: String): List<ViewHistoryEntity> =
        read(db.query(SimpleSQLiteQuery(
            "SELECT * FROM view_history WHERE title LIKE '%' || ? || '%' OR publisher_name LIKE '%' || ? || '%' " +
                "OR domain_name LIKE '%' || ? || '%' ORDER BY time_viewed DESC",
            arrayOf(text, text, text)
        )))

    override fun clearAll() {
        db.openHelper.writableDatabase.execSQL("DELETE FROM view_history")
    }

    /**
     * use closes the cursor even if reading throws.
     */
    private fun read(cursor: Cursor): List<ViewHistoryEntity> = cursor.use {
        // Presized from the row count; skipped rows leave the list shorter.
        val rows = ArrayList<ViewHistoryEntity>(it.count)
        while (it.moveToNext()) {
            try {
                rows += ViewHistoryEntity(
                    id = it.getString(it.getColumnIndexOrThrow("id")),
                    timeViewedSeconds = it.getLong(it.getColumnIndexOrThrow("time_viewed")),
                    validItem = parser.parse(it.getString(it.getColumnIndexOrThrow("valid_item"))),
                    title = it.getString(it.getColumnIndexOrThrow("title")),
                    publisherName = it.getString(it.getColumnIndexOrThrow("publisher_name")),
                    domainName = it.getString(it.getColumnIndexOrThrow("domain_name")),
                    type = it.getString(it.getColumnIndexOrThrow("item_type")),
                )
            } catch (ex: Exception) {
                // A row whose item JSON is missing or no longer valid is reported and dropped from
                // the result, so one bad row doesn't empty the list; the row stays in the table.
                CrashReporter.reportThrowable(ex)
            }
        }
        rows
    }
}
