/*
 * Shows a group feed item as a horizontal carousel of pages over a panning background image,
 * expanding each child item into one or more pages and inserting any companion ads of a flint ad.
 * bind stores the item and sections, builds the page list, hands it to carouselView with this view
 * as both its adapter and page-change listener, and builds the vendor verification session.
 * setStoryBoardListeners and setViewFlags must run before pages are created or selected, because
 * createItemView and onPageSelected read the lateinit fields they set. Scroll callbacks drive a
 * parallax offset and panning of the background, while selection callbacks toggle active pages and
 * log usage and impressions. onPageVisibilityChanged times how long the whole board is visible,
 * counts sightings of the flint ad, and starts or ends the measurement session.
 */
package flipboard.gui.section.item

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipEvents
import flipboard.gui.CarouselPagerView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.bindView
import flipboard.gui.section.CarouselActiveListener
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionState
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import ek.PageLifecycle
import hi.OpenMeasurementSession
import java.util.concurrent.atomic.AtomicInteger
import res.LayoutIds
import res.StringIds
import res.ViewIds
import util.bindToView
import util.RxUtils
import util.RxUtils.observeOnMainThread
import dk.CollectionUtils.clamp
import io.reactivex.rxjava3.disposables.Disposable

class StoryBoardView(context: Context) : FrameLayout(context), CarouselPage, PageLifecycle,
        CarouselPagerView.ViewAdapter<StoryBoardView.CarouselItem>, ViewPager.OnPageChangeListener {

    /**
     * Carousel that hosts the pages; looked up by id in the layout inflated in init.
     */
    private val carouselView: CarouselPagerView<CarouselItem> by bindView(ViewIds.storyboard_carousel)
    private val panningBackgroundImageView: PanningImageView by bindView(ViewIds.storyboard_panning_background)

    /**
     * Group item whose children become pages; set by bind before the pages are built, because
     * buildCarouselItems and countItemsBefore read it.
     */
    private var item: FeedItem? = null
    /**
     * Page list built in bind and indexed by carousel position in onPageSelected, trackPageViewed
     * and logAdImpression, so these fail if called before bind.
     */
    private lateinit var carouselItems: List<CarouselItem>
    private lateinit var section: Section
    private var parentSection: Section? = null
    private lateinit var storyBoardViewFlags: SectionViewAdapter.ItemViewFlags
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    /**
     * Position value given to the first page of every item. No shown code changes it from 0, so
     * trackPageViewed only counts the first page of a multi-page item as a view.
     */
    private var baseIndex = 0
    /**
     * Pixel offset from the previous onPageScrolled call, used to turn absolute offsets into a pan
     * delta.
     */
    private var lastPosition = 0

    var sectionViewUsageTracker: SectionState? = null

    // For measuring view viewed time
    private var carouselSubscription: Disposable? = null
    /**
     * Measurement session built from the flint ad's verification scripts; null when there is no
     * flint ad or it has no scripts.
     */
    private var vendorVerification: OpenMeasurementSession? = null
    /**
     * elapsedRealtime at activation; -1 while inactive, and the viewStartTime > 0 check then skips
     * the viewed-time metric.
     */
    private var viewStartTime = -1L
    /**
     * Page range of multi-page items used by computeParallaxOffset; -1 when the board has none.
     */
    private var firstItemPosition = -1
    private var lastItemPosition = -1
    /**
     * Carousel page last reported by onPageSelected; -1 until then, so visibility changes skip
     * per-page work before any page has been selected.
     */
    private var currentPosition = -1

    /**
     * Number of times the flint ad was reported seen during the current activation; updated from
     * an Rx callback.
     */
    private val impressionCount = AtomicInteger(0)

    /**
     * in order to prevent reporting the same impressions all over again, keeping tally of the
     * items we already logged the flintized impressions for.
     */
    private val viewedItems = arrayListOf<FeedItem>()

    /**
     * One carousel page, holding either a feed item or an ad but never both. position is the
     * page's index within its item's span, so the second page of a multi-page item has 1 and
     * single pages have baseIndex.
     */
    class CarouselItem {
        private val item: FeedItem?
        val ad: Ad?
        val position: Int

        constructor(item: FeedItem, position: Int) {
            this.item = item
            ad = null
            this.position = position
        }

        constructor(ad: Ad, position: Int) {
            item = null
            this.ad = ad
            this.position = position
        }

        fun getItem() = item
    }

    /**
     * Reads and writes the same field that getItem returns.
     */
    var feedItem: FeedItem?
        get() = item
        set(value) {
            item = value
        }

    override fun getItem(): FeedItem? {
        return item
    }

    override fun getView(): StoryBoardView {
        return this
    }

    /**
     * Inflates the carousel layout into this view so that the bound child views can be found.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutIds.storyboard_carousel_view, this)
    }

    /**
     * Builds the pages of the storyboard carousel:
     * 1. Every item that is multiPage is cycled over n times; n=this.multiPageSpan
     * 2. Every non-multiPage item is shown once before it moves on to the next item.
     *
     * So for a board of two items:
     * 1. One non-multiPage item: the pattern is A
     * 2. Two non-multiPages: AB (you flip to browse between items)
     * 3. One multiPage with a span of 2: Page1A, Page2A (you flip to browse between pages)
     * 4. A multiPage with a span of 2 and another non-multiPage: Page1A, Page2A, B (note: these
     * are combined two levels of browsing)
     * 5. A multiPage with a span of 2 and another multiPage with a span of 1: Page1A, Page2A, Page1B
     * 6. etc.
     *
     * Companion ads of a flint ad are inserted before the item at their index, or appended at the end.
     */
    private fun buildCarouselItems(item: FeedItem): List<CarouselItem> {
        val allItems = arrayListOf<CarouselItem>()
        // Resets the parallax range so a rebind does not keep the range from the previous item.
        firstItemPosition = -1
        lastItemPosition = -1
        // Boards with a flint ad keep their children as delivered; other boards drop hidden or
        // muted children.
        if (item.flintAd == null) {
            // If we don't have a Flintized item, we need to reestablish our list of items based on
            // whether or not they should be hidden.
            var newItems = item.items?.filter {
                !FlipboardManager.instance.currentUser.isItemHiddenOrMuted(it, false)
            } ?: emptyList()
            if (newItems.isEmpty()) {
                // If every child is hidden, the first original child is kept anyway, or a status
                // item if there are none, so the carousel never ends up empty.
                val fakeItem = item.items?.firstOrNull() ?: FeedItem("status")
                newItems = listOf(fakeItem)
            }
            // Writes the filtered list back into the group, so countItemsBefore and later passes
            // see the same children.
            item.items = newItems
        }
        item.items?.let { items ->
            for (item in items) {
                // Links each child to this.item, the group that bind stored; trackPageViewed needs
                // this link to report views.
                item.parentGroup = this.item
                // For A with a span of 2 followed by B, this gives Page1A (position 0) and Page2A
                // (position 1) at indexes 0 and 1, so firstItemPosition is 0 and lastItemPosition
                // is 1. With several multi-page children, the range ends up covering the last one.
                if (item.getMultiPageSpan() > 0) {
                    var i = baseIndex
                    var span = item.getMultiPageSpan()
                    while (span > 0) {
                        if (i == baseIndex) {
                            firstItemPosition = allItems.size
                        }
                        lastItemPosition = allItems.size
                        allItems.add(CarouselItem(item, i))
                        ++i
                        span--
                    }
                } else {
                    allItems.add(CarouselItem(item, baseIndex))
                }
            }
        }
        item.flintAd?.let { flintAd ->
            flintAd.companion_ads?.let { companionAds ->
                for (companionAdLoc in companionAds) {
                    // -3 places the companion ad after all other pages
                    if (companionAdLoc.index >= 0 || companionAdLoc.index == -3) {
                        val companionAd = companionAdLoc.companion_ad
                        if (companionAd != null) {
                            // A non-negative index inserts the ad before the first page of the
                            // child at that index. For A with a span of 2, then B, index 1 gives
                            // Page1A, Page2A, ad, B.
                            val index = if (companionAdLoc.index >= 0)
                                countItemsBefore(companionAdLoc.index, allItems)
                            else
                                allItems.size
                            allItems.add(index, CarouselItem(companionAd, baseIndex))
                        }
                    }
                }
            }
        }

        return allItems
    }

    /**
     * Counts the pages before the first page of the child at index, with pages matched by
     * equality. Returns the full size, which means append, when the index is out of range or the
     * child has no page.
     */
    private fun countItemsBefore(index: Int, allItems: List<CarouselItem>): Int {
        val sourceItem = item?.items?.getOrNull(index) ?: return allItems.size
        return allItems.takeWhile { it.getItem() != sourceItem }.size
    }

    override fun setTopOffset(offset: Int): Boolean {
        return false
    }

    override fun onPageVisibilityChanged(active: Boolean): Boolean {

        // Per-page work needs a selected page; the session handling below runs either way.
        if (currentPosition >= 0) {
            val view = carouselView.viewAt(currentPosition)
            // Tracking how long the panel is viewed
            if (active) {
                // Starts the viewed-time clock and counts the current page as viewed, since
                // selection alone does not log it when the board becomes visible.
                viewStartTime = SystemClock.elapsedRealtime()
                trackPageViewed(currentPosition)
                if (view is OverlayAdItemView) {
                    panningBackgroundImageView.startPanning()
                }
                if (view is CarouselActiveListener) {
                    (view as CarouselActiveListener).setCarouselPageActive(true)
                }

                // Each activation counts flint ad sightings from zero, matching the ad by
                // reference.
                impressionCount.set(0)
                carouselSubscription = AdManager.seenAds.asObservable().doOnNext { ad ->
                    if (ad === feedItem?.flintAd) {
                        impressionCount.incrementAndGet()
                    }
                }.subscribe()
            } else {
                // On deactivation, logs the visible time in milliseconds along with the number of
                // distinct items whose display metric was logged, and passes null instead of a
                // zero impression count. It then stops panning, deactivates the page and drops the
                // subscription.
                item?.let {
                    val viewedMetrics = it.metricValues?.viewed
                    if (viewedMetrics != null && viewStartTime > 0) {
                        val imps = impressionCount.get()
                        AdManager.logAdMetricWithValue(viewedMetrics, SystemClock.elapsedRealtime() - viewStartTime, viewedItems.size, if (imps == 0) null else imps, false)
                    }
                    viewStartTime = -1
                    if (view is OverlayAdItemView) {
                        panningBackgroundImageView.stopPanning()
                    }
                    if (view is CarouselActiveListener) {
                        (view as CarouselActiveListener).setCarouselPageActive(false)
                    }
                    carouselSubscription?.dispose()
                    carouselSubscription = null
                    // Empties the tally so the next activation counts its items afresh.
                    viewedItems.clear()
                }
            }
        }

        // always trigger vendor_verification script management
        if (active) {
            // On deactivation the session is ended and a new one is built, so the next activation
            // starts a fresh session. If the item has no scripts, there is no session.
            vendorVerification?.let { verification ->
                verification.start()
                verification.recordImpression()
            }
        } else {
            vendorVerification?.finish()
            // rebuild the session from the current item's scripts
            updateVendorVerification()
        }

        // Reports back the state that was passed in.
        return active
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        // this.item must be set before buildCarouselItems, which links children to it and looks up
        // companion ad targets through it.
        this.item = item
        this.parentSection = parentSection
        this.section = section
        carouselView.viewAdapter = this
        carouselView.onPageChangeListener = this
        carouselItems = buildCarouselItems(item)
        carouselView.items = carouselItems
        // The arrow hint follows the customization of the last child only.
        val arrowHintIsDisabled = item.items?.lastOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled == true

        if (carouselItems.size > 1 && !arrowHintIsDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.setSectionAndItem(section, item)
        // Boards with a flint ad always hide the hint, even when it was just shown above.
        if (item.flintAd != null) {
            carouselView.hideArrowHint()
        }
        // Builds the session for the new item so that the next activation can start it.
        updateVendorVerification()
    }

    /**
     * Every page reports the same view type.
     */
    override fun getItemViewType(item: CarouselItem, position: Int): Int {
        return 0
    }

    /**
     * Picks the view for one page: a message view for hidden items, an overlay view for multi-page
     * items and images with overlay customizations, an ad view for companion ads, and a generic
     * section item view for everything else.
     */
    override fun createItemView(storyBoardCarouselItem: CarouselItem, position: Int, contentView: View?, parent: ViewGroup): View {
        val view: View

        val feedItem = storyBoardCarouselItem.getItem()
        val itemPosition = storyBoardCarouselItem.position
        val flintAd = storyBoardCarouselItem.ad
        if (feedItem != null) {

            // Items hidden after the list was built, or kept only as the fallback, show a
            // hidden-item message instead of content.
            if (FlipboardManager.instance.currentUser.isItemHiddenOrMuted(feedItem, false)) {

                val messageViewHolder: MessageViewHolder = MessageViewHolder(context, this, LayoutIds.item_message)
                val message = messageViewHolder.view.findViewById<View>(ViewIds.message_text) as FLTextIntf
                var messageIdRes = StringIds.hidden_item_message
                message.setText(resources.getString(messageIdRes))
                view = messageViewHolder.view
                view.setOnClickListener(storyBoardClickListener)
            } else if (feedItem.isMultiPage()) {
                // Only the first page of a multi-page item sets the shared background image.
                if (itemPosition == 0) {
                    panningBackgroundImageView.setImage(feedItem.image)
                }
                val overlayAdItemView = OverlayAdItemView(context)
                // The overlay view is sized as the carousel header height, then the parent's
                // measured height minus that header.
                overlayAdItemView.setLayoutSize(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                overlayAdItemView.setIndex(itemPosition)
                overlayAdItemView.bind(parentSection, section, feedItem)
                view = overlayAdItemView
            } else if (feedItem.isImage() && RxUtils.isNotEmpty(feedItem.getOverlayCustomizations())) {
                // special overlay view
                val overlayAdItemView = OverlayAdItemView(context)
                overlayAdItemView.setLayoutSize(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                overlayAdItemView.setIndex(itemPosition)
                overlayAdItemView.bind(parentSection, section, feedItem)
                view = overlayAdItemView
            } else {
                // Generic item views reuse the section adapter factory with this board's flags and
                // click listener, and are offset below the carousel header.
                val itemView = SectionViewAdapter.createItemView(LayoutInflater.from(context),
                        parent, section, null, feedItem, false, storyBoardViewFlags, true, false, storyBoardClickListener,
                        setupNewsBriefingDropdown = false, pageEventListener = null)
                itemView.bind(parentSection, section, feedItem)
                view = itemView.getView()
                view.setOnClickListener(storyBoardClickListener)
                itemView.setTopOffset(carouselView.headerHeight)
            }
        } else {
            // Ad pages choose the asset that best fits this view's current width and height.
            val adView = View.inflate(context, LayoutIds.item_ad, null) as AdItemView
            val selectedAsset = flintAd?.getBestAssetToDisplay(width, height, false)
            adView.setAdInfo(section, AdManager.AdHolder(flintAd, selectedAsset))
            adView.bind(parentSection, section, flintAd?.item)
            view = adView
        }
        return view
    }

    override fun isFullScreen() = false

    /**
     * Both subscriptions are tied to this view through bindToView.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Stop panning when a flip starts.
        FlipEvents.events()
                .filter { it.message == FlipEvents.Message.FLIP_STARTED }
                .observeOnMainThread()
                .doOnNext {
                    panningBackgroundImageView.stopPanning()
                }
                .bindToView(this)
                .subscribe()

        // Any item action reported for the current user pauses the carousel.
        FlipboardManager.instance.currentUser.itemActions.stream.bindToView(this).subscribe {
            carouselView.isPaused = true
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Computed before lastPosition is updated, so this is the pixel movement since the
        // previous callback.
        val diff = positionOffsetPixels - lastPosition
        val offset = computeParallaxOffset(position, positionOffset)
        panningBackgroundImageView.stopPanning()
        // The background is shifted by a fraction of this view's width. For example, with first 0
        // and last 1, scrolling from page 1 toward page 2 at offset 0.25 gives clamp(1 - 1.25, -1,
        // 0) = -0.25, so translationX is -0.25 × measuredWidth.
        panningBackgroundImageView.translationX = measuredWidth * offset
        // Inside the multi-page range the background stays in place. When a page is exactly
        // aligned it pans on its own; otherwise it is panned by the swipe delta.
        if (offset == 0f) {
            if (positionOffsetPixels == 0) {
                // Begin panning if not already panning
                panningBackgroundImageView.startPanning()
            } else {
                // Stop panning so we can update the pan amount
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(diff)
            }
        }

        lastPosition = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageSelected(position: Int) {
        // Until views exist and a page has been selected, this only records the position.
        if (carouselView.viewCount > 0 && currentPosition >= 0) {
            val lvt = carouselView.viewAt(currentPosition)
            val newView = carouselView.viewAt(position)
            // Moving to a different feed item (compared by reference) counts as a real page
            // change. Moving between pages of the same multi-page item only toggles the overlay
            // views.
            if (position != currentPosition && carouselItems[currentPosition].getItem() !== carouselItems[position].getItem()) {
                if (newView is CarouselActiveListener) {
                    (newView as CarouselActiveListener).setCarouselPageActive(true)
                }
                if (lvt is CarouselActiveListener) {
                    (lvt as CarouselActiveListener).setCarouselPageActive(false)
                }

                trackPageViewed(position)

                val event = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                event.set(UsageEvent.CommonEventData.nav_from, getItem()?.findAdditionalUsage()?.get("franchise_source"))
                event.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                event.set(UsageEvent.CommonEventData.page_num, position)
                event.submit()
                // Lets the owner react to the change; the listener is lateinit, so it must have
                // been set.
                onHorizontalPageChange.invoke()
            } else {
                if (position != currentPosition) {
                    if (lvt is OverlayAdItemView) {
                        lvt.setCarouselPageActive(false)
                    }
                    if (newView is OverlayAdItemView) {
                        newView.setCarouselPageActive(true)
                    }
                }
            }
            // Checks the ad impression on every selection, including moves between pages of the
            // same item.
            logAdImpression(position)
        }
        currentPosition = position
    }

    /**
     * Parallax the header view.
     *
     * When scrolling from one page to another, slide in a direction opposite to the swipe at a 1:1
     * ratio of pixels where the part of the Y value (position) corresponds to an item's width and
     * the positionOffset corresponds to the offset within the current item.
     *
     * Once items are pixel-aligned, stop parallaxing.
     */
    private fun computeParallaxOffset(position: Int, positionOffset: Float): Float {
        // Gives 0 within the multi-page range, a value between 0 and 1 before it, and between -1
        // and 0 after it, growing 1:1 with page distance until it is clamped.
        return when {
            position + positionOffset < firstItemPosition -> clamp(firstItemPosition - (position + positionOffset), 0f, 1f)
            position + positionOffset > lastItemPosition -> clamp(lastItemPosition - (position + positionOffset), -1f, 0f)
            else -> 0f
        }
    }

    private fun trackPageViewed(activePosition: Int) {
        // This page is considered viewed when iterating over the first loop of all the pages.
        val currentBaseIndex = carouselItems[activePosition].position
        val newItem = carouselItems[activePosition].getItem()
        if (newItem != null && currentBaseIndex == baseIndex) {
            val parentGroup = newItem.parentGroup
            if (parentGroup != null) {
                sectionViewUsageTracker?.trackViews(listOf(newItem), parentGroup, section, "story_board")
            }
            // Albums log every child instead of the album itself.
            if (newItem.isAlbum()) {
                for (it in newItem.items ?: listOf()) {
                    logItemImpression(it)
                }
            } else {
                logItemImpression(newItem)
            }
        }
    }

    /**
     * Logs the item's display metric and remembers the item as viewed.
     */
    private fun logItemImpression(item: FeedItem) {
        // The display metric is logged on every call, while viewedItems keeps each item once;
        // items without a display metric are neither logged nor counted.
        item.metricValues?.display?.let {
            AdManager.logAdMetricSimple(it, null, false, false)
            if (!viewedItems.contains(item)) {
                viewedItems.add(item)
            }
        }
    }

    private fun logAdImpression(position: Int) {
        val ad = carouselItems[position].ad
        // Ads without an impression value, or already marked as logged, are skipped.
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            AdManager.trackImpression(ad.impressionValue, AdManager.AdEvent2.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
        }
    }

    /**
     * Must be called before pages are created or selected, since both listeners are lateinit.
     */
    fun setStoryBoardListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    fun updateVendorVerification() {
        // Builds a session from the current flint ad's scripts, or null when there are none; the
        // old session is simply replaced here.
        vendorVerification = item?.flintAd?.vendor_verification_scripts?.let { scripts ->
            OpenMeasurementSession.create(this, context, scripts)
        }
    }

    /**
     * Must be called before createItemView builds a generic item page, which reads these flags.
     */
    fun setViewFlags(itemViewFlags: SectionViewAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }
}
