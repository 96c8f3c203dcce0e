package app.feed.item

import com.flipboard.data.models.ValidSectionLink

/**
 * An item shown with its author: the name and the link to the author's profile section.
 */
interface Authored {
    val authorName: String?
    val authorLink: ValidSectionLink?
}
