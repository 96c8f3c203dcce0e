/*
 * Holds a page of feed items together with whether more items can be fetched and whether the page
 * came from cache (false unless set).
 */
package flipboard.service

import flipboard.model.FeedItem

internal class FeedItemsResult(
    val resultItems: List<FeedItem>,
    var hasMore: Boolean,
    var fromCache: Boolean = false
)
