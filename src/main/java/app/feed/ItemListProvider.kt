/*
 * Contract for anything that exposes a list of feed items.
 */
package app.feed

import app.feed.item.Item2
import flipboard.model.FeedItem

interface ItemListProvider {
    val items: List<Item2<FeedItem>>
}
