/*
 * Renders one video feed item as a carousel page. The constructor inflates the layout into this
 * view and looks up its children. bind then fills the image, title, attribution and formatted
 * duration, and wires the overflow button to open article info anchored on this view. getItem
 * works only after a bind that had both a section and an item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import util.findActivity
import extensions.bindText
import util.resolveColor
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.section.AnchoredSectionView
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.service.Section
import res.ColorRes2
import res.LayoutIds
import res.ViewIds

class VideoItemView(
    context: Context
) : ConstraintLayout(context), CarouselPage {
    override fun getView() = this
    override fun getItem(): FeedItem = videoItem
    val isDismissible = false
    /**
     * Sets this view's own top margin and always returns true. The cast requires layout params
     * that are MarginLayoutParams, so the parent must have assigned them first.
     */
    override fun setTopOffset(topMargin: Int, ): Boolean {
        (rootView.layoutParams as MarginLayoutParams).topMargin = topMargin
       return true
    }

    /**
     * Inflating with this as the parent attaches the layout's children here and returns this view,
     * so rootView is the view itself.
     */
    private val rootView = LayoutInflater.from(context).inflate(LayoutIds.item_video, this)
    private val mediaView: FLMediaViewGroup = findViewById(ViewIds.item_video_media)
    private val titleView: TextView = findViewById(ViewIds.item_video_title)
    private val publisherView: TextView = findViewById(ViewIds.item_video_publisher_attribution)
    private val durationView: TextView = findViewById(ViewIds.item_video_playback_duration)
    private val overflowMenuButton: ImageView = findViewById(ViewIds.item_video_overflow_menu)

    /**
     * Assigned only in bind. Reading it earlier, through getItem, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: FeedItem

    // Show overflow menu
    private fun onOverflowClick(videoView: VideoItemView, section: Section, item: FeedItem, view: View) =
        SectionActionRouter.handleArticleInfo(
            SectionNavigation(
                videoView.findActivity(),
                section,
                "layout"
            ),
            AnchoredSectionView.AnchoredFeedItemView(item, videoView.view, collapsed = true, selected = true, enabled = true)
        )

    /**
     * oldSection is not used. A null section or item returns early, so the previous item, content
     * and click listener stay in place.
     */
    override fun bind(oldSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null) return
        if (item == null) return

        videoItem = item
        // With no available image, setImages is not called and the media view keeps its earlier
        // content.
        item.availableImage?.let { mediaView.setImages(listOf(it), null, null) }
        titleView.bindText(item.strippedTitle)
        publisherView.bindText(AvatarDrawables.createAttributionText(context, section, item, context.resolveColor(ColorRes2.attributionColor), true, true, true))

        // Zero or negative durations become null. Otherwise the value is formatted as elapsed
        // seconds, so 125 becomes "02:05".
        val duration = (item as ItemFromServer).duration
                .takeIf { it.toLong() > 0 }
        durationView.bindText(duration?.let { DateUtils.formatElapsedTime(it.toLong()) })

        // The listener captures this bind's section and item. Each later bind replaces it.
        overflowMenuButton.setOnClickListener { onOverflowClick(this, section, item, it) }
    }
}
