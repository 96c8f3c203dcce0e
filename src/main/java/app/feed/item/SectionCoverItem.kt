/*
 * Data class for a "sectionCover" item. Author name, link and image are read from the Author2 on
 * each access, and core and description override inherited members.
 */
package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

data class SectionCoverItem<T>(
    override val core: ItemCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    override val description: String?,
    val author: Author2
) : Item2<T>("sectionCover", core), Authored {
    override val authorName: String?
        get() = author.name

    override val authorLink: ValidSectionLink?
        get() = author.sectionLink

    val authorImage: ValidImage?
        get() = author.image
}
