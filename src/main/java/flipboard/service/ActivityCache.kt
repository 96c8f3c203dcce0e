package flipboard.service

import flipboard.util.FlipLogger

/**
 * What the user did in the current activity, kept for logs.
 */
class ActivityCache {
    companion object {
        private val log = FlipLogger.getLog("activity")

        /** Notes that page [index] of [pages] was selected. */
        @JvmStatic
        fun logPageSelected(index: Int, pages: List<*>) {
            log.info("page %d of %d selected", index, pages.size)
        }
    }
}
