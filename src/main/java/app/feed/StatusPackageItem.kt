/*
 * Wraps a status as a feed card. The status itself is the card item when no other item is given,
 * and the layout is chosen from the item and its size.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Item2
import app.feed.item.SectionItem
import app.feed.item.StatusItem
import flipboard.model.FeedItem
import flipboard.service.ConfigManager

class StatusPackageItem(
        val statusItem: StatusItem<FeedItem>,
        item: Item2<FeedItem>?,
        size: Item2.Size,
        private val index: Int?,
        fullPage: Boolean
) : FeedItemCard<Item2<FeedItem>>(
        selectLayoutType(size, item), item ?: statusItem, fullPage
) {

    companion object {
        /**
         * Compose needs notes enabled and a StatusItem whose source is flipboard, so a null item
         * never gets it. Section items come next. Otherwise, an Undefined size takes the package
         * default, and Small maps to the small layout; any other size maps to medium.
         */
        fun selectLayoutType(size: Item2.Size, item: Item2<FeedItem>?): ViewType {
            return if ((item == null || item is StatusItem<*>)
                    && ConfigManager.config.enableVenetiaNotes
                    && (item as? StatusItem<*>)?.sourceName == "flipboard") {
                ViewType.ITEM_STATUS_COMPOSE
            } else if (item is SectionItem) {
                ViewType.ITEM_STATUS_SECTION
            } else if ((if (size != Item2.Size.Undefined) {
                        size
                    } else {
                        PackageLayout.defaultItemSize
                    }) == Item2.Size.Small) {
                ViewType.ITEM_STATUS_SMALL
            } else {
                ViewType.ITEM_STATUS_MEDIUM
            }
        }
    }

    val wrappedItem = item?.let { FeedItemInfo(it) }

    val statusItemId = statusItem.text

    /**
     * An index of 3 gives the label "3."; a null index gives no label.
     */
    val indexLabel = index?.let { "$it." }

    val sectionLinks = statusItem.sectionLinks

}
