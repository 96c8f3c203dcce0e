package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** A post in a numbered section: its title after its [number] in the section. */
class PostItemEnumeratedView(context: Context, attrs: AttributeSet?) : TextView(context, attrs), CarouselPage {
    private var feedItem: FeedItem? = null
    var number = 0

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        text = "$number. ${item?.title.orEmpty()}"
    }
}
