package common

import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Edits of the items of a magazine the user owns or contributes to.
 */
object MagazineItemActions {
    /** Removes [item] from the magazine [section] (social/destroy); [callback] hears the result. */
    @JvmStatic
    fun removeItemFromMagazine(section: Section, item: FeedItem, callback: FlapClient.FlapCallback<Map<String, Any>>) {
        val target = section.meta.magazineTarget ?: section.remoteId
        FlipboardManager.instance.flapClient.removeItemFromMagazine(FlipboardManager.instance.currentUser, target, item, callback)
    }
}
