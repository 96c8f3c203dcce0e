/*
 * Builds the display data for a section card from a feed item and keeps a selection flag that the
 * overridden setter and getter read and write. The title gets a colored hash prefix only for
 * "topic" items, a missing author name becomes empty text, and the link id and position are copied
 * from the item.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.startup.prefixWithColoredHash
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import items.ValidSectionItem

class SectionItem(item: ValidSectionItem<FeedItem>, fullWidth: Boolean) : FeedItemCard<ValidSectionItem<FeedItem>>(ViewType.ITEM_SECTION, item, fullWidth) {
    private var selected = false
    val coverImage: ValidImage?
    val title: CharSequence
    val author: String
    val avatar: ValidImage?

    private val sectionLink: ValidSectionLink
    private val linkUrl: String?
    private val count: Int?

    init {
        coverImage = item.image

        // Only an exact, case-sensitive match on "topic" adds the prefix; any other attribution,
        // null included, keeps the plain title.
        title = if (item.imageAttribution == "topic")
            item.title.prefixWithColoredHash()
        else
            item.title

        author = item.authorName ?: ""
        avatar = item.authorImage

        sectionLink = item.sectionLink
        linkUrl = sectionLink.remoteid
        count = item.position
    }

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean {
        return selected
    }
}
