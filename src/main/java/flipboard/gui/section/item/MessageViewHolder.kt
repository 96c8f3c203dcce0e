package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A page item that only shows a message from the given layout: the stand-in for a hidden or
 * muted item, or for an item no view can show.
 */
class MessageViewHolder(context: Context, parent: ViewGroup?, layoutRes: Int) : CarouselPage {
    private val messageView: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
    private var feedItem: FeedItem? = null

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = messageView

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }
}
