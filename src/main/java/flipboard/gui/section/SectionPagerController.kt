/*
 * Drives a paged section feed: it builds a FlipView (horizontal with a scrubber in tablet mode,
 * vertical otherwise), fills it with groups that a SectionPaginator pushes into a
 * SectionViewAdapter, and routes item clicks, toolbar actions and pull gestures to navigation,
 * refresh and load-more calls. The constructor wires the pager, paginator and page listeners, but
 * the adapter exists only after onCreate, which also restores saved state, adds header and footer
 * pages and opens the Rx subscriptions that onDestroy disposes. The fullscreen flag and the
 * pageActive flag together make the tracker's resume and pause logging alternate. Saved state
 * round-trips through getSavedBundle and onCreate under the "paginator" and "section_page_index"
 * keys.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import app.community.JoinGroupPrompt
import app.settings.FeatureSettingsFragment
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.board.FeedBoardPage
import flipboard.gui.board.showViewAllMembers
import flipboard.gui.section.item.SimilarItemsView
import flipboard.home.TocDialogFragment
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.ActivityCache
import flipboard.service.AdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UpdateAndRatePrompts
import flipboard.service.UserSession
import flipboard.space.TopicSpacePage
import flipboard.util.FlipLogger
import flipboard.util.SocialActions
import app.startup.CrashReporter
import app.startup.FlipboardUiUtils
import util.bindToView
import app.startup.dismissIfShown
import util.findActivity
import app.startup.IntentNavigator.startFlipCompose
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import lifecycle.LifecycleEvent
import lifecycle.lifecycleEvents
import res.ColorIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import util.ForegroundState
import util.applySchedulers
import util.getColor
import util.observeOnMain
import usage.UsageTracker
import viewstate.ViewStateUtils.setActiveState

class SectionPagerController(
    private val navFrom: String, private val initialSection: Section? = null, pageSection: Section?, item: FeedItem?,
    private val isSectionSwitchable: Boolean,
    private val section: Section, private val sectionLinks: List<ValidSectionLink>? = null,
    private val listener: TopicSpacePage.SavedState? = null, private val linkClickCallback: ((ValidSectionLink) -> Unit)? = null,
    private val showHeader: Boolean, private val enablePullToRefresh: Boolean, private val showSectionInfo: Boolean,
    useGroupedPages: Boolean, private val allowCompose: Boolean = false, private val allowSearch: Boolean = false,
    private var headerExpanded: Boolean, private val activity: FlipboardActivity) : FeedBoardPage, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * The "continue" snackbar from returnToTopOfFeed; it is dismissed and cleared when the section
     * triggers a fetch, and dropped in onDestroy.
     */
    private var snackbar: Snackbar? = null
    private var loading = false

    /**
     * Set in init: the inflated tablet layout holding pager and scrubber, or the FlipView itself
     * on phones.
     */
    val contentView: View
    /**
     * Same FlipView as pagerView, exposed so the nested pull listener can scroll it.
     */
    val pager: FlipView

    override fun isLoading(): Boolean = loading

    override fun getView(): View = contentView

    /**
     * Returns null when the paginator has no regular page, so nothing is restored; otherwise
     * onCreate reads both keys back. The breadcrumb records every save attempt, even when it
     * yields null.
     */
    override fun getSavedBundle(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + section.remoteId)
        if (paginator.hasRegularPage()) {
            val bundle = Bundle()
            bundle.putBundle("paginator", paginator.saveState())
            bundle.putInt("section_page_index", pagerView.currentPageIndex)
            return bundle
        }
        return null
    }

    /**
     * Null until onCreate, which is why the init lambdas reach it through a safe call; groups
     * pushed earlier are dropped.
     */
    private var adapter: SectionViewAdapter? = null
    private var fullscreen = false

    /**
     * Every subscription opened in onCreate lands here and is disposed together in onDestroy.
     */
    private val subscriptions = mutableListOf<Disposable>()
    /**
     * compareAndSet on this flag lets logResume run only after a pause, and logPause only after a
     * resume, however often fullscreen, foreground or background events arrive.
     */
    private val pageActive = AtomicBoolean(false)
    /**
     * Collects pageViews, itemClicks and scrollDepth for this page; it is shared with the adapter
     * and paginator.
     */
    private val tracker = PageEventListener(allowCompose = allowCompose, initialSection = initialSection ?: section, pageSection = pageSection, item = item)
    /**
     * Name reported to logResume and logPause; it starts as navFrom and is swapped for the next
     * page name on each real pause.
     */
    private var currentPageName: String? = navFrom

    private val paginator: SectionPaginator
    private val pagerView: FlipView
    private val scrubber: SectionScrubber?
    private val pageStateListener: (FlipView.State) -> Unit
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * True only on the first page (index 0 or below).
     */
    override fun canReturnToTop(): Boolean {
        return pagerView.currentPageIndex <= 0
    }

    override fun getSection(): Section? {
        return section
    }

    override fun scrollToPosition(position: Int) {
        pagerView.scrollToPage(position, true)
    }

    /**
     * The index is captured before jumping to page 0, so the snackbar can offer a way back: from
     * page 7, the snackbar receives 7. Any older snackbar is dismissed first, so at most one is
     * tracked; with animated false none is shown.
     */
    override fun returnToTopOfFeed(animated: Boolean) {
        val placeholderPosition = pagerView.currentPageIndex
        pagerView.scrollToPage(0, true)
        snackbar?.dismissIfShown()
        snackbar = null
        if (animated) {
            snackbar = showContinueSnackbar(pagerView, placeholderPosition)
        }
    }

    override fun getFeedItems(): List<FeedItem> {
        // Returns an empty list before onCreate, or when the current index has no group.
        return adapter?.getGroups()?.getOrNull(pagerView.currentPageIndex)?.items ?: emptyList()
    }

    /**
     * The header, active state and fullscreen change only when the flag actually flips;
     * forceExpanded keeps fullscreen untouched. The paging state is told about the new value on
     * every call, even when nothing else changed.
     */
    override fun setLoadingState(loading: Boolean, forceExpanded: Boolean) {
        if (headerExpanded != loading) {
            headerExpanded = loading
            setActiveState(contentView, loading)
            if (!forceExpanded) {
                if (loading) {
                    enterFullscreen()
                } else {
                    exitFullscreen()
                }
            }
        }
        paginator.getPagingState().cancelPendingInsertion(!loading)
    }

    override fun refreshFeed() {
    }

    /**
     * Ignored while a touch is active. The tag is cast to FeedItem, so a tag of another type
     * throws; a null tag or a section cover is only logged.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.instance.isTouchActive) {
            return
        }
        var feedItem = view.tag as FeedItem?
        if (feedItem == null || feedItem.isSectionCover) {
            val logger = SectionLogHolder.logger
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLogger.MAIN) FlipLogger.tag else FlipLogger.tag + ": " + logger.name,
                        "View had a null tag or item is section cover, can't handle click")
            }
            return
        }
        // Items that toValidItem rejects are dropped before any navigation or counting.
        val item = feedItem.toValidItem() ?: return
        val isSimilarItem = view is SimilarItemsView

        // Clicks from a SimilarItemsView pass 0 and the "story_roundup" source; all others pass
        // null and "layout".
        ItemNavigator.dispatch(item, section, if (isSimilarItem) 0 else null, activity, false, view,
                if (isSimilarItem) "story_roundup" else "layout")
        paginator.getPagingState().tryInsertSimilarArticle(feedItem)
        tracker.itemClicks++
        feedItem.parentGroup?.flintAd?.let {
            AdManager.seenAds.markClicked(it)
        }
        // Consider sponsored storyboard clicks as clicks on the group.
        if (!feedItem.isSponsoredStoryboard) {
            feedItem = feedItem.parentGroup
        }
        // A click is performed only when the resulting item carries a DFP native template ad; with
        // no parent group the item becomes null and nothing happens.
        feedItem?.dfpNativeCustomTemplateAd?.performClick("collection")
    }

    /**
     * Order matters: the adapter is built first, the paginator restores before the adapter is
     * attached, and the saved page index is applied only after setAdapter, when the page count is
     * known.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val headerClickListener = View.OnClickListener { if (!section.isCoverStory) openSectionInfo() }
        val adapter = SectionViewAdapter(activity, section, initialSection, sectionLinks, listener, linkClickCallback, this, this,
                View.OnClickListener { returnToTopOfFeed() }, headerClickListener, { tracker.pageViews++ }, currentPageName ?: navFrom,
                isSectionSwitchable, showHeader, showSectionInfo, tracker, allowCompose) {
            // Callback from the adapter asking the paginator to recompute ad placement for the
            // given value.
            paginator.refreshAdPlacement(it)
        }
        this.adapter = adapter

        val pagerState = savedInstanceState?.getBundle("paginator")

        if (pagerState != null) {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.remoteId)
        }

        // Called with null when nothing was saved.
        paginator.restoreState(pagerState)

        pagerView.setAdapter(adapter)
        if (savedInstanceState != null) {
            val pageIndex = savedInstanceState.getInt("section_page_index")
            // A saved index outside the adapter is reported rather than applied: saved 5 with 3
            // pages leaves the pager on its default page.
            if (adapter.count > pageIndex && pageIndex >= 0) {
                pagerView.currentPageIndex = pageIndex
            } else {
                CrashReporter.reportThrowable(IllegalStateException("Restored page index doesn't exist"),
                        "Index was $pageIndex, but adapter size was ${adapter.count}")
            }
        }

        // The pull-to-refresh header page is added only when the caller enables it.
        if (enablePullToRefresh) {
            val header = LayoutInflater.from(activity).inflate(LayoutIds.pull_to_refresh_header, pagerView, false) as PullToRefreshPage
            val headerListener = PullDownRefreshListener(header, this)
            pagerView.addHeader(header, headerListener)
        }
        val refreshMode = FlipboardManager.instance.networkManager.pullToRefreshMode()
        // When the network manager reports "disabled", the footer becomes a pull-to-load-more
        // page; otherwise it is a plain colored view with no pull listener.
        if (refreshMode == "disabled") {
            val footer = LayoutInflater.from(activity).inflate(LayoutIds.pull_to_refresh_footer, pagerView, false) as PullToRefreshPage
            footer.stateNotOverFlipTextId = StringIds.pull_to_load_more
            footer.stateOverFlipTextId = StringIds.release_to_load_more
            val footerListener = DisabledRefreshListener(footer, this)
            pagerView.addFooter(footer, footerListener)
        } else {
            val footer = View(activity)
            footer.setBackgroundColor(getColor(activity, ColorIds.section_footer_background))
            pagerView.addFooter(footer, null)
        }

        // The scrubber exists only in tablet mode; its page count is set now and again on every
        // adapter change so it follows newly loaded pages.
        scrubber?.let {
            it.setNumberOfPages(adapter.count)
        }
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(adapter.count)
            }
        })

        // Feeds the pager's size to the paginator after each layout; removed in onDestroy.
        pagerView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // Foreground events only matter while fullscreen; going to background pauses with
        // "background" as the next page name.
        var disposable = ForegroundState.events().observeOnMain()
                .doOnNext {
                    if (fullscreen) {
                        when (it) {
                            is ForegroundState.Event.Foreground -> {
                                startTracking()
                            }
                            is ForegroundState.Event.Background -> {
                                pauseTracking("background")
                            }
                        }
                    }
                }
                .subscribe()
        subscriptions.add(disposable)

        // If the header was expanded at construction, fullscreen starts immediately.
        if (headerExpanded) {
            enterFullscreen()
            setActiveState(contentView, headerExpanded)
        }

        // Activity pause and resume are forwarded to the tracker; other lifecycle events are
        // ignored.
        disposable = activity.lifecycleEvents().doOnNext {
            when (it) {
                LifecycleEvent.PAUSE -> {
                    tracker.pause()
                }
                LifecycleEvent.RESUME -> {
                    tracker.resume()
                }
                else -> {
                }
            }
        }.subscribe()
        subscriptions.add(disposable)

        // Progress events from other sections are filtered out; deltas for this section add up in
        // scrollDepth.
        subscriptions.add(PageEventListener.events()
                .filter { event -> event.sectionId == section.remoteId }
                .doOnNext { event -> tracker.scrollDepth += event.progressDelta }
                .subscribe()
        )

        // When the user hides a group, its groups are removed from the paginator; hidden items
        // that are not groups, or have a null id, are ignored.
        subscriptions.add(FlipboardManager.instance.currentUser.muteEvents.stream
                .doOnNext { event ->
                    if (event is UserSession.ItemHiddenEvent) {
                        val user = event.item
                        if (user.isGroup()) {
                            val uid = user.id
                            if (uid != null) {
                                paginator.removeGroupsWithId(uid)
                            }
                        }
                    }
                }
                .subscribe()
        )

        // Bound to contentView so it ends with the view; the snackbar appears only for updates to
        // this same section.
        disposable = Section.sectionEventBus.asObservable().bindToView(contentView)
                .filter { it is Section.SectionEvent.SectionUpdated }
                .doOnNext { event ->
                    if (section == event.section) {
                        FlipboardUiUtils.showSnackbar(contentView, activity, StringIds.section_updated, Snackbar.LENGTH_SHORT)
                    }
                }
                .subscribe()

        subscriptions.add(disposable)

        // Any fetch trigger on the section clears the continue snackbar, since the page it pointed
        // to may change.
        disposable = section.stateEvents.asObservable().bindToView(contentView)
                .filter { it is Section.SectionItemEvent.FetchTriggered }
                .applySchedulers()
                .doOnNext { snackbar?.dismissIfShown(); snackbar = null }
                .subscribe()
        subscriptions.add(disposable)
    }

    /**
     * Tears down what init and onCreate attached; exiting fullscreen last still logs a pause if
     * tracking was active.
     */
    override fun onDestroy() {
        snackbar = null
        paginator.destroy()
        pagerView.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        pagerView.removeOnPageStateListener(pageStateListener)

        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
        if (fullscreen) {
            exitFullscreen()
        }
    }

    /**
     * Returns true for every handled id and false otherwise, so the toolbar can pass unknown items
     * on.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds.action_back_to_top -> returnToTopOfFeed(false)
            ViewIds.action_section_info -> SectionActionRouter.handleFlipInfo(SectionNavigation(activity, section, "layout"),
                    ActionInfo.SectionInfo(section))
            ViewIds.action_flip_compose -> {
                UsageTracker.forFeed(section.feedType, "flip_compose").submit()
                // Community posting checks run in order (membership, private profile, confirmed
                // email); the first that fails shows its dialog and compose does not start. A null
                // userInfo skips the email check.
                if (section.isCommunity) {
                    val user = FlipboardManager.instance.currentUser
                    val account = user.findAccount("flipboard")
                    val userInfo = account?.user
                    when {
                        !section.meta.isMember -> {
                            JoinGroupPrompt.showDialog(activity, section, "flip_compose")
                            return true
                        }
                        user.privateProfile -> {
                            UpdateAndRatePrompts.showMakeProfilePublicDialog(activity, "post")
                            return true
                        }
                        userInfo != null && !userInfo.confirmedEmail -> {
                            UpdateAndRatePrompts.showConfirmEmailDialog(activity, section.remoteId, section.title, userInfo.email,
                                    "post", "flip_compose")
                            return true
                        }
                    }
                }

                // On RESULT_OK the section is refreshed without user interaction and without
                // triggering a fetch.
                startFlipCompose(activity, section, 20035) { _, resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        FeedUpdater.refreshSection(section, fromUserInteraction = false, triggerFetch = false)
                    }
                }
            }
            ViewIds.action_search -> TocDialogFragment.create(null).showIfActive(activity, "search")
            // Follows the initial section when one was given, otherwise the shown section.
            ViewIds.action_follow -> FlipboardManager.instance.currentUser.followSection(initialSection ?: section, true, "layout", null, null)
            ViewIds.action_leave_contributors -> removeSelfFromContributors(activity, section)
            ViewIds.action_block -> {
                SocialActions.blockSection(section, activity)
            }
            ViewIds.action_report_user -> {
                // Reporting needs a section user id; without one the action does nothing but still
                // counts as handled.
                section.userId?.let {
                    SocialActions.Reporting.reportAuthor(activity, it, section.meta.authorUsername, section)
                }
            }
            ViewIds.action_view_profile -> {
                section.meta.profileSectionLink?.let {
                    SocialActions.openProfileLink(activity, it)
                }
            }
            ViewIds.action_density_settings -> {
                val i = Intent(activity, SettingsDensityActivity::class.java)
                i.putExtra("extra_section_id", section.remoteId)
                activity.startActivity(i)
            }
            else -> return false
        }
        return true
    }

    /**
     * Reached from the header click unless the section is a cover story. Community sections win
     * over the magazine sheet, which needs both the feature flag and a magazine section;
     * everything else opens the section switcher.
     */
    private fun openSectionInfo() {
        when {
            section.isCommunity -> {
                showViewAllMembers(activity, section, "fast_section_switcher")
            }
            FeatureSettingsFragment.isVenetiaInfoSheetEnabled() && section.isMagazine -> {
                MagazineInfoDialog.create(section).show(activity.supportFragmentManager, "Magazine Info")
            }
            else -> {
                FastSectionSwitcher(activity, section, initialSection, sectionLinks, linkClickCallback).showDialog()
            }
        }
    }

    /**
     * Marks the paginator entered, starts tracking and logs the current page as selected.
     */
    private fun enterFullscreen() {
        fullscreen = true
        paginator.entered = true
        startTracking()
        ActivityCache.logPageSelected(pagerView.currentPageIndex, paginator.getPages())
    }

    /**
     * Passes navFrom as the next page name, so a later resume is reported under it.
     */
    private fun exitFullscreen() {
        paginator.entered = false
        fullscreen = false
        pauseTracking(navFrom)
    }

    /**
     * Logs the pause under the old name, then switches to newPage: after
     * pauseTracking("background"), the next logResume reports "background".
     */
    private fun pauseTracking(newPage: String?) {
        if (pageActive.compareAndSet(true, false)) {
            tracker.logPause(section, currentPageName)
            currentPageName = newPage
        }
    }

    private fun startTracking() {
        if (pageActive.compareAndSet(false, true)) {
            tracker.logResume(section, currentPageName)
        }
    }

    /**
     * Tablet mode inflates the paged layout and links pager and scrubber both ways; phones use a
     * bare vertical FlipView with a fixed id.
     */
    init {
        when {
            FlipboardManager.instance.isTabletMode -> {
                val v = View.inflate(activity, LayoutIds.section_view_paged, null)
                val pagerView = v.findViewById<FlipView>(ViewIds.section_view_flipview)
                val scrubber = v.findViewById<SectionScrubber>(ViewIds.section_view_scrubber)

                this.contentView = v
                this.scrubber = scrubber
                this.pagerView = pagerView

                pagerView.orientation = FlipView.Orientation.HORIZONTAL
                pagerView.addPageSelectedListener { index, _ ->
                    scrubber.setPosition(index)
                }
                scrubber.setScrubberListener(ScrubberPageListener(pagerView))
                scrubber.setLeftLabelClick { pagerView.scrollToPage(0, true) }
                // Jumps to the last page, only once the adapter exists.
                scrubber.setRightLabelClick { adapter?.let { pagerView.scrollToPage(it.count - 1, true) } }
            }
            else -> {
                val pagerView = FlipView(activity)
                this.pagerView = pagerView
                this.scrubber = null
                this.contentView = pagerView
                pagerView.orientation = FlipView.Orientation.VERTICAL
                pagerView.setId(ViewIds.section_flipview)
            }
        }
        // The paginator pushes its groups into the adapter through this lambda.
        paginator = SectionPaginator(section, { adapter?.setGroups(it) }, useGroupedPages, activity, allowCompose, tracker, navFrom, allowSearch)
        // Keeps two pages on each side of the current one built off screen.
        pagerView.setOffscreenPageLimit(2)
        pager = pagerView
        // Landing is reported only when the pager settles to IDLE, not during a flip.
        pageStateListener = { newState ->
            if (newState == FlipView.State.IDLE) {
                paginator.onPageLanded(pagerView.currentPageIndex)
            }
        }
        pagerView.addOnPageStateListener(pageStateListener)
        // Each selection marks the page landed, counts a page view and logs it. At index 1, when
        // the section has at least one non-cover item, a contributor prompt may be shown.
        pagerView.addPageSelectedListener { index, _ ->
            paginator.markLanded(index)
            tracker.pageViews++
            ActivityCache.logPageSelected(index, paginator.getPages())
            if (index == 1 && section.items.any { item -> !item.isSectionCover }) {
                maybeShowContributorPrompt(pagerView.findActivity(), section)
            }
        }
        // The listener is kept in a field so onDestroy can remove the same instance.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            paginator.setBounds(pagerView.width, pagerView.height)
        }
    }

    /**
     * Scrubbing jumps pages without animation; finishing a scrub needs no extra work.
     */
    private class ScrubberPageListener constructor(private val flipView: FlipView) : SectionScrubber.ScrubberListener {

        override fun onPositionChanged(position: Int) {
            flipView.scrollToPage(position, false)
        }

        override fun onScrubFinished() {}
    }

    /**
     * Pulls past 0.9 of the threshold refresh the section on release: 0.95 refreshes, 0.9 exactly
     * does not, and onProgress shows the same cut-off on the page.
     */
    private class PullDownRefreshListener constructor(private val page: PullToRefreshPage, private val controller: SectionPagerController) : FlipView.PullListener {

        override fun onRelease(progress: Float) {
            if (progress > 0.9f) {
                FeedUpdater.refreshSection(controller.section, false, false)
            }
        }

        override fun onProgress(progress: Float) {
            page.setWillRefresh(progress > 0.9f)
        }
    }

    /**
     * Used when pull-to-refresh mode is "disabled": releasing past 0.9 loads more items, with the
     * same 0.9 cut-off on the page indicator.
     */
    private class DisabledRefreshListener constructor(private val page: PullToRefreshPage, private val controller: SectionPagerController) : FlipView.PullListener {
        override fun onRelease(progress: Float) {
            if (progress > 0.9f) {
                FeedUpdater.loadMore(controller.section, false)
                // The pager advances one page only when setEnteredFlag returns true.
                if (controller.paginator.setEnteredFlag()) {
                    controller.pager.scrollToPage(controller.pager.currentPageIndex + 1, true)
                }
            }
        }

        override fun onProgress(progress: Float) {
            page.setWillRefresh(progress > 0.9f)
        }
    }
}
