package analytics

import flipboard.model.FeedItem

object UsageHelper {
    /** The layout the item's group asks for (such as "carousel"), sent as the display style of usage events. */
    @JvmStatic
    fun displayStyle(item: FeedItem): String? = item.groupRenderHints?.preferredLayoutStyle
}
