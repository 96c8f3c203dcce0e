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
import app.feed.item.DualTextItem
import app.feed.item.GalleryItem
import app.feed.item.ImageItem
import app.startup.FeedTextUtils
import util.RxUtils
import flipboard.model.FeedItem

/**
 * Holds common metadata for [FeedItem]s.
 */

class FeedItemInfo(val item: Item2<FeedItem>) {
    /**
     * The largest image is picked by pixel area: 800x600 (480000) beats 1000x400 (400000). Ties
     * keep the first, and an empty list gives null.
     */
    val image: ValidImage? = when (item) {
        is PostItem -> item.images?.maxByOrNull { it.width * it.height }
        is DualTextItem -> item.image
        is MediaItem -> item.image
        is GalleryItem -> item.images.maxByOrNull { it.width * it.height }
        is ImageItem -> item.image
        is SectionItem -> item.image
        else -> null
    }

    val isVideo = item is MediaItem

    /**
     * publishedAt is passed as seconds, so 125 formats as "2:05".
     */
    val duration = (item as? MediaItem)?.publishedAt?.toLong()?.let { DateUtils.formatElapsedTime(it)}

    /**
     * For DualTextItem, null parts are dropped, and if both are null the subtitle is "" rather
     * than null.
     */
    val subtitle: CharSequence? = when (item) {
        is PostItem -> item.title
        is DualTextItem -> listOfNotNull(item.primaryText, item.secondaryText).joinToString(" - ")
        is MediaItem -> item.title
        is GalleryItem -> item.title
        is ImageItem -> item.title
        is StatusItem -> item.text
        is SectionItem -> if (item.imageAttribution == "topic") FeedTextUtils.formatTopic(item.title) else item.title
        else -> null
    }

    val sectionLink = (item as? Authored)?.sectionLink

    val logoImage = (item as? SectionItem)?.authorImage

    /**
     * For other types, the section link title is tried first and then the description.
     */
    val title: String? = when (item) {
        is SectionItem -> item.authorName
        is ArticleItem -> item.authorName
        else -> {
            sectionLink?.title?.let { RxUtils.toDisplayTitle(it) }
            ?: item.description?.let { RxUtils.toDisplayTitle(it) }
        }
    }

    val highPriority = item.id == "high"

    val flagged = (item as? SectionItem)?.isFeatured ?: false
}
