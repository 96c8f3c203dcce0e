/*
 * A handler for OutOfMemoryError that frees the image loader's memory cache and reports the error,
 * instead of rethrowing it.
 */
package flipboard.service

import crash.reportError
import flipboard.util.ImageLoader

object OutOfMemoryHandler : (OutOfMemoryError) -> Unit {
    private fun handleOutOfMemory(error: OutOfMemoryError) {
        // Memory is freed before reporting, so the reporting step has more room to run.
        ImageLoader.clearMemoryCache()
        reportError(error, "Trying to avoid crash")
    }

    override fun invoke(error: OutOfMemoryError) {
        handleOutOfMemory(error)
    }
}
