package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A post on phones: its title beside its image (IMAGE_RIGHT), or below it when the post is full
 * bleed (IMAGE_TOP), or the title alone (NO_IMAGE). Full-width IMAGE_RIGHT posts of a page share
 * [commonImageWidth] so their images line up.
 */
class PostItemPhone(context: Context) : LinearLayout(context), CarouselPage {
    enum class PostItemLayout { IMAGE_RIGHT, IMAGE_TOP, NO_IMAGE }

    private var feedItem: FeedItem? = null
    private val titleView = TextView(context)
    private val imageView = ImageView(context)
    private var allowAutoPlay = false
    private var isGalleryPost = false
    private var canShowTopicTag = false
    var canFullBleed = false
    var mustFullBleed = false
    var layout = PostItemLayout.NO_IMAGE
        private set
    /** Width of the image in IMAGE_RIGHT layout; the page sets it to line up several posts. */
    var commonImageWidth = 0
        set(value) {
            field = value
            imageView.layoutParams = LayoutParams(value, LayoutParams.MATCH_PARENT)
        }

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    fun setIsGalleryPost(isGalleryPost: Boolean) {
        this.isGalleryPost = isGalleryPost
    }

    fun setCanShowTopicTag(canShowTopicTag: Boolean) {
        this.canShowTopicTag = canShowTopicTag
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
        removeAllViews()
        titleView.text = item?.title
        val image = item?.availableImage
        layout = when {
            image == null -> PostItemLayout.NO_IMAGE
            mustFullBleed && canFullBleed -> PostItemLayout.IMAGE_TOP
            else -> PostItemLayout.IMAGE_RIGHT
        }
        orientation = if (layout == PostItemLayout.IMAGE_TOP) VERTICAL else HORIZONTAL
        when (layout) {
            PostItemLayout.IMAGE_TOP -> {
                addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
                addView(titleView)
            }
            PostItemLayout.IMAGE_RIGHT -> {
                addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(imageView, LayoutParams(if (commonImageWidth > 0) commonImageWidth else LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            }
            PostItemLayout.NO_IMAGE -> addView(titleView)
        }
        if (image != null) {
            ImageLoader.createRequestFactory(context).fromImage(image).into(imageView)
        }
    }
}
