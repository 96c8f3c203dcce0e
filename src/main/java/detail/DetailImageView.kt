package detail

import android.content.Context
import android.widget.FrameLayout
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/** An image item shown on its own, fitted to the screen; a tap calls the single-tap listener. */
class DetailImageView(context: Context, val section: Section?, val item: FeedItem) : FrameLayout(context) {
    private val mediaView = FLMediaView(context)

    init {
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ImageLoader.createRequestFactory(context).fitCenter().fromImage(item.availableImage).intoMediaView(mediaView)
    }

    fun setOnSingleTapListener(listener: () -> Unit) {
        setOnClickListener { listener() }
    }
}
