/*
 * A FlapClient callback for one mark-as-read request covering a batch of items. On success it
 * removes those items' ids from the manager's unread map, clears markingReadFlag, and calls
 * markItemRead again for this section if unread items remain. On error it only logs and clears the
 * flag, leaving the items in the unread map.
 */
package flipboard.service

import android.util.Log
import flipboard.model.FeedItem
import flipboard.util.FlipLogger

class MarkReadCallback internal constructor(
    private val items: ArrayList<FeedItem>,
    private val manager: FlipboardManager,
    private val section: Section
) : FlapClient.FlapCallback<Map<String, Any?>> {
    override fun onSuccess(obj: Map<String, Any?>) {
        for (i in this.items) {
            (manager.unreadItems as MutableMap<String, *>).remove(i.id)
        }
        manager.markingReadFlag.set(false)
        if (!manager.unreadItems.isEmpty()) {
            // This continues with whatever is still unread in the manager's map, so a second batch
            // is requested only after the first succeeds.
            manager.markItemRead(section, null)
        }
    }

    override fun onError(msg: String) {
        val logger = manager.logger
        if (logger.isEnabled) {
            val tag = if (logger == FlipLogger.main) FlipLogger.tag() else FlipLogger.tag() + ": " + logger.name
            Log.w(
                tag,
                "failed to mark " + items.size + " items as read"
            )
        }
        // The failed items stay in unreadItems, and this callback schedules no retry.
        manager.markingReadFlag.set(false)
    }
}
