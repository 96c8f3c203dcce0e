package app.feed.item

import com.flipboard.data.models.ValidSectionLink

/**
 * What every checked item carries besides its kind-specific fields: its id, where it sits in the
 * page, the raw object it was made from ([diffableObject], compared by the feed's diffing), a
 * status item fetched with it ([prefetched]), and the values shared by all kinds.
 */
class ItemCore<T>(
    val id: String,
    val indexInPage: Int?,
    val diffableObject: T,
    val prefetched: StatusItem<T>?,
    val isFromCache: Boolean,
    val service: String?,
    val dateCreated: Long?,
    val contentQuality: String,
    size: Item2.Size?,
    val sourceDomain: String?,
    val displayFeedLink: ValidSectionLink?,
    val paywall: Boolean,
    val label: String? = null,
    val description: String? = null,
    val excerpt: String? = null,
) {
    /** The size the layout asked for, [Item2.Size.Undefined] when it named none. */
    val size: Item2.Size = size ?: Item2.Size.Undefined

    /** Set once the user has opened the item. */
    var isRead: Boolean = false

    val section: StatusItem<T>?
        get() = prefetched

    val timestamp: Long?
        get() = dateCreated

    val body: T
        get() = diffableObject

    val articleLink: ValidSectionLink?
        get() = displayFeedLink

    val position: Int?
        get() = indexInPage
}
