package flipboard.service

import flipboard.model.FeedItem
import java.util.WeakHashMap

/**
 * Remembers the content items shown by direct native ads, per section, so the same item isn't laid
 * out again as a regular item of that section (see Section.isItemExcluded).
 */
object DirectAdHelper {
    private val adContentItemIds = WeakHashMap<Section, MutableSet<String>>()

    @JvmStatic
    fun registerAdContentItem(section: Section, item: FeedItem?) {
        val id = item?.id ?: return
        synchronized(adContentItemIds) {
            adContentItemIds.getOrPut(section) { HashSet() }.add(id)
        }
    }

    @JvmStatic
    fun isAdContentItem(section: Section, item: FeedItem): Boolean {
        val id = item.id ?: return false
        return synchronized(adContentItemIds) { adContentItemIds[section]?.contains(id) == true }
    }
}
