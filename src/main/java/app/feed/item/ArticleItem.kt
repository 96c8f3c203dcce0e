package app.feed.item

import com.flipboard.data.models.ValidImage

/**
 * A video that plays on its own site (YouTube): opened at [originalURL] rather than in the player.
 */
class ArticleItem<T>(
    core: ItemCore<T>,
    title: String,
    description: String?,
    posterImage: ValidImage?,
    author: Author2,
    val originalURL: String,
) : MediaItem<T>(core, originalURL, originalURL, title, description, posterImage, author)
