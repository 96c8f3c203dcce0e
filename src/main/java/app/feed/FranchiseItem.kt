/*
 * Pairs a franchise item reference with the gateway item shown inside it, for the single-franchise
 * view type.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Item2
import app.feed.item.ItemRef
import flipboard.model.FeedItem

class FranchiseItem(franchiseItem: ItemRef<FeedItem>, val gatewayItem: Item2<FeedItem>) : FeedItemCard<ItemRef<FeedItem>>(ViewType.FRANCHISE_SINGLE, franchiseItem, false) {
    /**
     * Copied once at construction, so it does not follow later changes to the reference.
     */
    val franchiseTitle: String? = franchiseItem.franchiseTitle
}
