package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section

/** A pagebox shown as a grid: its title, then the sections it links, two a row. */
class PageboxGrid(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PageboxItemViewHolder {
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }

    override fun setPagebox(pagebox: SidebarGroup?) {
        removeAllViews()
        if (pagebox == null) return
        addView(TextView(context).apply { text = pagebox.title })
        pagebox.items.orEmpty().chunked(2).forEach { row ->
            addView(LinearLayout(context).apply {
                row.forEach { link -> addView(TextView(context).apply { text = link.title }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
            })
        }
    }
}
