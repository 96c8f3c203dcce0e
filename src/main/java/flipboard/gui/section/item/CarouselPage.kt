package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A page (item view) shown in a section: it holds one feed item, is bound to a section and gives
 * back the view that shows it.
 */
interface CarouselPage {

    fun getItem(): FeedItem?

    fun getView(): View

    fun bind(previousSection: Section?, section: Section, item: FeedItem)

    /** Offsets the content by [offset] pixels (for a header drawn over it); false if it can't. */
    fun setTopOffset(offset: Int): Boolean = false

    /** Whether a divider is drawn after the page at [index]. */
    fun isDividerAfter(index: Int): Boolean = true

    /** Whether the page's view may be reused for another item. */
    fun isRecycled(): Boolean = true
}

/** Section pages hold their item views under this name. */
typealias SectionViewHolder = CarouselPage
