package app.feed

import app.feed.ListItem.Types.ViewType
import app.feed.item.Item2
import flipboard.model.FeedItem

/**
 * Hidden item to put in recycler view
 */
class HiddenItem(
    originalItem: FeedItemCard<out Item2<FeedItem>>,
    val index: Int
) : PackageItem(
    viewType = ViewType.HIDDEN_ITEM,
    isReadMarkTarget = originalItem.isReadMarkTarget(),
    isAdvertisement = originalItem.isAdvertisement(),
    isSelectable = originalItem.isSelectable(),
),
    Checkable,
    SelectableItem {
    /**
     * The unchecked cast drops the `out` projection. The type argument is not checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    val originalItem: FeedItemCard<Item2<FeedItem>> = originalItem as FeedItemCard<Item2<FeedItem>>
    private var revealed = false
    /**
     * Checked state is captured once, so later changes on the original item are not reflected.
     */
    private val sticky: Boolean = originalItem.isChecked()

    /**
     * Selection doubles as the revealed flag.
     */
    override fun setSelected(selected: Boolean) {
        revealed = selected
    }

    override fun isSelected(): Boolean = revealed

    override fun isChecked(): Boolean = sticky
}
