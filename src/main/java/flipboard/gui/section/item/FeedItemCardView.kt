/*
 * Shows one feed item as a card with a title, an optional excerpt, an image or inline video, a
 * video icon with duration, a paywall indicator and a small attribution row. bind copies the item
 * into the child views and picks video or image by visibility. onMeasure picks the layout style
 * from the width and applies it through setLayout, then measures children in an order where each
 * one's used height feeds the next. onLayout reads the layoutStyle that onMeasure stored, so a
 * measure pass must come before layout. getItem throws until bind has stored an item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Typeface
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import extensions.DisplayUtils
import util.getAttrColor
import util.getColor
import util.setTextOrHide
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.component.PaywallIndicatorView
import flipboard.gui.lazyDimensionForView
import flipboard.gui.section.AttributionSmall
import flipboard.gui.section.ItemFlags
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.AttrIds
import res.ColorIds
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import app.startup.VideoSourceManager
import util.findActivity

/**
 * Serves as a CarouselPage through getItem, getView and bind.
 */
class FeedItemCardView(context: Context) : MarginViewGroup(context), CarouselPage {

    private val paywallIndicatorView: PaywallIndicatorView by bindView(ViewIds.feed_item_card_paywall_indicator)
    private val titleView: TextView by bindView(ViewIds.feed_item_card_title)
    private val excerptView: FLStaticTextView by bindView(ViewIds.feed_item_card_excerpt)
    private val imageView: FLMediaViewGroup by bindView(ViewIds.feed_item_card_image)
    private val videoView: FLFlippableVideoView by bindView(ViewIds.feed_item_card_video)
    private val videoIconView: ImageView by bindView(ViewIds.feed_item_card_video_icon)
    private val playbackDurationTextView: TextView by bindView(ViewIds.feed_item_card_playback_duration)
    private val smallAttributionView: AttributionSmall by bindView(ViewIds.feed_item_card_attribution)
    private val margin by lazyDimensionForView(DimenRes.feed_item_card_margin)
    private var autoPlayEnabled: Boolean = false
    /**
     * When true, bind passes up to four croppable images to the media group instead of the single
     * available image.
     */
    private var cropToAvailableImages: Boolean = false
    var homeCarouselCover: Boolean = false

    /**
     * Replaced by setLayout on every onMeasure; the default only holds before the first measure.
     */
    private var layoutStyle: LayoutStyle = LayoutStyle.IMAGE_TOP

    private var section: Section? = null
    /**
     * setLayout checks isInitialized because a measure pass can reach it before bind has stored an
     * item.
     */
    private lateinit var feedItem: FeedItem

    override fun getItem(): FeedItem = feedItem

    /**
     * Reads true only when the stored flag is set and VideoSourceManager.isSignedOut also holds.
     * Setting true can therefore still read back false.
     */
    var allowAutoPlay: Boolean
        get() = autoPlayEnabled && VideoSourceManager.isSignedOut
        set(value) { autoPlayEnabled = value }

    /**
     * Returns the video view whenever it is visible, and otherwise the image view even if that
     * view is GONE. Measure and layout size and place whichever one this returns.
     */
    private val imageOrVideoView: View
        get() = if (videoView.visibility == View.VISIBLE) videoView else imageView

    init {
        // Inflates the children that the bindView delegates look up by id, so no bound view may be
        // read before this runs.
        View.inflate(context, LayoutIds.feed_item_card, this)
    }

