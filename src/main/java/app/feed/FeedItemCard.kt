/*
 * Base card for a feed item: selection is kept as a private expanded flag, and the checked state
 * just reports whether the card was built as a single-image card.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.Item2
import flipboard.model.FeedItem

abstract class FeedItemCard<T : Item2<FeedItem>> constructor(
    viewType: ViewType,
    val item: T,
    private val singleImageCard: Boolean,
    fullWidth: Boolean = false
) : PackageItem(viewType, fullWidth, true, true), Checkable, SelectableItem {
    private var expanded = false
    override fun setSelected(selected: Boolean) {
        expanded = selected
    }

    override fun isSelected(): Boolean = expanded

    override val isChecked: Boolean get() = singleImageCard
}
