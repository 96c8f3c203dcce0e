/*
 * Logs a warning naming the item when a flag request fails, and only if the main logger is
 * enabled.
 */
package flipboard.util

import android.util.Log
import io.reactivex.rxjava3.functions.Consumer

/**
 * Handle errors from failed call to report an item.
 */
internal class FlagErrorConsumer constructor(private val itemId: String?) : Consumer<Throwable> {

    /**
     * The throwable itself is not logged, only the item id, which prints as null when absent.
     */
    private fun handleFlagError(it: Throwable) {
        val logger = FlipLogger.main
        if (logger.isEnabled) {
            Log.w(FlipLogger.tag, "failed to flag $itemId")
        }
    }

    override fun accept(it: Throwable) = handleFlagError(it)
}
