/*
 * Base for media feed items that always pass the type "video" and delegate Authored members to
 * author.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage

abstract class MediaItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val title: String,
    val subtitle: String?,
    val image: ValidImage?,
    val author: Author2,
    val publishedAt: Long? = null,
): BaseItem<T>("video", core, sourceUrl, openUrl), Authored by author
