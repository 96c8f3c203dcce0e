/*
 * Displays one section's feed, using either a pager or a topic space page as the presenter.
 * onCreate resolves the section from intent extras. It launches at once when the section already
 * has a feed type or comes from item state; otherwise it refreshes the section and launches on a
 * fetch-ended or fetch-failed event. Launching may open a preselected item for single-URL sections
 * and finish instead; otherwise the presenter is built and stored in boardPage, which the
 * lifecycle callbacks then drive for loading state, refresh, saved state and teardown. The screen
 * also finishes itself when a matching user-session update arrives.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import util.bindToActivity
import io.reactivex.rxjava3.disposables.Disposable
import util.resolveColor
import util.toMainThread
import flipboard.consent.ConsentHelper
import flipboard.gui.bindActivityView
import flipboard.gui.board.FeedBoardPage
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.FeedItemOverflowMenu
import flipboard.gui.section.ItemNavigator
import flipboard.gui.section.SectionPagerController
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.ProfileRequest
import flipboard.service.Section
import flipboard.service.SectionSession
import flipboard.service.ServiceRequest
import flipboard.service.UserSession
import flipboard.space.TopicSpacePage
import io.reactivex.rxjava3.functions.Predicate
import app.feed.item.Item2
import res.ColorIds
import res.DimenRes
import res.LayoutIds
import res.ViewIds
import app.messaging.NoOpConsumer

class SectionActivity : SectionInjectingActivity() {
    companion object Launcher {
        /**
         * Builds the launch intent, whose keys are read back in onCreate, attachPresenter and
         * onStart. Optional arguments left as null are stored as null extras, so getStringExtra
         * returns null for them.
         */
        fun createIntent(
                context: Context,
                sectionId: String,
                navFrom: String,
                fromSectionId: String? = null,
                fromItemId: String? = null,
                itemIdToOpen: String? = null,
                shouldFinishOthers: Boolean = false
        ): Intent =
                Intent(context, SectionActivity::class.java).apply {
                    putExtra("extra_section_id", sectionId)
                    putExtra("extra_nav_from", navFrom)
                    putExtra("extra_nav_from_section_id", fromSectionId)
                    putExtra("extra_nav_from_item_id", fromItemId)
                    putExtra("extra_item_id_to_open", itemIdToOpen)
                    putExtra("should_finish_other_section_activities", shouldFinishOthers)
                }
    }

    /**
     * Matches session updates that should close this screen. Because && binds tighter than ||, any
     * ProfileRequest matches regardless of section. A SectionSession matches only when its
     * section's remoteId equals the id given here, so for id "x" a session for section "y" does
     * not match.
     */
    private class SectionIdPredicate(
            private val sectionId: String
    ) : Predicate<ServiceRequest> {
        override fun test(serviceRequest: ServiceRequest): Boolean =
                serviceRequest is ProfileRequest ||
                        serviceRequest is SectionSession &&
                        serviceRequest.section.remoteId == sectionId
    }

    private val contentView: ViewGroup by bindActivityView(ViewIds.sectionContent)
    private val loadingView: ProgressBar by bindActivityView(ViewIds.sectionLoadingIndicator)
    private val tabBar: TabLayout by bindActivityView(ViewIds.tabBar)
    /**
     * Obtained lazily from ViewModelProvider, so it outlives configuration changes; its flag is
     * what keeps an item from being opened a second time after recreation.
     */
    private val viewModel: SectionFeedViewModel by lazy { ViewModelProvider(this).get(SectionFeedViewModel::class.java) }
    /**
     * Null until attachPresenter runs, so every lifecycle callback reaches it through a safe call.
     */
    private var boardPage: FeedBoardPage? = null
    /**
     * Set by onResume when no presenter exists yet. attachPresenter applies the deferred loading
     * state and clears it, and onPause drops it.
     */
    private var resumePending = false
    private lateinit var section: Section
    private var openItem: FeedItem? = null
    /**
     * Set in onStop so that the next onStart refreshes the feed; the first onStart after creation
     * does not.
     */
    private var wasStopped = false
    private var mockHomeCarousel = false
    /**
     * Disposed and cleared by each attachPresenter call, while viewSubscriptions lives until
     * onDestroy.
     */
    private val subscriptions = ArrayList<Disposable>()
    private val viewSubscriptions = ArrayList<Disposable>()

    private fun attachPresenter(section: Section, sectionSource: String, savedInstanceState: Bundle?) {
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)
        // Disposing here also ends the state-event listener added in onCreate, so a later
        // FetchEnded or FetchFailed event cannot call handleLaunch again and attach a second
        // presenter.
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
        val fromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        // The source section and the source item both stay null when their extras are missing.
        val fromSection = fromSectionId?.let { FlipboardManager.instance.currentUser.findSection(fromSectionId) }
        val fromItemId = intent.getStringExtra("extra_nav_from_item_id")
        val fromItem = fromSection?.findItemByIdOrDefault(fromItemId)
        val fromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        val openSocialCard = intent.getBooleanExtra("extra_open_social_card", false)
        // Treated as a deep link when either of the two launch flags is set, or when
        // launchedByFlipboard is false.
        val fromDeepLink = intent.getBooleanExtra("opened_from_seneca", false) || fromSamsung || !launchedByFlipboard
        val presenterView: View
        // The pager is used only when isNotTablet is false and the section has no special header;
        // every other case gets a topic space page.
        if (!FlipboardManager.instance.isNotTablet && !section.hasSpecialHeader()) {
            val pagerController = SectionPagerController(sectionSource, null, fromSection, fromItem, true,
                    section, null, null, null, !FlipboardManager.instance.currentUser.shouldSkipSync(), !section.isFromItemState,
                    fromDeepLink, false, mockHomeCarousel, openSocialCard, true, this
            )
            setFlipView(pagerController.pager)
            presenterView = pagerController.contentView
            boardPage = pagerController
        } else {
            if (section.isBundle || section.nglFeedConfig != null) {
                // 2 is TabLayout.MODE_AUTO, applied only to bundle sections or those with a
                // non-null nglFeedConfig.
                tabBar.tabMode = 2
            }
            val spacePage = TopicSpacePage(this, viewModel, section, sectionSource, fromSection, fromItem, fromDeepLink, mockHomeCarousel, openSocialCard, resources.getDimensionPixelSize(DimenRes.topicSpaceInset), true)
            presenterView = spacePage.rootView
            boardPage = spacePage
        }
        findViewById<ViewGroup>(ViewIds.sectionPresenterContainer).addView(presenterView)
        // Restores the state saved under "section_presenter" by onSaveInstanceState; it is null on
        // a fresh start or when nothing was saved.
        boardPage?.onCreate(savedInstanceState?.getBundle("section_presenter"))
        // onResume may have run before the presenter existed; this replays the loading state it
        // would have set.
        if (resumePending) {
            resumePending = false
            boardPage?.setLoadingState(true, true)
        }
    }

    /**
     * Runs once the section is ready, either directly from onCreate or from the state-event
     * listener.
     */
    private fun handleLaunch(savedInstanceState: Bundle?) {
        if (viewModel.sectionSource == "branch_deep_link") {
            viewModel.showBranchDialog(this)
        }
        // Only a single-URL section whose first item is marked preselected is auto-opened; for any
        // other section, or an empty item list, validItem is null.
        val validItem = if (isSingleUrl()) {
            section.items.firstOrNull()?.takeIf { it.preselected }?.toValidItem()
        } else {
            null
        }
        // When the item opens, the section screen closes without a transition. If the view model
        // already opened an item, openValidItem returns false and the presenter is attached
        // instead.
        if (validItem != null && openValidItem(validItem, isAutoOpen = true)) {
            overridePendingTransition(0, 0)
            finish()
        } else {
            attachPresenter(section, viewModel.sectionSource, savedInstanceState)
            // Opens the item named by the extra_item_id_to_open extra over the presenter. After
            // recreation this does nothing, because the view model's flag is already set.
            openItem?.toValidItem()?.let { openValidItem(it, isAutoOpen = false) }
        }
    }

    /**
     * Opens an item at most once per view model. The first call sets the flag, navigates and
     * returns true; every later call returns false without navigating.
     */
    private fun openValidItem(followingValidItem: Item2<FeedItem>, isAutoOpen: Boolean): Boolean {
        return if (!viewModel.isEnabled) {
            viewModel.setFlag(true)
            ItemNavigator.open(followingValidItem, section, null, this, isAutoOpen, null, viewModel.sectionSource)
            true
        } else {
            false
        }
    }

    /**
     * A plain substring test, so any remoteId containing "singleurl" anywhere counts.
     */
    private fun isSingleUrl(): Boolean {
        return section.remoteId.contains("singleurl")
    }

    override fun createViewModel(): SectionFeedViewModel = viewModel

    override fun getReportItems(): List<FeedItem>? {
        return boardPage?.getFeedItems()
    }

    override fun getScreenName() = "section"
    override fun getCurrentSection(): Section = section

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the activity is already finishing, only super.onCreate(null) runs and section is
        // never assigned, which is why onDestroy and onDetachedFromWindow check isInitialized.
        if (!isFinishing) {
            val navFrom = intent.getStringExtra("extra_nav_from") ?: "unknown"
            // requireNotNull throws IllegalArgumentException when the section id extra is missing.
            val sectionId = requireNotNull(intent.getStringExtra("extra_section_id"))
            section = FlipboardManager.instance.currentUser.getOrCreateSection(sectionId)
            openItem = section.findItemByIdOrDefault(intent.getStringExtra("extra_item_id_to_open"))
            super.onCreate(savedInstanceState)
            // Enabled only when the extra is set and push is enabled.
            mockHomeCarousel =
                    intent.getBooleanExtra("mock_home_carousel", false) && FlipboardManager.instance.isPushEnabled
            viewModel.sectionSource = navFrom
            isBottomSheetEnabled = true
            setContentView(LayoutIds.activitySection)
            loadingView.indeterminateDrawable.setColorFilter(resolveColor(ColorIds.loadingIndicatorTint), PorterDuff.Mode.SRC_IN)
            viewSubscriptions += FeedItemOverflowMenu.subscribeToUserUpdates(this, contentView)
            // A section with a feed type, or one from item state, launches at once; otherwise the
            // launch waits for the refresh started below.
            if (section.feedType != null || section.isFromItemState) {
                handleLaunch(savedInstanceState)
            } else {
                // A fetch-ended or fetch-failed event calls handleLaunch, so a failed fetch still
                // shows the screen. The subscription sits in subscriptions and is disposed by the
                // first attachPresenter.
                section.stateEvents.observable.toMainThread()
                        .doOnNext { event ->
                            if (event is Section.SectionItemEvent.FetchEnded ||
                                    event is Section.SectionItemEvent.FetchFailed) {
                                handleLaunch(savedInstanceState)
                            }
                        }
                        .bindToActivity(this)
                        .subscribeWith(NoOpConsumer<Section.SectionItemEvent>())
                        .also { subscriptions.add(it) }
                // The last argument is 1 for single-URL sections and 0 otherwise.
                FeedUpdater.refreshSection(section, false, section.hasSpecialHeader(), if (isSingleUrl()) 1 else 0)
            }
            // Finishes this screen whenever SectionIdPredicate matches a user-session update.
            UserSession.updates.events()
                    .filter(SectionIdPredicate(sectionId))
                    .bindToActivity(this)
                    .toMainThread()
                    .doOnNext { finish() }
                    .subscribe()
        } else {
            super.onCreate(null)
        }
    }

    override fun onDestroy() {
        viewSubscriptions.forEach { it.dispose() }
        viewSubscriptions.clear()
        // Guarded because a finishing onCreate never assigns section.
        if (::section.isInitialized) section.adMetrics = null
        boardPage?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Marks the section read with a null item when the window goes away, but only if section
        // was assigned.
        if (::section.isInitialized) FlipboardManager.instance.markItemRead(section, null)
    }

    override fun onPause() {
        super.onPause()
        // Clearing this stops a presenter attached while paused from starting in the loading
        // state.
        resumePending = false
        boardPage?.setLoadingState(false, true)
    }

    override fun onResume() {
        super.onResume()
        // Without a presenter yet, the loading state is deferred to attachPresenter through
        // resumePending.
        boardPage?.let {
            it.setLoadingState(true, true)
        } ?: run {
            resumePending = true
        }
        // Posting runs the consent check in a later main-thread pass instead of inside onResume.
        contentView.post { ConsentHelper.tryShowConsentPrivacyManager(this) }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Presenter state is saved only when canReturnToTop() returns false; otherwise nothing is
        // stored and attachPresenter starts fresh.
        boardPage?.getSavedBundle()?.takeIf { boardPage?.canReturnToTop() == false }?.let {
            savedInstanceState.putBundle("section_presenter", it)
        }
    }

    override fun onSearchRequested(): Boolean {
        // Search always goes to SearchPhoneActivity, and the request is reported as handled.
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()
        // 300 ms after start, every other SectionActivity is finished and the extra is removed, so
        // later onStart calls skip this step.
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayedFunction(300) {
                forEachActivityOfType(SectionActivity::class.java) { if (it != this) it.finish() }
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        // Refreshes only when returning from a stop, then resets the marker.
        if (wasStopped) {
            boardPage?.refreshFeed()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

}
