/*
 * Renders an ad page as a background image with image or text overlays stacked on top in a
 * FrameLayout. Both setIndex and setLayoutSize must run before bind, because bind and setOverlays
 * read pageIndex, topInset and contentHeight when they run. bind adds the background image only
 * for single-page image items, then setOverlays builds one child view per overlay customization
 * whose target page matches pageIndex. Overlay clicks go through AdManager when the item carries a
 * flint ad, or else through the URL handler. Overlay images are collected in imageViews so that
 * carousel activation can toggle them.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import dk.StringUtils
import util.getColor

import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselActiveListener
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageLoader

import util.findActivity

import imaging.ImageSizeUtils

import resources.R

/**
 * UI for ads shown as an image with overlays.
 */
class OverlayAdItemView(context: Context) : FrameLayout(context), CarouselPage, CarouselActiveListener {
    /**
     * Set only by bind, so calling getItem before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    /**
     * setOverlays subtracts this from contentHeight to size overlays, and pushes top-aligned
     * overlays below it. bind instead adds it to contentHeight.
     */
    private var topInset: Int = 0
    /**
     * Only overlays whose targetMultipageIndex equals this value are shown. Until setIndex runs,
     * only overlays targeting -1 appear.
     */
    private var pageIndex: Int = -1
    /**
     * Defaults to the screen height until setLayoutSize replaces it.
     */
    private var contentHeight: Int = StringUtils.screenHeight()
    /**
     * Added to every overlay inset before the dp conversion, so an inset of 0 still yields a 12 dp
     * margin.
     */
    private val padding: Int = 12
    /**
     * Shrinks overlay font sizes: a fontSize of 15 becomes 13.5, which truncates to 13 dip.
     */
    private val insetScale = 0.9
    private var imageViews: List<FLMediaView> = emptyList()

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * With a flint ad, the URL opens through AdManager from the hosting activity and the click is
     * logged with the item's click value and tracking URLs.
     */
    private fun onOverlayClick(overlay: OverlayAdItemView, url: String, view: View) {
        val flintAd = overlay.getItem().flintAd

        if (flintAd != null) {
            val activity = overlay.findActivity()

            AdManager.openAdUrl(activity, overlay.section, flintAd, url)
            AdManager.logAdClick(overlay.getItem().clickValue, overlay.getItem().clickTrackingUrls, flintAd, false)
        } else {
            // Let the URL handler handle the click.
            if (!FlipboardUrlHandler.handleUrl(overlay.context, Uri.parse(url), "advertisement", null)) {
                // Fall back to launching a general intent.
                overlay.context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            }
        }
    }

