package app.startup

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

object FeedItemUtils {
    /**
     * Activity items stand for the item they refer to; without refersTo the item itself is
     * returned.
     */
    fun getOriginalItem(item: FeedItem) = if (item.isActivityItem) item.refersTo ?: item else item

    /**
     * Returns null when the item has no section.
     */
    fun getSectionForItem(item: FeedItem) = item.section?.let {
        FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(it.remoteid, it.feedType, it.title, it.service, it.image?.originalURL, false)
    }
}
