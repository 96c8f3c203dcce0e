/*
 * A "section" feed item with its section link, image, featured flag and position. Author name,
 * link and image are read from the Author2 on each access.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

class SectionItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    openUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val imageAttribution: String?,
    val image: ValidImage?,
    private val author: Author2,
    val isFeatured: Boolean,
    override val position: Int?
) : BaseItem<T>("section", core, sourceUrl, openUrl),
    Authored {
    /**
     * Copied once from the link's itemType at construction, so later changes to the link are not
     * reflected.
     */
    val sectionTitle: String? = sectionLink.itemType
    override val authorName: String?
        get() = author.name

    override val authorLink: ValidSectionLink?
        get() = author.sectionLink

    val authorImage: ValidImage?
        get() = author.image
}
