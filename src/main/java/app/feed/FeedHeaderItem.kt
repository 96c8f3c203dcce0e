/*
 * Builds a full feed header card from a section cover item; the author and verified flags come
 * from the caller.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.SectionCoverItem
import flipboard.model.FeedItem

class FeedHeaderItem(coverItem: SectionCoverItem<FeedItem>, val hasAuthor: Boolean, val isVerified: Boolean)
    : CoverCard(ViewType.FEED_HEADER_PACKAGE, coverItem)
