package app.feed.item

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * The author of an item: display name, profile link, avatar and @username, each missing when the
 * server sent none.
 */
data class Author2(
    val name: String?,
    val sectionLink: ValidSectionLink?,
    val avatar: ValidImage?,
    val username: String?,
) : Authored {
    override val authorName: String?
        get() = name

    override val authorLink: ValidSectionLink?
        get() = sectionLink

    val image: ValidImage?
        get() = avatar
}
