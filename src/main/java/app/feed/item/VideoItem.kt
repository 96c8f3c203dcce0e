package app.feed.item

import com.flipboard.data.models.ValidImage

/**
 * videoUrl is required while embedCode may be null. publishedAt has no default here. duration is in
 * seconds.
 */
class VideoItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    title: String,
    subtitle: String?,
    image: ValidImage?,
    author: Author2,
    publishedAt: Long?,
    val embedCode: String?,
    val videoUrl: String,
    val duration: Long? = null,
    val mimeType: String? = null,
): MediaItem<T>(core, sourceUrl, openUrl, title, subtitle, image, author, publishedAt)
