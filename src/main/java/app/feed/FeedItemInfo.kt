/*
 * Derives display fields from an Item2 wrapper once, at construction, by branching on the
 * wrapper's concrete type: image, video flag, duration, subtitle, section link, logo, title and
 * flags. Types that no branch matches leave those fields null.
 */
package app.feed

import android.text.format.DateUtils
import com.flipboard.data.models.ValidImage
import app.feed.item.Item2
import app.feed.item.PostItem
import app.feed.item.MediaItem
import app.feed.item.ArticleItem
import app.feed.item.Authored
import app.feed.item.SectionItem
import app.feed.item.StatusItem
import app.feed.item.AlbumItem
import app.feed.item.ImageItem
import app.startup.prefixWithColoredHash
import app.startup.toDisplayText
import flipboard.model.FeedItem

/**
 * Holds common metadata for [FeedItem]s.
 */

class FeedItemInfo(val item: Item2<FeedItem>) {
    /**
     * Posts and albums pick the image with the largest pixel area; for example, 80x80 (6400) beats
     * 100x50 (5000), and an empty list gives null.
     */
    val image: ValidImage? = when (item) {
        is PostItem -> item.images?.maxByOrNull { it.width * it.height }
        is MediaItem -> item.image
        is AlbumItem -> item.images.maxByOrNull { it.width * it.height }
        is ImageItem -> item.image
        is SectionItem -> item.image
        else -> null
    }

    val isVideo = item is MediaItem

    /**
     * publishedAt is formatted as elapsed seconds by DateUtils.formatElapsedTime; for example, 125
     * becomes 2:05.
     */
    val duration = (item as? MediaItem)?.publishedAt?.toLong()?.let { DateUtils.formatElapsedTime(it)}

    val subtitle: CharSequence? = when (item) {
        is PostItem -> item.title
        is MediaItem -> item.title
        is AlbumItem -> item.albumTitle
        is ImageItem -> item.text
        is StatusItem -> item.text
        is SectionItem -> if (item.imageAttribution == "topic") item.title.prefixWithColoredHash() else item.title
        else -> null
    }

    val sectionLink = (item as? Authored)?.authorLink

    val logoImage = (item as? SectionItem)?.authorImage

    val title: String? = when (item) {
        is SectionItem -> item.authorName
        is ArticleItem -> item.authorName
        else -> {
            // Other types use the author link's title, or failing that the item's description.
            sectionLink?.title?.let { it.toDisplayText() }
            ?: item.description?.let { it.toDisplayText() }
        }
    }

    val highPriority = item.id == "high"

    /**
     * Items that are not sections are never flagged.
     */
    val flagged = (item as? SectionItem)?.isFeatured ?: false
}
