/*
 * Today-feed header item built from a section cover. It keeps the cover's title privately and
 * exposes its description as the subtitle.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.SectionCoverItem
import flipboard.model.FeedItem

class TodayHeaderItem(sectionCoverItem: SectionCoverItem<FeedItem>) :
    PackageItem(ViewType.FEED_HEADER_TODAY, false, false, true) {
    private val title = sectionCoverItem.title
    val subtitle = sectionCoverItem.description
}
