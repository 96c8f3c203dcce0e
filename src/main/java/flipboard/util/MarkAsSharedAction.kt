/*
 * A no-argument callable that, when invoked, reports the share for itemId to the activity's toast
 * helper and then marks the item as shared.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem

/**
 * Marks an item as shared.
 */
internal class MarkAsSharedAction constructor(
    private val activity: FlipboardActivity,
    private val itemId: String,
    private val item: FeedItem
) : () -> Unit {

    override fun invoke() = markShared()

    private fun markShared() {
        val toastHelper = activity.toastHelper
        toastHelper.onShared(itemId)
        item.setShared()
    }
}
