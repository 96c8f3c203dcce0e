package app.feed.item

import com.flipboard.data.models.ValidImage

/**
 * A titled set of pictures.
 */
class AlbumItem<T>(
    core: ItemCore<T>,
    val author: Author2,
    val albumTitle: String,
    override val description: String?,
    val images: List<ValidImage>,
    sourceURL: String,
    webUrl: String,
) : BaseItem<T>("album", core, sourceURL, webUrl), Authored by author
