package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The view of an MRAID AdX ad; the ad holder keeps it between pages. [isFlipping] is set while it
 * sits on a flipping page.
 */
class MraidAdxItemView(context: Context) : FrameLayout(context), CarouselPage {
    private var feedItem: FeedItem? = null
    var isFlipping = false

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }
}
