package flipboard.service

import android.util.Log
import flipboard.gui.section.Group
import flipboard.util.FlipLogger

/**
 * Notes how far pagination got when a section fetch ends.
 */
object PaginationTracker {
    private val log = FlipLogger.createLogger("pagination")

    /** Logs the page the user is on and the pages built when a fetch ended. */
    @JvmStatic
    fun onFetchEnded(currentPage: Int, pages: List<Group>) {
        if (log.isEnabled) {
            Log.d(FlipLogger.tag + ": " + log.name, "Fetch ended on page $currentPage of ${pages.size}, ${pages.count { it.pageType == Group.GroupType.REGULAR }} regular")
        }
    }
}
