/*
 * Hosts an MraidView inside a padded view group: it loads one ad's script into it, scales the view
 * down to fit the space it is given and centers it. setAd reads the item's size and registers
 * native-feature handlers for the browser, dialer, SMS and video. Each handler logs a click first.
 * The expand and close callbacks log metrics and add or remove a back-press listener. Page
 * visibility drives an ElapsedTimeTracker: onStarted starts the measurement handle and tracks an
 * impression, and onElapsed logs the viewed duration and finishes the handle. contentItem is
 * lateinit, so the tracker callbacks throw if they fire before setAd has stored an item.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import dk.dpToPx
import ek.PageLifecycle
import flipboard.activities.FlipboardActivity
import flipboard.mraid.MraidView
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import hi.WebViewMeasurementHandle
import app.startup.ElapsedTimeTracker
import app.startup.FlipboardUiUtils
import app.startup.IntentNavigator
import util.findActivity
import core.formatFlipboardAndroidUserAgent
import ni.R

/**
 * A wrapper for MraidView that measures optimally and allows a width/height of 1.
 */
class MraidAdView(context: Context, private val fixedWidth: Int?) : MarginViewGroup(context), PageLifecycle, ElapsedTimeTracker.ElapsedCallbacks {

    private val mraidView: MraidView by bindView(R.id.mraid_view)
    private lateinit var contentItem: FeedItem
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * Guards setAd so the script loads only once; later calls return without touching the view.
     */
    private var adSet: Boolean = false
    var onMraidViewLoaded: (() -> Unit)? = null

    lateinit var adManager: AdManager2
    /**
     * Set only in the loaded callback, and only for ads with the SDK pre-embedded. onStarted
     * starts it, and onElapsed finishes it and clears it, so a later elapsed event finds null and
     * finishes nothing.
     */
    private var pendingCallback: WebViewMeasurementHandle? = null

    /**
     * True for a 1x1 ad size. onMeasure then sizes the MraidView exactly to the offered space with
     * no scaling, and setAd removes the padding.
     */
    private var isPlaceholderSize: Boolean = false

    private fun onTapClose(): Boolean {
        mraidView.close()
        return true
    }

    private fun handleClick() {
        // Logs a click with the item's click value, tracking URLs and ad objects; every
        // native-feature handler calls it before acting.
        AdManager.onAdClicked(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.dfpNativeCustomTemplateAd, "celtraTag", true)
    }

    /**
     * Helper routes onElapsed events to the OnElapsedCallbacks.
     */
    private val mraidHelper: ElapsedTimeTracker = ElapsedTimeTracker(this)

    init {
        View.inflate(context, R.layout.mraid_ad_view, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val verticalPadding = resources.getDimensionPixelSize(R.dimen.mraid_ad_padding_vertical)
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.mraid_ad_padding_horizontal)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
    }

    override fun onPageVisibilityChanged(visible: Boolean): Boolean {
        mraidHelper.setActive(visible)
        // Returns the visibility unchanged after passing it to the tracker, which uses it to start
        // or stop its timing.
        return visible
    }

    /**
     * Part of the ElapsedCallbacks interface, for use with WebViewMeasurement.
     * Logs the viewed metric once the ad has been on screen.
     * @param numberOfMillis The number of millis the ad has been on screen.
     */
    override fun onElapsed(numberOfMillis: Long) {
        contentItem.adMetricValues?.viewed?.let {
            AdManager.logAdMetricWithDuration(it, numberOfMillis, null, null, true)
        }
        pendingCallback?.finish()
        pendingCallback = null
    }

