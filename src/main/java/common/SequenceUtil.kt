package common

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * Helpers on sequences of feed items.
 */
object SequenceUtil {
    /**
     * The [items] that are on none of the [groups] (compared by identity of the item on the page).
     */
    @JvmStatic
    fun excludeItemsInGroups(items: Sequence<FeedItem>, groups: List<Group>): Sequence<FeedItem> {
        val grouped = groups.flatMapTo(HashSet()) { it.items }
        return items.filter { it !in grouped }
    }
}
