/*
 * Lays out and drives one page of a section feed inside a flipping container: an optional header
 * view on top and up to template.numberOfItems item view holders placed by the areas of a
 * SectionPageTemplate. Callers add holders with addItemViewHolder, then bindItems binds each
 * FeedItem to the holder at the same index and applies padding, and bindHeaderToolbar fills the
 * header using mode flags set earlier by the show and set methods. onMeasure and onLayout turn
 * each area's fractional x, y, width and height into pixels below the header and above the
 * scrubber. Visibility, start and elapsed callbacks log item, ad and pagebox metrics and run an
 * OpenMeasurementSession. Streams subscribed on attach swap muted items for message views and
 * refresh the follow controls.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import core.R
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.MessageViewHolder
import flipboard.gui.section.item.PageboxItemViewHolder
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.item.SimilarItemsView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.UserSession
import flipboard.space.TopicSpacePage
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import flipboard.util.ImageLoader
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import json.toJson
import hi.OpenMeasurementSession
import ek.PageLifecycle
import app.messaging.NoOpConsumer
import dk.ToolbarHolder
import util.getColor
import util.getThemeColor
import util.ioToMain
import util.mainThread
import dk.ColorUtils.createColorFilter
import app.startup.CrashReporter
import app.startup.ElapsedTimeTracker
import app.startup.FlipboardUiUtils
import util.bindToView
import util.findActivity
import app.startup.prefixWithColoredHash
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * Page view that is also a PageLifecycle, a FlippingPage and the ElapsedCallbacks target of its
 * own impressionTracker. group supplies the template, the items, the header choice and the ad
 * data, while parentSection, navFrom and pageListener feed header content and visibility reports.
 */
