/*
 * Wraps a MediaItem as a video card and copies its title, image, author link and attribution. Any
 * size other than Small gets the medium layout.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Item2
import app.feed.item.MediaItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/**
 * A video card: small at Small size, medium otherwise.
 */
class MediaPackageItem(
    item: MediaItem<FeedItem>,
    size: Item2.Size,
    fromSection: Boolean,
) : FeedItemCard<MediaItem<FeedItem>>(
    if (size == Item2.Size.Small) ViewType.ITEM_VIDEO_SMALL else ViewType.ITEM_VIDEO_MEDIUM, item, fromSection
) {
    val title: String = item.title
    /**
     * An empty list, not null, when the item has no image.
     */
    val images: List<ValidImage>? = listOfNotNull(item.image)
    val authorSectionLink: ValidSectionLink? = item.authorLink
    val attribution: String? = item.authorName ?: item.core.sourceDomain
    val hasBadge: Boolean = item.feedItem.verifiedType != null
}