    /**
     * Each matching customization yields at most one child view. Its gravity comes from the
     * alignment strings, and its margins come from the insets plus padding. Vertical insets scale
     * by the ratio of the usable height to the screen height.
     */
    private fun setOverlays(customizationsList: List<OverlayCustomizations>) {
        customizationsList.forEach { customizations ->

            if (customizations.targetMultipageIndex != pageIndex) {
                // Skips only this customization, like continue. Returning here without the label
                // would leave setOverlays entirely.
                return@forEach
            }

            val image = customizations.image
            val text = customizations.text

            // When a customization has both an image and text, the image wins. When it has
            // neither, nothing is added.
            val view: View? = when {
                image != null -> {
                    FLMediaView(context).apply {
                        // noCrop images keep CENTER_INSIDE with an unmodified request. Other
                        // images get FIT_CENTER on both the view and the request.
                        if (image.noCrop()) {
                            setScaleType(ImageView.ScaleType.CENTER_INSIDE)

                            ImageLoader.createRequestFactory(context).fromImage(image)
                                .intoMediaView(this@apply)

                        } else {
                            setScaleType(ImageView.ScaleType.FIT_CENTER)

                            ImageLoader.createRequestFactory(context).fromImage(image).fitCenter()
                                .intoMediaView(this@apply)
                        }
                        // Builds a new list rather than mutating the old one, so
                        // setCarouselPageActive reaches this view later.
                        imageViews = imageViews + this@apply
                    }
                }
                text != null -> {
                    FLStaticTextView(context).apply {
                        setText(text)
                        val weight = customizations.fontWeight
                        val type = customizations.fontType
                        // The typeface is replaced only when both weight and type are present.
                        // Otherwise the view keeps its default.
                        if (weight != null && type != null) {
                            setTypeface(FlipboardManager.instance.getTypefaceByWeight(weight, type))
                        }
                        // An extra spacing of 0 with a multiplier means line height is controlled
                        // purely by lineHeightMultiple.
                        setLineSpacing(0f, customizations.lineHeightMultiple)
                        setTextColor(getColor(context, R.color.overlay_text))
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            (customizations.fontSize * insetScale).toInt().toFloat()
                        )
                    }
                }
                else -> null
            }

            if (view != null) {
                // Overlays without clickOutURL get no listener and stay non-clickable.
                customizations.clickOutURL?.let { clickUrl ->
                    view.setOnClickListener { onOverlayClick(this@OverlayAdItemView, clickUrl, it) }
                }
                val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                // An unrecognised or missing alignment contributes no gravity bits on that axis.
                val verticalGravity = when (customizations.verticalAlignment) {
                    "bottom" -> Gravity.BOTTOM
                    "top" -> Gravity.TOP
                    "center" -> Gravity.CENTER_VERTICAL
                    else -> 0
                }
                val horizontalGravity = when (customizations.horizontalAlignment) {
                    "left" -> Gravity.LEFT
                    "right" -> Gravity.RIGHT
                    "center" -> Gravity.CENTER_HORIZONTAL
                    else -> 0
                }
                // For example, "bottom" and "right" combine to BOTTOM or RIGHT.
                lp.gravity = verticalGravity or horizontalGravity

                var leftInset = customizations.leftInset
                var rightInset = customizations.rightInset
                // For centered text with left 10 and right 20, both insets become 20. For a
                // centered image, both become 0.
                if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                    // If centered, images drop their insets and text uses the larger inset on both sides.
                    if (image != null) {
                        leftInset = 0f
                        rightInset = 0f
                    } else if (rightInset > leftInset) {
                        leftInset = rightInset
                    } else {
                        rightInset = leftInset
                    }
                }
                // With contentHeight 1800, topInset 200 and a screen height of 2000, the usable
                // height is 1600 and scale is 0.8. A topInset of 50 then becomes 40 + 12 before
                // conversion.
                val metricContentHeight = contentHeight - topInset
                val scale = metricContentHeight.toFloat() / StringUtils.screenHeight()
                lp.leftMargin = StringUtils.dpToPx((leftInset + padding))
                lp.rightMargin = StringUtils.dpToPx((rightInset + padding))
                var topMargin = StringUtils.toPxClamped(customizations.topInset * scale + padding, metricContentHeight)
                // Keep top-aligned overlays below the top inset.
                if (verticalGravity == Gravity.TOP && topMargin < topInset)
                    topMargin += topInset
                lp.topMargin = topMargin
                lp.bottomMargin = StringUtils.toPxClamped(customizations.bottomInset * scale + padding, metricContentHeight)
                // An explicit max width and height take precedence. Images without them size from
                // their original dimensions. Text stays WRAP_CONTENT.
                if (customizations.imageMaxWidth > 0 && customizations.imageMaxHeight > 0) {
                    lp.width = StringUtils.dpToPx(customizations.imageMaxWidth)
                    lp.height = StringUtils.toPxClamped(customizations.imageMaxHeight, contentHeight)
                } else if (image != null) {
                    val widthHeightDpScale = StringUtils.computeScale(image.original_width, image.original_height)
                    lp.width = StringUtils.scaledPx(image.original_width * widthHeightDpScale)
                    lp.height = StringUtils.scaledPxClamped(image.original_height * widthHeightDpScale, contentHeight)
                }
                // Children added later draw above earlier ones, so overlays sit over the
                // background image that bind added first.
                addView(view, lp)
            }
        }
    }

    fun isSwipeEnabled(position: Int): Boolean = false

    /**
     * Only stores the values. They affect views built by a later bind, not existing children.
     */
    fun setLayoutSize(topInset: Int, contentHeight: Int) {
        this.topInset = topInset
        this.contentHeight = contentHeight
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section

        // Multi-page and non-image items get no background image, only overlays.
        if (item.isImage() && !item.isMultiPage()) {
            val image = item.image
            val originalWidth = image?.original_width
            val originalHeight = image?.original_height
            // The background-image fit uses contentHeight plus topInset.
            val metricContentHeight = contentHeight + topInset
            val screenWidth = StringUtils.screenWidth()
            val imageView = FLMediaView(context)
 
            val imageRequest = ImageLoader.createRequestFactory(context)
                .fromImage(item.image)

            if (originalWidth != null && originalHeight != null) {
                val aspectRatio = originalWidth * 1f / originalHeight
                val screenAspectRatio = screenWidth * 1f / metricContentHeight
                // Scales to cover the area. For a 1000x2000 image (aspect 0.5) on a 1080x2200 area
                // (aspect about 0.49), the image is wider, so scale = 2200/2000 = 1.1.
                val scale = if (aspectRatio > screenAspectRatio) metricContentHeight / originalHeight.toFloat() else screenWidth / originalWidth.toFloat()
                // The tolerance passed is 25 dp resolved for the hosting activity.
                val isCompliant = ImageSizeUtils.isWithinTolerance(originalWidth, originalHeight, screenWidth, metricContentHeight, scale, StringUtils.dpForActivity(25f, findActivity()))
                // When the image does not fit within tolerance, it is letterboxed with FIT_CENTER.
                // The background becomes overlay_background blended with the first dominant color,
                // or black when there are no dominant colors.
                if (!isCompliant) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    imageRequest.fitCenter()

                    val dominantColor = item.image?.dominantColors ?: IntArray(0)
                    val bgColor = if (dominantColor.isNotEmpty()) {
                        StringUtils.blendColors(getColor(context, R.color.overlay_background), dominantColor[0])
                    } else {
                        Color.BLACK
                    }

                    background = ColorDrawable(bgColor)
                }
                // The load starts only inside this branch. Without both original dimensions, the
                // view is added with no request.
                imageRequest.intoMediaView(imageView)
            }

            addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // Cleared before setOverlays repopulates it. The background image is never included, so
        // only overlay images follow carousel activation.
        this.imageViews = emptyList()

        // A null overlay list adds nothing.
        setOverlays(item.getOverlayCustomizations() ?: emptyList())
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): OverlayAdItemView = this

    fun isOverlayVisible(): Boolean = false

    /**
     * Forwards the active state to each overlay image built by the last bind.
     */
    override fun setCarouselPageActive(active: Boolean) {
        for (imageView in imageViews) {
            imageView.setActive(active)
        }
    }

    /**
     * Must be called before bind for the index to filter overlays.
     */
    fun setIndex(index: Int) {
        this.pageIndex = index
    }
}
