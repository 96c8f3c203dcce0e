package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * An activity item (someone flipped, liked... an item): wraps the view of the item it refers to,
 * which is bound with that item.
 */
class ActivityItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), CarouselPage {
    private var feedItem: FeedItem? = null
    private var childView: CarouselPage? = null

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    fun setChildView(childView: CarouselPage) {
        removeAllViews()
        this.childView = childView
        addView(childView.view)
    }

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        childView?.bind(previousSection, section, item?.refersTo ?: item)
    }

    override fun setTopOffset(offset: Int): Boolean = childView?.setTopOffset(offset) ?: false
}