    /**
     * Runs at the start of each onMeasure, because margins, widths and text size set here change
     * how the children then measure.
     */
    private fun setLayout(style: LayoutStyle) {
        layoutStyle = style

        val fullBleed = style == LayoutStyle.FULL_BLEED

        // A hidden attribution is left as is; it gets inverted colors only in full bleed.
        if (smallAttributionView.visibility != View.GONE) {
            smallAttributionView.setInverted(fullBleed)
        }

        val media = imageOrVideoView.layoutParams as MarginLayoutParams
        val durationMargins = playbackDurationTextView.layoutParams as MarginLayoutParams
        val indicatorMarginParams = paywallIndicatorView.layoutParams as MarginLayoutParams

        if (fullBleed) {
            // Full bleed attributions always get a solid color or scrim.
            if (imageOrVideoView.visibility == View.GONE) {
                // No media means the card itself gets a solid background. Otherwise scrim
                // drawables go on both media views, so the title stays readable over the picture.
                setBackgroundColor(getColor(context, ColorIds.feed_item_card_background))
            } else {
                background = null
                imageView.mediaViewGroupForeground = ResourcesCompat.getDrawable(resources, ColorIds.feed_item_card_image_scrim, null)
                videoView.setForeground(ResourcesCompat.getDrawable(resources, ColorIds.feed_item_card_video_scrim, null))
            }
            // In full bleed the media touches every edge and the duration keeps only a right
            // margin. In image-top the media is inset on three sides with no bottom margin.
            media.setMargins(0, 0, 0, 0)
            durationMargins.setMargins(0, 0, margin, 0)
            indicatorMarginParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            background = null
            media.setMargins(margin, margin, margin, 0)
            durationMargins.setMargins(0, 0, margin, margin)
            indicatorMarginParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // The overlay and the small variant are always set to opposite values.
        paywallIndicatorView.setOverlay(fullBleed)
        paywallIndicatorView.setUseSmallVariant(!fullBleed)

        titleView.setTextColor(if (fullBleed) getColor(context, ColorIds.feed_item_card_title_inverted) else getAttrColor(context,
                AttrIds.primaryTextColor))
        val flipboardManager = FlipboardManager.instance

        // Title font.
        val typeface: Typeface
        if (fullBleed) {
            typeface = flipboardManager.boldSerifTypeface
        } else {
            typeface = flipboardManager.boldTypeface
        }
        // Storyboard items get the black typeface in either style, overriding the serif or sans
        // choice above.
        titleView.typeface = if (::feedItem.isInitialized && feedItem.isStoryboardSection()) flipboardManager.blackTypeface else typeface

        val titleFontSize: Int
        if (fullBleed) {
            titleFontSize = resources.getDimensionPixelSize(DimenRes.feed_item_card_title_size_full_bleed)
        } else {
            titleFontSize = resources.getDimensionPixelSize(DimenRes.feed_item_card_title_size)
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleFontSize.toFloat())
        // In image-top style onMeasure sets excerpt visibility again from whether media is shown.
        excerptView.visibility = if (fullBleed) View.GONE else View.VISIBLE
    }

    /**
     * Hides the icon if it is wider or taller than 80% of the measured media. For example, with
     * 100×100 media a 90-pixel-wide icon exceeds 80 and is hidden. It needs both views already
     * measured. Once GONE, it stays so until bind makes it visible again.
     */
    private fun updateVideoIconVisibility() {
        if (videoIconView.visibility == View.GONE) {
            return
        }

        val parentWidth = imageOrVideoView.measuredWidth
        val parentHeight = imageOrVideoView.measuredHeight
        val iconWidth: Int = videoIconView.measuredWidth
        val iconHeight: Int = videoIconView.measuredHeight

        if (iconWidth > parentWidth * .80f ||
                iconHeight > parentHeight * .80f) {
            videoIconView.visibility = View.GONE
        }
    }

    override fun getView(): FeedItemCardView = this

    fun isTitleOnly(): Boolean {
        return false
    }

    fun isHeaderHidden(index: Int): Boolean {
        return false
    }

    /**
     * Taps and long presses on the images are forwarded as this card's own click and long click.
     */
    private val clickListener = View.OnClickListener {
        performClick()
    }

    private val longClickListener = View.OnLongClickListener {
        performLongClick()
    }

    /**
     * Finds the activity hosting root, wraps the suggested section in a SectionNavigation tagged
     * "layout_button", and routes the item's flags to SectionActionRouter.handleCommentInfo.
     */
    private fun onAttributionClick(root: FeedItemCardView, suggestedSection: Section, tileItem: FeedItem, v: View) {
        val navigation = SectionNavigation(findActivity(root), suggestedSection, "layout_button")
        val feedItemFlags = ItemFlags.FeedItemFlags(tileItem)
        SectionActionRouter.handleCommentInfo(navigation, feedItemFlags)
    }

    override fun bind(section: Section?, fallbackSection: Section?, item: FeedItem?) {

        // With no fallback section or no item, the previous content is left untouched.
        if (fallbackSection == null || item == null) {
            return
        }

        // The stored section falls back to fallbackSection. The attribution and its click handler
        // always use fallbackSection.
        this.section = section ?: fallbackSection
        this.feedItem = item

        smallAttributionView.bind(fallbackSection, item)
        // Visibility depends on whether the bind produced anything to show, and setLayout skips
        // styling a GONE attribution.
        smallAttributionView.visibility = if (smallAttributionView.hasVisibleContent()) View.VISIBLE else View.GONE
        smallAttributionView.setOnClickListener { this.onAttributionClick(this, fallbackSection, item, it) }

        // Title
        val strippedTitle = item.strippedTitle
        // A null or whitespace-only title hides the title view completely.
        if (strippedTitle == null || strippedTitle.isBlank()) {
            titleView.visibility = View.GONE
        } else {
            titleView.text = strippedTitle
            if (item.isStoryboardSection()) {
                titleView.typeface = FlipboardManager.instance.blackTypeface
            }
            titleView.visibility = View.VISIBLE
        }

        // Excerpt
        val strippedExcerpt = item.strippedExcerptText
        if (strippedExcerpt == null || strippedExcerpt.isBlank()) {
            excerptView.visibility = View.GONE
        } else {
            // The item's language is passed along with the excerpt text.
            excerptView.setTextWithLanguage(strippedExcerpt, item.language)
            excerptView.visibility = View.VISIBLE
        }

        // Video item
        val inlineH264VideoItem = item.inlineH264VideoItem
        // Inline video is shown only if autoplay is allowed; otherwise a video item falls through
        // to its still image.
        if (inlineH264VideoItem != null && allowAutoPlay) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            // The clip URL is preferred, with the H.264 URL used only when the clip URL is null.
            videoView.videoUrl = inlineH264VideoItem.videoClipURL ?: inlineH264VideoItem.h264URL
            // If either reported dimension is zero, the available image's original size is used.
            // If there is no image, no dimensions are set.
            if (inlineH264VideoItem.width != 0 && inlineH264VideoItem.height != 0) {
                videoView.setVideoDimensions(inlineH264VideoItem.width, inlineH264VideoItem.height)
            } else {
                item.availableImage?.let {
                    videoView.setVideoDimensions(it.original_width, it.original_height)
                }
            }
            videoView.autoPlay = allowAutoPlay
        } else {
            videoView.visibility = View.GONE
            // With no available image the image view is hidden, leaving the card without media.
            item.availableImage?.let { image ->
                imageView.visibility = View.VISIBLE
                val croppables: List<Image> = if (cropToAvailableImages) item.getCroppableImages(4) else listOf(image)
                if (!croppables.isEmpty()) {
                    imageView.setImages(croppables, clickListener, longClickListener)
                }
            } ?: run { imageView.visibility = View.GONE }
        }

        // Video item icon and duration
        val videoItem = item.inlineH264OrYoutubeVideoItem ?: if (item.isVideo) item else null
        // Covers an inline H.264 or YouTube video, and otherwise the item itself if it is a video.
        // The icon therefore also shows over a still image.
        if (videoItem != null) {
            videoIconView.visibility = View.VISIBLE
            // Only positive durations are formatted, as elapsed time, so 125 seconds gives
            // "02:05". A missing or non-positive duration passes null.
            setTextOrHide(playbackDurationTextView, videoItem.duration
                    ?.takeIf { it > 0 }
                    ?.let(DateUtils::formatElapsedTime))
        } else {
            videoIconView.visibility = View.GONE
            playbackDurationTextView.visibility = View.GONE
        }

        // Paywall indicator — don't show on advertisements.
        val isAdvertisement = item.flintAd != null || item.parentGroup?.flintAd != null
        paywallIndicatorView.visibility = if (!isAdvertisement && item.paywall) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width: Int = r - l
        val height: Int = b - t
        // The media is placed first at the top padding. The value returned by layoutFromTop, plus
        // paddingTop, becomes the top edge for content below the media in image-top style.
        val topMarginForEdgeToEdgeStyles = paddingTop + MarginViewGroup.layoutFromTop(imageOrVideoView, paddingTop, paddingLeft, width, Gravity.LEFT)

        // The icon is centred on the media's bounds, so the media must already be laid out.
        MarginViewGroup.layoutCentered(videoIconView, imageOrVideoView.left, imageOrVideoView.top, imageOrVideoView.right, imageOrVideoView.bottom)

        // The attribution is always positioned at the bottom.
        val attributionTop = height - MarginViewGroup.layoutFromBottom(smallAttributionView, height, paddingLeft, width, Gravity.LEFT)
        when (layoutStyle) {
            LayoutStyle.FULL_BLEED -> {
                // The title sits just above the attribution on the left, and the duration sits on
                // the right at the same bottom edge.
                MarginViewGroup.layoutFromBottom(titleView, attributionTop, paddingLeft, width, Gravity.LEFT)
                MarginViewGroup.layoutFromBottom(playbackDurationTextView, attributionTop, paddingLeft, width, Gravity.RIGHT)

                val topMargin = (titleView.layoutParams as? MarginLayoutParams)?.topMargin ?: 0
                // The indicator's bottom is the title's top minus the title's top margin, so it
                // stacks directly above that margin.
                val indicatorBottom = titleView.top - topMargin
                MarginViewGroup.layoutFromBottom(paywallIndicatorView, indicatorBottom, paddingLeft, width, Gravity.LEFT)
            }
            else -> {
                // Duration goes at the bottom of the image.
                MarginViewGroup.layoutFromBottom(playbackDurationTextView, imageOrVideoView.bottom, imageOrVideoView.left, imageOrVideoView.right, Gravity.END)

                // Position the indicator and title below the image.
                val indicatorTop = topMarginForEdgeToEdgeStyles + MarginViewGroup.layoutFromTop(paywallIndicatorView, topMarginForEdgeToEdgeStyles, paddingLeft, width, Gravity.CENTER)
                MarginViewGroup.layoutFromTop(titleView, indicatorTop, paddingLeft, width, Gravity.LEFT)
                MarginViewGroup.layoutFromTop(excerptView, titleView.bottom, paddingLeft, width, Gravity.LEFT)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full size of both specs whatever their mode. For example, on a 1080-wide
        // screen a width of 600 exceeds 540 and gives FULL_BLEED, while 500 gives IMAGE_TOP.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
        val screenWidth: Int = DisplayUtils.getScreenWidth()
        setLayout(if (View.MeasureSpec.getSize(widthMeasureSpec) > screenWidth / 2) FeedItemCardView.LayoutStyle.FULL_BLEED else FeedItemCardView.LayoutStyle.IMAGE_TOP)

        // The icon is measured first so updateVideoIconVisibility can compare it with the media
        // later in this pass.
        measureChildWithMargins(videoIconView, widthMeasureSpec, heightMeasureSpec)


        // The small attribution variant needs to know the layout before it can be measured.
        measureChildWithMargins(smallAttributionView, widthMeasureSpec, heightMeasureSpec)
        // The attribution's height with margins is reserved from the height given to later
        // children.
        val attributionHeight: Int = MarginViewGroup.getHeightWithMargins(smallAttributionView)

        when (layoutStyle) {
            LayoutStyle.FULL_BLEED -> {
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, heightMeasureSpec)
                // In full bleed the media gets the whole card with no space used by other
                // children.
                measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, 0)
                updateVideoIconVisibility()

                measureChildWithMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                // The title's width excludes the duration's width with margins, and its height
                // excludes the attribution.
                val titleUsedMargins = MarginViewGroup.getWidthWithMargins(playbackDurationTextView)
                measureChildWithMargins(titleView, widthMeasureSpec, titleUsedMargins, heightMeasureSpec, attributionHeight)
            }
            else -> {
                measureChildWithMargins(paywallIndicatorView, widthMeasureSpec, 0, heightMeasureSpec, attributionHeight)
                // The height used so far counts both the attribution and the indicator.
                val indicatorHeight = attributionHeight + MarginViewGroup.getHeightWithMargins(paywallIndicatorView)

                if (imageOrVideoView.visibility == View.VISIBLE) {
                    // Single card title.
                    titleView.maxLines = 2
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, indicatorHeight)
                    // The media gets the height left after the attribution, indicator and title.
                    val imageTop = indicatorHeight + MarginViewGroup.getHeightWithMargins(titleView)

                    measureChildWithMargins(imageOrVideoView, widthMeasureSpec, 0, heightMeasureSpec, imageTop)
                    updateVideoIconVisibility()

                    // Duration is overlaid on top of the image if there is one.
                    measureChildWithMargins(playbackDurationTextView, widthMeasureSpec, heightMeasureSpec)
                    // When media is shown, this overrides bind and hides the excerpt.
                    excerptView.visibility = View.GONE
                } else {
                    // Article card title and excerpt.
                    measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, indicatorHeight)
                    val excerptTop = indicatorHeight + MarginViewGroup.getHeightWithMargins(titleView)
                    // Duration is only shown if there is a video.
                    playbackDurationTextView.visibility = View.GONE

                    excerptView.visibility = View.VISIBLE
                    measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, excerptTop)
                }
            }
        }
    }

    /**
     * Chosen per measure pass from the card's width relative to the screen.
     */
    enum class LayoutStyle {
        /** Show the image (if any) on top, with the title and excerpt below it. */
        IMAGE_TOP,

        /** Fill the entire container with the image, show the title over the image. */
        FULL_BLEED,
    }
}
