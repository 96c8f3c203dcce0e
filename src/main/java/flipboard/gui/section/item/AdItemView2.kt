/*
 * Shows one ad view inside a page, optionally with a report icon in the bottom end corner. bind
 * attaches the owner-supplied publisherAdView once, onMeasure sizes it from its ad size (or from
 * the parent's offered size for full-bleed items), and onLayout centres it. Page visibility pauses
 * or resumes the ad and switches the elapsed-time tracker, whose onElapsed callback logs view
 * duration; onStarted records an impression. publisherAdView must be set before bind, measuring or
 * visibility changes, and feedItem exists only after a bind with a non-null item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import app.startup.ElapsedTimeTracker
import flipboard.activities.FlipboardActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.board.AdHelper
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import ek.PageLifecycle
import res.ColorIds
import res.DimenRes
import res.DrawableIds
import util.RxUtils
import dk.StringUtils

class AdItemView2(context: Context) : MarginViewGroup(context), CarouselPage,
    PageLifecycle, ElapsedTimeTracker.ElapsedCallbacks {
    /**
     * Makes bind run only once, so the ad view is never added as a child twice.
     */
    private var bound = false
    /**  True if the ad is displayed from the briefing. */
    var fromBriefing = false

    /**
     * Set in bind; onElapsed, getItem and onStarted throw if they run before a non-null item was
     * bound.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Copied from the bound item; when true, onMeasure fills the parent's offered size instead of
     * using the ad's own size.
     */
    var fullBleed: Boolean = false
    /**
     * Last pixel size given to the ad view; onMeasure compares against it so setAdSizes runs only
     * when the size really changes.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * Must be assigned by the owner before bind, onMeasure or onPageVisibilityChanged, which all
     * use it.
     */
    lateinit var publisherAdView: AdManagerAdView

    /**
     * When true at attach time, the whole view starts GONE until the page reports it visible.
     */
    var flipping: Boolean = false
    /**
     * This view is the tracker's callback target: it is switched on and off with page visibility
     * and reports durations through onElapsed.
     */
    private val adPresenter: ElapsedTimeTracker = ElapsedTimeTracker(this)
    private val iconView: ImageView

    private val showIcon: Boolean

    init {
        showIcon = AdHelper.isAdReportButtonEnabled()

        iconView = ImageView(context)

        val padding = resources.getDimensionPixelSize(DimenRes.adReportIconPadding)

        val activity = FlipboardManager.instance.currentActivity
        // Falls back to the light tint when there is no current activity.
        val colorId =
            if (activity != null && RxUtils.isDarkTheme(activity)) ColorIds.adReportIconTintDark
            else ColorIds.adReportIconTintLight

        // The icon view is always created, but it is added as a child only when reporting is
        // enabled.
        if (showIcon) {
            iconView.setImageResource(DrawableIds.adReportIcon)
            iconView.layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            iconView.setPadding(padding, padding, padding, padding)
            iconView.imageTintList = ColorStateList.valueOf(RxUtils.resolveColor(context, colorId))
            addView(iconView)
        }
    }

    fun isDismissible(visibilityPercentage: Int): Boolean = false

    override fun onPageVisibilityChanged(visible: Boolean): Boolean {
        adPresenter.setActive(visible)
        if (visible) {
            // Undoes the GONE set in onAttachedToWindow while flipping.
            this.visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return visible
    }

    override fun onElapsed(duration: Long) {
        // Logs nothing when the item has no viewed metric.
        feedItem.adMetricValues?.viewed?.let { viewed ->
            AdManager.logAdMetricWithValue(
                viewed,
                duration,
                null,
                null,
                fromBriefing
            )
        }
    }

    override fun bind(section: Section?, forSection: Section?, item: FeedItem?) {
        if (bound) return
        // A null item leaves the view unbound, so a later call can still bind it.
        item ?: return
        feedItem = item
        fullBleed = item.isMraidFullBleed

        val padding = resources.getDimensionPixelSize(DimenRes.adItemVerticalMargin)
        val adSize = publisherAdView.adSize
        // The ad size is in dp; with no ad size the height falls back to 0, leaving only the
        // vertical margins.
        val height = adSize?.getHeight()?.toFloat() ?: 0f
        val layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, StringUtils.dpToPx(height, context))
        // Only the vertical margins change, keeping the ad apart from neighbouring items; the
        // horizontal margins keep their defaults.
        layoutParams.setMargins(layoutParams.leftMargin, padding, layoutParams.rightMargin, padding)
        publisherAdView.layoutParams = layoutParams

        addView(publisherAdView)
        iconView.setOnClickListener { v -> onIconClick(forSection, item, v) }
        bound = true
    }

    private fun onIconClick(section: Section?, feedItem: FeedItem?, v: View) {
        // The activity comes from the parent's context, so clicks do nothing while detached, when
        // the host is not the expected activity type, or when the item is null.
        val activity = (parent as? View)?.context as? FlipboardActivity
        if (activity != null && feedItem != null) {
            AdHelper.showReportDialog(activity, section, feedItem, this)
        }
    }

    fun isMraidFullBleed(): Boolean = fullBleed

    override fun getItem(): FeedItem = feedItem

    override fun getView(): AdItemView2 = this

    override fun onStarted() {
        // Records an impression only when the item carries an ad object.
        feedItem.flintAd?.let { ad ->
            AdManager.trackImpression(
                ad.impressionValue,
                AdManager.AdEvent2.IMPRESSION,
                ad.impression_tracking_urls,
                fromBriefing,
                ad,
                null
            )
        }
    }


    override fun onAttachedToWindow() {
        if (flipping) {
            visibility = View.GONE
        }
        // Uses the same lookup as onIconClick, so the icon shows only when reporting is enabled
        // and a click could open the dialog.
        val activity = (parent as? View)?.context as? FlipboardActivity
        iconView.visibility = if (showIcon && activity != null) View.VISIBLE else View.GONE
        super.onAttachedToWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val layoutHelper = MarginViewGroup

        val w = r - l - paddingRight
        val h = b - t - paddingBottom

        // Centres the ad view inside the padding. Example: a 400 px view with 10 px padding on
        // each side and a 320 px ad gives w = 390 and left = 10 + (390 - 10 - 320) / 2 = 40,
        // leaving 30 px on each side.
        val top = paddingTop + (h - paddingTop - MarginViewGroup.getHeightWithMargins(publisherAdView)) / 2
        val left = paddingLeft + (w - paddingLeft - MarginViewGroup.getWidthWithMargins(publisherAdView)) / 2
        MarginViewGroup.layoutFromTop(publisherAdView, top, left, w, Gravity.START)

        // The icon sits in the bottom end corner, with its bottom at h.
        MarginViewGroup.layoutFromBottom(iconView, h, paddingLeft, w, Gravity.END)
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val publisherAdSize = publisherAdView.adSize
        val width = publisherAdSize?.getWidth()?.toFloat() ?: 0f
        val height = publisherAdSize?.getHeight()?.toFloat() ?: 0f

        // Ordinary ads use their own size converted from dp to px; full-bleed ads take whatever
        // size the parent offers.
        val actualWidth = if (fullBleed) MeasureSpec.getSize(widthMeasureSpec)
                            else StringUtils.dpToPx(width, context)
        val actualHeight = if (fullBleed) MeasureSpec.getSize(heightMeasureSpec)
                            else StringUtils.dpToPx(height, context)

        if (actualWidth != measuredWidth || actualHeight != measuredHeight) {
            measuredWidth = actualWidth
            measuredHeight = actualHeight

            // For full bleed, the new pixel size is converted back to dp and set as the ad size,
            // so the ad is requested at the slot's size.
            if (fullBleed) {
                publisherAdView.setAdSizes(AdSize(StringUtils.pxToDp(measuredWidth, context),
                    StringUtils.pxToDp(measuredHeight, context)))
            }
        }

        publisherAdView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))

        // With an UNSPECIFIED height the view wraps the ad plus its margins and padding; otherwise
        // it takes the offered height.
        val actualHeightMeasureSpec =
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                paddingTop + MarginViewGroup.getHeightWithMargins(publisherAdView) + paddingBottom
            } else {
                MeasureSpec.getSize(heightMeasureSpec)
            }

        measureChildWithMargins(iconView, widthMeasureSpec, heightMeasureSpec)

        // The width always matches the offered size, even when an ordinary ad is narrower.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), actualHeightMeasureSpec)
    }

    /**
     * Releases the ad view; the owner has to call this when the view is discarded.
     */
    fun destroyAdView() {
        publisherAdView.destroy()
    }
}
