/*
 * Shows a pagebox as a vertical list. setPagebox rebuilds all children from scratch: the title
 * first, then the rows from addLinks, which PageboxGrid overrides to lay links two a row. bind
 * only records the item, and the content comes from setPagebox alone.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SidebarGroup
import flipboard.service.Section

/** A pagebox shown as a list: its title, then one row per section it links. */
open class PageboxList(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxItemViewHolder {
    private var feedItem: FeedItem? = null

    init {
        // Vertical, so the title and each link row stack in order.
        orientation = VERTICAL
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }

    override fun setPagebox(pagebox: SidebarGroup?) {
        // Clearing first keeps repeated calls from stacking rows; a null pagebox leaves the view
        // empty.
        removeAllViews()
        if (pagebox == null) return
        addView(TextView(context).apply { text = pagebox.title })
        // Null items give a pagebox with only its title.
        addLinks(pagebox.items.orEmpty())
    }

    /** One row per linked section. */
    protected open fun addLinks(links: List<FeedSectionLink>) {
        links.forEach { link ->
            addView(TextView(context).apply { text = link.title })
        }
    }
}
