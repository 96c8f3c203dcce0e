package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Refreshes the action bar for an item on the main thread whenever the item's commentary changes.
 */
class CommentaryChangeHandler internal constructor(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        // The callback thread is not fixed here, so the count refresh is posted to the main
        // thread, where views may be updated.
        FlipboardManager.instance.postToMainThread { actionBar.updateCounts(item) }
    }
}
