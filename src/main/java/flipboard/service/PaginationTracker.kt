package flipboard.service

import flipboard.gui.section.Group
import flipboard.util.FlipLogger

/**
 * Follows how far a section's pages reach when a fetch of its items ends.
 */
object PaginationTracker {
    private val log = FlipLogger.getLog("pagination")

    /** Logs the page the user is on and the pages laid out when a fetch ended. */
    @JvmStatic
    fun onFetchEnded(currentPage: Int, pages: List<Group>) {
        log.debug("fetch ended on page %s of %s (%s regular)", currentPage, pages.size, pages.count { it.pageType == Group.GroupType.REGULAR })
    }
}
