/*
 * Opens the SQLite file users-v6.db at the given version and defines its tables. onCreate builds
 * the current schema: the table named by tableName, plus accounts, sections and userstate.
 * onUpgrade switches on the old version only and ignores newVersion. Each case repeats every later
 * step itself, so one branch brings any listed old version up to the current schema. Failures to
 * create the tableName table are reported and ignored. Failures in ALTER or DROP propagate, and
 * SQLiteOpenHelper runs onUpgrade in a transaction, so such a failure rolls the upgrade back.
 */
package flipboard.service

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import crash.reportThrowable
import flipboard.util.FlipLogger

class UsersDatabaseHelper internal constructor(
    version: Int,
    private val tableName: String,
    context: Context
) : SQLiteOpenHelper(
    context, "users-v6.db",
    null as SQLiteDatabase.CursorFactory?, version
) {
    override fun onCreate(db: SQLiteDatabase) {
        // Only the text of tableName follows CREATE TABLE, so tableName must carry the column list
        // as well as the name.
        db.execSQL("CREATE TABLE " + tableName)
        db.execSQL("CREATE TABLE accounts(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image TEXT, profile TEXT, metaData BLOB, descriptor BLOB)")
        // New installs get metaData and descriptor here directly, which the upgrade path adds with
        // ALTER.
        db.execSQL("CREATE TABLE sections(id INTEGER PRIMARY KEY, uid TEXT, service TEXT, sectionId TEXT, remoteId TEXT, title TEXT, image TEXT, private BOOL, unreadRemoteId TEXT, items BLOB, tocItem BLOB, pos INTEGER DEFAULT 0, metaData BLOB, descriptor BLOB)")
        db.execSQL("CREATE TABLE userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER DEFAULT 0, lastRefresh INTEGER DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An old version not listed here gets no changes. For example, an old version of 3 leaves
        // the schema as it is.
        when (oldVersion) {
            // From 4: add metaData to both tables, then descriptor to both, then the tableName
            // table, then drop boards. That is every step the later cases take as well.
            4 -> {
                db.run {
                    execSQL("ALTER TABLE sections ADD COLUMN metaData BLOB")
                    execSQL("ALTER TABLE accounts ADD COLUMN metaData BLOB")
                }
                val h = FlipLogger.main
                if (h.isEnabled) {
                    Log.i(FlipLogger.tag(), "Added metaData BLOBs to accounts and sections")
                }
                db.run { execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB") }
                if (h.isEnabled) {
                    Log.i(FlipLogger.tag(), "Added descriptor to sections")
                }
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (h.isEnabled) {
                    Log.i(FlipLogger.tag(), "Added descriptor to accounts")
                }
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName)
                    if (h.isEnabled) {
                        Log.i(FlipLogger.tag(), "Added magazines table")
                    }
                } catch (sqlException: SQLException) {
                    reportThrowable(sqlException)
                }
                db.run { execSQL("DROP TABLE IF EXISTS boards") }
            }
            // From 5: metaData already exists, so this starts at descriptor.
            5 -> {
                db.execSQL("ALTER TABLE sections ADD COLUMN descriptor BLOB")
                val h = FlipLogger.main
                if (h.isEnabled) {
                    Log.i(FlipLogger.tag(), "Added descriptor to sections")
                }
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                if (h.isEnabled) {
                    Log.i(FlipLogger.tag(), "Added descriptor to accounts")
                }
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName)
                    if (h.isEnabled) {
                        Log.i(FlipLogger.tag(), "Added magazines table")
                    }
                } catch (sqlException2: SQLException) {
                    reportThrowable(sqlException2)
                }
                db.run { execSQL("DROP TABLE IF EXISTS boards") }
            }
            // From 6: sections already has descriptor, so only accounts gets it.
            6 -> {
                db.execSQL("ALTER TABLE accounts ADD COLUMN descriptor BLOB")
                val h = FlipLogger.main
                if (h.isEnabled) {
                    Log.i(FlipLogger.tag(), "Added descriptor to accounts")
                }
                try {
                    // IF NOT EXISTS makes this a no-op if the table was already created.
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName)
                    if (h.isEnabled) {
                        Log.i(FlipLogger.tag(), "Added magazines table")
                    }
                } catch (sqlException3: SQLException) {
                    reportThrowable(sqlException3)
                }
                db.run { execSQL("DROP TABLE IF EXISTS boards") }
            }
            // From 7: both descriptor columns exist, so only the table creation and the boards
            // drop remain.
            7 -> {
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName)
                    if (FlipLogger.main.isEnabled) {
                        Log.i(FlipLogger.tag(), "Added magazines table")
                    }
                } catch (sqlException4: SQLException) {
                    reportThrowable(sqlException4)
                }
                db.run { execSQL("DROP TABLE IF EXISTS boards") }
            }
            // Dropping with IF EXISTS does no harm when the table is already gone.
            8, 9 -> db.run { execSQL("DROP TABLE IF EXISTS boards") }
        }
    }
}
