package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** A list item: its title and the titles of the items it lists, one a line. */
class ListItemView(context: Context, attrs: AttributeSet?) : TextView(context, attrs), CarouselPage {
    private var feedItem: FeedItem? = null

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        text = listOfNotNull(item?.title).plus(item?.items.orEmpty().mapNotNull { it.title }).joinToString("\n")
    }
}
