/*
 * Wraps a section item for the storyboard view type. Topic items get a title prefixed with a
 * colored hash. The tile image and the item to display are exposed for the view holder to read.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.SectionItem
import app.startup.prefixWithColoredHash
import flipboard.model.FeedItem

class StoryboardItemPackage(item: SectionItem<FeedItem>, isFromSection: Boolean) :
        FeedItemCard<SectionItem<FeedItem>>(ViewType.ITEM_SECTION_STORYBOARD, item, isFromSection, false) {

    private val validImage = item.image
    private val title = if (item.imageAttribution == "topic") {
        item.title.prefixWithColoredHash()
    }
    else {
        item.title
    }
    private val itemKey = item.authorName

    private val backgroundImage = item.authorImage
    val tileImage = item.feedItem.section?.tileImage
    /**
     * Falls back to the wrapped item itself when it refers to nothing else.
     */
    val displayItem = item.feedItem.refersTo ?: item.feedItem

}
