/*
 * A "status" item carrying text and its section links. Author name and link are read from the
 * Author2 on every access.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

class StatusItem<T>(
    core: ItemCore<T>,
    private val statusId: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    private val author: Author2,
    val sourceName: String?
) : Item2<T>("status", core), Authored {
    override val authorName: String?
        get() = author.name

    override val authorLink: ValidSectionLink?
        get() = author.sectionLink
}
