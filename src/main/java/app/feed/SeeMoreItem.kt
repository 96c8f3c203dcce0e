/*
 * A see-more package entry wrapping a franchise item reference; it always reports checked and
 * holds a mutable selected flag.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.ItemRef
import flipboard.model.FeedItem

class SeeMoreItem(val franchiseItem: ItemRef<FeedItem>) : PackageItem(ViewType.SEE_MORE,
        false, true, true), Checkable, Selectable {
    private var isSelected: Boolean = false

    override val isChecked: Boolean = true

    override fun isSelected(): Boolean = isSelected
    override fun setSelected(isSelected: Boolean) {
        this.isSelected = isSelected
    }
}
