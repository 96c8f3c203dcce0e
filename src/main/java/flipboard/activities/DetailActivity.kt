/*
 * Shows one feed item full screen, either as a tappable image or as a web page driven by a
 * DetailViewPresenter, with a top bar and a core actions bar. onCreate first decides whether to
 * exit: too old a saved state, no section and too few extras, or the network turned off. Otherwise
 * it resolves the item from the section, then from saved JSON, and as a last resort uses a
 * synthetic placeholder only for logging, before it inflates the layout and builds the detail
 * view. Page listener callbacks then keep the domain label, reader button and action counts
 * current and send usage events. Visible time builds up between onResume and onPause and is
 * reported once in onDestroy, minus the page load time.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import detail.DetailImageView
import detail.DetailViewPresenter
import util.RxUtils
import extensions.getReferrer
import flipboard.consent.ConsentHelper
import flipboard.gui.CustomToast
import flipboard.gui.FLWebView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindActivityView
import flipboard.gui.section.ActionInfo.FeedItemInfo
import flipboard.gui.section.ActionInfo.UrlInfo
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedItemHolder
import flipboard.gui.section.FeedItemOverflowMenu
import flipboard.gui.section.ItemFlags.FeedItemFlags
import flipboard.gui.section.SectionActionRouter
import flipboard.gui.section.SectionState
import flipboard.gui.section.SectionItemView.FeedItemView
import flipboard.gui.section.SectionNavigation
import flipboard.gui.section.SectionProgressEvent
import flipboard.gui.section.ServiceType
import flipboard.gui.section.ShareAction.SheetInfo
import flipboard.gui.section.SocialActionType
import flipboard.history.ViewHistoryHelper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getAccountServiceName
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.util.FlipLogger
import flipboard.util.FlipboardWebViewClient
import flipboard.util.ImageSaver
import flipboard.util.SocialActions
import app.startup.CrashReporter
import app.startup.FeedItemUtils
import app.startup.ReaderEduHelper
import app.startup.UserEngagement
import app.startup.canSaveImage
import json.JsonUtil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import res.AnimIds
import res.ColorIds
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import app.settings.FeatureSettingsFragment
import subjects.LengthenUrlSubject
import usage.UsageTracker

/**
 * section, interceptTouches, launchedByFlipboard, activeTime, resumeTime and contentView2 are used
 * here but not declared in this class.
 */
class DetailActivity : SectionItemActivity() {
    // views
    private val backButton: View by bindActivityView(ViewIds.back_button)

    /**
     * Set to the host of each page as it starts; a URL that okhttp cannot parse gives a null host,
     * so the label is emptied.
     */
    private val sourceDomainTextView: TextView by bindActivityView(ViewIds.source_domain)

    /**
     * Hidden for image items; otherwise updateReaderButton sets whether it is enabled and its
     * tint.
     */
    private val readerViewButton: ImageView by bindActivityView(ViewIds.reader_view_button)

    private val overflowButton: ImageView by bindActivityView(ViewIds.overflow_button)

    /**
     * Made visible only on the web path; progressListener animates it and resets it.
     */
    private val progressBar: ProgressBar by bindActivityView(ViewIds.progress_bar)

    /**
     * Its counts and enabled states are recomputed by updateCoreActions on page start, on
     * commentary change and once in onCreate.
     */
    private val coreActionsBar: CoreActionsBar by bindActivityView(ViewIds.core_actions_bar)

    // members
    private var item: FeedItem? = null
    /**
     * Mirrors the latest loading flag from onLoadingChanged.
     */
    private var tabSelected = false
    /**
     * Copied from providesSuspendResume on each page start; when false, action counts are zeroed
     * and the save-image menu entry is left out. It starts true so the first render shows counts.
     */
    private var singleTapEnabled = true
    /**
     * Set on the first reader-mode tap and passed to logItemClosed when time spent is recorded.
     */
    private var readerModeTapped = false
    /**
     * Passed to logItemClosed and cleared after each report.
     */
    private var itemViewPending = false
    /**
     * Keeps track of the time spent in the view while resumed.
     */
    private var visibleTime: Long = 0
    /**
     * elapsedRealtime of the last resume (or last report); onPause adds the span since then to
     * visibleTime.
     */
    private var resumedAt: Long = 0
    /**
     * Assigned in onCreate before the detail view and its listeners exist, so the usage events
     * that read it find it set.
     */
    lateinit var navFrom: String
    /**
     * From the "opened_from_briefing" extra; it turns on overscroll-to-close and hides the mute
     * and report menu entries.
     */
    private var openedFromBriefing = false
    /**
     * True only on the image path; finish then uses the image exit animation.
     */
    private var imageMode = false
    /**
     * From intent extras and forwarded to item usage events; carouselPosition stays -1 when the
     * extra is absent.
     */
    private var promoted = false
    private var carouselPosition = -1

