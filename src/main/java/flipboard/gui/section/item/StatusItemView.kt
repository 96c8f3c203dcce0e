package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** A status item (a post of text by a user) in the classic, non-Compose layout. */
class StatusItemView(context: Context, attrs: AttributeSet?) : TextView(context, attrs), CarouselPage {
    private var feedItem: FeedItem? = null

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        text = item?.plainText ?: item?.text
    }
}
