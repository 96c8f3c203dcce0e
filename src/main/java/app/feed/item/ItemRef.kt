package app.feed.item

import com.flipboard.data.models.ValidSectionLink

/**
 * A group of items (a collection, franchise or recommendation module) with its header values.
 */
class ItemRef<T>(
    core: ItemCore<T>,
    val title: String?,
    val storyItems: List<Item2<T>>,
    val detailSectionLink: ValidSectionLink?,
    val numbered: Boolean,
    override val description: String?,
    val style: String?,
    val layoutStyle: String?,
    val groupType: String?,
) : Item2<T>("group", core) {
    val items: List<Item2<T>>
        get() = storyItems

    val isEmpty: Boolean
        get() = storyItems.isEmpty()

    val isGroup: Boolean
        get() = true

    val isNumbered: Boolean
        get() = numbered

    /** The kind of recommendation module, e.g. "recommendedTopics" or "recommendedMagazines". */
    val recommendationType: String?
        get() = groupType

    val groupHeader: String?
        get() = title

    val franchiseTitle: String?
        get() = title

    val seeMoreLink: ValidSectionLink?
        get() = detailSectionLink
}