    /**
     * Stays null in image mode, so every use goes through a null-safe call.
     */
    private var detailView: DetailViewPresenter? = null

    companion object {
        /**
         * Logger used for exit reasons in onCreate and for swallowed touch exceptions.
         */
        private val LOG = FlipLogger.createLogger("detail-tab")
    }

    /**
     * Registered on the item in onCreate and removed in onDestroy. Each change re-runs
     * updateCoreActions through post, so it runs on the bar's UI thread, and it uses the current
     * singleTapEnabled, not a forced true.
     */
    private val commentaryObserver: FeedItem.CommentaryChangedObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            coreActionsBar.post { updateCoreActions(this@DetailActivity.item, singleTapEnabled) }
        }
    }

    /**
     * Records the tap for the close event, asks the presenter to switch to reader mode, and logs a
     * tap_action event typed reader_mode only when an item exists.
     */
    private fun onReaderModeClick(btn: View) {
        readerModeTapped = true
        detailView?.enableReaderMode()

        item?.let {
            UsageTracker.createEvent(
                    EventCategory.general, EventAction.tap_action, section, it, it.service).apply {
                set(CommonEventData.nav_from, "detail")
                set(CommonEventData.type, EventDataType.reader_mode)
                submit()
            }
        }
    }

    private fun onOverflowClick(btn: View) {
        showOverflowMenu(btn)
    }

    private fun onBackClick(btn: View) {
        onBackPressed()
    }

    /**
     * Animates the bar toward each reported value over 100 ms. When an animation ends at exactly
     * 100, the bar drops back to 0, so a finished load leaves no full bar: a report of 100 after
     * 40 fills the bar and then clears it.
     */
    private val progressListener: DetailViewPresenter.Listener = object : DetailViewPresenter.Listener {
        private val resetListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Reads the bar's value when the animation ends, so if a newer animation has
                // already moved it below 100, no reset happens.
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }

        // Jumps straight to zero with no animation.
        override fun onProgressReset() {
            progressBar.progress = 0
        }

        override fun onProgressChanged(progress: Int) {
            // ofInt drives the "progress" property through setProgress, starting from the bar's
            // current value.
            val animator = ObjectAnimator.ofInt(progressBar, "progress", progress)
            animator.duration = 100
            animator.interpolator = DecelerateInterpolator()
            animator.addListener(resetListener)
            animator.start()
        }
    }

    /**
     * Builds a new listener each time; both presenter constructors in setupDetailView get one.
     */
    private fun createWebViewCallbacks(): FlipboardWebViewClient.PageListener {
        return object : FlipboardWebViewClient.PageListener {
            /**
             * On each page start it shows the new host and disables the reader button until
             * loading reports. It then stores providesSuspendResume and recomputes actions: when
             * that flag is false, counts go to 0 and like and share are disabled.
             */
            override fun onPageStarted2(url: String, providesSuspendResume: Boolean) {
                sourceDomainTextView.text = url.toHttpUrlOrNull()?.host
                updateReaderButton(false)
                singleTapEnabled = providesSuspendResume
                updateCoreActions(item, providesSuspendResume)
            }

            /**
             * The reader button is enabled only while the flag is true and reader mode is on in
             * settings; the edu helper is handed the button on every change.
             */
            override fun onLoadingChanged(loading: Boolean) {
                tabSelected = loading
                updateReaderButton(loading && ReaderEduHelper.isReaderEnabled())
                ReaderEduHelper.showReaderEduIfNeeded(this@DetailActivity, readerViewButton)
            }

            /**
             * Logs a link_webenter item event and adds the item to view history; it does nothing
             * without a real item.
             */
            override fun onPageStalled() {
                item?.let { item ->
                    UsageTracker.createItemEvent(item, section, navFrom, null, carouselPosition, promoted).apply {
                        event_category = EventCategory.general
                        event_action = EventAction.link_webenter
                        submit()
                    }
                    ViewHistoryHelper.createAndInsertViewHistoryItem(item)
                }
            }

            /**
             * Logs link_webview with the reported milliseconds and adds the item to view history
             * again.
             */
            override fun onTimeSpent(timeSpentMillis: Long) {
                item?.let { item ->
                    UsageTracker.createItemEvent(item, section, navFrom, null, carouselPosition, promoted).apply {
                        event_category = EventCategory.general
                        event_action = EventAction.link_webview
                        set(CommonEventData.time_spent, timeSpentMillis)
                        submit()
                    }
                    ViewHistoryHelper.createAndInsertViewHistoryItem(item)
                }
            }
        }
    }

    /**
     * Returns null when there is neither an item nor a URL, which makes onCreate exit. An image
     * item takes the image path even when a URL is also given. Otherwise the web view is used, and
     * a URL wins over the item. The returned view is the anchor for flip actions.
     */
    private fun setupDetailView(item: FeedItem?, detailOpenUrl: String?): View? {
        if (item == null && detailOpenUrl == null) {
            return null
        } else if (item != null && item.isImage()) {
            // Image mode turns interception off; dispatchTouchEvent only recomputes it when a
            // presenter exists, so it stays off here.
            interceptTouches = false
            imageMode = true
            val imageView = DetailImageView(this, section, item)
            // A single tap on the image closes the activity.
            imageView.setOnSingleTapListener { finish() }
            findViewById<ViewGroup>(ViewIds.image_container).run {
                addView(imageView)
                visibility = View.VISIBLE
            }
            return imageView
        }

        val webView = findViewById<FLWebView>(ViewIds.web_view)
        webView.visibility = View.VISIBLE

        // With a URL, the presenter is built without the item and told to load that URL; otherwise
        // it is built from the item.
        detailView = when {
            detailOpenUrl != null -> {
                DetailViewPresenter(this, webView, createWebViewCallbacks())
                        .apply { load(detailOpenUrl) }
            }
            else -> DetailViewPresenter(this, webView, item, createWebViewCallbacks())
        }

        progressBar.visibility = View.VISIBLE
        detailView?.setListener(progressListener)

        // Overscroll-to-close is only wired for items opened from a briefing.
        if (openedFromBriefing) {
            detailView?.webView()?.overScrollListener = object : FLWebView.OnOverScrollListener {
                // Finish only after several consecutive vertically clamped overscrolls
                private var clampedCount = 0

                override fun onOverScrolled2(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
                    if (clampedY) {
                        // For example, five clamped vertical events in a row finish the activity,
                        // but an unclamped event in between resets the count to 0.
                        if (++clampedCount >= 5) {
                            finish()
                            // scrollY 0 means the page was clamped at its top, so the exit runs
                            // toward the top; any other value runs toward the bottom.
                            if (scrollY == 0) {
                                overridePendingTransition(AnimIds.overscroll_enter, AnimIds.overscroll_exit_top)
                            } else {
                                overridePendingTransition(AnimIds.overscroll_enter, AnimIds.overscroll_exit_bottom)
                            }
                        }
                    } else {
                        clampedCount = 0
                    }
                }
            }
        }

        return webView
    }

    /**
     * Copies item and detailView into locals so smart casts hold and each menu lambda sees the
     * values from when the menu opened. The URL is the presenter's current page, falling back to
     * the item's source. A null or blank URL leaves out "view on web".
     */
    private fun showOverflowMenu(btn: View) {
        val overflowMenu = OverflowMenu(this, btn)
        val item = item
        val detailView = detailView
        val url = detailView?.currentUrl() ?: item?.sourceURL
        if (url != null && !url.isBlank()) {
            overflowMenu.addItem(StringIds.view_on_web_option) {
                SocialActions.navigateToUri(this@DetailActivity, Uri.parse(url))
                item?.let { item ->
                    UsageTracker.createEvent(EventCategory.item, EventAction.tap_view_on_web, section, item, item.service).apply {
                        set(CommonEventData.nav_from, "detail")
                        submit()
                    }
                }
            }
        }

        if (item != null) {
            // Save image needs singleTapEnabled as well as the item's own canSaveImage check.
            if (singleTapEnabled && item.canSaveImage()) {
                overflowMenu.addItem(StringIds.save_image_to_device_option) { ImageSaver.saveImage(this, item, section) }
            }
            // Mute is offered outside briefings when the item can be muted, or when muting is
            // available and the section has a single author; the action does nothing if section is
            // null at tap time.
            if (!openedFromBriefing && (item.canMute || (FlipboardManager.instance.isMuteAvailable && section?.hasSingleAuthor() == true))) {
                overflowMenu.addItem(StringIds.mute_menu_item) {
                    section?.let { FeedItemOverflowMenu.showShowLessMenu(this, item, it, null, "detail") }
                }
            }
            if (!openedFromBriefing) {
                overflowMenu.addItem(StringIds.report_item) { section?.let { FeedItemOverflowMenu.showReportDialog(this, item, it, "detail") } }
            }
        }
        overflowMenu.show()
    }

    /**
     * Reports time spent once per call and restarts the clock. For example, 30,000 ms visible
     * minus 4,000 ms of load time reports 26,000. Anything above 43,200,000 ms (12 hours) or below
     * zero is reported as a throwable and sent as 0.
     */
    private fun recordTimeSpent(item: FeedItem?) {
        item ?: return
        // exclude time spent loading from visible time
        var timeSpent = visibleTime - (detailView?.webViewClient()?.totalLoadTime ?: 0L)
        // Discard implausible values (more than 12 hours or negative).
        if (timeSpent > 12 * 60 * 60 * 1000 || timeSpent < 0) {
            CrashReporter.reportThrowable(IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=$timeSpent")
            timeSpent = 0
        }
        UsageTracker.logItemClosed(item, section, itemViewPending,
                1, 0, timeSpent, navFrom, null,
                readerModeTapped, carouselPosition, promoted)
        // Resets the counters so a later call does not count the same span again.
        itemViewPending = false
        visibleTime = 0
        resumedAt = SystemClock.elapsedRealtime()
    }

    /**
     * When enabled is false, the counts are set to 0 and like and share are disabled. Counts are
     * written only when the item has commentary, so otherwise the earlier values stay. A
     * single-author section (isOwnMagazine) clears the second flag of like and flip. With no item,
     * flip and external repost default to enabled.
     */
    private fun updateCoreActions(item: FeedItem?, enabled: Boolean) {
        val actionStates = coreActionsBar.coreActionStates
        val isOwnMagazine = section?.hasSingleAuthor() == true
        item?.commentary?.let { commentary ->
            actionStates.likeState.count = if (enabled) commentary.likeCount(isOwnMagazine) else 0
            actionStates.shareState.count = if (enabled) commentary.commentCount() else 0
            actionStates.flipState.count = if (enabled) commentary.shareCount(isOwnMagazine) else 0
        }
        coreActionsBar.coreActionStates.likeState.flag = enabled && item?.isLiked() ?: false
        // Like needs a likeable item and a user who is not anonymous, besides enabled.
        actionStates.likeState.first = enabled && item != null && item.isLikeable() && !FlipboardManager.instance.currentUser.isAnonymous
        actionStates.likeState.second = !isOwnMagazine
        actionStates.shareState.first = enabled
        actionStates.flipState.first = item?.canShareLink ?: true
        actionStates.flipState.second = !isOwnMagazine
        actionStates.externalRepostState.first = item == null || item.canShareUrl()
    }

    /**
     * Image items hide the button. Otherwise it is shown with the given enabled state, tinted
     * white when enabled and primary_dark when disabled.
     */
    private fun updateReaderButton(enabled: Boolean) {
        val item = item
        if (item?.isImage() == true) readerViewButton.visibility = View.GONE else {
            readerViewButton.visibility = View.VISIBLE
            readerViewButton.isEnabled = enabled
            readerViewButton.setImageResource(DrawableIds.ic_reader_mode_flipboard)
            readerViewButton.imageTintList = ColorStateList.valueOf(RxUtils.getColor(this, if (enabled) ColorIds.white else ColorIds.primary_dark))
        }
    }

    /**
     * Mark an item as read if it can be read and isn't read yet.
     */
    private fun markItemRead(item: FeedItem?, section: Section?) {
        // Acts only when both are present, the item can be read and is not yet read; the manager
        // is then called once with the item and once with null.
        if (item != null && section != null && item.canRead && !item.isRead) {
            FlipboardManager.instance.markItemRead(section, item)
            FlipboardManager.instance.markItemRead(section, null)
        }
    }

    /**
     * A one-element list with the current item, or null without one.
     */
    override fun getReportItems(): List<FeedItem>? {
        return item?.let { listOf(it) }
    }

    override fun getScreenName(): String {
        return "item"
    }

    /**
     * For each event, when a presenter exists, interception is on if there is no web view, the web
     * view is not scrolled horizontally, or more than one pointer is down.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        detailView?.let {
            interceptTouches = it.webView() == null || it.webView().scrollX == 0 || ev.pointerCount > 1
        }
        // An IllegalArgumentException from normal dispatch is logged, and the event is reported as
        // not handled.
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            LOG.errorThrowable(e)
            false
        }
    }

    /**
     * Posts the section's active duration before closing, adding the time since resumeTime when it
     * is positive. For example, an activeTime of 5,000 resumed 2,000 ms ago posts 7,000.
     */
    override fun finish() {
        section?.let {
            var activeDuration = activeTime
            if (resumeTime > 0) {
                activeDuration += System.currentTimeMillis() - resumeTime
            }
            SectionState.eventBus.post(SectionProgressEvent(it.remoteId, activeDuration))
        }
        // Result code 3 with an empty intent goes back to the caller.
        setResult(3, Intent())
        super.finish()
        // overridePendingTransition must follow super.finish to replace the default exit
        // animation.
        if (imageMode) {
            overridePendingTransition(0, AnimIds.image_exit)
        }
    }

    /**
     * A back press goes, in order, to the presenter (consumed when canGoBack reports true), then
     * to the top back-stack fragment, then to the default behavior.
     */
    override fun onBackPressed() {
        if (detailView?.canGoBack() == true) {
            return
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            val index = supportFragmentManager.backStackEntryCount - 1
            val entry = supportFragmentManager.getBackStackEntryAt(index)
            val fragment = supportFragmentManager.findFragmentById(entry.id)
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                        .remove(fragment)
                        .commit()
                // Runs the removal at once, so the fragment is gone before the method returns.
                supportFragmentManager.executePendingTransactions()
                return
            }
        }

        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Fullscreen is applied again after each configuration change.
        applyFullscreen()
    }

    /**
     * Any failed check ends with finish and an early return, so nothing after it runs and item
     * stays null.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }

        // Data checks (can restore from saved state, no way to get an section).
        if (savedInstanceState != null) {
            val savedTime = savedInstanceState.getLong("state_saved_timestamp")
            // A missing timestamp reads as 0 and skips the check. For example, with a 600,000 ms
            // limit, a state saved 700,000 ms ago makes the activity exit.
            if (savedTime > 0 && System.currentTimeMillis() - savedTime > ConfigManager.config.itemStateRestoreMaximumAgeIntervalMillis) {
                LOG.debug("exiting, past max restore time")
                finish()
                return
            }
        }
        val extras = intent.extras
        // Without a section, an intent with one extra or none is not enough to show anything.
        if (section == null && (extras == null || extras.size() <= 1)) {
            LOG.debug("exiting, no section present")
            // We don't have anything to show to the user
            finish()
            return
        }

        val networkManager = FlipboardManager.instance.networkManager
        // Exits only when the device is offline and the connection type is "disabled".
        if (!networkManager.isOnline && networkManager.connectionType == "disabled") {
            CustomToast.showToastOnActivity(this, getString(StringIds.network_disabled_message))
            finish()
            return
        }
        setBottomSheetEnabled(true)
        // Variable setup
        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        promoted = intent.getBooleanExtra("extra_item_promoted", false)
        carouselPosition = intent.getIntExtra("position_in_round_up_item_carousel", -1)
        val openedFromWidget = intent.getBooleanExtra("extra_opened_from_widget", false)
        // Widget launches are never counted as launched by Flipboard.
        launchedByFlipboard = launchedByFlipboard && !openedFromWidget
        val itemId = intent.getStringExtra("extra_current_item")
        section?.let { section ->
            val ri = section.findItemByIdOrDefault(itemId)
            // Tries the section's item (or its default), unwrapped by getOriginalItem, and falls
            // back to item JSON from saved state.
            item = ri?.run { FeedItemUtils.getOriginalItem(ri) } ?: run {
                savedInstanceState?.getString("state_item_json")?.run {
                    JsonUtil.fromJson(this, FeedItem::class.java)?.also {
                        // The restored item is added to the section without duplicates, so later
                        // lookups by id find it.
                        section.addItemsUnique(listOf(it))
                    }
                }
            }
            // Widget launches are tracked with the section id and the requested item id.
            if (!launchedByFlipboard && openedFromWidget) {
                UsageTracker.trackLaunch(intent, section.remoteId, itemId, null)
            }
        }
        navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"

        // Generate a synthetic item if the section doesn't contain one.
        val item = this.item ?: FeedItem("synthetic-client-unknown-item-type").apply {
            // The placeholder keeps the requested id, so the open event refers to it.
            id = itemId
            val refAdId = intent.getIntExtra("extra_referring_ad_id", 0)
            // A positive referring ad id attaches an ad holder carrying that id and the ad type
            // extra.
            if (refAdId > 0) {
                val ad = Ad().apply { ad_id = refAdId.toString() }
                ad.ad_type = intent.getStringExtra("extra_referring_ad_type")
                adHolder = AdManager.AdHolder(ad)
            }
        }

        // The placeholder is used only for read-marking, the open event and history; this.item
        // stays null, so setupDetailView needs a URL or it returns null.
        markItemRead(item, section)
        UsageTracker.logItemOpened(item, section, navFrom, null, getReferrer(this), carouselPosition, promoted)
        ViewHistoryHelper.createAndInsertViewHistoryItem(item)

        // Set up the correct layout
        val layout = if (FlipboardManager.instance.isTabletMode) LayoutIds.detail_activity_tablet else LayoutIds.detail_activity
        // Once the data has been loaded, load up all the views.
        val contentView = View.inflate(this, layout, null)
        // The views below are looked up by id, and they exist only after this layout is set.
        setContentView(contentView)

        // We might not have an item at all.
        val view = setupDetailView(this.item, intent.getStringExtra("detail_open_url"))
        // On failure it reports the section, item id and extras. A widget launch relaunches
        // LaunchActivity in a new, cleared task before finishing.
        if (view == null) {
            LOG.debug("exiting, can't find a fitting detailview")
            CrashReporter.reportThrowable(IllegalStateException("can't find a fitting detailview"),
                "section is ${section}, item id is ${currentItemId}, extras: $extras")
            if (openedFromWidget) {
                val newIntent = LaunchActivity.createIntent(this, navFrom).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(newIntent)
            }

            finish()
            return
        }

        // Set up the touch listeners for the top views.
        backButton.setOnClickListener { onBackClick(it) }

        // The reader button starts disabled until onLoadingChanged enables it.
        updateReaderButton(false)

        readerViewButton.setOnClickListener { onReaderModeClick(it) }
        overflowButton.setOnClickListener { onOverflowClick(it) }

        with(coreActionsBar.coreActionStates) {
            // The style follows the item's account service name, defaulting to "flipboard" when
            // there is no item.
            selectedStyle = ServiceType.fromServiceId(this@DetailActivity.item?.getAccountServiceName() ?: "flipboard")
            coreActionsBar.centerAllActions = FlipboardManager.instance.isTabletMode
        }
        coreActionsBar.isBackgroundAlwaysDark = true
        // Each tap builds a SectionNavigation with nav_from "detail"; taps for actions without an
        // item do nothing, except share and a URL flip.
        coreActionsBar.onCoreActionClick = { socialActionType, isActionButtonTap ->
            val navHelper = SectionNavigation(this, section, "detail")
            when (socialActionType) {
                SocialActionType.LIKE -> {
                    val feedItem = this@DetailActivity.item
                    if (feedItem != null) {
                        // The action-button part of like opens the comment editor; a tap on the
                        // main part toggles the like.
                        if (isActionButtonTap) {
                            SectionActionRouter.openCommentEditor(navHelper, FeedItemFlags(feedItem))
                        } else {
                            SectionActionRouter.toggleLike(navHelper, FeedItemView(feedItem, contentView2))
                        }
                    }
                }
                SocialActionType.COMMENT -> {
                    val feedItem = this@DetailActivity.item
                    if (feedItem != null) {
                        SectionActionRouter.handleCommentInfo(navHelper, FeedItemFlags(feedItem))
                    }
                }
                SocialActionType.SHARE -> {
                    var feedItem = this@DetailActivity.item
                    val currentUrl = detailView?.currentUrl()
                    // The item is shared only if it is an image or the page still shows its
                    // webUrl. After the user has followed a link, an item holding just the current
                    // URL is shared instead.
                    if (feedItem == null || !feedItem.isImage() && currentUrl != feedItem.webUrl) {
                        feedItem = FeedItem().apply { sourceURL = detailView?.currentUrl() }
                    }
                    SectionActionRouter.handleShareInfo(navHelper, SheetInfo(feedItem))
                }
                SocialActionType.FLIP -> {
                    val feedItem = this@DetailActivity.item
                    val currentUrl = detailView?.currentUrl()
                    // An action-button tap opens comments. Otherwise the item is flipped when it
                    // matches the page, else the current URL is flipped; with none of these,
                    // nothing happens.
                    if (isActionButtonTap && feedItem != null) {
                        SectionActionRouter.openComments(navHelper, FeedItemFlags(feedItem))
                    } else if (feedItem != null && (feedItem.isImage() || currentUrl == feedItem.webUrl)) {
                        SectionActionRouter.handleFlipInfo(navHelper, FeedItemInfo(feedItem, anchor = view, signInLabel = feedItem.topicName))
                    } else if (currentUrl != null) {
                        // Only the raw URL flip logs tap_flip here, with no item.
                        UsageTracker.create(EventCategory.item, EventAction.tap_flip, section, null, "detail").submit()
                        SectionActionRouter.handleFlipInfo(navHelper, UrlInfo(currentUrl, view))
                    }
                }
                SocialActionType.MASTODON_BOOST -> {
                    val feedItem = this@DetailActivity.item
                    if (feedItem != null) {
                        SectionActionRouter.showMastodonBoost(navHelper, FeedItemHolder(feedItem))
                    }
                }
                SocialActionType.EXTERNAL_REPOST -> {
                    val feedItem = this@DetailActivity.item
                    if (feedItem != null) {
                        // External repost passes the item's service to the flip flow.
                        SectionActionRouter.handleFlipInfo(navHelper, FeedItemInfo(feedItem, feedItem.service, view, feedItem.topicName))
                    }
                }
                else -> {}
            }
        }
        // The first render assumes the page provides suspend and resume.
        updateCoreActions(this.item, true)

        this.item?.let { item ->
            item.addObserver(commentaryObserver)
            // A logged-out user whose intent asks for the social card goes straight to the comment
            // flow, using the caller's nav_from.
            val loggedIn = FlipboardManager.instance.currentUser.isLoggedIn
            if (!loggedIn && intent.getBooleanExtra("extra_open_social_card", false)) {
                val nav = SectionNavigation(this, section, navFrom)
                SectionActionRouter.handleCommentInfo(nav, FeedItemFlags(item))
            }
        }

        // Counted only after every early exit has passed.
        UserEngagement.incrementDetailViews()
        LengthenUrlSubject.onActivityResumed(this)
    }

    /**
     * The observer is removed before teardown, so no posted update outlives the activity. Time is
     * recorded next, and loading about:blank then stops the page's content.
     */
    public override fun onDestroy() {
        item?.removeObserver(commentaryObserver)
        super.onDestroy()
        recordTimeSpent(item)
        detailView?.webView()?.loadUrl("about:blank")
    }

    /**
     * Adds the span since resumedAt to visibleTime and tells the page client it is paused. For
     * debug users, it also writes a breadcrumb and an offline note.
     */
    override fun onPause() {
        super.onPause()
        visibleTime += SystemClock.elapsedRealtime() - resumedAt
        detailView?.webViewClient()?.markPaused()
        if (ConfigManager.config.debugUsers.contains(FlipboardManager.instance.currentUser.uid)) {
            if (!FlipboardManager.instance.networkManager.isConnected) {
                FirebaseCrashlytics.getInstance().log("Detail Activity - Device is offline")
            }
            CrashReporter.reportThrowable(RuntimeException("Pausing Detail Activity"), "Check the breadcrumbs")
        }
    }

    /**
     * Restarts the visible-time clock and the client's timer. The consent check is posted to the
     * content view's queue rather than run inline.
     */
    override fun onResume() {
        super.onResume()

        resumedAt = SystemClock.elapsedRealtime()
        detailView?.webViewClient()?.markResumed()
        contentView2.post { ConsentHelper.tryRetrieveConsentStatus(this) }
    }

    /**
     * Saves the item JSON and a timestamp, which onCreate reads to restore the item or to exit
     * when the state is too old.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        item?.let { outState.putString("state_item_json", JsonUtil.toJson(it)) }
        outState.putLong("state_saved_timestamp", System.currentTimeMillis())
    }
}
