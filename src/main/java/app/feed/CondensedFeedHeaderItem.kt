/*
 * Builds a condensed feed header card from a section cover item, keeping the caller's author flag.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.SectionCoverItem
import flipboard.model.FeedItem

class CondensedFeedHeaderItem(coverItem: SectionCoverItem<FeedItem>, val hasAuthor: Boolean)
    : CoverCard(ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    /**
     * True whenever verifiedType is non-null, whatever its value.
     */
    val isVerified: Boolean = coverItem.feedItem.verifiedType != null
}
