package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.AudioItem
import app.feed.item.Item2
import app.feed.item.MediaItem
import app.feed.item.ImageItem
import app.feed.item.PostItem
import app.feed.item.AlbumItem
import app.feed.item.SectionItem
import app.feed.item.StatusItem
import flipboard.model.FeedItem

/**
 * A cover item with carousel of [items].
 */
class CarouselCoverItem(override val items: List<Item2<FeedItem>>) :
    PackageItem(ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false),
    PackageItemMarker, ItemListProvider, SelectableItem {

    private var selected: Boolean = false

    /**
     * The list of items sorted by the area of their image, largest first.
     */
    val sortedItems: List<FeedItemInfo> = items.map(::FeedItemInfo).sortedByDescending { info ->
        info.image?.let { it.width * it.height } ?: 0
    }

    /**
     * Selection lives only in this object; it is not derived from items.
     */
    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean = selected

    companion object Factory {
        /**
         * Returns `true` if this type of item can be added to a [CarouselCoverItem].
         */
        fun isEligible(item: Item2<FeedItem>): Boolean {
            // Only these types qualify; any other Item2 subtype returns false.
            return item is PostItem ||
                item is AudioItem ||
                item is MediaItem ||
                item is AlbumItem ||
                item is ImageItem ||
                item is StatusItem ||
                item is SectionItem
        }
    }
}
