/*
 * A string consumer that writes each message to the Android debug log under the logger's tag, but
 * only while that logger is enabled.
 */
package flipboard.service

import android.util.Log
import flipboard.util.FlipLogger

class LogMessageAction(
    private val logger: FlipLogger
) : (String) -> Unit {
    private fun logMessage(message: String) {
        if (logger.isEnabled) {
            // The main logger uses the bare tag. Other loggers use the bare tag, then ": ", then
            // their name.
            val tag = if (logger == FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + logger.name
            Log.d(tag, message)
        }
    }

    override fun invoke(message: String) {
        logMessage(message)
    }
}
