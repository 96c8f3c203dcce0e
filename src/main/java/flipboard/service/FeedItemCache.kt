package flipboard.service

import flipboard.model.FeedItem

/**
 * Items handed to another screen by id: the opening screen puts the item here with its section,
 * and Section.findItemByIdOrDefault finds it when the section's own items don't hold it. Only the
 * most recent items are kept.
 */
object FeedItemCache {
    private const val MAX_ITEMS = 50

    private val items = object : LinkedHashMap<String, FeedItem>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FeedItem>?): Boolean = size > MAX_ITEMS
    }

    private fun key(sectionId: String?, itemId: String?): String = "$sectionId/$itemId"

    @JvmStatic
    @Synchronized
    fun putItem(sectionId: String?, item: FeedItem) {
        items[key(sectionId, item.id)] = item
    }

    @JvmStatic
    fun putItemInSection(section: Section, item: FeedItem) = putItem(section.remoteId, item)

    @JvmStatic
    fun store(section: Section, item: FeedItem) = putItemInSection(section, item)

    @JvmStatic
    @Synchronized
    fun get(sectionId: String?, itemId: String?): FeedItem? = items[key(sectionId, itemId)]

    @JvmStatic
    @Synchronized
    fun size(): Int = items.size
}
