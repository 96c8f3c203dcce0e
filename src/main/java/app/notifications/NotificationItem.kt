package app.notifications

import flipboard.model.FeedItem

/**
 * One row of the notifications list: a notification item, or one of the utility rows (header,
 * "load more" footer, network error) that carry no item.
 */
class NotificationItem(val type: ItemType, val item: FeedItem? = null) {
    enum class ItemType {
        HEADER,
        ITEM,
        LOAD_MORE,
        NETWORK_ERROR
    }

    companion object {
        fun forItem(item: FeedItem) = NotificationItem(ItemType.ITEM, item)

        /** Shown instead of the list when there is nothing to show and no network. */
        fun offlineItem() = NotificationItem(ItemType.NETWORK_ERROR)

        /** The row under the list that loads older notifications. */
        fun footerItem() = NotificationItem(ItemType.LOAD_MORE)
    }
}
