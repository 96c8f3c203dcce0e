/*
 * Refreshes the attribution tablet's subtitle whenever a feed item's commentary changes, handing
 * the updateSubtitle call to FlipboardManager.postToMainThread instead of running it inline.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

internal class CommentaryObserver(private val tablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.postToMainThread { tablet.updateSubtitle() }
    }
}
