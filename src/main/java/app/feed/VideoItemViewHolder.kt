/*
 * Binds a MediaPackageItem into a medium or small video layout and fills in gallery media, title,
 * publisher row and a formatted timestamp. Header, attribution and audio controls are delegated to
 * helper binders. The factory maps the two video view types to layouts and rejects all others. The
 * last bound item is kept for the click listeners set once in init, so bind must run before any
 * click. Unlike the generic holder, every view here is required and overlay styling is never used.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.ArticleItem
import app.feed.item.MediaItem
import res.ColorRes2
import res.DrawableIds
import res.LayoutIds
import res.ViewIds
import app.startup.SectionActions
import app.startup.SectionTextFormatter
import app.util.DurationUtil
import util.RxUtils
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * View holder for VideoItem
 */
class VideoItemViewHolder private constructor(section: Section, view: View, private val actionHandler: SectionActions) : BaseItemViewHolder(view) {

    /**
     * Replaced on every bind; the click listeners read it, so clicking before the first bind
     * throws.
     */
    private lateinit var videoItem: MediaPackageItem

    private val mediaGroup: FLMediaViewGroup = view.findViewById(ViewIds.package_item_video_media)
    private val titleView: TextView = view.findViewById(ViewIds.package_item_video_title)

    private val publisherAvatar: FLMediaView = view.findViewById(ViewIds.package_item_video_publisher_avatar)
    private val publisherName: TextView = view.findViewById(ViewIds.package_item_video_publisher_name)
    private val timestampView: TextView = view.findViewById(ViewIds.package_item_video_timestamp)

    private val headerBinder: FeedItemActionBarHolder = FeedItemActionBarHolder(view, actionHandler, false, false)
    private val metaBinder: ItemAttributionView = ItemAttributionView(section, view, actionHandler, false, true)
    private val menuBinder: AudioPlayPauseHolder = AudioPlayPauseHolder(view, actionHandler)

    /**
     * Registered once; the listeners read videoItem at click time and so follow rebinds.
     */
    init {
        view.setOnClickListener {
            actionHandler.openFeedItem(videoItem.item, view, "layout")
        }

        publisherAvatar.setOnClickListener {
            videoItem.authorSectionLink?.let {
                actionHandler.openSectionLink(it)
            }
        }
    }

    @Suppress("RemoveExplicitTypeArguments")
    override fun bind(packageItem: PackageItem, section: Section) {
        // Two casts happen here and below: packageItem to MediaPackageItem and its item to
        // MediaItem; either throws ClassCastException for another type.
        val videoItem = packageItem as MediaPackageItem
        this.videoItem = videoItem

        headerBinder.bindPackageItem(videoItem)

        val feedItem = (videoItem.item as MediaItem).legacyItem
        metaBinder.bind(feedItem, videoItem.isChecked)
        menuBinder.bind(videoItem.item)

        val context = itemView.context

        val images = videoItem.images
        val galleryItems = images?.map { FLMediaViewGroup.Media.Image(it) }
        // A null or empty image list hides the media group and also tells the audio binder to hide
        // its controls.
        if (galleryItems.isNullOrEmpty()) {
            mediaGroup.visibility = View.GONE
            menuBinder.hide()
        } else {
            mediaGroup.visibility = View.VISIBLE
            mediaGroup.setItems(galleryItems, null, null)
        }

        titleView.text = videoItem.title

        val author = videoItem.authorSectionLink
        val default = author?.image
        // Same rule as the generic holder: the avatar shows only if the author has an image the
        // attribution view is not already showing.
        if (default != null && !metaBinder.isAuthorShown) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.createRequestFactory(context)
                    .fromValidImage(default)
                    .placeholderResId(DrawableIds.avatar_placeholder)
                    .resizeToOriginal()
                    .intoMediaView(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }

        // The color is always the resolved publisher text color, since these layouts have no
        // overlay; the lambda opens a tapped section link.
        publisherName.text = SectionTextFormatter.buildSectionLabel(
                context,
                author,
                videoItem.attribution,
                (videoItem.item as MediaItem).legacyItem.itemPrice,
                RxUtils.resolveColor(context, ColorRes2.publisher_text),
                FlipboardManager.instance.normalTypeface,
                videoItem.item is ArticleItem,
                videoItem.item.authorName) {
            actionHandler.openSectionLink(it)
        }
        // A value of 0 clears the badge left over from a previous item on a reused holder.
        publisherName.setCompoundDrawablesWithIntrinsicBounds(
                if (videoItem.hasBadge) DrawableIds.publisher_badge else 0, 0, 0, 0)

        val timestamp = videoItem.item.timestamp
        // A null timestamp sets the text to null, which clears the previous item's time.
        timestampView.text = timestamp?.let { timestampMillis -> DurationUtil.format(timestampMillis, itemView.context, false) }
    }

    companion object Factory {

        /**
         * ITEM_VIDEO_MEDIUM and ITEM_VIDEO_SMALL each get their own layout; any other view type
         * throws IllegalArgumentException.
         */
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionActions): VideoItemViewHolder {
            val layoutResId = when (viewType) {
                ViewType.ITEM_VIDEO_MEDIUM -> LayoutIds.package_item_video_medium
                ViewType.ITEM_VIDEO_SMALL -> LayoutIds.package_item_video_small
                else -> {
                    throw IllegalArgumentException("View type ($viewType) is not supported by ${VideoItemViewHolder::class.java.simpleName}!")
                }
            }

            // attachToRoot is false, so the parent only supplies layout params.
            val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            return VideoItemViewHolder(section, view, actionHandler)
        }

    }

}
