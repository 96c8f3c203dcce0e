/*
 * A DatabaseHandler step that deletes every row whose uid column equals the session's uid and logs
 * how many were removed. tableName appears only in that log message. Which table deleteRows
 * targets is not chosen here.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLogger

class UserRowDeleteTask internal constructor(
    private val session: UserSession,
    private val manager: FlipboardManager,
    private val tableName: String
) : DatabaseHandler() {
    override fun initialize() {
        // The uid is bound as a query argument rather than concatenated into the clause.
        val count = deleteRows("uid = ?", arrayOf(session.uid))
        val logger = manager.logger
        if (logger.isEnabled) {
            val tag = if (logger == FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + logger.name
            Log.i(
                tag,
                "Deleted " + count + " rows for user " + session + " from table " + tableName
            )
        }
    }
}
