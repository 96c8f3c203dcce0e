package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.section.PageEventListener
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/** A video item with an H.264 stream, shown as a card: its poster image over its title. */
class VideoCardItemView(context: Context) : LinearLayout(context), CarouselPage {
    private var feedItem: FeedItem? = null
    private val imageView = ImageView(context)
    private val titleView = TextView(context)
    var sectionViewUsageTracker: PageEventListener? = null
    private var allowAutoPlay = false

    init {
        orientation = VERTICAL
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(titleView)
    }

    /** Whether the video may start playing by itself when the page shows. */
    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        titleView.text = item?.title
        ImageLoader.createRequestFactory(context).fromImage(item?.availableImage).into(imageView)
    }
}