    override fun onStarted() {
        // Start the timer for the display time.
        pendingCallback?.start()

        // Track the impression.
        contentItem.flintAd?.let {
            adManager.trackImpression(it, it.impression_tracking_urls, AdManager.AdEvent2.IMPRESSION, pendingCallback, this)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val letPadding = paddingLeft
        val tPadding = paddingTop
        val rPadding = paddingRight
        val bPadding = paddingBottom

        val myHeight = b - t - bPadding
        val myWidth = r - l - rPadding
        // Centers the scaled size between the paddings. For example, with a width of 400, padding
        // of 20 per side and measuredWidth 300: myWidth = 380, so left = 20 + (380 - 20 - 300) / 2
        // = 50, which leaves 30 px on each side.
        val left = letPadding + (myWidth - letPadding - measuredWidth) / 2
        val top = tPadding + (myHeight - tPadding - measuredHeight) / 2

        MarginViewGroup.layoutFromTop(mraidView, top, left, myWidth, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (fixedWidth != null && !isPlaceholderSize) {
            // With a fixed width, the height spec becomes AT_MOST fixedWidth, so that value caps
            // the height the ad may scale into.
            heightSpec = View.MeasureSpec.makeMeasureSpec(fixedWidth, View.MeasureSpec.AT_MOST)
        }

        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightSpec)

        if (isPlaceholderSize) {
            measuredWidth = width
            measuredHeight = height
            // Placeholder ads take the whole offered size exactly, ignoring padding.
            mraidView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        } else {
            val widthLimit = width - paddingLeft - paddingRight
            val heightLimit = height - paddingTop - paddingBottom

            val intrinsicWidth = mraidView.layoutParams.width
            val intrinsicHeight = mraidView.layoutParams.height
            val intrinsicHeightF = intrinsicHeight.toFloat()

            // First tries to fit the width. Example: widthLimit 300 and intrinsic 600x500 give
            // 0.5. With a bounded heightLimit of 200, 200 > 250 is false, so scale becomes 200 /
            // 500 = 0.4, and the ad measures 240x200.
            var scale = widthLimit.toFloat() / intrinsicWidth
            // Switches to the height-based scale when the height is bounded and the ad is square
            // or portrait, or when the width-based scale would not fit strictly under heightLimit.
            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED &&
                    (intrinsicWidth <= intrinsicHeight || !(heightLimit.toFloat() > intrinsicHeightF * scale))) {
                scale = heightLimit.toFloat() / intrinsicHeight
            }
            // Don't scale up.
            scale = Math.min(scale, 1.0f)

            mraidView.scaleX = scale
            mraidView.scaleY = scale
            measuredWidth = (intrinsicWidth * scale).toInt()
            measuredHeight = (intrinsicHeight * scale).toInt()

            val scaledMaxWidth = measuredWidth
            val scaledMaxHeight = measuredHeight
            // Scaling pivots on the view's center by default, so the shift moves the scaled
            // content to the top-left of its box. For the example, (240 - 600) / 2 = -180 moves
            // the content from 180..420 to 0..240.
            mraidView.translationX = (scaledMaxWidth - intrinsicWidth) / 2f
            mraidView.translationY = (scaledMaxHeight - intrinsicHeight) / 2f

            // Regardless of scale change the view's measure
            mraidView.measure(View.MeasureSpec.makeMeasureSpec(intrinsicWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(intrinsicHeight, View.MeasureSpec.EXACTLY))

            // Height wraps the scaled ad plus padding; width always stays at the full spec size.
            height = measuredHeight + paddingTop + paddingBottom
        }
        setMeasuredDimension(width, height)
    }

    fun setAd(adItem: FeedItem?) {
        if (adSet) {
            return
        }
        adItem?.let {
            this.contentItem = it
            it.size?.let {
                // A 1x1 size means the ad fills the whole view
                isPlaceholderSize = it.width == 1 && it.height == 1
                val lp = mraidView.layoutParams
                // The ad size is in dp and is converted to pixels for the host activity.
                lp.width = dpToPx(it.width, findActivity())
                lp.height = dpToPx(it.height, findActivity())
            }

            if (isPlaceholderSize) {
                setPadding(0, 0, 0, 0)
            }

            mraidView.setUserAgentFormatter(::formatFlipboardAndroidUserAgent)
            mraidView.setSupportedFeatures(
                    setOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
            mraidView.setMraidNativeFeatureOpenBrowser {
                handleClick()
                AdManager.openAdUrl(findActivity(), null, contentItem.flintAd, it)
            }
            mraidView.setMraidNativeFeatureCallTel {
                handleClick()
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse(it)
                findActivity().startActivity(intent)
            }
            mraidView.setMraidNativeFeatureSendSms {
                handleClick()
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse(it)
                findActivity().startActivity(intent)
            }
            mraidView.setMraidNativeFeaturePlayVideo {
                handleClick()
                val videoFeedItem = FeedItem()
                videoFeedItem.id = it
                videoFeedItem.sourceURL = it
                videoFeedItem.type = "video"
                videoFeedItem.dateCreated = System.currentTimeMillis()
                IntentNavigator.openFeedItem(findActivity(), videoFeedItem, "layout")
            }
            // One listener instance, so the close callback removes the same object that expand
            // added.
            val tapCloseListener = FlipboardActivity.OnBackPressedListener { onTapClose() }

            mraidView.setMraidViewLoaded {
                // Set up Open Measurement tracking when the SDK is pre-embedded in the ad.
                contentItem.flintAd?.let { ad ->
                    if (ad.opensdk_preembedded) {
                        // Posted to the main thread, so the handle may be assigned after
                        // onMraidViewLoaded has already run.
                        FlipboardManager.instance.runOnMainThread { pendingCallback = WebViewMeasurementHandle.create(mraidView.webView) }
                    }
                }
                onMraidViewLoaded?.invoke()
            }
            mraidView.setMraidViewExpanded {
                AdManager.logAdMetricSimple(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, true)
                findActivity().addOnBackPressedListener(tapCloseListener)
            }
            mraidView.setMraidViewClosed {
                AdManager.logAdMetricSimple(contentItem.metricValues?.collapse, contentItem.flintAd, true, true)
                findActivity().removeOnBackPressedListener(tapCloseListener)
            }

            val preembeddedTracking = contentItem.flintAd?.opensdk_preembedded ?: false

            // A null script is loaded as an empty string; the pre-embedded flag tells the view how
            // measurement is set up.
            mraidView.loadScript(contentItem.script ?: "", preembeddedTracking)
            adSet = true
        }
    }

    /**
     * Delegates pausing to the MraidView; nothing here resumes it.
     */
    fun pauseMraid() {
        mraidView.pause()
    }
}
