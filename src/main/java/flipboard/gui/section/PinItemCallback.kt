/*
 * Updates the local pin state and shows a toast when a pin request finishes. A failure only shows
 * an error.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.UserSession
import res.StringIds

/** Pins or unpins an item in a section once the request succeeds. */
class PinItemCallback(private val item: FeedItem, private val section: Section, private val activity: FlipboardActivity) : UserSession.ResultCallback {
    override fun onSuccess() {
        // The flag flips first, so the branch and the toast use the new state. For example, an
        // unpinned item becomes pinned and its id is stored on the section.
        item.pinned = !item.pinned
        if (item.pinned) {
            section.setPinnedItemId(item.id)
        } else {
            section.resetPinnedItem()
        }
        activity.toastHelper.showMessage(activity.getString(if (item.pinned) StringIds.item_pinned else StringIds.item_unpinned))
    }

    override fun onFailure() {
        activity.toastHelper.showError(activity.getString(StringIds.pin_item_failed))
    }
}
