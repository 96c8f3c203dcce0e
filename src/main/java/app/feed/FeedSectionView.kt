/*
 * Shows one section's feed as a vertical RecyclerView list with an optional header bar,
 * pull-to-refresh and inline ads. Events from the section's event bus drive the list.
 * handleSectionEvent clears the adapter on a fresh load and appends each item it receives. On
 * Finished it opens a preselected item, flushes pending rows and reports visible items to the
 * shared SectionStateStore. Scrolling down advances lastAdCheckIndex, logs placement usage for ads
 * that came into view and asks AdManager2 for another ad; the manager calls back through
 * tryToPlaceAd and getPlacedAds. onCreate wires the subscriptions and then either fetches the
 * section or replays cached events to restore the saved position; onDestroy discards unseen ads
 * and releases the ad manager.
 */
package app.feed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.consent.ConsentHelper
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.OverflowMenu
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.board.BaseSectionPresenter
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.board.FollowTopicHelper
import app.startup.MagazineActions
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.removeSelfFromContributors
import flipboard.gui.board.showSectionEditMenu
import flipboard.gui.section.SectionState
import flipboard.gui.section.SimilarArticleHandler
import flipboard.gui.section.ItemNavigator
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.NglFeedConfig
import flipboard.model.toValidItem
import flipboard.service.AdManager2
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section.SectionEvent.SectionSaved
import flipboard.service.Section
import flipboard.service.SectionAdsHandler
import flipboard.service.UserSession
import flipboard.service.FeedUpdater.fetchSection
import flipboard.space.SubsectionsBarState
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import flipboard.util.SocialActions
import hi.AdQueryConfig
import core.R
import experiments.SnapScrollExperiment
import extensions.AppStateHelper
import extensions.DisplayUtils
import util.getAttrColor
import util.applySchedulers
import util.observeOnMain
import app.startup.BriefingIntents
import app.startup.CrashReporter
import app.startup.FlipboardUiUtils
import app.startup.IntentNavigator
import app.startup.SectionActions
import app.startup.SectionStateStore
import util.bindToView
import util.findActivity
import app.messaging.NoOpConsumer
import usage.UsageTracker
import java.util.TreeMap
import kotlin.math.max

