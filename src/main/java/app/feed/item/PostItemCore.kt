/*
 * Holds a post's title, subtitle, summary, images and media contents for PostItem to read.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage

class PostItemCore<T>(
    val title: String,
    val subtitle: String?,
    val summary: String?,
    val images: List<ValidImage>?,
    val contents: List<MediaItem<T>>?
)