open class SectionPage(
    context: Context,
    val group: Group,
    val section: Section,
    private val parentSection: Section?,
    private val pageListener: PageEventListener?,
    private val navFrom: String
) : ViewGroup(context), PageLifecycle, FlippingPage, ElapsedTimeTracker.ElapsedCallbacks {

    /**
     * Read when the toolbar is built and again on each SectionSaved event for this section; true
     * only for profile sections that have a user id.
     */
    private val isReportUserVisible: Boolean
        get() = this.section.isProfile && section.userId != null

    /**
     * Set from outside. onMeasure and onLayout subtract its measuredChildHeight from the height
     * left for items, and drawOverlay draws it over the page.
     */
    var scrubber: SectionScrubber? = null

    val template: SectionPageTemplate = group.template

    /**
     * When true, bindHeaderToolbar turns the toolbar divider off; hideTitle, showLoadingPage and
     * showErrorPage set it.
     */
    var alwaysHideSeperator = false
    /**
     * Feeds the lightMode choice in bindHeaderToolbar, which picks the toolbar layout, title
     * colors and drop arrow tint.
     */
    private var lightHeader = false
    private var titleHidden = false
    var headerView: SectionHeaderView? = null
    val items: List<FeedItem> = group.items
    /**
     * Holders in template area order: index i is measured and laid out with area i and bound to
     * items[i]. Muting and unmuting swap entries in place, so the indexes stay aligned with the
     * areas.
     */
    private val itemViewHolders: MutableList<SectionViewHolder> = ArrayList()
    /**
     * Maps each holder taken off the page by replaceItemWithMessage to the message holder that
     * replaced it, so unhideBySourceDomain can put the original back in the same place.
     */
    private val hiddenViewHolders: MutableMap<SectionViewHolder, MessageViewHolder> = HashMap()
    private val itemContainer: SectionContainer
    private var adSubscription: Disposable? = null
    /**
     * Rebuilt each time the page becomes visible and scrollable; onElapsed reads its size for the
     * viewed metric.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    private var openMeasurementSession: OpenMeasurementSession? = null
    /**
     * Set in bindHeaderToolbar from the first item; it picks the share source name in menuListener
     * and gates the add-image menu item.
     */
    private var sectionCover = false
    /**
     * Recomputed on every onMeasure pass; it selects which template areas are used for measuring,
     * layout and debug scores.
     */
    private var landscape = false
    /**
     * Written by bindHeaderToolbar just before updateToolbarFollow reads it; while false, later
     * follow updates keep the follow button hidden.
     */
    private var showFollowButton = false

    /**
     * Mode flags below are read by bindHeaderToolbar, so they only change the header if they are
     * set before it runs.
     */
    private var editable = false
    private var headerOnly = false
    private var profileMode = false
    private var headerForced = false
    private var magazineCover = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    private var firstPageInFeed = false
    var fullBleed = false
    var fullMargin = false

    /**
     * Cleared by setHeaderBackground and applyHeaderStyle. While true, a light header without a
     * forced style gets the sidebar background drawable in bindHeaderToolbar.
     */
    private var defaultHeaderBackground = true

    var layouts = FlipLogger.createLogger("layouts")
    private val debugPaint: Paint? = null

    private val flipboardManager = FlipboardManager.instance
    /**
     * Calls back onElapsed with the time the page was active; onPageVisibilityChanged turns it on
     * and off.
     */
    private val impressionTracker = ElapsedTimeTracker(this)
    /**
     * Counts how often the first item's ad is reported seen since the last onStarted; onElapsed
     * passes the count with the viewed metric.
     */
    private val displayCount = AtomicInteger(0)
    /**
     * Handles only the share item and returns true for it. Any other item returns false, leaving
     * it unhandled here.
     */
    private val menuListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.action_share) {
            val navigation = SectionNavigation(
                findActivity(this),
                section,
                if (sectionCover) "magazine_header" else "layout_nav_bar"
            )
            SectionActionRouter.handleShareInfo(navigation, ShareAction.TabInfo(section))
            true
        } else {
            false
        }
    }

    /**
     * True only for a PostItemPhone in IMAGE_RIGHT layout whose area spans the full width, on a
     * page with more than one item, in a section that is not numbered. onMeasure gives all such
     * items one shared image width.
     */
    private fun isFullWidthImageRight(
        item: FeedItem?,
        area: SectionPageTemplate.Area,
        view: View
    ) =
        item != null && view is PostItemPhone && area.getWidth(landscape) == 1.0f && items.size > 1 && !section.meta.numbered && view.layout == PostItemPhone.PostItemLayout.IMAGE_RIGHT

    init {
        // ViewGroup sets willNotDraw by default; clearing it lets the page draw its own background
        // and content.
        setWillNotDraw(false)
        // The container is added first, so the header and item views added later come after it
        // among the children.
        itemContainer = SectionContainer(context)
        addView(itemContainer)
        // Groups that hide the header get no header view, so headerView stays null and every
        // header step in measuring, layout and toolbar binding is skipped.
        if (!group.hideHeader) {
            val header = View.inflate(getContext(), R.layout.section_view_header, null) as SectionHeaderView
            headerView = header
            addView(header)
        }
        // Makes the framework ask getChildDrawingOrder, which puts the header last so it is drawn
        // over full-bleed items.
        setChildrenDrawingOrderEnabled(true)
    }

    override val view: SectionPage
        get() = this

    val mgr: FlipboardManager
        get() = flipboardManager

    /**
     * Marks the header light and custom-colored, so bindHeaderToolbar starts in light mode and
     * keeps this color instead of the sidebar background.
     */
    fun setHeaderBackground(headerBackgroundColor: Int) {
        lightHeader = true
        defaultHeaderBackground = false
        setBackgroundColor(headerBackgroundColor)
    }

    fun setImagePage(isImagePage: Boolean) {
        this.imagePage = isImagePage
    }

    fun setSectionTilePage(isSectionTilePage: Boolean) {
        this.sectionTilePage = isSectionTilePage
    }

    fun setVideoPage(isVideoPage: Boolean) {
        this.videoPage = isVideoPage
    }

    fun setAudioPage(isAudioPage: Boolean) {
        this.audioPage = isAudioPage
    }

    fun setFirstPageInFeed(firstPageInFeed: Boolean) {
        this.firstPageInFeed = firstPageInFeed
    }

    fun setMagazineCoverPage(isTheOnlyCoverImagePage: Boolean) {
        this.magazineCover = isTheOnlyCoverImagePage
    }

    /**
     * editable makes bindHeaderToolbar add a section header in light mode, and headerForced keeps
     * full bleed from forcing light mode or the sidebar background.
     */
    fun showLoadingPage() {
        hideTitle()
        headerForced = true
        editable = true
        alwaysHideSeperator = true
        fullBleed = false
        applyHeaderStyle(false)
    }

    /**
     * Returns its argument so callers can use the chosen style directly; light picks the theme's
     * background_light, otherwise background_default.
     */
    fun applyHeaderStyle(light: Boolean): Boolean {
        lightHeader = light
        defaultHeaderBackground = false
        setBackgroundColor(
            if (light) getThemeColor(context, R.attr.background_light) else getColor(
                context,
                R.color.background_default
            )
        )
        return light
    }

    /**
     * profileMode makes bindHeaderToolbar add a profile header, lets the follow button show even
     * when the up arrow is hidden, and gates the messages item.
     */
    fun showErrorPage() {
        hideTitle()
        headerForced = true
        profileMode = true
        alwaysHideSeperator = true
        fullBleed = false
        applyHeaderStyle(false)
    }

    /**
     * headerOnly makes bindHeaderToolbar add a section picker and add no toolbar at all.
     */
    fun showHeaderOnlyPage() {
        hideTitle()
        headerForced = true
        headerOnly = true
        fullBleed = false
        applyHeaderStyle(false)
    }

    /**
     * Sets padding on each item view from its template area, with one branch when isNotTablet is
     * false and another when it is true. Called from bindItems after all holders are bound.
     */
    fun applyItemPadding(verticalPadding: Int, horizontalPadding: Int) {
        val isInPortrait =
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val numViewHolders = itemViewHolders.size
        // for full bleed layouts, need to measure the padding dynamically to avoid
        // the padding 'jumping' when the layout changes from portrait to landscape
        val items = items
        // Every area gets padding picked by the when below, then the full-bleed and full-margin
        // overrides apply to the first view.
        if (!FlipboardManager.instance.isNotTablet) {
            for (i in 0 until numViewHolders) {
                val paddable = itemViewHolders[i].view
                val area = template.getAreas(isInPortrait)[i]
                val item = items[i]
                // Outer edges get horizontalPadding and inner edges get verticalPadding: an area
                // at x 0 with width 0.5 gets horizontalPadding on the left and verticalPadding on
                // the right, while a full-width area gets horizontalPadding on both sides.
                when {
                    FlipboardManager.instance.isNotTablet && (item.type == null || item.isImage()) -> {
                        paddable.setPadding(0, 0, 0, 0)
                    }

                    // In full-bleed areas only image or untyped items lose their padding; other
                    // items keep what they already had.
                    area.fullBleedPortrait || area.fullBleedLandscape -> {
                        if (item.type == null || item.isImage()) {
                            paddable.setPadding(0, 0, 0, 0)
                        }
                    }

                    (!item.isVideo || !FlipboardManager.instance.isNotTablet) && !item.isSection() && !item.isAudio() ->
                        paddable.setPadding(
                            if (area.getX(isInPortrait) == 0f) horizontalPadding else verticalPadding,
                            verticalPadding,
                            if (area.getX(isInPortrait) + area.getWidth(isInPortrait) == 1f) horizontalPadding else verticalPadding,
                            verticalPadding
                        )

                    else -> {
                        paddable.setPadding(0, 0, 0, 0)
                    }
                }
            }
            // A full-bleed first item that has a type and is not a post drops all padding so it
            // reaches the page edges.
            if (fullBleed && items.isNotEmpty() && items[0].type != null && !items[0].isPost()) {
                val view = itemViewHolders[0].view
                view.setPadding(0, 0, 0, 0)
            }
            // fullMargin keeps only the top padding of the first view.
            if (fullMargin) {
                val view = itemViewHolders[0].view
                view.setPadding(0, view.paddingTop, 0, 0)
            }
        } else {
            // Pages with a single item keep their padding unchanged.
            if (items.size > 1) {
                for (i in 0 until numViewHolders) {
                    val item = items[i]
                    if (fullBleed || item.isImage() || item.isVideo) {
                        val area = template.getAreas(isInPortrait)[i]
                        val view = itemViewHolders[i].view
                        var left = view.paddingLeft
                        val top = view.paddingTop
                        var right = view.paddingRight
                        val bottom = view.paddingBottom
                        // Only inner edges get edge_margin: an area at x 0.5 with width 0.5 gets
                        // it on the left, and its right stays as is because 0.5 + 0.5 is not below
                        // 0.99. The 0.99 bound also treats sums just under 1 as touching the right
                        // edge.
                        val defaultPadding = resources.getDimensionPixelSize(R.dimen.edge_margin)
                        if (area.getX(isInPortrait) > 0) {
                            left = defaultPadding
                        }
                        if ((area.getX(isInPortrait) + area.getWidth(isInPortrait)) < 0.99) {
                            right = defaultPadding
                        }
                        view.setPadding(left, top, right, bottom)
                    }
                }
            }
        }
    }

    /**
     * Subclasses can return false to skip item visibility reporting and ad display logging in
     * onPageVisibilityChanged.
     */
    open val isPageScrollable: Boolean
        get() = true

    /**
     * Replaces the session only when the group has verification data; otherwise any current
     * session stays. Called after binding and at the end of onElapsed, so the next onStarted has a
     * session to start.
     */
    fun updateOpenMeasurement() {
        // Create the Open Measurement session so we can track any verification scripts provided
        group.openMeasurementVerification?.let {
            openMeasurementSession =
                OpenMeasurementSession.create(this, context, it as List<Ad.VendorVerification>)
        }
    }

    /**
     * Draws the page, then the scrubber for the container's current position; the parent has to be
     * a FlippingContainer or the cast throws.
     */
    override fun drawOverlay(canvas: Canvas, position: Int) {
        draw(canvas)
        val currentIndex = (parent as FlippingContainer).currentPosition
        scrubber?.drawForPage(canvas, currentIndex)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The score overlay is drawn only when debugPaint is set and the layouts logger is
        // enabled.
        if (debugPaint != null && layouts.isEnabled) {
            drawScoreDebug(canvas, debugPaint)
        }
    }

    /**
     * Returns isVisible unchanged. Each time the page becomes visible it starts impression timing,
     * reports the shown items, logs ad display metrics and, if used, the pagebox display.
     */
    override fun onPageVisibilityChanged(isVisible: Boolean): Boolean {
        impressionTracker.setActive(isVisible)
        if (isVisible && isPageScrollable) {
            // A list item contributes the items it refers to instead of itself, so a page with two
            // list items referring to three items each gives six entries.
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    item.referredByItems?.let {
                        itemsOnPage.addAll(it)
                    }
                } else {
                    itemsOnPage.add(item)
                }
            }
            // zip stops at the shorter list, so items or holders beyond the other list's length
            // are left out of the report.
            val viewHolderAndItemZip = itemViewHolders zip itemsOnPage
            // The report is scheduled through ioToMain, so pageListener hears about the items
            // after this callback has returned.
            Observable.just(viewHolderAndItemZip).ioToMain()
                .doOnNext { itemsWithViewHolders -> reportVisibleItems(itemsWithViewHolders) }
                .subscribe(NoOpConsumer())
            // ad display
            val adDisplays = itemsOnPage.mapNotNull {
                // Each item's display metric, falling back to the metric of the item it refers to;
                // items with neither are skipped.
                it.metricValues?.display
                    ?: it.refersTo?.metricValues?.display
            }
            if (adDisplays.isNotEmpty()) {
                adDisplays.forEach {
                    AdManager.logAdMetricSimple(it, null, false, false)
                }
            }
        }
        // Pagebox display is logged on every show, whether or not the page is scrollable.
        if (isVisible && group.isPageboxUsed) {
            logPageboxDisplay()
        }
        return isVisible
    }

    /**
     * Called by impressionTracker when an active period ends. It logs the franchise ad's viewed
     * metric with the time, item count and seen count, then tears down ad tracking and prepares a
     * new measurement session.
     */
    override fun onElapsed(elapsedTime: Long) {
        // Unless this page is an ad page, log the viewed metric of the franchise ad
        if (group.pageType != Group.GroupType.AD) {
            val ad = group.franchiseMeta?.item?.flintAd
            ad?.metricValues?.viewed?.let {
                AdManager.logAdMetricWithValue(
                    it,
                    elapsedTime,
                    itemsOnPage.size,
                    displayCount.get(),
                    false
                )
            }
        }
        // Stops counting seen ads; onStarted subscribes again with a reset count.
        adSubscription?.dispose()
        adSubscription = null
        openMeasurementSession?.finish()
        // Destroy the franchise ad's native custom template ad
        group.franchiseMeta?.item?.flintAd?.item?.dfpNativeCustomTemplateAd
            ?.destroy()
        // A new session is built because the finished one is not restarted here; onStarted starts
        // whichever session is current.
        updateOpenMeasurement()
    }

    /**
     * The header always gets the last drawing slot, and the container gets the one before it, or
     * the last slot when the header is hidden. Other children are shifted down by one.
     */
    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        return when (getChildAt(index)) {
            is SectionHeaderView -> childCount - 1

            is SectionContainer -> when {
                group.hideHeader -> childCount - 1
                else -> childCount - 2
            }

            else -> index - 1
        }
    }

    /**
     * The page has no inner pages, so both the current page and the page count are 0 here;
     * subclasses with inner pages override the open ones.
     */
    override fun getCurrentPage(): Int {
        return 0
    }

    open fun getPageCount(): Int {
        return 0
    }

    open fun setCurrentPage(index: Int) {}

    open fun setNextViewIndex(index: Int) {}

    /**
     * Called when the page starts being shown; it resets the seen count, starts counting seen ads,
     * tracks a franchise ad impression and starts the measurement session.
     */
    override fun onStarted() {
        // Count how often the ad of the first item is reported as seen
        displayCount.set(0)
        // The identity check counts only the exact ad object of the first item, not equal copies.
        adSubscription = AdManager.seenAds.observable()
            .doOnNext { ad ->
                if (ad === group.items.firstOrNull()?.flintAd) {
                    displayCount.incrementAndGet()
                }
            }
            .subscribe()
        group.franchiseMeta?.item?.flintAd?.let {
            if (it.item.dfpNativeCustomTemplateAd != null) {
                // DFP ads are tracked by calling their impression urls directly
                AdManager.trackImpression(
                    it.impressionValue,
                    AdManager.AdEvent2.IMPRESSION,
                    it.impression_tracking_urls,
                    false,
                    it,
                    this
                )
            }
        }
        // Starts the session created by bindItems or onElapsed and registers this view with it.
        openMeasurementSession?.apply {
            start()
            registerView()
        }
    }

    /**
     * Adds the holder's view as a child unless the template is already full, in which case it logs
     * a warning and drops the holder.
     */
    fun addItemViewHolder(viewHolder: SectionViewHolder) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (FlipLogger.main.isEnabled) {
                Log.w(
                    FlipLogger.tag,
                    "Too many items added to page, max allowed: " + template.numberOfItems
                )
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)

        // Runs once, when the last holder for the template arrives; section tile pages hide the
        // container instead of laying it out.
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                itemContainer.layoutItems(
                    template,
                    items,
                    itemViewHolders,
                    fullBleed
                )
            } else {
                itemContainer.visibility = GONE
            }
            // Make sure the header is the very front most view
            headerView?.let { bringChildToFront(it) }
        }
    }

    /**
     * Subscribes to mute, item action, follow, fetch and save events; each stream is tied to this
     * view with bindToView.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val user = FlipboardManager.instance.currentUser
        // A hidden item is swapped for a message right away; a muted source swaps every item on
        // the page that the section reports as muted.
        user.muteEvents
            .stream
            .bindToView(this)
            .subscribe { message ->
                when (message) {
                    is UserSession.ItemHiddenEvent -> {
                        replaceItemWithMessage(message.item, message.stringId)
                    }
                    is UserSession.SourceMutedEvent -> {
                        // Collects the muted items first and then replaces each one with the
                        // event's message.
                        val items = group.items
                        val mutedItems = mutableListOf<FeedItem>()
                        for (item in items) {
                            if (section.isMuted(item)) {
                                mutedItems.add(item)
                            }
                        }
                        for (item in mutedItems) {
                            replaceItemWithMessage(item, message.stringId)
                        }
                    }
                }
            }
        // When a source is unmuted, every hidden holder whose item has that source domain is put
        // back.
        user.itemActions
            .stream
            .bindToView(this)
            .subscribe { event ->
                if (event.msg == UserSession.ItemAction.UNMUTED_SOURCE) {
                    event.item.sourceDomain?.let { itemSourceDomain ->
                        unhideBySourceDomain(itemSourceDomain)
                    }
                }
            }

        // Refreshes the follow controls when a SectionRequest for this section's remoteId arrives.
        UserSession.updates
            .events()
            .filter { it is SectionRequest }
            .map { it as SectionRequest }
            .bindToView(this)
            .mainThread()
            .doOnNext { followingChangedEvent ->
                if (section.remoteId == followingChangedEvent.section.remoteId) {
                    updateToolbarFollow(headerView?.toolbar, section)
                }
            }
            .subscribe(NoOpConsumer())

        // After a fetch ends, updates a visible title whose text no longer matches the section
        // title and refreshes the follow controls.
        section.itemEventBus
            .observable()
            .bindToView(this)
            .filter { it is Section.SectionItemEvent.FetchEnded }
            .mainThread()
            .subscribe {
                val toolbar = headerView?.toolbar
                val titleView = toolbar?.titleView
                val title = titleView?.findViewById<TextView>(R.id.nav_function_title_id)
                if (title?.visibility == View.VISIBLE && title.text != section.title) {
                    title.text = section.title
                }
                updateToolbarFollow(headerView?.toolbar, section)
            }

        // On a save of this section, recomputes the report-user item on the current header
        // toolbar.
        Section.events.observable()
            .bindToView(this).filter { it.section == section && it is Section.SectionEvent.SectionSaved }
            .mainThread()
            .subscribe {
                headerView?.let {
                    val toolbar = it.toolbar
                    toolbar?.setMenuItemVisibility(
                        R.id.action_report_user,
                        isReportUserVisible
                    )
                }
            }
    }

    /**
     * Binds items[i] to holder i. An item without a holder is reported to CrashReporter with the
     * items as JSON instead of being bound; holders without items stay unbound.
     */
    fun bindItems() {
        val numItems = items.size
        val numViewHolders = itemViewHolders.size
        for (i in 0 until numItems) {
            val item = items[i]
            if (i < numViewHolders) {
                val viewHolder = itemViewHolders[i]
                viewHolder.bind(parentSection, section, item)
                // Pagebox holders also receive the group's pagebox after binding.
                if (viewHolder is PageboxItemViewHolder) {
                    viewHolder.setPagebox(group.pagebox)
                }
            } else {
                CrashReporter.reportThrowable(
                    IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                    items.toJson() + "\n\nnumber of items = " + numItems + "\nnumber of itemViewHolders = " + numViewHolders
                )
            }
        }
        // Image, video and audio pages use gutter on every side; other pages use
        // content_visual_gutter between items and margin_content at the outer edges.
        if (imagePage || videoPage || audioPage) {
            val padding = resources.getDimensionPixelSize(R.dimen.gutter)
            applyItemPadding(padding, padding)
        } else {
            val verticalPadding = resources.getDimensionPixelSize(R.dimen.content_visual_gutter)
            val horizontalPadding =
                resources.getDimensionPixelSize(R.dimen.margin_content)
            applyItemPadding(verticalPadding, horizontalPadding)
        }
        updateOpenMeasurement()
    }

    /**
     * Draws Group.score and its reasons next to each item, with the footer height removed from the
     * canvas height used for scoring. Stops early if there are fewer holders than areas.
     */
    protected open fun drawScoreDebug(canvas: Canvas, textPaint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }
        val width = canvas.width
        val height =
            canvas.height - resources.getDimensionPixelSize(R.dimen.float_page_footer_height)
        val why = StringBuilder()
        var i = 0
        for (area in template.getAreas(landscape)) {
            if (i >= itemViewHolders.size) {
                break
            }
            // i is incremented here, so items[i - 1] below is the item that belongs to this view.
            val view = itemViewHolders[i++].view
            val score = Group.score(
                width,
                height,
                area,
                section,
                items[i - 1],
                landscape,
                why
            )
            canvas.drawText(
                "Score: $score why: $why",
                view.x + 50,
                view.y + view.height / 2,
                textPaint
            )
            // One StringBuilder is reused for every item, so it is cleared after each draw.
            why.setLength(0)
        }
    }

    /**
     * Hides the toolbar title now if there is one, and sets titleHidden so bindHeaderToolbar also
     * hides a title added later.
     */
    fun hideTitle() {
        titleHidden = true
        val actionBarContainer = headerView?.toolbar?.titleView
        actionBarContainer?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Puts each original holder with the given source domain back in place of its message holder,
     * in both the holder list and the children, and drops it from hiddenViewHolders.
     */
    private fun unhideBySourceDomain(sourceDomain: String) {
        val pagesToUnhide = hiddenViewHolders.keys.filter {
            it.item?.sourceDomain == sourceDomain
        }
        pagesToUnhide.forEach { hiddenViewHolder ->
            val hiddenMessage = hiddenViewHolders.get(hiddenViewHolder)
            hiddenMessage?.let {
                val index = itemViewHolders.indexOf(hiddenMessage)
                // Inserting the original at the message's index shifts the message one place
                // right, so removing the message by object leaves the original at that index.
                itemViewHolders.add(index, hiddenViewHolder)
                itemViewHolders.remove(hiddenMessage)
                // The original view takes the message view's child index, so its place among the
                // children does not change.
                val originalLabelIndex = indexOfChild(hiddenMessage.view)
                removeView(hiddenMessage.view)
                addView(hiddenViewHolder.view, originalLabelIndex)
                hiddenViewHolders.remove(hiddenViewHolder)
            }
        }
    }

    /**
     * Swaps every holder showing item for a mute message holder at the same list index and child
     * index, recording the pair in hiddenViewHolders. The list size stays the same, so the index
     * loop is not disturbed.
     */
    private fun replaceItemWithMessage(
        item: FeedItem,
        messageRes: Int,
    ) {
        val numViewHolders = itemViewHolders.size
        for (i in 0 until numViewHolders) {
            val viewHolder = itemViewHolders[i]
            val targetItem = viewHolder.item
            if (targetItem != null && targetItem == item) {
                val messageViewHolder = MessageViewHolder(
                    context,
                    this,
                    R.layout.item_mute_message
                )
                (messageViewHolder.view.findViewById<View>(R.id.message_textview) as FLTextIntf).setText(
                    resources.getString(messageRes)
                )
                itemViewHolders.remove(viewHolder)
                itemViewHolders.add(i, messageViewHolder)
                val originalLabelIndex = indexOfChild(viewHolder.view)
                removeView(viewHolder.view)
                addView(messageViewHolder.view, originalLabelIndex)
                hiddenViewHolders[viewHolder] = messageViewHolder
            }
        }
    }

    private fun reportVisibleItems(itemsWithViewHolders: List<Pair<SectionViewHolder, FeedItem>>) {
        if (pageListener != null) {
            pageListener.onItemsVisible(
                itemsWithViewHolders.map { pair ->
                    val item = pair.second
                    if (item.isSponsoredStoryboard) {
                        item.refersTo ?: item
                    } else {
                        item
                    }
                },
                section,
                "layout"
            )
        }
        if (pageListener != null) {
            pageListener.onCarouselItemsVisible(
                itemsWithViewHolders.filter {
                    it.first is SimilarItemsView
                }
                    .map { pair -> pair.second }
            )
        }
    }

    /**
     * Measures the header first, then the items in the height left below it, then the container at
     * the full page size.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthSpec)
        val parentHeight = MeasureSpec.getSize(heightSpec)
        val scrubber = scrubber
        // The scrubber is measured once here if it has not been yet, and its child height is
        // removed from the height available to items.
        val sizedHeight = scrubber?.let {
            if (it.measuredHeight == 0) {
                it.measure(widthSpec, heightSpec)
            }
            parentHeight - it.measuredChildHeight
        } ?: parentHeight
        val headerHeight = headerView?.let {
            if (it.visibility != GONE) {
                // Exact width and unspecified height let the header take its natural height.
                it.measure(
                    MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.UNSPECIFIED)
                )
                it.measuredHeight
            } else {
                0
            }
        } ?: 0

        // For a 1080 by 1920 spec with a 120 px scrubber child and a 200 px header,
        // containerHeight is 1600, and landscape is true because 1080 is less than 1600.
        val containerHeight = sizedHeight - headerHeight
        landscape = parentWidth < containerHeight
        // First pass measures every item at its area size with no shared image width.
        measureItems(parentWidth, containerHeight, itemViewHolders, 0)
        val numViewHolders = itemViewHolders.size
        var numWiderItems = 0
        var totalWidths = 0
        for (i in 0 until numViewHolders) {
            val view = itemViewHolders[i].view
            val area = template.getAreas(landscape)[i]

            if (isFullWidthImageRight(items[i], area, view)) {
                totalWidths += (view as PostItemPhone).commonImageWidth
                numWiderItems++
            }
        }
        // With two or more such items their image widths are averaged, so 300 and 340 give 320,
        // and only those items are measured again with it; a single one keeps its own width.
        if (numWiderItems > 1) {
            val commonImageWidth = totalWidths / numWiderItems
            measureItems(parentWidth, containerHeight, itemViewHolders, commonImageWidth)
        }
        itemContainer.setSubViewsOrientation(landscape)
        // The container is measured at the full page size, not at containerHeight.
        itemContainer.measure(
            MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * A commonImageWidth of 0 measures every holder; any other value measures only full-width
     * image-right posts and gives them that width.
     */
    private fun measureItems(
        innerWidth: Int,
        containerHeight: Int,
        itemViewHolders: List<SectionViewHolder>,
        commonImageWidth: Int
    ) {
        val imageSameWidth = commonImageWidth != 0
        val numViewHolders = itemViewHolders.size
        for (i in 0 until numViewHolders) {
            val holder = itemViewHolders[i]
            val area = template.getAreas(landscape)[i]
            val item = items[i]
            // In the second pass, everything that is not a full-width image-right post keeps its
            // first measurement.
            if (imageSameWidth && !isFullWidthImageRight(item, area, holder.view)) {
                continue
            }
            // An area of width 0.5 and height 0.25 on a 1080 wide, 1600 high container gives 540
            // by 400.
            val width = (area.getWidth(landscape) * innerWidth).toInt()
            var height = (area.getHeight(landscape) * containerHeight).toInt()
            var itemContainerHeight = containerHeight
            // Full-bleed areas at the top extend up under a visible header: the height and its
            // limit both grow by the header height, and the holder gets that height as its top
            // offset.
            if (fullBleed && area.getY(landscape) == 0f) {
                headerView?.let {
                    if (it.visibility != GONE) {
                        height += it.measuredHeight
                        itemContainerHeight = containerHeight + it.measuredHeight
                    }
                }
                holder.setTopOffset(headerView?.measuredHeight ?: 0)
            }
            val x = (area.getX(landscape) * innerWidth).toInt()
            val y = (area.getY(landscape) * containerHeight).toInt()

            // Clamped so an item never extends past the right or bottom edge: x 800 with width 540
            // on a 1080 wide page gives 280.
            val sizedWidth = min(innerWidth - x, width)
            val sizedHeight = min(itemContainerHeight - y, height)

            // Message holders may shrink their text to fit the measured height.
            if (holder is MessageViewHolder) {
                val adapter = holder.view.findViewById<View>(R.id.message_textview)
                if (adapter != null) {
                    adjustTitleTextSize(adapter as TextView, sizedHeight)
                }
            }
            if (imageSameWidth) {
                (holder as PostItemPhone).commonImageWidth = commonImageWidth
            }
            holder.view.measure(
                MeasureSpec.makeMeasureSpec(sizedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(sizedHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    /**
     * Works only on the featured video title text, shrinking it to text_title_size_smaller when
     * two lines at text_title_size don't fit in the height left after the view's margins.
     */
    private fun adjustTitleTextSize(adapter: TextView, sizedHeight: Int) {
        var height = sizedHeight
        // subtract the margins from the available height
        val adParams = adapter.layoutParams as MarginLayoutParams
        // For example, 200 px with 10 px top and bottom margins leaves 180; a 100 px title size
        // needs 200 for two lines, so the smaller size is used.
        height -= adParams.topMargin + adParams.bottomMargin

        val oneLineHeight = findActivity(this).resources.getDimensionPixelSize(R.dimen.text_title_size)

        // if two lines of the featured video title don't fit, shrink the font
        if (adapter.text == resources.getText(R.string.featured_video_title) && oneLineHeight * 2 > height) {
            val smallerOneLineHeight = findActivity(this).resources.getDimensionPixelSize(R.dimen.text_title_size_smaller)
            adapter.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerOneLineHeight.toFloat())
        }
    }

    /**
     * Places items from their areas using the measured sizes, then the header and the container at
     * the top left.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var height = bottom - top
        height -= scrubber?.measuredChildHeight ?: 0
        val headerHeight = headerView?.let {
            if (it.visibility != GONE) {
                it.measuredHeight
            } else {
                0
            }
        } ?: 0
        val adjustedHeight = height - headerHeight
        val numItemViewholders = itemViewHolders.size
        for (i in 0 until numItemViewholders) {
            val itemViewHolder = itemViewHolders[i]
            val view = itemViewHolder.view
            val area = template.getAreas(landscape)[i]
            val startX = (area.getX(landscape) * width).toInt()
            // Full-bleed top areas start at 0 so they sit under the header; others start below the
            // header, with y scaled by the height left after the scrubber and header.
            val startY = if (fullBleed && area.getY(landscape) == 0f) 0 else
                (area.getY(landscape) * adjustedHeight).toInt() + headerHeight
            view.layout(startX, startY, startX + view.measuredWidth, startY + view.measuredHeight)
        }
        // The header is placed at the top at its measured height; the drawing order keeps it above
        // the items.
        headerView?.let {
            if (it.visibility != GONE) {
                it.layout(0, 0, width, it.measuredHeight)
            }
        }

        // The container covers the page from the top left at the size onMeasure gave it.
        itemContainer.layout(0, 0, itemContainer.measuredWidth, itemContainer.measuredHeight)
    }

    /**
     * Fills the header from the mode flags: a section picker, profile header, section header,
     * franchise header or action header, and, for every mode but the cover, picker and action
     * header, a configured toolbar. Returns at once when there is no header view.
     */
    fun bindHeaderToolbar(
        mastheadClickListener: OnClickListener,
        itemClickListener: Toolbar.OnMenuItemClickListener?,
        onUpClickListener: OnClickListener,
        hideUp: Boolean,
        allowFollow: Boolean,
        defaultToolbarHolder: ToolbarHolder?,
        links: List<ValidSectionLink>?,
        savedState: TopicSpacePage.SavedState?,
        clickHandler: ((ValidSectionLink) -> Unit)?
    ) {
        val header = headerView ?: return
        // The separator is hidden when forced or for an image page that is not full bleed;
        // lightMode starts true for light headers or full-bleed pages without a forced header.
        var alwaysHideSeparator =
            alwaysHideSeperator || !fullBleed && imagePage
        var lightMode = lightHeader || fullBleed && !headerForced
        // whether a normal toolbar still has to be added to the header
        val addToolbar = when {
            // Branches are checked in order, so a magazine cover wins over every other mode and
            // the franchise header applies only when no mode flag is set.
            magazineCover -> false

            headerOnly -> {
                header.addSectionPicker(
                    section, parentSection,
                    navFrom, links, savedState, clickHandler
                )
                false
            }

            profileMode -> {
                header.addProfileHeader(section)
                true
            }

            editable -> {
                header.addSectionHeader(section)
                lightMode = true
                true
            }

            !group.franchiseMeta?.title.isNullOrBlank() -> {
                header.addFeedItemHeader(section, group.franchiseMeta)
                lightMode = false // it's colored, so the toolbar should remain dark
                alwaysHideSeparator = true
                true
            }

            else -> {
                if (lightMode && !headerForced && defaultHeaderBackground) {
                    header.setBackgroundResource(R.drawable.sidebar_background)
                }

                // Inside a topic, a section found in links gets an action header with the parent
                // title instead of a toolbar: parent title A with link title B shows A, a line
                // break and B, and a link title equal to A shows just A.
                if (links != null && parentSection != null && parentSection.isTopic) {
                    val parentTitle = parentSection.title
                    val title =
                        links.firstOrNull { it.remoteId == section.remoteId }?.title

                    // display the section name and its parent topic
                    var thisSectionName: CharSequence? =
                        if (title != null && title != parentTitle) "$parentTitle:\n$title" else parentTitle
                    if (parentSection.isTopic) {
                        thisSectionName = thisSectionName?.prefixWithColoredHash()
                    }

                    val textColor =
                        if (lightMode) getThemeColor(context, R.attr.text_dark) else getColor(
                            context,
                            R.color.actionbar_title_color_day
                        )
                    header.showActionHeader(
                        thisSectionName,
                        textColor,
                        onUpClickListener,
                        OnClickListener {
                            // show fast section switcher dialog
                            FastSectionSwitcher(
                                findActivity(this),
                                section,
                                parentSection,
                                links,
                                clickHandler
                            )
                                .showDialog()
                        }
                    )
                    false
                } else {
                    true
                }
            }
        }
        if (addToolbar) {
            val userSession = FlipboardManager.instance.currentUser

            // reuse a toolbar of the same mode from the defaults
            var defaultToolbar: FLToolbar? = null
            // The matching toolbar is removed from the holder's list, so later callers using the
            // same holder won't get it again.
            if (defaultToolbarHolder != null) {
                val toolbars = defaultToolbarHolder.toolbars
                val index = toolbars.indexOfFirst { it is FLToolbar && it.isLightMode == lightMode }
                if (index >= 0) {
                    defaultToolbar = toolbars.removeAt(index) as FLToolbar
                }
            }
            // A reused toolbar that still has a parent is reported, and the check below inflates a
            // new one instead.
            if (defaultToolbar != null && defaultToolbar.parent != null) {
                CrashReporter.reportThrowable(
                    IllegalStateException("Somehow the toolbar already had a parent"),
                    "Type of parent is : " + defaultToolbar.parent::class
                )
            }
            // A new toolbar is inflated when no default fits or the default still has a parent,
            // since a view with a parent can't be added to another.
            val bar: FLToolbar = if (defaultToolbar == null || defaultToolbar.parent != null) {
                val layoutId = if (lightMode) {
                    R.layout.section_view_header_toolbar_dark
                } else {
                    R.layout.section_view_header_toolbar_light
                }
                val newBar = LayoutInflater.from(context).inflate(layoutId, this, false) as FLToolbar
                itemClickListener?.let { newBar.addMenuItemClickListener(it) }
                newBar.inflateMenu(R.menu.toolbar_menu)
                newBar.setMenuItemVisibility(R.id.action_height, !firstPageInFeed)
                newBar.setMenuItemVisibility(R.id.action_section_settings, !section.isCoverStories)
                newBar.setMenuItemVisibility(R.id.action_add, FlipboardManager.instance.isTabletMode)
                newBar.setMenuItemVisibility(R.id.action_report_user, isReportUserVisible)
                newBar.setCustomTitleView(R.layout.section_actionbar_titleview)
                newBar.setupDfpDebugMenu(section)
                // Blocking is offered only on profiles with a user id that the current user does
                // not own.
                val showBlockUser = section.isProfile && section.userId != null && !section.isOwnedBy(flipboardManager.currentUser)
                newBar.setMenuItemVisibility(R.id.menu_un_block_user, showBlockUser)
                val blockUnblockString =
                    if (section.isBlockedAuthor) R.string.unblock_user else R.string.block_user_with_name
                newBar.setMenuItemTitle(
                    R.id.menu_un_block_user,
                    context.getString(blockUnblockString, section.title)
                )
                newBar.setNavigationOptions(true, hideUp, null)
                // The density item shows the current density label only when the up arrow shows
                // and density is not locked.
                if (!hideUp && !FlipboardManager.instance.isDensityLocked) {
                    val label = SettingsDensityActivity.getDensityLabel(section.tocSection.prominenceOverrideType, true)
                    val densityTitle =
                        "${flipboardManager.appResources.getString(R.string.profile_density_setting)}: $label"
                    newBar.setMenuItemTitle(R.id.action_adjust_density, densityTitle)
                } else newBar.setMenuItemVisibility(R.id.action_adjust_density, false)
                newBar
            } else {
                defaultToolbar
            }
            if (editable) {
                bar.bindEditButton(section, navFrom)
            } else {
                bar.hideEditButton()
            }
            // sectionCover is set here, so menuListener and the add-image item only see it after
            // this runs.
            val feedItem = group.items.firstOrNull()
            sectionCover = feedItem != null && feedItem.isSectionCover
            val showAction =
                section.isPublicMagazine || editable || section.isProfile || section.isTopic
            bar.setMenuItemVisibilityAndAction(R.id.action_share, showAction, 0)
            val shareButton = bar.menu.findItem(R.id.action_share)
            // Clicks on an action view don't reach the menu item click callback, so they are
            // forwarded to menuListener.
            shareButton.actionView?.setOnClickListener {
                menuListener.onMenuItemClick(shareButton)
            }
            val ownMagazine = section.isMagazine && section.isOwnedBy(flipboardManager.currentUser)
            bar.addMenuItemClickListener(menuListener)
            val canAddCoverImage = !ownMagazine && flipboardManager.currentUser.isContributorSection(section)
            bar.setMenuItemVisibility(R.id.action_add_img, sectionCover && canAddCoverImage)
            bar.setMenuItemVisibilityAndAction(
                R.id.action_edit_section,
                section.canUserEdit(userSession),
                2
            )
            bar.setMenuItemVisibility(
                R.id.action_messages,
                profileMode && section.meta.profileSectionLink != null
            )

            // Title container setup runs only when the bar has one; without an up arrow it gets no
            // click handler, logo or drop arrow setup.
            val actionBarContainer = bar.titleView
            if (actionBarContainer != null) {
                actionBarContainer.visibility = if (titleHidden) GONE else View.VISIBLE
                if (!hideUp) {
                    actionBarContainer.setOnClickListener(mastheadClickListener)
                    val actionBarTextView =
                        actionBarContainer.findViewById<View>(R.id.nav_function_title_id) as FLTextIntf
                    val meta = section.meta
                    val mastheadLogo =
                        if (lightMode) meta.mastheadLogoLight else meta.mastheadLogoDark
                    // A valid masthead logo for the current mode replaces the title text;
                    // otherwise the title text is shown in the mode's color.
                    if (mastheadLogo != null && mastheadLogo.hasValidUrl()) {
                        val customImage =
                            actionBarContainer.findViewById<FLMediaView>(R.id.header_title_image)
                        customImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageLoader.createRequestFactory(actionBarContainer.context)
                            .fromImage(mastheadLogo)
                            .intoMediaView(customImage)
                        customImage.visibility = View.VISIBLE
                        actionBarTextView.setVisibility(GONE)
                    } else {
                        actionBarTextView.setText(section.title)
                        actionBarTextView.setTextColor(
                            if (lightMode) getThemeColor(
                                actionBarContainer.context,
                                R.attr.text_light_title
                            ) else getColor(
                                actionBarContainer.context,
                                R.color.actionbar_title_color_day
                            )
                        )
                    }
                    val indicator =
                        actionBarContainer.findViewById<ImageView>(R.id.header_drop_arrow)
                    // Cover story sections hide the drop arrow; others tint it for the mode and
                    // make it click the title container.
                    if (section.isCoverStory) {
                        indicator.visibility = GONE
                    } else {
                        val color =
                            if (lightMode) Color.WHITE else getColor(
                                actionBarContainer.context,
                                R.color.text_dark_title
                            )
                        indicator.colorFilter = createColorFilter(color)
                        indicator.setOnClickListener { actionBarContainer.performClick() }
                    }
                }
            }
            bar.setDividerEnabled(!alwaysHideSeparator)
            // The follow button needs the up arrow shown or profile mode, plus allowFollow,
            // canAddToFlipboard and no section cover; the result is stored before
            // updateToolbarFollow reads it.
            val showFollowButton =
                !hideUp || profileMode
            val tempShowFollow = allowFollow && showFollowButton && section
                .canAddToFlipboard(userSession) && !sectionCover
            this.showFollowButton = tempShowFollow
            updateToolbarFollow(bar, section)
            header.setToolbar(bar)
        }
    }

    /**
     * Sends one pagebox_display usage event with the section id, display style, page index and
     * usage type, and does nothing when there is no pagebox.
     */
    private fun logPageboxDisplay() {
        val sidebarGroup = group.pagebox
        if (sidebarGroup != null) {
            val hints = sidebarGroup.pageboxHints
            if (hints != null) {
                val pageboxEvent = UsageEvent.create(
                    UsageEvent.EventAction.pagebox_display,
                    UsageEvent.EventCategory.section
                )
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.display_style, hints.type)
                    .set(UsageEvent.CommonEventData.page_num, hints.pageIndex)
                    .set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)
                // The item count is the number of section links the pagebox holds (links have no
                // hidden state). The event is only sent when the pagebox has hints.
                sidebarGroup.items?.let {
                    pageboxEvent.set(
                        UsageEvent.CommonEventData.number_items,
                        it.size
                    )
                }
                pageboxEvent.submit()
            }
        }
    }

    /**
     * Shows either the follow button or the personalize and mute controls for the section,
     * preferring the user's own copy of it when one is found by remoteId.
     */
    private fun updateToolbarFollow(toolbar: FLToolbar?, section: Section) {
        var myChannel = section
        if (showFollowButton) {
            // The follow button is bound unless the user is logged in and the section is a topic
            // already followed; that case falls through to the personalize path.
            if (FlipboardManager.instance.currentUser.isLoggedOut ||
                !myChannel.isTopic ||
                !myChannel.isFollowed
            ) {
                toolbar?.let {
                    // The user's own copy of the section, if found by remoteId, is the one bound
                    // to the follow button.
                    val inMySections: Section? = FlipboardManager.instance.currentUser.findSection(
                        myChannel.remoteId
                    )
                    if (inMySections != null) {
                        myChannel = inMySections
                    }
                    it.bindFollowButton(myChannel, navFrom)
                }
                toolbar?.hidePersonalizeButton()
                toolbar?.setMenuItemVisibility(R.id.action_mute, false)
                return
            }
        }
        toolbar?.setFollowButtonVisibility(GONE)
        val inMySections: Section? = FlipboardManager.instance.currentUser.findSection(
            myChannel.remoteId
        )
        if (inMySections != null) {
            myChannel = inMySections
        }
        // Topics and boards with a root get the personalize button, and the mute item shows only
        // for topics.
        if (myChannel.isTopic || myChannel.isBoard && !myChannel.isBoardWithoutRoot) {
            toolbar?.setupPersonalizeButton(myChannel)
            toolbar?.setMenuItemVisibility(R.id.action_mute, myChannel.isTopic)
        } else {
            toolbar?.hidePersonalizeButton()
            toolbar?.setMenuItemVisibility(R.id.action_mute, false)
        }
    }
}