class FeedSectionView(activity: FlipboardActivity,
                      model: SectionStateStore,
                      section: Section,
                      navFrom: String,
                      private val showTitle: Boolean,
                      private val isEmbedded: Boolean,
                      private val topOffset: Int = 0,
                      private val onSectionLinkSelected: ((ValidSectionLink) -> Unit)? = null,
                      private val startSection: Section? = null,
                      private val sectionLinks: List<ValidSectionLink>? = null,
                      savedState: SubsectionsBarState.SavedState? = null,
                      parentSection: Section? = null,
                      item: FeedItem? = null,
                      showFooter: Boolean = false) : BaseSectionPresenter(section, model, navFrom) {

    /**
     * Lifecycle callbacks for a single ad: shown, clicked (the source view may be null), dismissed
     * and removed.
     */
    interface AdEventListener {

        fun onAdShown(ad: Ad)

        fun onAdClicked(ad: Ad, sourceView: View?)

        fun onAdDismissed(ad: Ad)

        fun onAdRemoved(ad: Ad)
    }

    private val activity = activity
    /**
     * The ad manager reads the current ad rows through getPlacedAds and inserts new ads through
     * tryToPlaceAd, so both callbacks act on this view's adapter.
     */
    private val adManager = AdManager2(activity,
            false,
            adQueryConfig = AdQueryConfig(),
            getPlacedAds = ::getPlacedAds,
            tryToPlaceAd = ::tryToPlaceAd)
    /**
     * Set when a request is blocked while consent is pending. The consent bus subscription in
     * onCreate clears it and retries tryPlaceAd.
     */
    private var adPending = false
    private val layoutConfig: NglFeedConfig? = section.nglFeedConfig

    /**
     * Highest adapter position already scanned for ads, or -1 before the first layout measures it.
     * A fresh load resets it to -1.
     */
    private var lastAdCheckIndex = -1
    /**
     * Passed to requestAd. onScrolled resets it to zero when an ad falls in the newly scrolled
     * range, then adds the countSkipped rows that follow the last placed ad or the previous check
     * index.
     */
    private var adInsertOffset = 0

    private val adapterHelper = AdActionListener(activity, adManager)

    private val headerHeight = DisplayUtils.getHeaderHeight()
    /**
     * Height left for content. Embedded pages subtract title_height, title_bottom and topOffset
     * from the screen height. Other pages subtract title_height_small and topOffset.
     */
    private val availableHeight = if (isEmbedded) {
        DisplayUtils.getScreenHeight(activity) -
                activity.resources.getDimensionPixelSize(R.dimen.title_height) -
                topOffset -
                activity.resources.getDimensionPixelSize(R.dimen.title_bottom)
    } else {
        DisplayUtils.getScreenHeight(activity) -
                activity.resources.getDimensionPixelSize(R.dimen.title_height_small) -
                topOffset
    }

    private val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

    /**
     * Built for startSection when one is given, otherwise for section. getSectionView returns it.
     */
    private val itemAdapter = SectionState(true, isEmbedded, startSection ?: section, parentSection, item)

    /**
     * Supplies the RecyclerView, the SwipeRefreshLayout and the floating view coordinator that the
     * ad code uses.
     */
    private val pageWrapper = ActivePageRecyclerViewWrapper(activity)

    @SuppressLint("InflateParams")
    private val headerView = if (isEmbedded || showFooter) null else FeedActionBar(activity).apply {
        backButton.setOnClickListener {
            onBackClicked(model, this, it)
        }
        flipboardButton.setOnClickListener {
            onFlipboardClicked(this, it)
        }
        sectionTitleView.setOnClickListener {
            onSectionTitleClicked(this@FeedSectionView, this, section, it)
        }
        shareButton.setOnClickListener {
            onShareClicked(this@FeedSectionView, it)
        }
        flipButton.setOnClickListener {
            onFlipClicked(this@FeedSectionView, it)
        }
        flipComposeButton.setOnClickListener {
            onComposeClicked(section, this, it)
        }
        personalizeButton.setOnClickListener {
            onPersonalizeClicked(this@FeedSectionView, section, this, it)
        }
        setNavFrom("layout")
        updateHeader(section, startSection, sectionLinks, showTitle)
        overflowButton.setOnClickListener {
            showOverflowMenu(this, section, this@FeedSectionView, it)
        }
    }

    private val contentLayout = LinearLayout(activity).apply {
        setBackgroundColor(findActivity().getAttrColor(R.attr.background))
        orientation = LinearLayout.VERTICAL
        headerView?.let { header ->
            addView(header, ViewGroup.LayoutParams.MATCH_PARENT, activity.resources.getDimensionPixelSize(R.dimen.title_height_small))
            // Fades the title as the header scrolls. At changedY 0 alpha is 1, at 20 it is (50 -
            // 20) / 50 = 0.6, at 50 it is 0. Beyond 50 the title is made invisible.
            pageWrapper.onHeaderViewVisibilityChange = { changedY ->
                val transparencyThreshold = 50f

                changedY.toFloat().let {
                    if (it <= transparencyThreshold) {
                        header.sectionTitleView.alpha = (transparencyThreshold - it) / transparencyThreshold
                        header.sectionTitleView.visibility = View.VISIBLE
                    } else {
                        header.sectionTitleView.alpha = 0f
                        header.sectionTitleView.visibility = View.INVISIBLE
                    }
                }

            }
        }
        addView(pageWrapper,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    // Embedded pages have no header bar in this layout, so the list is pushed down
                    // by title_height instead.
                    topMargin = if (isEmbedded) activity.resources.getDimensionPixelSize(R.dimen.title_height) else 0
                })
    }

    /**
     * On tablets the content is wrapped in a FrameLayout at content_width and centered. On phones
     * the content layout itself is the root.
     */
    private val rootView = if (FlipboardManager.instance.isTablet()) {
        FrameLayout(activity).apply {
            setBackgroundColor(findActivity().getAttrColor(R.attr.card))
            addView(contentLayout,
                    FrameLayout.LayoutParams(activity.resources.getDimensionPixelSize(R.dimen.content_width), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            )
        }
    } else contentLayout

    /**
     * Receives rootView, the muted-sources callback and a similar-article handler that inserts
     * through tryInsertSimilarArticle. The header's title and flip buttons act through it.
     */
    private val navController = SectionActions(activity,
            startSection,
            section,
            onSectionLinkSelected,
            model,
            item,
            rootView,
            ::notifyMutedSourcesChanged,
            "layout",
            SimilarArticleHandler(section, ::tryInsertSimilarArticle)
    )

    private val adapter = SectionFeedAdapter(
            activity,
            layoutManager,
            adManager,
            section,
            startSection,
            sectionLinks,
            savedState,
            navController,
            adapterHelper,
            layoutConfig,
            isEmbedded,
            headerHeight,
            availableHeight,
            itemAdapter
    )

    private val recyclerView = pageWrapper.recyclerView.apply {
        layoutManager = this@FeedSectionView.layoutManager
        adapter = this@FeedSectionView.adapter
        // The spacing decoration gets topOffset. The adapter supplies its own second decoration.
        addItemDecoration(SpacingItemDecoration(1, topOffset))
        addItemDecoration(this@FeedSectionView.adapter.decoration)
        if (SnapScrollExperiment.isEnabled()) {
            // When the experiment is on, scrolling snaps only to children whose adapter position
            // the adapter reports as a snap target.
            ChildSnapHelper { child ->
                this@FeedSectionView.adapter.isSnapTarget(this@FeedSectionView.layoutManager.getPosition(child))
            }.attachToRecyclerView(this)
        }
        // lastAdCheckIndex needs a real last-visible position. If the list has not been laid out
        // yet, a one-shot listener reads it after the first layout and then removes itself.
        // Otherwise it is read at once.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    view.removeOnLayoutChangeListener(this)
                    if (lastAdCheckIndex == -1) lastAdCheckIndex = this@FeedSectionView.layoutManager.findLastVisibleItemPosition()
                }
            })
        } else {
            if (lastAdCheckIndex == -1) lastAdCheckIndex = this@FeedSectionView.layoutManager.findLastVisibleItemPosition()
        }
    }

    private val refreshLayout = pageWrapper.swipeRefreshLayout.apply {
        // Static sections cannot be pulled to refresh.
        if (section.isStatic()) {
            isEnabled = false
        }
        setColorSchemeResources(R.color.refresh)
        setOnRefreshListener {
            fetchSection(section, false, true)
        }
        setProgressViewOffset(false, topOffset, topOffset + findActivity().resources.getDimensionPixelSize(R.dimen.refresh_offset))
    }

    /**
     * Called by SectionActions after sources are muted, so the adapter can restore the items it
     * hid.
     */
    private fun notifyMutedSourcesChanged() {
        adapter.restoreHiddenItems()
    }

    /**
     * Both paths finish the current activity. The briefing path also opens the briefing with the
     * back animation. The other path starts the home intent.
     */
    private fun goBack(header: FeedActionBar) {
        if (FlipboardManager.instance.isBriefingPlus) {
            BriefingIntents.openBriefing(header.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            header.findActivity().overridePendingTransition(R.anim.back_enter, R.anim.back_exit)
            header.findActivity().finish()
        } else {
            val intent = IntentNavigator.homeIntent(header.findActivity(), "single_item_back")
            header.findActivity().startActivity(intent)
            header.findActivity().finish()
        }
    }

    private fun onComposeClicked(section: Section, header: FeedActionBar, view: View?) {
        // Records a section tap with target "flip_compose" before the compose screen opens.
        UsageTracker.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap, section).set(UsageEvent.CommonEventData.target_id, "flip_compose").submit()

        IntentNavigator.startFlipCompose(header.findActivity(), section, 23422) { requestCode, resultCode, data ->
            onComposeResult(section, requestCode, resultCode, data)
        }
    }

    /**
     * Any OK result refetches the section. The request code and data are not checked.
     */
    private fun onComposeResult(section: Section, requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            fetchSection(section, false, true)
        }
    }

    private fun onPersonalizeClicked(sectionView: FeedSectionView, section: Section, header: FeedActionBar, view: View?) {
        // Customization targets the start section when one exists, so pages reached from a section
        // link act on their parent.
        val targetSection = sectionView.startSection ?: section

        BoardCustomizePresenter.show(header.findActivity(), targetSection, UsageEvent.MethodEventData.personalize, "layout_nav_bar", onSheetDismissedCallback = { followed ->
            FollowTopicHelper.followTopicIfNeeded(header.findActivity(), targetSection, "layout_nav_bar", followed)
        })
    }

    /**
     * Items are added on conditions. Share is always present. Follow appears when the section is
     * not followed. Edit appears for topics, profiles and boards. Magazine authors get edit and
     * delete. Non-owners of a profile get view profile and block or unblock. Non-owners of a
     * profile or magazine get report author. Contributors who are not the author get a remove
     * option.
     */
    private fun showOverflowMenu(header: FeedActionBar, section: Section, sectionView: FeedSectionView, overflowButton: View) {

        val overflowMenu = OverflowMenu(header.findActivity(), overflowButton).apply {
            addItem(R.string.share_section) { SocialActions.shareSection(sectionView.activity, section, "layout", R.string.share_section) }
            if (!section.isFollowed()) addItem(R.string.follow) {
                FlipboardManager.instance.currentUser.addSection(section, true, true, "layout", null, null)
            }
            if (section.isTopic() || section.isProfile() || section.isBoard()) addItem(R.string.edit_section) {
                showSectionEditMenu(header.findActivity(), section, UsageEvent.MethodEventData.overflow_menu, "layout_nav_bar")
            }
            val isAuthor = section.isOwnedBy(FlipboardManager.instance.currentUser)
            if (section.isMagazine() && isAuthor) {
                addItem(R.string.edit_magazine) {
                    // Finds the user's magazine by matching remote ids. If none matches, the item
                    // does nothing.
                    FlipboardManager.instance.currentUser.magazines
                            .firstOrNull { it.remoteid == section.remoteId }
                            ?.let { magazine -> MagazineActions.editMagazine(magazine, header.findActivity(), null, "section_item") }
                }
                addItem(R.string.magazine_delete) {
                    MagazineActions.deleteMagazine(header.findActivity(), section, true, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
            }
            if (!section.isOwnedBy(FlipboardManager.instance.currentUser)) {
                if (section.isProfile()) {
                    section.meta.profileSectionLink?.let { profileSectionLink ->
                        addItem(R.string.view_profile) {
                            SocialActions.openProfile(header.findActivity(), profileSectionLink)
                        }
                    }
                    val author = section.userId
                    if (author != null) {
                        // The title toggles between unblock and block wording from the section's
                        // current blocked state.
                        val blockTitle = header.context.getString(if (section.isBlockedAuthor()) R.string.unblock_author else R.string.block_author_with_name, section.title)
                        addTitledItem(blockTitle) { SocialActions.toggleBlockAuthor(section, sectionView.activity) }
                    }
                }
                if (section.isProfile() || section.isMagazine()) {
                    section.userId?.let { author ->
                        addItem(R.string.report_author) {
                            SocialActions.Reporting.reportAuthor(sectionView.activity, author, section.meta.authorUsername, section)
                        }
                    }
                }
            }
            if (!isAuthor && FlipboardManager.instance.currentUser.isContributorSection(section)) {
                addItem(R.string.remove_section) { removeSelfFromContributors(header.findActivity(), section) }
            }
        }
        overflowMenu.show()
    }

    private fun onBackClicked(model: SectionStateStore, header: FeedActionBar, view: View?) {
        // Sections opened from a push notification go back to home or briefing through goBack. Any
        // other source simply finishes the activity.
        if (model.sectionSource == "push_notification") {
            goBack(header)
        } else {
            header.findActivity().finish()
        }
    }

    private fun onFlipboardClicked(header: FeedActionBar, view: View?) {
        goBack(header)
    }

    private fun onSectionTitleClicked(sectionView: FeedSectionView, header: FeedActionBar, section: Section, view: View?) {
        // Only the navFrom label differs. The menu anchors to the tapped view, or to the header
        // when no view is given.
        if (sectionView.startSection != null) {
            sectionView.navController.showSectionMenu(view ?: header, "layout_nav_bar")
        } else {
            sectionView.navController.showSectionMenu(view ?: header, "layout")
        }
    }

    private fun onShareClicked(sectionView: FeedSectionView, view: View?) {
        SocialActions.shareSection(sectionView.activity, sectionView.getSection(), "layout_nav_bar", R.string.share_section)
    }

    private fun onFlipClicked(sectionView: FeedSectionView, view: View?) {
        sectionView.navController.openSection("layout_nav_bar")
    }

    /**
     * findLastVisibleItemPosition returns -1 when nothing is visible, so nextPosition is 0 and the
     * insert is skipped. With positions 0 to 6 visible, the item goes in at 7.
     */
    private fun tryInsertSimilarArticle(item: FeedItem) {
        item.toValidItem()?.let { targetItem ->

            val nextPosition = layoutManager.findLastVisibleItemPosition() + 1

            if (nextPosition > 0) {
                log.info("Inserting item at $nextPosition.")
                adapter.insertItem(targetItem, nextPosition)
            }
        }
    }

    /**
     * Width and height are zero before the list is laid out, and then no ad is requested. The
     * height passed excludes headerHeight, and both sizes go to the manager in dp.
     */
    private fun tryPlaceAd() {
        val adWidth = recyclerView.width
        val adHeight = recyclerView.height

        if (adWidth > 0 && adHeight > 0) {

            // Defers the request until consent is known. adPending makes the consent handler in
            // onCreate retry.
            if (ConsentHelper.shouldWaitForConsent()) {
                debugLog(AdManager.log) { "[${getSection().title}] Waiting for consent status to fetch ads" }
                adPending = true
                return
            }

            adManager.requestAd(
                    getSection(),
                    getSection().remoteId,
                    DisplayUtils.pxToDp(adWidth, activity),
                    DisplayUtils.pxToDp(adHeight - headerHeight, activity),
                    lastAdCheckIndex,
                    adInsertOffset,
                    activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                    pageWrapper.floatingViewCoordinator,
                    ::getNeighboringUrls,
                    ::getBrandSafetyTargetingKeys
            )
        }
    }

    /**
     * AdManager2 calls this with a ready ad. The adapter places it relative to the first visible
     * position and lastAdCheckIndex. The lambda lets the adapter have an unsafe ad replaced.
     */
    private fun tryToPlaceAd(adHolder: AdManager.AdHolder) {
        adapter.placeAd(adHolder, layoutManager.findFirstVisibleItemPosition(), lastAdCheckIndex, pageWrapper.floatingViewCoordinator) {
            adManager.replaceUnsafeAd(adHolder, getSection(), pageWrapper.floatingViewCoordinator)
        }
    }

    private fun updateAdsFromItems(items: List<PackageItem>) {
        // Only items with a social activity id are fetched. If ids repeat, associateBy keeps the
        // last item for each id.
        val itemMap = items.flattenToFeedItems().filter { it.socialActivityId != null }.associateBy { it.socialActivityId!! }
        FlipboardManager.instance.activityCache.fetchActivityFor(itemMap)
    }

    /**
     * Returns the index among ad rows only, not the adapter position. For rows [card, ad A, card,
     * ad B], ad B gives 1. This value becomes the ad's placementIndex.
     */
    private fun indexOfItem(target: AdItem2<*>): Int {
        return adapter.items.filter { it is AdItem2<*> }.indexOf(target)
    }

    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys? = adapter.buildBrandSafetyReport(lastAdCheckIndex)

    private fun getNeighboringUrls(): List<String> = adapter.getSourceUrls(lastAdCheckIndex)

    /**
     * Expects the holder to sit in one of the adapter's ad rows. `first` throws if no row holds
     * it.
     */
    private fun findAdSlot(holder: AdManager.AdHolder) = adapter.items.filterIsInstance<AdItem2<*>>().first { it.adHolder == holder }

    /**
     * Maps adapter position to ad holder for every ad row. TreeMap keeps the entries sorted by
     * position for AdManager2.
     */
    private fun getPlacedAds(): TreeMap<Int, AdManager.AdHolder> = adapter.items
            .mapIndexedNotNull { index, feedItem -> (feedItem as? AdItem2<*>)?.adHolder?.let { index to it } }
            .toMap(TreeMap())

    private fun handleSectionEvent(event: Section.Event) {
        when (event) {
            is Section.Event.Started -> {
                // Marks that this view saw the load begin, so later items are appended one by one
                // instead of replayed in bulk at Finished.
                loadedOnce = true

                // A load-more keeps the current rows. A fresh load clears them. discardUnseenAds
                // must run before lastAdCheckIndex is reset, because it uses the old index to tell
                // seen ads from unseen ones.
                if (!event.isLoadMore) {
                    adapter.clear()

                    adManager.discardUnseenAds(lastAdCheckIndex)
                    lastAdCheckIndex = -1
                    adInsertOffset = 0

                    pageWrapper.floatingViewCoordinator.dismissAll()
                    adManager.resetState()
                }

            }
            is Section.Event.MetaUpdated -> {

                if (getSection().isMagazine()) {
                    getSection().loadContributors()
                }

                // Metadata can change the title or follow state, so the header is rebuilt from the
                // current section.
                headerView?.updateHeader(getSection(), startSection, sectionLinks, showTitle)
            }
            is Section.Event.ItemReceived -> {
                // Before any Started event has been seen, items are not added here. The spinner is
                // shown, and Finished adds the section's full item list instead.
                if (loadedOnce) {
                    event.item.toValidItem()?.let(adapter::addFeedItemWithAds)
                } else {
                    refreshLayout.isRefreshing = true
                }
            }
            is Section.Event.Finished -> {

                refreshLayout.isRefreshing = false

                // Happens when the view subscribed after loading began, so the items never arrived
                // one by one.
                if (!loadedOnce) {
                    getSection().items.forEach { feedItem ->
                        feedItem.toValidItem()?.let(adapter::addFeedItemWithAds)
                    }
                }

                val feedItem = getSection().items.firstOrNull()

                val validItem = feedItem?.toValidItem()

                // Only the first item is checked. model.preselectedOpened makes the preselected
                // item open once per model, without a transition.
                if (validItem != null && validItem.legacyItem.preselected) {

                    if (!model.preselectedOpened) {
                        model.preselectedOpened = true

                        ItemNavigator.open(validItem, getSection(), activity = activity, fromSeneca = false, view = null, navFrom = model.sectionSource ?: navFrom)
                        activity.overridePendingTransition(0, 0)

                        // A static section whose only item was just opened has nothing else to
                        // show, so the activity closes.
                        if (getSection().items.size == 1 && getSection().isStatic()) {
                            activity.finish()
                        }
                    }
                }

                if (getSection().isEOF()) {
                    adapter.flushPendingItems()
                }

                if (isActive()) {
                    // Visible items are reported to the section state only while the page is
                    // active.
                    updateSectionItems(adapter.itemsSnapshot)
                }

                // Prefetches social activity for up to five visible items.
                updateAdsFromItems(adapter.getVisibleItems(5))
            }
            is Section.Event.Failed -> {
                refreshLayout.isRefreshing = false
            }
            is Section.Event.AdsUpdated -> {
                SectionAdsHandler.onAdsUpdated(activity, getSection().feedType, getSection().remoteId, event.ads, isEmbedded)
            }
        }
    }

    private fun updateSectionItems(items: List<PackageItem>) {
        // Nothing is reported when the model has no state for this section.
        val sectionState = model.sectionViews[getSection()]
        sectionState?.onItemsVisible(items.flattenToFeedItems(), getSection(), model.sectionSource ?: navFrom)
    }

    /**
     * On resume, the current rows are reported and their social activity is prefetched, the same
     * work a Finished event does.
     */
    override fun resumeSection() {
        super.resumeSection()
        updateSectionItems(adapter.itemsSnapshot)
        updateAdsFromItems(adapter.getVisibleItems(5))
    }

    override fun getFeedItems(): List<FeedItem> = adapter.itemsSnapshot.flattenToFeedItems()

    fun onPageVisibilityChanged(isVisible: Boolean, isUserAction: Boolean) {
        val controller = navController.listener
        // Passes true when the page becomes hidden. There is no controller when the nav listener
        // is null.
        controller?.cancelPendingInsertion(!isVisible)
    }

    override fun getView(): View = rootView

    override fun getContainerView(): View = rootView

    /**
     * An idle scroll reports the current rows to the section state.
     */
    override fun onIdleScroll() = refreshSectionState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The wrapper is initialized before any listener is attached to its RecyclerView.
        pageWrapper.init2()

        getRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Runs only when scrolling stops on an active page. It saves the first visible
                // item's id, or null, as the restore point for this section.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isActive()) {
                    updateAdsFromItems(adapter.getVisibleItems(5))

                    val firstVisibleItem = adapter.getFirstVisibleFeedItem()

                    model.savedPositions[getSection()] = firstVisibleItem?.id

                    if (firstVisibleItem != null) {
                        debugLog(log) { "[${getSection().title}] save position at item: ${firstVisibleItem.id} - ${firstVisibleItem.legacyItem.title}" }

                        // Only content view holders get the idle-scroll notification.
                        for (holder in viewHolders(recyclerView)) {
                            if (holder is ContentViewHolder<*>) {
                                holder.onScrollIdle()
                            }
                        }
                    }

                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward and horizontal-only scrolls never advance the ad check.
                if (dy <= 0) return

                val newLastVisibleItem = layoutManager.findLastVisibleItemPosition()

                if (newLastVisibleItem > lastAdCheckIndex) {

                    // Covers ads placed after lastAdCheckIndex up to and including the new last
                    // visible position. Each one is counted as seen and logged for placement
                    // usage.
                    with(adManager.getPlacedAdsRange(lastAdCheckIndex, false, newLastVisibleItem, true)) {

                        values.forEach { holder ->

                            val ad = holder.ad

                            model.sectionViews[getSection()]?.onAdSeen(ad)

                            // A "no-ad" slot still counts as a placement, so its impression is
                            // tracked as skipped.
                            if (ad.ad_type == "no-ad") {
                                adManager.trackImpression(holder.ad, holder.ad.impression_tracking_urls, AdManager.AdEvent2.SKIPPED)
                            }

                            findAdSlot(holder).let { adSlot ->
                                val adPosition = indexOfItem(adSlot)
                                val drift = adSlot.adDrift

                                ad.placementIndex = adPosition
                                ad.sectionId = getSection().remoteId

                                // The ad's position is one-based here. Subtracting one gives the
                                // minimum pages before it is shown.
                                val minPageBeforeShown = holder.ad.getPosition() - 1

                                UsageTracker.adPlacement(getSection(), adPosition, minPageBeforeShown, drift, holder.ad)

                                debugLog(log) { "Ad placement usage event: Ad ${ad.getPosition() - 1} at index $adPosition, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift" }
                            }
                        }

                        val lastPlacedIndex = keys.lastOrNull() ?: -1
                        // At least one ad was placed in this range
                        if (lastPlacedIndex > -1) {
                            adInsertOffset = 0
                        }
                        // Counts content rows after the last ad placed here, or after the old
                        // check index when none was placed, through newLastVisibleItem. Example:
                        // old index 4, new 9, ad at 6 gives rows 7 to 9. With no ad placed, rows 5
                        // to 9 are counted. The start is capped at newLastVisibleItem so the range
                        // is never empty.
                        val skippedCount = adapter.items.subList(
                                (max(lastPlacedIndex, lastAdCheckIndex) + 1).coerceAtMost(newLastVisibleItem),
                                newLastVisibleItem + 1
                        ).countSkipped()

                        adInsertOffset += skippedCount
                    }
                    // Advances the check index before requesting an ad, so requestAd and the
                    // neighbour and brand-safety lookups use the new position.
                    lastAdCheckIndex = newLastVisibleItem
                    tryPlaceAd()
                }
            }
        })

        disposables.add(AppStateHelper.events()
                .filter { it is util.ForegroundState.Event.Foreground }
                .doOnNext {
                    // Refetches on return to the foreground only when the model tracks this
                    // section and the section is stale.
                    model.sectionViews[getSection()]?.let { sectionState ->
                        if (getSection().isStale()) {
                            fetchSection(getSection(), false, true)
                        }
                    }
                    // Ads not yet seen are dropped on every return to the foreground, and their
                    // rows are removed from the adapter.
                    val set = adManager.discardUnseenAds(lastAdCheckIndex)
                    adapter.removeItemsAt(set)
                }
                .bindToView(getRecyclerView())
                .subscribe())

        disposables.add(FlipboardManager.instance.currentUser.muteEvents.stream.observeOnMain().doOnNext {
            // A hidden item is updated with its replacement item. A muted source is updated by id
            // alone.
            if (it is UserSession.ItemHiddenEvent) {
                adapter.updateItem(it.stringId, it.item)
            } else if (it is UserSession.SourceMutedEvent) {
                adapter.updateItem(it.stringId)
            }
        }.bindToView(getView()).subscribeWith(NoOpConsumer()))

        disposables.add(Section.eventBus.events()
                .filter { it is SectionSaved }
                .map { it as SectionSaved }
                .observeOnMain()
                .doOnNext { followingChangedEvent ->
                    (startSection ?: getSection()).let { section ->
                        if (section.remoteId == followingChangedEvent.section.remoteId) {
                            headerView?.updateFollowAndPersonalizeButtons(section)
                        }
                    }
                }
                .bindToView(getView())
                .subscribeWith(NoOpConsumer()))

        disposables.add(getSection().eventBus.events().observeOnMain().doOnNext {

            // A new load invalidates the saved scroll position for this section.
            if (it is Section.Event.Started) {
                model.savedPositions.remove(getSection())
            }

            handleSectionEvent(it)
        }.doOnError {

            refreshLayout.isRefreshing = false
            FlipboardUiUtils.showSnackbar(getView(), activity, R.string.error_feed, -1)

            CrashReporter.reportThrowable(it, "Error occurred during NGL feed processing")

        }.bindToView(getView())
                .subscribeWith(NoOpConsumer()))

        val savedLastPosition = model.savedPositions[getSection()]

        // Without a saved position, a non-static section fetches fresh content, and the spinner
        // shows whatever fetchSection returns. Otherwise cached events are replayed through
        // handleSectionEvent.
        if (savedLastPosition == null && !getSection().isStatic()) {
            refreshLayout.isRefreshing = fetchSection(getSection(), false, true)
        } else {
            debugLog(log) { "[${getSection().title}] try restore position at item: $savedLastPosition" }
            disposables.add(getSection().cachedEvents().observeOnMain().doOnNext {
                handleSectionEvent(it)

                // After the replayed Finished event the adapter holds the rows, so the saved
                // item's index can be looked up and scrolled to.
                if (savedLastPosition != null && it is Section.Event.Finished) {
                    val position = adapter.indexOfItem(savedLastPosition)
                    debugLog(log) { "[${getSection().title}] item found; restoring position to: $savedLastPosition" }
                    getRecyclerView().scrollToPosition(position)
                }
            }.bindToView(getView())
                    .subscribeWith(NoOpConsumer()))
        }
        // Retries a deferred ad request once consent arrives. Nothing happens when no request was
        // waiting.
        disposables.add(ConsentHelper.consentBus.events().applySchedulers().doOnNext {
            if (adPending) {
                debugLog(AdManager.log) { "[${getSection().title}] consent ready is called, fetch an Ad" }
                adPending = false
                tryPlaceAd()
            }
        }.doOnError {
            CrashReporter.reportThrowable(it, null)
        }.subscribe())
    }

    override fun onDestroy() {
        // Unseen ads are discarded before the manager is released, and both happen before the base
        // class tears down.
        adManager.discardUnseenAds(lastAdCheckIndex)
        adManager.release()
        super.onDestroy()
    }

    fun refreshSectionState() {
        // Does the same work as updateSectionItems, taking the adapter's current snapshot.
        val sectionState = model.sectionViews[getSection()]
        sectionState?.onItemsVisible(adapter.itemsSnapshot.flattenToFeedItems(), getSection(), model.sectionSource ?: navFrom)
    }

    override fun getRecyclerView(): RecyclerView = recyclerView

    override fun getSectionView(): SectionState = itemAdapter

    override fun getLayoutManager(): LinearLayoutManager = layoutManager

    companion object {
        /**
         * Its name "curated package" becomes part of the tag of every debug message from this
         * class.
         */
        private val log = FlipLogger.createLogger("curated package")
    }

    private var loadedOnce = false

    /** The page is active while it is resumed (BaseSectionPresenter's loading state is on). */
    private fun isActive(): Boolean = refreshing
}

/** The feed items of the rows: a card's item, or each item of a list row. */
private fun List<PackageItem>.flattenToFeedItems(): List<FeedItem> = flatMap { row ->
    when (row) {
        is FeedItemCard<*> -> listOf(row.item.body)
        is ItemListProvider -> row.items.map { it.body }
        else -> emptyList()
    }
}

/** The rows among these that hold feed content (ads, dividers and headers do not count). */
private fun List<PackageItem>.countSkipped(): Int = count { it is FeedItemCard<*> || it is ItemListProvider }

/**
 * Writes [message] to logcat when [logger] is enabled, tagged with the logger's name.
 */
private inline fun debugLog(logger: FlipLogger, message: () -> String) {
    if (logger.isEnabled) {
        // The main logger uses the bare tag. Any other logger appends its name, giving for example
        // tag + ": curated package".
        Log.d(if (logger == FlipLogger.main) FlipLogger.tag else FlipLogger.tag + ": " + logger.name, message())
    }
}
