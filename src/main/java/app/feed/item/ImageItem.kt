package app.feed.item

import com.flipboard.data.models.ValidImage
import flipboard.model.ValidAdMetrics

/**
 * A picture with its caption text.
 */
class ImageItem<T>(
    core: ItemCore<T>,
    sourceURL: String,
    webUrl: String,
    val image: ValidImage,
    val text: String?,
    val author: Author2,
    val adMetrics: ValidAdMetrics?,
) : BaseItem<T>("image", core, sourceURL, webUrl), Authored by author
