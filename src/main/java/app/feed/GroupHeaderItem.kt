package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.ItemRef
import flipboard.model.FeedItem

/**
 * The header row of a group: its title and description, and the group itself for opting out.
 */
class GroupHeaderItem(val item: ItemRef<FeedItem>) : PackageItem(ViewType.GROUP_HEADER, false, false, false) {
    val title: String? = item.groupHeader
    val subtitle: String? = item.description
}
