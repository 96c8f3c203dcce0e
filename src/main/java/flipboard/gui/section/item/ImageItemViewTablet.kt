/*
 * Binds a feed item's available image into the item_content child and keeps the item for getItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import res.ViewIds

/** An image item on tablets: the image fills the item_content view. */
class ImageItemViewTablet(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), CarouselPage {
    private var feedItem: FeedItem? = null

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        // Looked up on every bind, so the inflated layout must hold an ImageView with that id.
        val imageView = findViewById<ImageView>(ViewIds.item_content)
        // A new image request is made on each bind; a null item passes a null image.
        ImageLoader.createRequestFactory(context).fromImage(item?.availableImage).into(imageView)
    }
}
