package app.feed

import app.feed.item.ItemRef
import flipboard.model.FeedItem

class SeeMoreItem(val franchiseItem: ItemRef<FeedItem>) : PackageItem(SectionFeedAdapter.Companion.ViewType.SEE_MORE,
        isSolo = false, isSticky = true, isDraggable = true), Checkable, Selectable {
    private var isSelected: Boolean = false

    /**
     * Always reports checked. The selected flag starts false and nothing here changes it.
     */
    private val isChecked: Boolean = true

    override fun isSelected(): Boolean = isSelected
    override fun isChecked(): Boolean = isChecked
}
