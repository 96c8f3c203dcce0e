package flipboard.gui

import flipboard.model.ContentDrawerListItem

/**
 * Private to this file. Equality compares the title, the groupId and the item list element by
 * element.
 */
private data class ExploreViewItem(
    val title: String,
    val groupId: String,
    val itemList: List<ContentDrawerListItem>
)
