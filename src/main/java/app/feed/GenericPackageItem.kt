package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Authored
import app.feed.item.Item2
import app.feed.item.PostItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/**
 * A post, link or text card. Its view type follows the size the layout asked for, and the
 * attribution falls back to the source domain when the item has no author.
 */
class GenericPackageItem(
    item: Item2<FeedItem>,
    size: Item2.Size,
    val colorHint: Int?,
    fromSection: Boolean,
    val position: Int,
    val total: Int,
) : FeedItemCard<Item2<FeedItem>>(viewTypeFor(size), item, fromSection, size == Item2.Size.FullPage) {
    val title: CharSequence? = (item as? PostItem)?.title
    val description: String? = item.description
    val images: List<ValidImage>? = (item as? PostItem)?.images
    val authorSectionLink: ValidSectionLink? = (item as? Authored)?.authorLink
    val attribution: String? = (item as? Authored)?.authorName ?: item.core.sourceDomain
    val hasBadge: Boolean = item.feedItem.verifiedType != null

    /** The factory does not say whether the item's group is numbered, so no number is shown. */
    val number: Int? = null

    companion object {
        fun viewTypeFor(size: Item2.Size): ViewType = when (if (size == Item2.Size.Undefined) PackageLayout.defaultItemSize else size) {
            Item2.Size.Small -> ViewType.ITEM_POST_SMALL
            Item2.Size.Medium -> ViewType.ITEM_POST_MEDIUM
            Item2.Size.FullPage -> ViewType.ITEM_POST_FULL_PAGE
            else -> ViewType.ITEM_POST_LARGE
        }
    }
}
