package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section
import res.StringIds

/**
 * What a share tap shares: an item (through the share sheet) or a whole section. [flags] is the
 * string resource of the share prompt.
 */
sealed class ShareAction(val flags: Int) {
    class SheetInfo @JvmOverloads constructor(val item: FeedItem, flags: Int = StringIds.share_title, val showShare: Boolean = true) : ShareAction(flags)
    class TabInfo @JvmOverloads constructor(val section: Section, flags: Int = StringIds.share_title) : ShareAction(flags)
}
