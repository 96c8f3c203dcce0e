/*
 * Image card for a feed item whose view type and full-width flag come from a size chosen by
 * pickViewType from the item, its image, the requested size and the column limits.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Item2.Size
import app.feed.item.ImageItem
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

class ItemImageCard(
    item: ImageItem<FeedItem>,
    size: Size,
    singleImageCard: Boolean,
    maxColumnCount: Int,
    cardsPerRow: Int,
    val image: ValidImage = item.image,
    actualSize: Size = pickViewType(item, image, size, maxColumnCount, cardsPerRow),
) : FeedItemCard<ImageItem<FeedItem>>(
    viewType = actualSize.toViewType,
    item = item,
    singleImageCard = singleImageCard,
    fullWidth = actualSize == Size.FullPage
) {
    companion object {
        const val MAX_ITEMS = 8

        /**
         * Maps an item [Size] to the [ViewType] used to display it.
         */
        val Size.toViewType: ViewType
            get() = when (this) {
                // Small, medium and large share one image view type; only FullPage maps to the
                // full-page type and also makes the card full width, while any other size throws.
                Size.Small, Size.Medium, Size.Large -> ViewType.ITEM_IMAGE
                Size.FullPage -> ViewType.ITEM_IMAGE_FULL_PAGE
                else -> throw IllegalStateException("Undefined size not handled!")
            }
    }

    val subtitle = item.text
    val link = item.authorLink
    val title = item.authorName
    val description = item.description
}
