/*
 * Lays out one feed article as a tablet carousel page. bind copies the item's title, excerpt,
 * images, attribution and button actions into the inflated children. onMeasure picks one of six
 * LayoutType arrangements from the content area, the mustFullBleed and oneUp flags and the image's
 * original size, and measures the children for it. onLayout then places the children for that
 * arrangement. layoutType is the state the two passes share, so onMeasure must run before
 * onLayout, and bind must run before onMeasure because measuring reads the lateinit feedItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.text.Spanned
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import util.resolveColor
import util.setTextOrHide
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyColorForView
import flipboard.gui.lazyDimensionForView
import flipboard.gui.section.ActionInfo
import flipboard.gui.section.AnchoredSectionView
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.AvatarDrawables
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionNavigation
import flipboard.model.FeedItem
import flipboard.service.Section
import app.startup.FlipboardUiUtils
import util.findActivity
import res.ColorIds
import res.ColorRes2
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import kotlin.math.max

class ArticleLayoutView(context: Context) : MarginViewGroup(context), CarouselPage {
    companion object {
        /**
         * Hidden children use GONE, so the framework gives them no space; INVISIBLE would still
         * reserve room for them.
         */
        const val HIDDEN = View.GONE
    }

    /**
     * Read only in onMeasure. When true and the item has a usable image, it forces FULL_BLEED, or
     * FULL_BLEED_ONE_UP when oneUp is also true; oneUp on its own changes nothing.
     */
    var mustFullBleed = false
    var oneUp = false
    private val excerptTextView: FLStaticTextView by bindView(ViewIds.article_layout_excerpt)
    private val imageView: FLMediaViewGroup by bindView(ViewIds.article_layout_image)
    private val imageAttributionTextView: TextView by bindView(ViewIds.article_layout_image_attribution)
    private val titleTextView: TextView by bindView(ViewIds.article_layout_title)
    private val buttonsContainerView: ViewGroup by bindView(ViewIds.article_layout_buttons)
    private val flipButton: FLChameleonImageView by bindView(ViewIds.article_layout_flip)
    private val overflowButton: FLChameleonImageView by bindView(ViewIds.article_layout_overflow)
    private val attributionView: AttributionTablet by bindView(ViewIds.article_layout_attribution)
    private val gap by lazyDimensionForView(DimenRes.article_layout_gap)
    private val defaultTextColor = context.resolveColor(ColorRes2.article_layout_text)
    private val colorTitleInverted by lazyColorForView(ColorIds.article_layout_title_inverted)
    /**
     * Image taps and long presses are forwarded to this page's own performClick and
     * performLongClick, so listeners set on the page handle them too.
     */
    private val clickListener = View.OnClickListener { performClick() }
    private val longClickListener = View.OnLongClickListener { performLongClick() }
    /**
     * Set by bind. getItem and onMeasure throw UninitializedPropertyAccessException if they run
     * before a bind with non-null arguments.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Written by onMeasure and read by onLayout; starts as NO_IMAGE.
     */
    private var layoutType = LayoutType.NO_IMAGE

    init {
        LayoutInflater.from(context).inflate(LayoutIds.article_layout_view, this)
        val padding = resources.getDimensionPixelSize(DimenRes.article_layout_padding)
        setPadding(padding, padding, padding, padding)
        // Clipping to padding is off so full-bleed images, measured at the raw width and laid out
        // at (0,0), can draw over the padding instead of being cut at it.
        clipToPadding = false
    }

    override fun getItem(): FeedItem = feedItem

    fun isMustFullBleed() = mustFullBleed

    override fun getView() = this

    /**
     * Throws ClassCastException if a child's layoutParams are not MarginLayoutParams; the margin
     * resets in onMeasure depend on the inflated children having them.
     */
    private fun View.getMarginParams(): ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams

    /**
     * Returns false for every action code.
     */
    fun canHandleAction(action: Int) = false

    override fun bind(oldInfo: Section?, info: Section?, item: FeedItem?) {
        // Returns without touching any view when either the section or the item is null, so the
        // previous binding stays on screen.
        if (info == null || item == null) {
            return
        }
        feedItem = item
        // The direction comes from the item's language and is applied to the page, the title and
        // the excerpt alike.
        val direction = FlipboardUiUtils.layoutDirectionFor(item.language)
        layoutDirection = direction
        titleTextView.layoutDirection = direction
        excerptTextView.layoutDirection = direction

        titleTextView.setTextOrHide(item.strippedTitle)

        // The excerpt falls back to the primary item's plain text when the stripped excerpt is
        // null; a null or blank result from either source hides the excerpt.
        var text = item.strippedExcerptText
        if (text == null) {
            text = item.primaryItem.plainText
        }
        if (text.isNullOrBlank()) {
            excerptTextView.visibility = HIDDEN
        } else {
            // A non-blank prefix is joined with a bullet; for example, prefix "News" and text
            // "Rain" give "News • Rain".
            val title = AvatarDrawables.getExcerptPrefix(info, item)
            if (!title.isNullOrBlank()) {
                text = "$title • $text"
            }
            excerptTextView.setTextWithLanguage(text, item.language)
            excerptTextView.visibility = VISIBLE
        }

        val image = item.availableImage
        if (image != null) {
            val images = item.getCroppableImages(4)
            // When getCroppableImages returns an empty list, the single available image is shown
            // on its own.
            imageView.setImages(if (images.isEmpty()) listOf(image) else images, clickListener, longClickListener)
            imageView.visibility = VISIBLE
            // The caption is uppercased; a null attribution stays null through the safe call.
            imageAttributionTextView.setTextOrHide(item.imageAttribution?.uppercase())
        } else {
            // Without an image, both the image and its caption go GONE, and onMeasure later picks
            // NO_IMAGE because availableImage is null.
            imageView.visibility = HIDDEN
            imageAttributionTextView.visibility = HIDDEN
        }

        attributionView.bind(info, item)
        // The flip button is shown only for items whose link can be shared, but its listener is
        // set either way.
        flipButton.visibility = if (item.canShareLink) VISIBLE else HIDDEN
        // Each bind replaces both button listeners, which capture this bind's section and item.
        // The flip action anchors on the whole page; the overflow action anchors on the overflow
        // button.
        flipButton.setOnClickListener { v -> SectionActionRouter.handleFlipInfo(SectionNavigation(findActivity(), info, "layout"), ActionInfo.FeedItemInfo(item, src = item.topicName, anchor = this)) }
        overflowButton.setOnClickListener { SectionActionRouter.handleArticleInfo(SectionNavigation(findActivity(), info, "layout"), AnchoredSectionView.AnchoredFeedItemView(item, overflowButton, enabled = true)) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sizes are taken from the specs whatever their mode, and the page always reports exactly
        // rawWidth × rawHeight at the end.
        val rawWidth = MeasureSpec.getSize(widthMeasureSpec)
        val rawHeight = MeasureSpec.getSize(heightMeasureSpec)
        val contentWidth = rawWidth - paddingLeft - paddingRight
        val contentHeight = rawHeight - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val dpWidth = contentWidth / density
        val dpHeight = contentHeight / density
        // Title size depends on the content area in dp and the title length. Example: at 400×300
        // dp with an 80-character title, the size is not small (400 ≥ 300, 300 ≥ 271, 80 ≤ 100)
        // and not large (400 ≤ 500), so it is medium. A height of exactly 271 dp never gives
        // large.
        val titleStringLength = titleTextView.text.length
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(
                if (dpWidth < 300 || dpHeight < 271 || titleStringLength > 100) {
                    DimenRes.article_layout_title_small // small area or long title
                } else if (dpWidth > 500 && dpHeight > 271 && titleStringLength < 60) {
                    DimenRes.article_layout_title_large
                } else {
                    DimenRes.article_layout_title_medium
                }).toFloat())


        val image = item.availableImage
        // A non-positive content size, a missing image or a zero image dimension selects NO_IMAGE.
        // Because of this, image is non-null in every other branch, including at the image!! in
        // IMAGE_RIGHT.
        layoutType = if (contentWidth <= 0 || contentHeight <= 0 || image == null || image.original_width <= 0 || image.original_height <= 0) {
            LayoutType.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) LayoutType.FULL_BLEED_ONE_UP else LayoutType.FULL_BLEED
        } else {
            val originalWidth = image.original_width
            val originalHeight = image.original_height

            // Example at density 2 with content 1000×800 px and a 1200×800 image. The ratio test
            // gives (1000/800)/(1200/800) = 0.83, which is not > 2. The width test holds because
            // 333 < 1200. Space left below a full-width image is (800 − 800·1000/1200)/2 ≈ 67 dp,
            // not > 240, so the result is IMAGE_RIGHT. With content 1000×1600 the space is ≈ 467
            // dp, giving IMAGE_TOP. Content 1000×400 with a 400×800 image gives 2.5/0.5 = 5 > 2,
            // so IMAGE_RIGHT_FULL_HEIGHT.
            val tallerThanDisplay = contentWidth.toFloat() / contentHeight / (originalWidth.toFloat() / originalHeight) > 2f /* tall */
            val imageWouldBeBiggerThanOneThird = contentWidth.toFloat() / 3 < originalWidth.toFloat() /* image would be bigger than 1/3 of the width */
            val heightLeftBelowImage = (contentHeight - originalHeight * contentWidth / originalWidth.toFloat()) / density /* height left in dp when the image fills the width */
            val canFitImageTop = originalWidth > originalHeight  /* is image horizontal */
            // IMAGE_TOP needs all three conditions: enough dp below the image, a source wider than
            // a third of the content, and a landscape image. A square image never qualifies,
            // because width must exceed height.
            if ((heightLeftBelowImage > 240) && imageWouldBeBiggerThanOneThird && canFitImageTop) {
                LayoutType.IMAGE_TOP
            } else if (tallerThanDisplay) {
                LayoutType.IMAGE_RIGHT_FULL_HEIGHT
            } else {
                LayoutType.IMAGE_RIGHT
            }
        }

        // Margins are zeroed on every pass because each arrangement sets only the margins it
        // needs; without this reset, a margin from an earlier layout type would carry over.
        titleTextView.getMarginParams().setMargins(0, 0, 0, 0)
        excerptTextView.getMarginParams().setMargins(0, 0, 0, 0)
        buttonsContainerView.getMarginParams().setMargins(0, 0, 0, 0)
        // An image-right pass leaves its exclusion span on the excerpt; plain text drops it.
        if (excerptTextView.text is Spanned) excerptTextView.text = excerptTextView.text.toString()
        // Each branch first sets the image foreground, attribution inversion, button styling and
        // title colour. It then measures the children in the order in which their sizes feed later
        // widthUsed and heightUsed values.
        when (layoutType) {
            LayoutType.NO_IMAGE -> {
                attributionView.setInverted(false)
                FlipboardUiUtils.bindChameleonImage(flipButton, false, false)
                FlipboardUiUtils.bindChameleonImage(overflowButton, false, false)
                titleTextView.setTextColor(defaultTextColor)
                buttonsContainerView.getMarginParams().applyMargins(gap, 0, 0, 0)
                // The buttons are measured first so their width can be reserved beside the title
                // on the shared top row. The excerpt gets the height left after the attribution
                // and the taller of title and buttons.
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, 0)
                measureChildWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, attributionView.heightWithMargins + max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins))
            }
            LayoutType.FULL_BLEED -> {
                imageView.mediaViewGroupForeground = ContextCompat.getDrawable(context, ColorIds.article_layout_image_scrim)
                attributionView.setInverted(true)
                FlipboardUiUtils.bindChameleonImage(flipButton, true, false)
                FlipboardUiUtils.bindChameleonImage(overflowButton, true, false)
                titleTextView.setTextColor(colorTitleInverted)

                excerptTextView.getMarginParams().topMargin = gap
                buttonsContainerView.getMarginParams().applyMargins(gap, 0, 0, gap)

                // The image spans the raw width, ignoring padding, and is capped at four fifths of
                // the raw height; onLayout puts it at (0,0) so it reaches the edges. The excerpt
                // below it gets only the height left after image, caption and bottom padding.
                imageView.measureView(MeasureSpec.makeMeasureSpec(rawWidth, EXACTLY), MeasureSpec.makeMeasureSpec(rawHeight * 4 / 5, AT_MOST))
                measureChildWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                excerptTextView.measureWithMargins(MeasureSpec.makeMeasureSpec(contentWidth, EXACTLY), 0, MeasureSpec.makeMeasureSpec(rawHeight, AT_MOST), imageView.heightWithMargins + imageAttributionTextView.heightWithMargins + paddingBottom)
                // The attribution shares a row with the buttons, so the buttons' width is reserved
                // before the attribution is measured; onLayout stacks the title above that row
                // over the image.
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, 0)
                measureChildWithMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            }
            LayoutType.FULL_BLEED_ONE_UP -> {
                imageView.mediaViewGroupForeground = ContextCompat.getDrawable(context, ColorIds.article_layout_image_scrim)
                attributionView.setInverted(false)
                FlipboardUiUtils.bindChameleonImage(flipButton, true, false)
                FlipboardUiUtils.bindChameleonImage(overflowButton, true, false)
                titleTextView.setTextColor(defaultTextColor)

                titleTextView.getMarginParams().topMargin = gap
                excerptTextView.getMarginParams().topMargin = gap
                buttonsContainerView.getMarginParams().bottomMargin = gap

                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Two equal text columns, each exactly (contentWidth − gap)/2 wide; for example,
                // 1000 px with a gap of 20 gives 490 px per column.
                val halfWidthSpec = MeasureSpec.makeMeasureSpec((contentWidth - gap) / 2, EXACTLY)
                attributionView.measureView(halfWidthSpec, heightMeasureSpec)
                titleTextView.measureWithMargins(halfWidthSpec, 0, heightMeasureSpec, attributionView.heightWithMargins)
                // The image spans the raw width, with the height that remains after attribution
                // and title. Caption and excerpt share what is left below it, bounded by rawHeight
                // minus the image height and bottom padding.
                imageView.measureWithMargins(MeasureSpec.makeMeasureSpec(rawWidth, EXACTLY), 0, heightMeasureSpec, attributionView.heightWithMargins + titleTextView.heightWithMargins)
                val imageAttributionTextViewHeightSpec = MeasureSpec.makeMeasureSpec(rawHeight - imageView.heightWithMargins - paddingBottom, AT_MOST)
                imageAttributionTextView.measureView(halfWidthSpec, imageAttributionTextViewHeightSpec)
                excerptTextView.measureWithMargins(halfWidthSpec, 0, imageAttributionTextViewHeightSpec, imageAttributionTextView.heightWithMargins)
            }
            LayoutType.IMAGE_TOP -> {
                imageView.mediaViewGroupForeground = null
                attributionView.setInverted(false)
                FlipboardUiUtils.bindChameleonImage(flipButton, false, false)
                FlipboardUiUtils.bindChameleonImage(overflowButton, false, false)
                titleTextView.setTextColor(defaultTextColor)

                titleTextView.getMarginParams().topMargin = gap
                buttonsContainerView.getMarginParams().applyMargins(gap, gap, 0, 0)
                // The image fills the content width and is capped at three fifths of the content
                // height. Each later heightUsed adds up the children above it, in the order
                // onLayout stacks them.
                imageView.measureView(MeasureSpec.makeMeasureSpec(contentWidth, EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight * 3 / 5, AT_MOST))
                measureChildWithMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, imageView.heightWithMargins + imageAttributionTextView.heightWithMargins)
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, imageView.heightWithMargins + imageAttributionTextView.heightWithMargins + attributionView.heightWithMargins)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, imageView.heightWithMargins + imageAttributionTextView.heightWithMargins + attributionView.heightWithMargins + max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins))
            }
            LayoutType.IMAGE_RIGHT -> {
                imageView.mediaViewGroupForeground = null
                attributionView.setInverted(false)
                FlipboardUiUtils.bindChameleonImage(flipButton, false, false)
                FlipboardUiUtils.bindChameleonImage(overflowButton, false, false)
                titleTextView.setTextColor(defaultTextColor)

                buttonsContainerView.getMarginParams().applyMargins(gap, 0, 0, 0)
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(titleTextView, widthMeasureSpec, buttonsContainerView.widthWithMargins, heightMeasureSpec, attributionView.heightWithMargins)

                // The top half is the attribution plus the taller of title and buttons; the image
                // and excerpt share the rest of the content height.
                val buttonsAndTitleHeight = max(buttonsContainerView.heightWithMargins, titleTextView.heightWithMargins)
                val topHalfHeight = attributionView.heightWithMargins + buttonsAndTitleHeight
                val bottomHalfHeight = contentHeight - topHalfHeight
                // The image box starts at half the width less the gap, then shrinks in one
                // dimension to keep the aspect ratio, which these formulas treat as width over
                // height. Example: with width 490 and bottom height 500, a ratio of 1.5 ≥ 0.98
                // gives height 326. A ratio of 0.2 gives width 100, under 120, so the image and
                // caption are hidden.
                var imageViewWidth = (contentWidth - gap) / 2
                var imageViewHeight = bottomHalfHeight
                var aspectRatio = image!!.aspectRatio()
                if (aspectRatio >= imageViewWidth.toFloat() / bottomHalfHeight) {
                    imageViewHeight = (imageViewWidth / aspectRatio).toInt()
                } else {
                    imageViewWidth = (bottomHalfHeight * aspectRatio).toInt()
                    // hide the image when it would be too narrow
                    if (imageViewWidth < 120) {
                        // These views become visible again only when bind runs with an image.
                        imageView.visibility = HIDDEN
                        imageAttributionTextView.visibility = HIDDEN
                    }
                }
                imageView.measureView(MeasureSpec.makeMeasureSpec(imageViewWidth, EXACTLY), MeasureSpec.makeMeasureSpec(imageViewHeight, EXACTLY))
                // The caption is bounded by the image's width so it stays within the image column.
                imageAttributionTextView.measureWithMargins(MeasureSpec.makeMeasureSpec(imageView.widthWithMargins, AT_MOST), 0, MeasureSpec.makeMeasureSpec(contentHeight, AT_MOST), topHalfHeight + imageView.heightWithMargins)

                val remainingWidth = contentWidth - (gap + imageView.widthWithMargins)
                val remainingHeight = imageView.heightWithMargins + imageAttributionTextView.heightWithMargins
                // The excerpt is told to keep a top-right corner free, sized from these two
                // values, because onLayout places the image at the excerpt's top on the end side.
                excerptTextView.setExclusionArea(FLStaticTextView.Corner.TOP_RIGHT, remainingWidth, remainingHeight)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, topHalfHeight)
            }
            LayoutType.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.mediaViewGroupForeground = ContextCompat.getDrawable(context, ColorIds.article_layout_image_scrim)
                attributionView.setInverted(false)
                FlipboardUiUtils.bindChameleonImage(flipButton, true, false)
                FlipboardUiUtils.bindChameleonImage(overflowButton, true, false)
                titleTextView.setTextColor(defaultTextColor)

                buttonsContainerView.getMarginParams().applyMargins(0, gap, gap, 0)
                measureChildWithMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)

                val widthSpec = MeasureSpec.makeMeasureSpec((contentWidth - gap) / 2, AT_MOST) /* image width */
                val heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, AT_MOST)
                // This first caption measure only supplies the height reserved under the image;
                // the image's own width is not known until the next line.
                imageAttributionTextView.measureView(widthSpec, heightSpec)
                imageView.measureWithMargins(widthSpec, 0, heightSpec, imageAttributionTextView.heightWithMargins)
                val captionSpec = MeasureSpec.makeMeasureSpec(imageView.widthWithMargins, AT_MOST) /* image caption width matches image */
                imageAttributionTextView.measureView(captionSpec, heightSpec)
                // Attribution, title and excerpt stack in the column left beside the image plus
                // the gap.
                val rightColumnMargin = imageView.widthWithMargins + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, rightColumnMargin, heightMeasureSpec, 0)
                measureChildWithMargins(titleTextView, widthMeasureSpec, rightColumnMargin, heightMeasureSpec, attributionView.heightWithMargins)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, rightColumnMargin, heightMeasureSpec, attributionView.heightWithMargins + titleTextView.heightWithMargins)
            }
        }
        setMeasuredDimension(rawWidth, rawHeight)
    }

    /**
     * Children are placed according to the layoutType chosen by the latest onMeasure. left, top,
     * right and bottom are the padded content bounds in this view's own coordinates. Each
     * layoutFromTop or layoutFromBottom result is added to or subtracted from a running edge, so
     * the calls run in stacking order.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        when (layoutType) {
            LayoutType.NO_IMAGE -> {
                // Title and buttons share the top row, so that row ends at the taller of the two.
                var contentBottom = top + max(
                        titleTextView.layoutFromTop(top, left, right, Gravity.START),
                        buttonsContainerView.layoutFromTop(top, left, right, Gravity.END))
                contentBottom += attributionView.layoutFromTop(contentBottom, left, right, Gravity.CENTER_HORIZONTAL)
                excerptTextView.layoutFromTop(contentBottom, left, right, Gravity.CENTER_HORIZONTAL)
            }
            LayoutType.IMAGE_TOP -> {
                var contentTop = top
                contentTop += imageView.layoutFromTop(contentTop, left, right, Gravity.CENTER_HORIZONTAL)
                contentTop += imageAttributionTextView.layoutFromTop(contentTop, left, right, Gravity.END)
                contentTop += max(
                        titleTextView.layoutFromTop(contentTop, left, right, Gravity.START),
                        buttonsContainerView.layoutFromTop(contentTop, left, right, Gravity.END))
                contentTop += attributionView.layoutFromTop(contentTop, left, right, Gravity.CENTER_HORIZONTAL)
                excerptTextView.layoutFromTop(contentTop, left, right, Gravity.CENTER_HORIZONTAL)
            }
            LayoutType.FULL_BLEED_ONE_UP -> {
                // The image at (0,0) ignores padding for the edge-to-edge look. The buttons sit on
                // its bottom edge on the end side.
                imageView.layout(0, 0, imageView.measuredWidth, imageView.measuredHeight)
                buttonsContainerView.layoutFromBottom(imageView.measuredHeight, left, right, Gravity.END)

                // The start column holds the title and then the attribution below the image; the
                // end column holds the caption and then the excerpt, both starting at the image's
                // bottom.
                var contentTop = imageView.measuredHeight
                contentTop += titleTextView.layoutFromTop(contentTop, left, right, Gravity.START)
                attributionView.layoutFromTop(contentTop, left, right, Gravity.START)
                contentTop = imageView.measuredHeight + imageAttributionTextView.layoutFromTop(imageView.measuredHeight, left, right, Gravity.END)
                excerptTextView.layoutFromTop(contentTop, left, right, Gravity.END)
            }
            LayoutType.FULL_BLEED -> {
                imageView.layout(0, 0, imageView.measuredWidth, imageView.measuredHeight)
                // Attribution and buttons sit on the image's bottom edge, and the title is stacked
                // above whichever of them is taller, over the scrim.
                val contentBottom = imageView.measuredHeight - max(
                        attributionView.layoutFromBottom(imageView.measuredHeight, left, right, Gravity.START),
                        buttonsContainerView.layoutFromBottom(imageView.measuredHeight, left, right, Gravity.END))
                titleTextView.layoutFromBottom(contentBottom, left, right, Gravity.START)
                val captionTop = imageView.measuredHeight + imageAttributionTextView.layoutFromTop(imageView.measuredHeight, left, right, Gravity.END)
                excerptTextView.layoutFromTop(captionTop, left, right, Gravity.CENTER_HORIZONTAL)
            }
            LayoutType.IMAGE_RIGHT -> {
                var contentTop = top
                contentTop += max(
                        titleTextView.layoutFromTop(contentTop, left, right, Gravity.START),
                        buttonsContainerView.layoutFromTop(contentTop, left, right, Gravity.END))
                contentTop += attributionView.layoutFromTop(contentTop, left, right, Gravity.CENTER_HORIZONTAL)
                // The excerpt and the image start at the same top, and the image fills the
                // end-side corner the excerpt was measured to leave free. Its caption follows
                // directly below it.
                excerptTextView.layoutFromTop(contentTop, left, right, Gravity.CENTER_HORIZONTAL)

                contentTop += imageView.layoutFromTop(contentTop, left, right, Gravity.END)
                imageAttributionTextView.layoutFromTop(contentTop, left, right, Gravity.END)
            }
            LayoutType.IMAGE_RIGHT_FULL_HEIGHT -> {
                var contentTop = top
                contentTop += titleTextView.layoutFromTop(contentTop, left, right, Gravity.START)
                contentTop += attributionView.layoutFromTop(contentTop, left, right, Gravity.START)
                excerptTextView.layoutFromTop(contentTop, left, right, Gravity.START)

                // The image is anchored at the top end and its caption at the bottom edge. The
                // buttons are placed at the top over the image, inset from the corner by the
                // margins set in onMeasure.
                imageView.layoutFromTop(top, left, right, Gravity.END)
                imageAttributionTextView.layoutFromBottom(bottom, left, right, Gravity.END)
                buttonsContainerView.layoutFromTop(top, left, right, Gravity.END)
            }
        }
    }

    /**
     * One value per arrangement chosen in onMeasure. Both when blocks have a branch for all six
     * values, so a new value needs branches in both to be measured and placed.
     */
    private enum class LayoutType {
        NO_IMAGE,
        FULL_BLEED,
        FULL_BLEED_ONE_UP,
        IMAGE_TOP,
        IMAGE_RIGHT,
        IMAGE_RIGHT_FULL_HEIGHT,
    }
}
