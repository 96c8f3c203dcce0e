package flipboard.gui

import flipboard.model.ContentDrawerListItem

/**
 * One page of the explore pager. Equality compares the title, the groupId and the item list element by
 * element.
 */
internal data class ExploreViewItem(
    val title: String,
    val groupId: String,
    val itemList: List<ContentDrawerListItem>
)
