/*
 * Wraps an ItemCore and exposes its fields through open properties that read core on every access,
 * so a subclass may override core or any single property. Nothing is cached, so values always
 * follow the current core.
 */
package app.feed.item

import com.flipboard.data.models.ValidSectionLink

open class Item2<T>(val type: String, open val core: ItemCore<T>) {
    open val section: StatusItem<T>?
        get() = core.section
    open val id: String?
        get() = core.id

    open val timestamp: Long?
        get() = core.timestamp

    open val size: Size
        get() = core.size

    open val isRead: Boolean
        get() = core.isRead

    open val label: String?
        get() = core.label

    open val body: T
        get() = core.body

    open val articleLink: ValidSectionLink?
        get() = core.articleLink

    open val position: Int?
        get() = core.position

    open val description: String?
        get() = core.description

    open val excerpt: String?
        get() = core.excerpt

    /** The wrapped model object, the same as [body]. */
    val feedItem: T
        get() = body

    /**
     * Returns body as well, so body, feedItem and legacyItem all give the same object.
     */
    val legacyItem: T
        get() = body

    /**
     * Kept empty so that extensions can be declared on Item2.Companion.
     */
    companion object {}

    enum class Size {
        Small,
        Medium,
        Large,
        FullPage,
        Undefined
    }
}
