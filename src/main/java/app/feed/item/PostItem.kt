/*
 * Builds a "post" item. Author name and link are read from the Author2 on every access, and title,
 * description2 and images from the PostItemCore. Those last three are open, so subclasses can
 * override them.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

open class PostItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    private val author: Author2,
    private val postItemCore: PostItemCore<T>
) : BaseItem<T>("post", core, sourceUrl, openUrl), Authored {
    override val authorName: String?
        get() = author.name

    override val authorLink: ValidSectionLink?
        get() = author.sectionLink

    open val description2: String?
        get() = postItemCore.subtitle

    open val images: List<ValidImage>?
        get() = postItemCore.images

    open val title: String
        get() = postItemCore.title
}
