/*
 * Keeps one horizontal LinearLayout as the scroll view's child and refills it with one title
 * TextView per link on each setPagebox. bind only records the item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/** A pagebox shown as a carousel: the sections it links side by side, scrolled sideways. */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs), PageboxItemViewHolder {
    private var feedItem: FeedItem? = null
    private val row = LinearLayout(context)

    init {
        // HorizontalScrollView takes one direct child, so every link goes into row.
        addView(row)
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }

    override fun setPagebox(pagebox: SidebarGroup?) {
        // Cleared so a new pagebox replaces the old links; a null pagebox or null items leaves the
        // row empty, and the pagebox title is not shown.
        row.removeAllViews()
        pagebox?.items.orEmpty().forEach { link ->
            row.addView(TextView(context).apply { text = link.title })
        }
    }
}
