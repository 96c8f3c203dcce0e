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

    /** Whether a divider is drawn after the page at [index]. */
    fun isDividerAfter(index: Int): Boolean = true

    /** Whether the page's view may be reused for another item. */
    fun isRecycled(): Boolean = true
}
