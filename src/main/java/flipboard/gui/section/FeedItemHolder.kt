/*
 * Wraps a single FeedItem so it can be passed around as a holder.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

class FeedItemHolder(val item: FeedItem)
