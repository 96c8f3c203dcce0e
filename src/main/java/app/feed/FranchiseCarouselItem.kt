/*
 * Carousel package item holding a list of items, with a title and text read from the franchise
 * item's customizations, either null when those are absent.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Item2
import app.feed.item.ItemRef
import flipboard.model.FeedItem

class FranchiseCarouselItem(
    franchiseItem: ItemRef<FeedItem>,
    override val items: List<Item2<FeedItem>>
) : PackageItem(ViewType.FRANCHISE_CAROUSEL, false, true, true), ItemListProvider {
    val title = franchiseItem.feedItem.customizer?.customizations?.title
    val text = franchiseItem.feedItem.customizer?.customizations?.text
}
