/*
 * Magazine feed header card that wraps a section cover item and carries a cover-label flag.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.SectionCoverItem
import flipboard.model.FeedItem

class MagazineCoverHeaderItem(coverItem: SectionCoverItem<FeedItem>, val showCoverLabel: Boolean) :
    CoverCard(ViewType.FEED_HEADER_MAGAZINE, coverItem)
