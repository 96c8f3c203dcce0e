/*
 * Wraps an already built cover ViewGroup as a carousel page that carries no feed item, shows no
 * dividers, is never recycled, ignores bind calls and returns the wrapped view as is.
 */
package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flipboard.gui.section.item.CarouselPage
import flipboard.model.FeedItem
import flipboard.service.Section

class SectionCoverItem(private val sectionCover: ViewGroup) : CarouselPage {

    override fun getItem(): Nothing? {
        return null
    }

    override fun isDividerAfter(index: Int): Boolean {
        return false
    }

    override fun isRecycled(): Boolean = false

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
    }

    override fun getView(): View = sectionCover
}
