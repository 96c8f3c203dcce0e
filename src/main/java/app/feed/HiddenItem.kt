/*
 * A placeholder that stands in for a feed card in the recycler view. It copies the card's width,
 * click and select flags and keeps the card and its index. Its selected state works as a reveal
 * flag. Its checked state is fixed from the card when it is built.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Item2
import flipboard.model.FeedItem
import res.StringIds

/**
 * Hidden item to put in recycler view
 */
class HiddenItem(
    originalItem: FeedItemCard<out Item2<FeedItem>>,
    val index: Int
) : PackageItem(
    ViewType.HIDDEN_ITEM,
    originalItem.fullWidth,
    originalItem.clickable,
    originalItem.selectable,
),
    Checkable,
    SelectableItem {
    /**
     * The cast only removes the out-projection and is not checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val originalItem: FeedItemCard<Item2<FeedItem>> = originalItem as FeedItemCard<Item2<FeedItem>>
    private var revealed = false
    /**
     * Read once, so later changes to the card's checked state are not reflected here.
     */
    private val sticky: Boolean = originalItem.isChecked

    override fun setSelected(selected: Boolean) {
        revealed = selected
    }

    override fun isSelected(): Boolean = revealed

    override val isChecked: Boolean get() = sticky

    /** The text shown in place of the hidden item. */
    val messageResId: Int = StringIds.hidden_item_message
}
