package common

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Sequence helpers of the section paginator.
 */
object SequenceUtil {
    /** The [items] that aren't on any of [pages] yet. */
    @JvmStatic
    fun excludeItemsInGroups(items: Sequence<FeedItem>, pages: List<Group>): Sequence<FeedItem> {
        val placed = pages.flatMapTo(HashSet()) { it.items }
        return items.filter { it !in placed }
    }
}
