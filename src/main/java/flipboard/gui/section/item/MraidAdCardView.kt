/*
 * Hosts an MRAID ad web view as a carousel page, with an optional info icon that opens a report
 * dialog. bind does its work once per view: it sizes the ad view from the item's declared ad size,
 * routes MRAID native actions (browser, phone, SMS, video) through click tracking to navigation,
 * logs expand and close metrics while a back-press listener is registered, and then loads the ad
 * script. onMeasure shrinks the ad to fit the padded space, never enlarging it, unless the size is
 * 1x1, in which case the ad fills the card; onLayout centres it and pins the icon to the bottom
 * end. onStarted logs the impression once, a measurement tracker created when the page loads is
 * cancelled on detach, and release destroys the web view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import util.RxUtils
import dk.dpToPx
import ek.PageLifecycle
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.lazyDimensionForView
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import hi.MeasurementTracker
import app.startup.ElapsedTimeTracker
import app.startup.IntentNavigator
import core.formatFlipboardAndroidUserAgent
import util.findActivity
import res.ColorIds
import res.ColorRes2
import res.DimenRes
import res.DrawableIds
import res.LayoutIds
import res.ViewIds

class MraidAdCardView(context: Context) : MarginViewGroup(context), CarouselPage,
    PageLifecycle, ElapsedTimeTracker.ElapsedCallbacks {
    private val mraidView: MraidView by bindView(ViewIds.mraid_ad_view)
    /**
     * The vertical card spacing is used as top and bottom padding, except for fixed-size ads.
     */
    private val itemSpaceOverflow: Int by lazyDimensionForView(DimenRes.card_spacing_vertical)

    private lateinit var contentItem: FeedItem
    /**
     * This is the ad's size after scaling. onMeasure writes it and onLayout reads it to centre the
     * ad.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * It is switched on and off with page selection; its elapsed callback does nothing here.
     */
    private val expandCollapseHelper = ElapsedTimeTracker(this)
    private val infoIcon: ImageView = ImageView(context)
    private val showInfoIcon: Boolean = AdHelper.isAdReportButtonEnabled()
    private var lightBackground = false


    override fun getItem(): FeedItem = contentItem

    override fun getView(): MraidAdCardView = this

    /**
     * Guards bind so the ad content is wired and loaded only once; later binds, even with another
     * item, are ignored.
     */
    private var isBound: Boolean = false

    private var impressionTracker: MeasurementTracker? = null

    /**
     * True only when the item declares a 1x1 size, which makes the ad fill the whole card.
     */
    private var isFixedSize: Boolean = false

    init {
        View.inflate(context, LayoutIds.v2_mraid_ad_card, this)
        // This padding is removed again in bind for fixed-size ads.
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)

        if (showInfoIcon) {
            infoIcon.setImageResource(DrawableIds.ic_info)
            infoIcon.layoutParams =
                MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val imagePadding = resources.getDimensionPixelSize(DimenRes.info_icon_side_padding)
            infoIcon.setPadding(imagePadding, imagePadding, imagePadding, imagePadding)
            addView(infoIcon)
        }
        infoIcon.visibility = if (showInfoIcon) View.VISIBLE else View.GONE
    }

    fun isCarouselSticky(position: Int): Boolean = false

    override fun onPageVisibilityChanged(selected: Boolean) : Boolean {
        expandCollapseHelper.setActive(selected)
        return selected
    }

    override fun onElapsed(seconds: Long) {
        // no-op
    }

    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        // bind returns before loading anything when already bound or when the item is null; in the
        // null case isBound stays false, so a later bind can still run.
        if (isBound) return

        if (item == null) return
        contentItem = item

        // check for differentiating rendering for light / dark theme and set the background color
        if (lightBackground) {
            // The background colour is set only here, so setLightBackground must run before the
            // first bind to affect it.
            setBackgroundColor(RxUtils.getColor(context, ColorRes2.light_background))
        }

        // check if the element is a fixed_size banner and size the mraidView from the ad size
        with (contentItem.size) {
            if (this != null) {
                // A 1x1 size is the marker for a fixed-size banner. Any other size becomes, after
                // dp-to-pixel conversion, the reference size that onMeasure scales from.
                isFixedSize = width == 1 && height == 1
                mraidView.layoutParams.apply {
                    this.width = dpToPx(this@with.width, findActivity())
                    this.height = dpToPx(this@with.height, findActivity())
                }
            }
        }

        if (isFixedSize) {
            setPadding(0, 0, 0, 0)
        }

        mraidView.apply {
            userAgentFormatter = ::formatFlipboardAndroidUserAgent
            supportedFeatures = listOf(MraidView.Feature.TEL, MraidView.Feature.SMS)

            // Each native action records a click before it navigates.
            mraidNativeFeatureOpenBrowser = { url ->
                trackClick()
                val activity = this@MraidAdCardView.findActivity()
                AdManager.openAdUrl(activity, section, contentItem.flintAd, url)
            }

            mraidNativeFeatureCallTel = { url ->
                trackClick()
                // Open app for calling for tel:1234567890
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                this@MraidAdCardView.findActivity().startActivity(intent)
            }

            mraidNativeFeatureSendSms = { url ->
                trackClick()
                // Open app for sms for sms:1234567890
                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                this@MraidAdCardView.findActivity().startActivity(intent)
            }

            mraidNativeFeaturePlayVideo = { url ->
                trackClick()
                val videoFeedItem = FeedItem().apply {
                    id = url
                    sourceURL = url
                    type = "video"
                    dateCreated = System.currentTimeMillis()
                }
                IntentNavigator.openFeedItem(this@MraidAdCardView.findActivity(), videoFeedItem, "layout")
            }

            // While the ad is expanded, back presses are consumed to navigate back inside the ad
            // instead of leaving the screen.
            val backPressListener = FlipboardActivity.OnBackPressedListener {
                mraidView.goBack()
                true
            }

            // For pre-embedded ads an impression measurement tracker is created on the main thread
            // from the web view. The external onMraidViewLoaded hook is invoked either way.
            mraidViewLoaded = {
                contentItem.flintAd?.let { flintAd ->
                    if (flintAd.opensdk_preembedded) {
                        FlipboardManager.instance.runOnMainThread {
                            impressionTracker = MeasurementTracker.create(mraidView.webView)
                        }
                    }
                }
                onMraidViewLoaded?.invoke()
            }

            // Expanding registers the back-press listener and closing removes it, so back presses
            // reach the ad only while it is expanded.
            mraidViewExpanded = {
                AdManager.logAdMetricSimple(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
                this@MraidAdCardView.findActivity().addOnBackPressedListener(backPressListener)
            }

            mraidViewClosed = {
                AdManager.logAdMetricSimple(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
                this@MraidAdCardView.findActivity().removeOnBackPressedListener(backPressListener)
            }
            // A missing script is loaded as an empty string.
            mraidView.loadContent(contentItem.script.orEmpty(), contentItem.flintAd?.opensdk_preembedded ?: false)
        }

        isBound = true

        // The tint follows the flag at bind time, and setLightBackground can change it later.
        infoIcon.imageTintList =
            ColorStateList.valueOf(RxUtils.themedColor(context, if (lightBackground) ColorIds.info_icon_on_light else ColorIds.info_icon_on_dark))
        infoIcon.setOnClickListener {
            AdHelper.showReportDialog(findActivity(), section, item, this)
        }
    }

    /**
     * This optional hook, set by the owner, is called after the ad content finishes loading.
     */
    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Every MRAID native action shares this click report, built from the item's click values and
     * tracking URLs.
     */
    private fun trackClick() {
        AdManager.onAdClicked(
            contentItem.clickValue,
            contentItem.clickTrackingUrls,
            contentItem.flintAd,
            contentItem.dfpNativeCustomTemplateAd,
            "celtraTag",
            false
        )
    }

    /**
     * Nothing happens for items without a flint ad. The measurement tracker, which stays null
     * until the ad loads, is started on every call, but the impression and tracker completion
     * happen only while the impression is not yet logged.
     */
    override fun onStarted() {
        contentItem.flintAd?.let { flintAd ->
            impressionTracker?.start()

            if (!flintAd.impressionLogged) {
                AdManager.trackImpression(
                    flintAd.impressionValue,
                    AdManager.AdEvent2.IMPRESSION,
                    flintAd.impression_tracking_urls,
                    false,
                    flintAd,
                    this
                )
                impressionTracker?.complete()
            }
        }
    }

    fun isDismissible(): Boolean {
        return false
    }

    override fun onDetachedFromWindow() {
        // A view can be detached before any bind, so the lateinit item is checked first; the
        // tracker is cancelled and dropped only after the impression was logged.
        if (::contentItem.isInitialized) contentItem.flintAd?.let { flintAd ->
            if (flintAd.impressionLogged) {
                impressionTracker?.cancel()
                impressionTracker = null
            }
        }
        super.onDetachedFromWindow()
    }

    override fun onLayout(
        changed: Boolean,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
    ) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentBottom = b - t - paddingBottom
        // Bounds are relative to this view: with width 1080, zero padding and a scaled ad width of
        // 600, the ad's left edge is (1080 - 600) / 2 = 240.
        val contentRight = r - l - paddingRight

        // center mraidView horizontally and vertically
        MarginViewGroup.layoutFromTop(mraidView, contentTop + (contentBottom - contentTop - measuredHeight) / 2, contentLeft + (contentRight - contentLeft - measuredWidth) / 2,
            contentRight, Gravity.START)

        // place info icon on the bottom right corner
        MarginViewGroup.layoutFromBottom(infoIcon, contentBottom, contentLeft, contentRight, Gravity.END)
    }

    /**
     * Fixed-size ads are measured to exactly the spec size. Other ads keep their reference size
     * and are visually scaled to fit, and the card always reports the full spec size.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthSpec)
        val heightSize = MeasureSpec.getSize(heightSpec)

        // scale the loaded mraidView
        // mraidView is a child of MraidAdCardView
        if (isFixedSize) {
            //make mraidview match parent
            measuredWidth = widthSize
            measuredHeight = heightSize
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
            )
        } else {
            // scale the mraidView
            val availableWidth = widthSize - paddingLeft - paddingRight
            val availableHeight = heightSize - paddingTop - paddingBottom

            // the suggested width and height for the mraidView ad
            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height

            // calculate the scales for the mraidView
            // to fit the width
            val widthScale = availableWidth.toFloat() / mraidWidth
            // to fit the height
            val heightScale = availableHeight.toFloat() / mraidHeight

            // prefer fitting to width
            val scale = when {
                // Width fitting is used only for landscape ads whose scaled height still fits. For
                // example, a 600x500 ad in 400x1200 gives widthScale 0.667, and 1200 > 333, so it
                // is drawn at 400x333. In 1000x1200, widthScale is 1.667, which is capped at 1.
                // Any other shape uses heightScale.
                mraidWidth > mraidHeight && availableHeight > mraidHeight * widthScale -> {
                    widthScale
                }

                else -> {
                    heightScale
                }
            }.coerceAtMost(1F)

            mraidView.scaleX = scale
            mraidView.scaleY = scale

            measuredWidth = (mraidWidth * scale).toInt()
            measuredHeight = (mraidHeight * scale).toInt()

            // The scale acts about the view's pivot, so the translation moves it by half the size
            // difference: a 600-wide ad at scale 0.5 measures 300 and gets translationX -150.
            mraidView.translationX = (measuredWidth - mraidWidth) / 2f
            // mraidView already centred vertically within it's parent (MraidAdCardView)
            // so scale about its centre
            mraidView.translationY = (measuredHeight - mraidHeight) / 2f

            // measure mraidView with it's original width and height,
            // the scale above shrinks it to the measured size
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY)
            )
        }

        // The info icon is measured against the card's own specs, independent of the ad's scaling.
        measureChildWithMargins(infoIcon, widthSpec, heightSpec)
        setMeasuredDimension(widthSize, heightSize)
    }

    /**
     * Tints the info icon for a light or dark card background.
     */
    fun setLightBackground(lightBackground: Boolean) {
        // The tint changes at once, but the stored flag only affects the background colour in a
        // bind that has not yet run.
        infoIcon.imageTintList =
            ColorStateList.valueOf(
                RxUtils.themedColor(
                    context,
                    if (lightBackground) ColorIds.info_icon_on_light else ColorIds.info_icon_on_dark
                )
            )
        this.lightBackground = lightBackground
    }

    fun release() {
        // Destroys the ad web view; the card is not rebound afterwards, because bind returns once
        // isBound is set.
        mraidView.destroy()
    }
}
