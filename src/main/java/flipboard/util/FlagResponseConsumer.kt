/*
 * Logs the outcome of a flag request from its success flag. On success it writes an info line
 * through the social actions logger; otherwise it writes a warning through the main logger.
 */
package flipboard.util

import android.util.Log
import flipboard.model.flapresponse.FlipboardBaseResponse
import io.reactivex.rxjava3.functions.Consumer

/**
 * Handles the response from flag item calls.
 */
internal class FlagResponseConsumer constructor(private val itemId: String?) : Consumer<FlipboardBaseResponse> {

    private fun handleFlagResponse(it: FlipboardBaseResponse) {
        if (it.success) {
            val logger = SocialActions.logger
            if (logger.isEnabled) {
                // The tag gains the logger's name only when this is not the main logger, giving
                // the tag, then ": ", then the name.
                Log.i(if (logger === FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                        "successfully flagged item $itemId")
            }
        } else {
            val logger = FlipLogger.main
            if (logger.isEnabled) {
                Log.w(FlipLogger.tag, "failed to flag $itemId")
            }
        }
    }

    override fun accept(it: FlipboardBaseResponse) = handleFlagResponse(it)
}
