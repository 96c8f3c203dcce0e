/*
 * Provides the single Room database of viewed items, built lazily from the app context with an
 * open callback and two schema migrations. On every open, the callback recreates an insert trigger
 * that trims view_history to the configured row limit, keeping the newest rows by time_viewed.
 * Both migrations use rewriteAllItems, which re-parses each stored item, rewrites chosen columns
 * from it, and deletes every row that could not be read, parsed or updated.
 */
package flipboard.history

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.startup.CrashReporter
import flipboard.model.FeedItem
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import validitem.Item
import androidx.room.Database
import androidx.room.TypeConverters
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Room opens an older file only along the registered migrations, so raising this version needs a
 * matching migration added to the builder.
 */
@Database(entities = [ViewHistoryEntity::class], version = 3, exportSchema = false)
@TypeConverters(ValidItemParser::class)
abstract class ViewHistoryDatabase : RoomDatabase() {

    abstract fun getViewHistoryDao(): ViewHistoryDao

    /** Removes every stored row. */
    fun clearAll() {
        getViewHistoryDao().clearAll()
    }

    companion object {

        /**
         * The trigger that will remove items from the view_history table that exceed
         * the maximum threshold.
         */
        private val TRIM_VIEW_HISTORY_SQL = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${ConfigManager.getConfig().historyMaxItemCount});
            END;
        """.trimIndent()

        /**
         * Returns a query that can be used to iterate over all the items.
         */
        private val ALL_ITEMS_QUERY = object : SupportSQLiteQuery {
            // Has no WHERE clause or arguments, so bindTo has nothing to bind.
            override val sql: String = "SELECT * FROM view_history"

            override val argCount: Int = 0

            override fun bindTo(statement: SupportSQLiteProgram) = Unit
        }

        private val CALLBACK = object : RoomDatabase.Callback() {
            // Dropping first matters because CREATE TRIGGER IF NOT EXISTS would keep an older
            // trigger with a stale limit; the limit is read from the config once, when this
            // companion object is initialised.
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // the trigger may have changed, re-read it when we open the database
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(TRIM_VIEW_HISTORY_SQL)
            }
        }

        /**
         * Kotlin's default lazy is synchronized, so the database is built at most once per
         * process, even with concurrent getInstance calls.
         */
        private val instanceLazy = lazy {
            Room.databaseBuilder(
                FlipboardManager.instance.appContext,
                ViewHistoryDatabase::class.java,
                "view_history_database"
            )
                .addCallback(CALLBACK)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .build()
        }

        fun getInstance(): ViewHistoryDatabase = instanceLazy.value


        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.beginTransaction()
                database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                // SQLite needs a non-null default to add a NOT NULL column to existing rows.
                database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX type_index ON view_history(item_type)")
                database.setTransactionSuccessful()
                database.endTransaction()
                rewriteAllItems(database) { values, validItem ->
                    values.put("title", ViewHistoryHelper.getDomainName(validItem))
                    values.put("publisher_name", ViewHistoryHelper.getSectionId(validItem))
                    values.put("domain_name", validItem.description)
                    values.put("item_type", validItem.type)
                }
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Only publisher_name is recomputed, but rows that fail to parse are still
                // deleted.
                rewriteAllItems(database) { values, validItem ->
                    values.put("publisher_name", ViewHistoryHelper.getSectionId(validItem))
                }
            }
        }

        /**
         * Re-parses every stored item, updates its row with the values set by [updateAllItems]
         * and deletes the rows that could not be updated.
         */
        private fun rewriteAllItems(
            database: SupportSQLiteDatabase,
            updateAllItems: (values: ContentValues, validItem: Item<FeedItem>) -> Unit
        ) {
            // One ContentValues is reused and cleared for each row, so values from one row never
            // carry over into the next.
            val values = ContentValues()

            database.query(ALL_ITEMS_QUERY).use { cursor ->
                database.beginTransaction()

                val validItemParser = ValidItemParser()

                val idList = mutableListOf<String>()

                while (cursor.moveToNext()) {
                    try {
                        // Any exception while reading, parsing or updating a row is reported and
                        // skips that row, so the delete below removes it.
                        val id = cursor.getString(cursor.getColumnIndexOrThrow("id"))
                        val validItem =
                            validItemParser.parse(cursor.getString(cursor.getColumnIndex("valid_item")))

                        values.clear()

                        updateAllItems(values, validItem)

                        // The return value is not checked, so a row whose update was ignored by
                        // CONFLICT_IGNORE still stays in idList.
                        database.update(
                            "view_history",
                            SQLiteDatabase.CONFLICT_IGNORE,
                            values,
                            "id=?",
                            arrayOf(id)
                        )

                        idList.add(id)
                    } catch (ex: Exception) {
                        CrashReporter.reportThrowable(ex)
                    }
                }

                // Deletes every row not in idList. Example: rows a, b and c where b fails to parse
                // give idList [a, c]; "?," repeated once plus "?" builds "id NOT IN (?,?)", and
                // only b is removed.
                if (idList.isNotEmpty()) {
                    database.delete(
                        "view_history",
                        "id NOT IN (" + "?,".repeat(idList.size - 1) + "?)",
                        idList.toTypedArray()
                    )
                } else {
                    // With no kept ids the repeat count would be negative, so all rows are deleted
                    // instead; this also covers an empty table.
                    database.execSQL("DELETE FROM view_history")
                }

                database.setTransactionSuccessful()
                database.endTransaction()
            }
        }
    }
}
