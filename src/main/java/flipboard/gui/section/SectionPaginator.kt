/*
 * Builds and keeps the ordered list of page groups for one section's flipping view, turning the
 * section's item events into pages and placing ads among them. restoreState subscribes to the
 * section's events, and subscribeToSectionEvents adds incoming items to ungroupedItems. paginate
 * then lays those items out into Group pages through SectionLayout until needsMorePages says to
 * stop. The only assignment to pages is in setPages, which rebuilds groupedItems, clamps
 * currentPage, notifies the view on the main thread and may start the first ad fetch. Ads arrive
 * later through the AdManager callback: native ads go in as pages after the current one, and
 * full-page ads go in at the page the ad manager picks. No pages are built until setBounds has
 * supplied a non-zero size.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import app.startup.CrashReporter
import common.ActivityBinder
import app.startup.UserEngagement
import common.SequenceUtil
import content.GroupKind
import util.RxUtils
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipEvents
import flipboard.consent.ConsentHelper
import flipboard.gui.CustomToast
import flipboard.gui.board.AdHelper
import flipboard.gui.board.destroyAdResources
import flipboard.gui.board.isBrandSafetyApplicable
import flipboard.gui.section.item.MraidAdCardView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.FeedItemCache
import flipboard.service.FeedItemHelper
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import app.startup.IntentNavigator
import flipboard.service.PaginationTracker
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BrandSafetyChecker
import flipboard.util.FlipLogger
import json.JsonUtil
import app.messaging.NoOpConsumer
import res.R
import usage.UsageTracker

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

import kotlin.reflect.KProperty

/**
 * notifyChanged receives the whole page list on the main thread after every setPages. With
 * hasCoverPage, section-cover items are not paged here. useGroupedPages makes paginate put a
 * favorite cover first before any regular pages. originalNavFrom is passed along whenever an item
 * or detail screen is opened from here.
 */
class SectionPaginator(private val section: Section,
        private val notifyChanged: ((pages: List<Group>) -> Unit),
        private val hasCoverPage: Boolean,
        private val activity: FlipboardActivity,
        private val useGroupedPages: Boolean,
        private val usageTracker: PageEventListener,
        private val originalNavFrom: String,
        private val isPrimary: Boolean
) {

    companion object {
        /**
         * An item is groupable only if it is a post, video, storyboard section or disco mod,
         * passes FeedItemHelper validity and is not muted in the section. buildFavoriteCover
         * applies this to the flattened items it may pick for the cover.
         */
        fun isGroupable(section: Section, item: FeedItem): Boolean {
            return (item.isPost() || item.isVideo || item.isStoryboardSection() || item.isDiscoMod) && FeedItemHelper.isValidItem(item) && !section.isMuted(item)
        }
    }

    /**
     * Holds the subscription to the section's event stream made in restoreState; destroy disposes
     * it.
     */
    private var mainDisposable: Disposable? = null
    /**
     * Holds the consent-bus subscription. destroy sets it to null, so any later add through ?.
     * does nothing.
     */
    private var subscriptions: MutableList<Disposable>? = ArrayList()
    private var secondaryDisposable: Disposable? = null
    /**
     * Shared loading placeholder page. It is appended while a fetch runs and removed when content
     * pages are added or the feed runs out. Because it is one shared object, contains and minus
     * find it in any page list.
     */
    private val endOfFeedGroup: Group = SectionLayout.loadingGroup
    /**
     * Holds SectionLayout.noContentGroup, the page moved to the end once the section is at EOF and
     * exhausted. It is a different object from the FAVORITE_COVER pages made by
     * buildFavoriteCover.
     */
    private val favoriteCoverGroup: Group = SectionLayout.noContentGroup
    /**
     * Makes sure the preselected first item is opened at most once for this paginator.
     */
    private var preselectedPending: Boolean = false
    /**
     * Guards the end_of_feed usage event so it is submitted at most once.
     */
    private var endOfFeedReported: Boolean = false
    /**
     * Set when a fresh, non-load-more fetch starts while content is on screen. While it is true,
     * paginate builds from an empty list so the old pages stay up until a non-empty new set
     * replaces them. setUngroupedItems also skips its already-grouped check during that time.
     */
    private var pendingReset: Boolean = false
    /**
     * View size in pixels from setBounds. paginate builds no pages while either value is zero, and
     * the ad manager reads both through its size lambda.
     */
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    /**
     * Index of the page the user landed on, set by markLanded and clamped by setPages into
     * 0..pages.size-1. Ad insertion, new-page insertion and prefetching all count from it.
     */
    private var currentPage: Int = 0
    /**
     * Used to temporarily hold a native ad until it can be inserted into [pages].
     */
    private var pendingAd: AdManager.AdHolder? = null
    /**
     * The handler gets a reference to createPageAfterCurrentGroup, so it can put a page right
     * after the current one. Its inserted-item record is cleared on each fresh fetch.
     */
    private val pagingState = SimilarArticleHandler(section, ::createPageAfterCurrentGroup)

    private val enteredState = BooleanDelegate(false)
    /**
     * Writes go through BooleanDelegate, so setting this true calls fetchAdsIfReady. Until it is
     * true, needsMorePages stops pagination for a non-EOF section that already has a regular page.
     */
    var entered: Boolean by enteredState


    /**
     * Starts true. It is set true again on every fresh fetch, on restore and on the
     * missed-FetchStarted path, and each true write calls fetchAdsIfReady again through the
     * delegate.
     */
    private val adsNeedInitState = BooleanDelegate(true)
    // True if fetchAdsIfReady() should fetch ads. Set to false after it's fetched ads
    private var adsNeedInit: Boolean by adsNeedInitState

    /**
     * Items received but not yet on any page, in arrival order. It is only written through
     * setUngroupedItems, which removes duplicates.
     */
    private var ungroupedItems: List<FeedItem> = emptyList()
    /**
     * Every item on any current page, rebuilt by setPages. It is used to drop incoming items that
     * are already shown.
     */
    private var groupedItems: Set<FeedItem> = emptySet()

    /**
     * The whole purpose of this class is to build this list.
     */
    private var pages: List<Group> = emptyList()

    /**
     * One ad manager per section. The size lambda reads viewWidth and viewHeight when it is
     * called, not when it is created, and every received ad goes to onAdReceived.
     */
    private var adManager = AdManager.createForSection(section.sectionId, { Point(viewWidth, viewHeight) }) { adHolder -> onAdReceived(adHolder) }

    /**
     * Adds [item] to [ungroupedItems] list, unless it isn't displayable or it is
     * already shown as the section cover. Then places a pending ad, paginates
     * and tries to place a full page ad.
     */
    @Synchronized
    private fun appendItemInternal(item: FeedItem) {
        // A section-cover item is already shown as the cover when hasCoverPage is set, so it is
        // not paged again.
        val alreadyAFeaturedItem = hasCoverPage && item.isSectionCover
        val conditionsMet = FeedItemHelper.isValidItem(item) && !alreadyAFeaturedItem
        if (conditionsMet) {
            // The item joins the backlog first. Then a waiting native ad gets another chance,
            // pages are built from the larger backlog, and a ready full-page ad is tried against
            // the new page count.
            setUngroupedItems(ungroupedItems + item)
            insertPendingAd()
            paginate()
            placeFullPageAdIfReady()
        }
    }

    /**
     * Checks whether the first page of [pageGroup] is a favorite cover.
     */
    private fun _isFavoriteCoverPage(pageGroup: List<Group>): Boolean {
        // firstOrNull makes an empty page list count as having no favorite cover.
        return pageGroup.firstOrNull()?.pageType == Group.GroupType.FAVORITE_COVER
    }

    /**
     * The insertion range plus the prep distance plus the current page. For example, a range of 2
     * and a prep of 1 give 4. Callers raise this to a minimum of their own.
     */
    private fun _getVisiblePageCount(): Int {
        return  AdHelper.adInsertionRangeFlipping + AdHelper.adPrepFlipping + 1
    }

    /**
     * We got an ad! Insert it into the pages if it's native, or try to place it
     * as a full page ad otherwise.
     */
    @Synchronized
    private fun onAdReceived(c: AdManager.AdHolder) {
        paginatorLog.logDebug { "Got ad: $c.ad" }
        // The callback can come from any thread, so the work is posted to the main thread. The
        // posted block may run after this method has released its lock, so it takes the lock on
        // this paginator again.
        FlipboardManager.instance.runOnMainThread {
            synchronized(this) {
                // Full-page ads are not stored here. placeFullPageAdIfReady asks the ad manager
                // for whichever ad is ready next.
                if (!c.ad.isNative) {
                    paginatorLog.logDebug { "It's full page!" }
                    AdManager.log.logInfo { "full page ad received with offset ${c.ad.min_pages_before_shown}" }
                    placeFullPageAdIfReady()
                } else {
                    paginatorLog.logDebug { "It's native!" }
                    // A native ad whose item the user has hidden or muted is dropped with no
                    // placement.
                    if (!FlipboardManager.instance.user.isItemHiddenOrMuted(c.ad.item, false)) {
                        // A new native ad replaces any ad still waiting in pendingAd, and the
                        // report records both ads.
                        if (pendingAd != null) CrashReporter.reportThrowable(IllegalStateException("Trying to place a new ad when we still had an ad to place"), "Existing ad is:\n ${JsonUtil.toJson(pendingAd)}\n\nNew ad is:\n${JsonUtil.toJson(c.ad)}\n\nSame: ${pendingAd === c}")
                        // An MRAID ad is only queued after its card view reports it has loaded.
                        // The view is bound now and stored on the holder.
                        if (c.ad.item != null && c.ad.item.isMraidAd) {
                            val mraidAdCardView = MraidAdCardView(activity).apply {
                                this.onMraidViewLoaded = {
                                    pendingAd = c
                                    insertPendingAd()
                                }
                                this.bind(null, section, c.ad.item)
                            }
                            c.view = mraidAdCardView
                        }
                        else {
                            pendingAd = c
                            insertPendingAd()
                        }
                    }
                }
            }
        }
    }

    /**
     * True once any REGULAR page exists. This gates ad fetching, the stop rule in needsMorePages,
     * and whether a fresh fetch sets pendingReset.
     */
    fun hasRegularPage(): Boolean {
        return pages.any { it.pageType == Group.GroupType.REGULAR }
    }

    /**
     * Returns the stream with side effects that turn section events into backlog and page changes.
     * sawFetchStarted is local to each call, so the cached-events stream and the live stream
     * wrapped in restoreState each track their own FetchStarted.
     */
    private fun subscribeToSectionEvents(events: Observable<Section.SectionItemEvent>):
            Observable<Section.SectionItemEvent> {
        // We must wait until after a FetchStarted event is emitted to load items into the insertion job
        var sawFetchStarted = false
        return events
                .doOnNext { event ->

                    paginatorLog.logDebug { "Got event of type ${event.javaClass.simpleName} for ${section.title}" }

                    when (event) {
                        is Section.SectionItemEvent.FetchStartedIfNeeded -> {
                            // Only makes sure the loading page is at the end.
                            setEnteredFlag()
                        }
                        is Section.SectionItemEvent.FetchStarted -> {
                            sawFetchStarted = true

                            // A fresh fetch clears the old state. A load-more fetch only shows the
                            // loading page.
                            if (!event.isLoadMore) {
                                synchronized(this) {
                                    // The no-content tail page is removed first, so it does not
                                    // count toward the reset decision below.
                                    setPages(pages - favoriteCoverGroup)
                                    // A reset is only needed when something is on screen to keep
                                    // until the new content arrives.
                                    pendingReset = hasRegularPage() || isFavoriteCoverPage()
                                    pagingState.clearInsertedItems()
                                    setUngroupedItems(emptyList())
                                    setEnteredFlag()
                                    adsNeedInit = true
                                }

                            } else {
                                setEnteredFlag()
                            }

                        }
                        is Section.SectionItemEvent.ItemEmitted -> {
                            var exists = false
                            // During a reset, groupedItems still describes the pages about to be
                            // replaced, so the source-URL repeat check is skipped.
                            if (!pendingReset) {
                                exists = groupedItems.any { it.hasSameSourceUrl(event.item) }
                            }
                            // Items emitted before FetchStarted are ignored here; the FetchEnded
                            // branch picks them up from section.items.
                            if (sawFetchStarted && !section.isMuted(event.item) && !exists) {
                                appendItemInternal(event.item)
                            }

                        }
                        is Section.SectionItemEvent.FetchFailed -> {
                            // A failed fetch cancels the reset, so later pagination builds onto
                            // the existing pages again.
                            pendingReset = false
                        }
                        is Section.SectionItemEvent.FetchEnded -> {
                            // If FetchStarted was never seen on this stream, the whole page set is
                            // rebuilt from section.items in one pass. A fresh fetch also starts
                            // again from just the loading page.
                            if (!sawFetchStarted) {
                                if (!event.isLoadMore) {
                                    setPages(listOf(endOfFeedGroup))
                                    adsNeedInit = true
                                }
                                setUngroupedItems(section.items)
                                paginatorLog.logDebug { "Paginating at the end, because we missed the fetch_started" }
                                paginate()
                            }
                            // Passing true when items remain lets buildFavoriteCover make a cover
                            // from fewer than three groupable items. The cover overwrites the
                            // first page instead of being inserted.
                            if (useGroupedPages && !isFavoriteCoverPage() && !pendingReset) {
                                updateFavoriteCoverPage(ungroupedItems.isNotEmpty())
                            }
                            // At EOF, pagination runs with a minimum of 1 so the remaining items
                            // get placed, and the loading page is removed. Otherwise more items
                            // may be fetched.
                            if (section.isEOF) {
                                paginate(1)
                                if (pages.contains(endOfFeedGroup)) {
                                    setPages(pages - endOfFeedGroup)
                                }
                            } else {
                                fetchMorePagesInternal(currentPage)
                            }
                            PaginationTracker.onFetchEnded(currentPage, pages)
                            val firstItem = section.items.firstOrNull()
                            val validItem = firstItem?.toValidItem()
                            // A preselected first item is opened straight away, once. If it is the
                            // only item and the feed is at EOF, the section screen is closed,
                            // since nothing else could be shown.
                            if (validItem != null && firstItem?.preselected == true && !preselectedPending) {
                                preselectedPending = true
                                FlipboardManager.instance.postToMainThread {
                                    ItemNavigator.open(validItem, section, null, activity, false, null, originalNavFrom)
                                    activity.overridePendingTransition(0, 0)
                                    if (section.items.size == 1 && section.isEOF) {
                                        activity.finish()
                                    }
                                }
                            }
                        }
                        is Section.SectionItemEvent.ItemIdReady -> {
                            // An item id resolved by the section opens its detail screen on the
                            // main thread.
                            FlipboardManager.instance.postToMainThread {
                                activity.startActivity(IntentNavigator.detailIntent(activity, event.itemId, section.remoteId, originalNavFrom))
                            }
                        }
                    }
                }
    }

    fun isFavoriteCoverPage() = _isFavoriteCoverPage(pages)

    /**
     * Appends [endOfFeedGroup] to the pages if it isn't there yet.
     * @returns true if it was added.
     */
    fun setEnteredFlag(): Boolean {
        // Returns true only when the loading page was added on this call. It does not change
        // entered.
        val alreadyEntered: Boolean = if (!pages.contains(endOfFeedGroup)) {
            setPages(pages + endOfFeedGroup)
            true
        } else {
            false
        }
        return alreadyEntered
    }

    fun getActivity(): FlipboardActivity {
        return activity
    }

    /**
     * Returns the ungrouped items that can still be placed on pages.
     */
    private fun getAllItems(): List<FeedItem> {
        // Items from ungroupedItems that are not yet on a page, in order. paginate takes first()
        // of this only after needsMorePages has confirmed it is not empty.
        return SequenceUtil.excludeItemsInGroups(ungroupedItems.asSequence(), pages).toList()
    }

    fun getAdManager(): AdManager {
        return adManager
    }

    fun getPages(): List<Group> {
        return pages
    }

    fun getUsageTracker(): PageEventListener {
        return usageTracker
    }

    fun getSection(): Section {
        return section
    }

    fun getPagingState(): SimilarArticleHandler {
        return pagingState
    }

    fun getNotifyChanged(): (pages: List<Group>) -> Unit {
        return notifyChanged
    }

    fun isUseGroupedPages(): Boolean {
        return useGroupedPages
    }

    fun getOriginalNavFrom(): String {
        return originalNavFrom
    }

    @Synchronized
    fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        // Starts at currentPage + 1 and skips AD pages and pages whose first item carries a
        // flintAd. For example, with currentPage 2, page 3 an AD page, page 4 led by a flint ad
        // and page 5 regular, the new page goes in at 5. If the loop runs off the end, index
        // equals pages.size and the page is appended.
        var index = currentPage
        while (++index < pages.size) {
            if (pages[index].pageType == Group.GroupType.AD) {
                continue
            }
            val flintAd = pages[index].items?.firstOrNull()?.flintAd
            if (flintAd == null) {
                break
            }
        }
        val group = Group(section, SectionLayout.adTemplate, insertedItem, Group.GroupType.REGULAR)
        val newPages = pages.toMutableList()
        newPages.add(index, group)
        setPages(newPages)
    }

    /** Reports the ad on the landed page and tracks the end of the feed, where [ap] is the adapter position selected.     */
    fun onPageLanded(ap: Int) {

        paginatorLog.logDebug { "Landed on page $ap" }

        // getOrNull treats a position outside the list as a page with no ad.
        val currentPageItem = pages.getOrNull(ap)
        if (currentPageItem != null) {
            // The ad is looked up on the page's ad holder first, then on the first item that has a
            // flintAd, then on the franchise item's flintAd.
            var ad: Ad? = currentPageItem.ad?.ad
            if (ad == null) {
                ad = currentPageItem.items.firstOrNull { it.flintAd != null }?.flintAd
                if (ad == null) {
                    ad = currentPageItem.franchiseMeta?.item?.flintAd
                }
            }

            paginatorLog.logDebug { "Ad here: ${ad?.ad_id}" }
            // The callback runs for ads the ad manager reports as seen. It records usage and
            // writes placement data back onto the ad.
            adManager.onPageLanded(ap, ad, activity, pages) { seenAd ->

                usageTracker.onAdSeen(seenAd)

                // if the ad is native, use the landed page, otherwise the page of the full page ad
                val pageNum = if (!seenAd.isNative) seenAd.page else ap
                // Worked case: a full-page ad on page 8 with lastAdPage 3 gives 4 content pages
                // between the two ads. With min_items_before_shown 3, the drift is 1. lastAdPage
                // is read when the callback runs.
                val contentPagesSinceLastAd = pageNum - adManager.lastAdPage - 1
                val drift = contentPagesSinceLastAd - seenAd.min_items_before_shown
                UsageTracker.adPlacement(section, pageNum, seenAd.position - 1, drift, seenAd)

                seenAd.placementIndex = pageNum
                seenAd.adDrift = drift
                seenAd.sectionId = section.sectionId

                AdManager.log.logDebug { "Ad placement usage event: Ad ${seenAd.position - 1} (${seenAd.ad_type} - ${seenAd.item?.type}) at index $pageNum, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${seenAd.min_items_before_shown}, drift: $drift" }
            }
        }

        // Landing can make room for a ready full-page ad, and the page count after that drives
        // paginate.
        placeFullPageAdIfReady()
        paginate()

        // End of feed tracking
        if (!endOfFeedReported && ap == pages.size - 1 && ungroupedItems.isEmpty() && section.isEOF) {
            // Reported once, when the user lands on the last page with an empty backlog and the
            // section at EOF.
            val eofUsagePageEvent = UsageTracker.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            eofUsagePageEvent.set(UsageEvent.CommonEventData.page_num, pages.size)
            // Board feeds with a root topic report that topic as the section id.
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                eofUsagePageEvent.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            eofUsagePageEvent.set(UsageEvent.CommonEventData.method, if (section.supportsTapToReload()) "tap_to_reload" else "never_load_more")
            eofUsagePageEvent.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.sections.count { !it.isSpecial })
            eofUsagePageEvent.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            eofUsagePageEvent.submit()
            endOfFeedReported = true
        }
    }

    /**
     * Builds a new page list in groupedPages and commits it through setPages only if it changed.
     * The default minimum backlog is 5 on large screens and 3 otherwise. In grouped mode, a call
     * that adds the favorite cover adds nothing else. Once the first page is a cover, later calls
     * take the regular branch.
     */
    @Synchronized
    private fun paginate(minVisibleGroupedPages: Int = if (FlipboardManager.instance.isLargeScreen) 5 else 3) {
        // Numbered sections wait until there are enough items to fill the numbered template
        if (!section.isEOF && section.meta.numbered && ungroupedItems.size < SectionLayout.numberedTemplate.numberOfItems) {
            return
        }

        // A pending reset builds the new set from nothing instead of adding to what is shown.
        var groupedPages: List<Group> = if (pendingReset) emptyList() else pages

        if (useGroupedPages && !_isFavoriteCoverPage(groupedPages)) {
            if (viewWidth > 0 && viewHeight > 0) {
                val favoritesCover = buildFavoriteCover(false)
                // This is null when fewer than three groupable items exist, because reset is false
                // here. Pagination then waits for more items.
                if (favoritesCover != null) {
                    groupedPages = groupedPages.toMutableList().apply { add(0, favoritesCover) }
                }
            }
        } else {
            // The loop runs while needsMorePages returns false. Each pass takes the next item not
            // yet placed.
            while (!needsMorePages(minVisibleGroupedPages, groupedPages) && viewWidth > 0 && viewHeight > 0) {
                val nextItem = getAllItems().first()

                var newCompanionAdsPage: Group? = null
                val flintAd = nextItem.flintAd
                val companionAds = flintAd?.companion_ads
                // Only the first companion ad of a flint ad is considered.
                val bestCompanionAd = if (flintAd != null && companionAds != null) companionAds.firstOrNull() else null
                if (bestCompanionAd?.companion_ad != null && bestCompanionAd.isOutsideCarousel) {
                    // flintAd!! holds, because bestCompanionAd is only non-null when flintAd is
                    // non-null.
                    newCompanionAdsPage = SectionLayout.createAdGroup(section, AdManager.AdHolder(bestCompanionAd.companion_ad, flintAd!!.getBestAssetToDisplay(viewWidth, viewHeight, false)))
                    // With index -2, the companion page goes in before the item's own page.
                    // Otherwise it is added after that page at the end of the pass.
                    if (bestCompanionAd.index == -2) {
                        groupedPages = groupedPages + newCompanionAdsPage
                        newCompanionAdsPage = null
                    }
                }
                // DFP companion ads
                val dfpCompanion = flintAd?.dfp_companion_ad
                // A DFP companion page replaces any outside-carousel companion page still waiting
                // from above.
                if (dfpCompanion != null) {
                    val customTemplateAd = dfpCompanion.ad.item
                    newCompanionAdsPage = SectionLayout.createAdGroupFromItem(section, customTemplateAd)
                }

                if (nextItem.isGroup()) {
                    // Franchise groups expand into several pages sized to the view. Storyboards,
                    // disco mods and single-page group types take one page. Either way the loading
                    // page is taken off the candidate list.
                    if (!nextItem.isStoryBoard && !nextItem.isDiscoMod && !GroupKind.isSinglePageGroupType(nextItem.groupType)) {
                        val currentGroups = groupedPages.filter { it.pageType == Group.GroupType.REGULAR }
                        groupedPages = (groupedPages + SectionLayout.buildFranchiseGroups(section, nextItem, currentGroups, viewWidth, viewHeight)) - endOfFeedGroup
                    } else { // Add one page for top level item
                        groupedPages = (groupedPages + Group(section, SectionLayout.adTemplate, nextItem, Group.GroupType.REGULAR)) - endOfFeedGroup
                    }
                    // The first ungrouped item is removed, since the group as a whole has been
                    // placed.
                    setUngroupedItems(ungroupedItems.drop(1))
                } else {
                    val contentGroups = groupedPages.filter { it != endOfFeedGroup && it != favoriteCoverGroup }
                    val isEmpty = contentGroups.isEmpty()
                    // Only the first content page makes room for a special header or header
                    // gradient. For example, a view height of 1800 with a 300px header leaves
                    // 1500.
                    val shouldGroupHeroes = section.hasSpecialHeader() && isEmpty
                    val growTitlesOnly = section.showsHeaderGradient() && isEmpty
                    val availableHeight = if (shouldGroupHeroes) {
                        val headerHeight = FlipboardManager.instance.appResources.getDimensionPixelSize(R.dimen.group_header_height)
                        viewHeight - headerHeight
                    } else if (!growTitlesOnly) {
                        viewHeight
                    } else {
                        viewHeight - FlipboardManager.instance.appResources.getDimensionPixelSize(R.dimen.header_gradient_height)
                    }

                    // buildPage fills one page from the front of the unplaced items and already
                    // knows the existing regular pages. Its second result is removed from
                    // ungroupedItems afterward.
                    val (heroPage, remaining) = SectionLayout.buildPage(section, getAllItems(), groupedPages.filter { it.pageType == Group.GroupType.REGULAR }, ArrayList(), viewWidth, availableHeight, false)
                    if (heroPage != null) {
                        groupedPages = (groupedPages + heroPage) - endOfFeedGroup
                    }

                    setUngroupedItems(ungroupedItems - remaining)
                }
                // A companion page left over from above follows the item's pages.
                if (newCompanionAdsPage != null) {
                    groupedPages = groupedPages + newCompanionAdsPage
                }
            }
        }

        if (section.isEOF) {
            // The no-content page goes last once the section is at EOF and either exhausted or
            // holding only cover items. In ungrouped mode with a section cover, it waits until a
            // regular page exists.
            if (section.isExhausted || section.items.filter { !it.isSectionCover }.isEmpty()) {
                if (groupedPages.lastOrNull() != favoriteCoverGroup) {
                    val hasSectionCover = !useGroupedPages && section.items.any { it.isSectionCover }
                    val hasRegularPages = hasSectionCover && groupedPages.any { (it.pageType == Group.GroupType.REGULAR) }
                    if (!hasSectionCover || hasRegularPages) {
                        groupedPages = (groupedPages - favoriteCoverGroup) + favoriteCoverGroup
                    }
                }
            }
        }

        // A reset is only committed with a non-empty list, so the screen never blanks. Outside a
        // reset, a reference check skips setPages when no branch built a new list.
        if (pendingReset) {
            if (groupedPages.isNotEmpty()) {
                setPages(groupedPages)
                pendingReset = false
            }
        } else if (this.pages !== groupedPages) {
            setPages(groupedPages)
        }
    }

    /**
     * Returns true when pagination should stop for now: there is nothing left to place,
     * or the section is paged and enough pages are buffered after [currentPage].
     *
     * @param visibleGroupedPages the minimum amount of ungrouped items wanted before paging on.
     * @param newPages the page set.
     */
    private fun needsMorePages(visibleGroupedPages: Int, newPages: List<Group>): Boolean {
        // replacementCount is at least 3. For example, with 20 pages and currentPage 5 in a
        // non-EOF section, 15 buffered pages exceed it, so this returns true and pagination
        // pauses.
        val replacementCount = _getVisiblePageCount().coerceAtLeast(3)
        return (this.getAllItems().isEmpty()
                || !section.isEOF && (this.hasRegularPage() && (ungroupedItems.size < visibleGroupedPages || !entered))
                || (!section.isEOF && (newPages.size - currentPage) > replacementCount))
    }

    @Synchronized
    private fun appendGroupForAd(adHolder: AdManager.AdHolder) {
        // Inserts the full-page ad group at ad.page. placeFullPageAdIfReady checked that this page
        // was at most pages.size, which makes it a valid insert position.
        paginatorLog.logDebug { "Adding the group on ${adHolder.ad.page}, current page is $currentPage" }
        val group = SectionLayout.createAdGroup(section, adHolder)
        val newPages = pages.toMutableList()
        newPages.add(adHolder.ad.page, group)
        setPages(newPages)
    }

    @Synchronized
    fun setPages(value: List<Group>) {

        // All items on all pages are gathered; the set collapses any item that appears on more
        // than one page.
        val groupItems = mutableListOf<FeedItem>()
        for (page in value) {
            groupItems.addAll(page.items)
        }

        groupedItems = groupItems.toSet()
        pages = value

        // For an empty list, coerceAtMost(-1) then coerceAtLeast(0) gives 0.
        currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
        // The posted block reads the pages field when it runs. If a later setPages happens before
        // it runs, both notifications deliver the newer list.
        FlipboardManager.instance.runOnMainThread {
            notifyChanged(pages)
        }
        // Any change to the page list may be the one that meets the conditions for the first ad
        // fetch.
        fetchAdsIfReady()
    }

    @Synchronized
    private fun setUngroupedItems(newItems: List<FeedItem>) {
        // Duplicates are reported, then collapsed. distinct keeps the first copy of each item, in
        // order.
        val newItemsDistinct = newItems.distinct()
        val dupes = newItems.size - newItemsDistinct.size
        if (dupes > 0) {
            CrashReporter.reportThrowable(IllegalStateException("Duplicate ungrouped items in paginator"), "There were $dupes duplicate items. Section is ${section.sectionId}")
        }

        // Outside a reset, an item with no flintAd that is already on a page is logged, reported
        // and left out. Everything under the false key is kept. For example, [A, B, A] with A
        // already on a page becomes [B], with one duplicate and one already-grouped item reported.
        if (!pendingReset) {
            val partition: MutableMap<Boolean, MutableList<FeedItem>> = mutableMapOf()
            // Don't add to ungrouped items if the item already exists in grouped items
            for (item in newItemsDistinct) {
                val isUniqueItem =  (item.flintAd == null
                        && groupedItems.contains(item))
                if (!partition.containsKey(isUniqueItem)) {
                    partition[isUniqueItem] = ArrayList()
                }
                partition[isUniqueItem]?.add(item)
            }
            val reject: List<FeedItem> = partition[false] ?: emptyList()
            val accept: List<FeedItem> = partition[true] ?: emptyList()

            if (!accept.isEmpty()) {

                for(dupeItem in accept) {
                    val firebase = FirebaseCrashlytics.getInstance()
                    firebase.log("Duplicate item: ${JsonUtil.toJson(dupeItem)}")
                    val dupeItemFlintAd = dupeItem.flintAd
                    if (dupeItemFlintAd != null) firebase.log("Ad for dupe: $dupeItemFlintAd")
                }

                CrashReporter.reportThrowable(IllegalStateException("Ungrouped items in paginator that were already grouped"), "There were ${accept.size} duplicate items. Section is ${section.sectionId}")
            }
            ungroupedItems = reject
            return
        }
        // During a reset, every distinct item is kept, because groupedItems still reflects the
        // pages being replaced.
        ungroupedItems = newItemsDistinct

    }

    @Synchronized
    fun removeGroupsWithId(id: String) {
        // Drops every page whose franchise item has this id. The view then repaginates and shows
        // the brand-safety notice.
        val newList = pages.filter {
            id != it.franchiseMeta?.item?.id
        }
        setPages(newList)
        paginate()
        CustomToast.showToastOnActivity(activity, activity.getString(R.string.brand_safety_notification))
    }

    /**
     * Removes the web view ads from [group] once the user has flipped past it,
     * regrouping the remaining items or dropping the page.
     */
    @Synchronized
    fun refreshAdPlacement(group: Group) {
        val index = pages.indexOf(group)
        // Only pages already flipped past are touched, and never the page of the last ad.
        if (index in 0 until currentPage && index != adManager.lastAdPage) {
            if (group.items.any { it.isAdWithWebView }) {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Removing ad after flipping away. Group has ${group.items.size} items")
                // A page with several items is rebuilt with the template that matches the number
                // of non-ad items left. If no template matches, the page is dropped.
                if (group.items.size != 1) {
                    val nonAdItems = group.items.filter { !it.isAdWithWebView }
                    val template = SectionPageTemplates.templates.firstOrNull { it.numberOfItems == nonAdItems.size }
                    if (template == null) {
                        CrashReporter.reportThrowable(IllegalStateException("Couldn't find template for group with ${nonAdItems.size} items"))
                        setPages(pages - group)
                    } else {
                        val newPages = mutableListOf<Group>()
                        for (page in pages) {
                            if (page === group) {
                                newPages.add(Group(section, template, nonAdItems, group.pagebox, true, viewWidth, viewHeight, false))
                            } else {
                                newPages.add(page)
                            }
                        }
                        setPages(newPages)
                    }
                } else {
                    // Get rid of the whole group
                    setPages(pages - group)
                }

                // The web-view ad resources are released after the page has left the list.
                group.items.filter { it.isAdWithWebView }.forEach { item ->
                    val ah = item.adHolder
                    if (ah != null) {
                        ah.destroyAdResources()
                    }
                }
            }
        }
    }

    /**
     * Inserts [pendingAd] after the current page, at least min_items_before_shown
     * pages after the last ad.
     */
    @Synchronized
    private fun insertPendingAd() {
        val holder = pendingAd ?: return
        val ad = holder.ad ?: return
        // The content item behind the ad
        val contentItem = ad.item?.refersTo ?: ad.item

        // Takes the later of the slot after max(currentPage, lastPageIndexShown) and lastAdPage +
        // min_items_before_shown + 1. For example, with currentPage 4, last shown 6, lastAdPage 3
        // and minimum 5, that is max(7, 9) = 9.
        var insertPageIndex = (currentPage.coerceAtLeast(adManager.lastPageIndexShown) + 1).coerceAtLeast(adManager.lastAdPage + ad.min_items_before_shown + 1)

        AdManager.log.logDebug { "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=${currentPage}, lastAdIndex=${adManager.lastAdPage}, insertIndex = $insertPageIndex, grouped pages count = ${pages.size}, ungrouped items count = ${ungroupedItems.size})" }

        // The index must point at an existing page. Otherwise the ad stays in pendingAd until
        // later pages exist.
        if (insertPageIndex < pages.size) {
            val isBrandSafetyAd = ad.isBrandSafetyApplicable()
            AdManager.log.logDebug { "(Is Brand Safety ad? $isBrandSafetyAd)" }
            if (AdHelper.isBrandSafetyEnabled() && isBrandSafetyAd) {
                // Brand-safety ads may only go at or before the last page marked brand-safe. If
                // none is marked, or the index is past it, the ad is dropped and the ad manager is
                // asked for a replacement.
                val lastAdInsertionIndex = pages.indexOfLast { it.isBrandSafetyOk }
                val firstAdInsertionRangeIndex = lastAdInsertionIndex - AdHelper.adInsertionRangeFlipping + 1
                if (lastAdInsertionIndex == -1 || insertPageIndex > lastAdInsertionIndex) {
                    AdManager.log.logDebug { "> Drop Brand Safety ad(${ad.ad_type} - ${contentItem?.type}), it wants to be inserted at index $insertPageIndex but lastAdInsertionIndex is $lastAdInsertionIndex" }
                    // drop this ad and return immediately
                    pendingAd = null
                    adManager.replaceAd(holder, currentPage, pages)
                    return
                }
                // An index before the safe window is moved forward to its start. For example, with
                // the last safe page 12 and a range of 4, an index of 7 becomes 9.
                if (insertPageIndex < firstAdInsertionRangeIndex) {
                    AdManager.log.logDebug { "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstAdInsertionRangeIndex" }
                    insertPageIndex = firstAdInsertionRangeIndex
                }
            }

            // The ad is handled banner-style unless it is an MRAID full-bleed ad, or its content
            // is a DFP custom template or a storyboard section.
            val canDoBannerAd = !ad.item.isMraidFullBleed && (contentItem?.isDfpCustomTemplateAd != true) && (contentItem?.isStoryboardSection() != true)
            if (canDoBannerAd) {
                // This is a banner ad! Try to combine the ad with the items of the page it goes to
                val insertGroup = pages[insertPageIndex]
                var isSingleItemGroup = false
                val multileGroupFollowDiscovery = insertGroup.items.any { it.type == "follow_discovery" }
                // A page holding at most one item, with no group item and no franchise meta, can
                // take the ad alongside its own item.
                if (insertGroup.items.size <= 1) {
                    isSingleItemGroup = insertGroup.items.none {
                        it.isGroup()
                    } && insertGroup.franchiseMeta == null
                }
                val insertGroups: List<Group>
                if (!ad.item.isGroup() && isSingleItemGroup && !multileGroupFollowDiscovery) {
                    val items = insertGroup.items + listOf(ad.item)
                    // The combined page is only used if layout actually fit more than one item
                    // onto it. The old page is then removed before the combined one is inserted at
                    // the same index.
                    val (combinedGroup, _) = SectionLayout.buildPage(section, items, emptyList(), ArrayList(), viewWidth, viewHeight, false)
                    if (combinedGroup != null && combinedGroup.items.size > 1) {
                        // Replace the page with the combined one
                        val newPages = pages.toMutableList()
                        newPages.removeAt(insertPageIndex)
                        setPages(newPages)
                        insertGroups = listOf(combinedGroup)
                    } else {
                        insertGroups = listOf(Group(section, SectionLayout.adTemplate, ad.item, Group.GroupType.REGULAR))
                    }
                } else {
                    // Group ads expand into franchise pages, followed by a DFP companion page when
                    // there is one.
                    insertGroups = if (ad.item.isGroup()) {
                        var group = SectionLayout.buildFranchiseGroups(section, ad.item, emptyList(), viewWidth, viewHeight)
                        val dfpCompanionAd = ad.dfp_companion_ad
                        if (dfpCompanionAd != null) {
                            val dfpCompanionAdItem = dfpCompanionAd.ad.item
                            group = group + SectionLayout.createAdGroupFromItem(section, dfpCompanionAdItem)
                        }
                        group
                    } else {
                        listOf(Group(section, SectionLayout.adTemplate, ad.item, Group.GroupType.REGULAR))
                    }
                }

                val newPages = pages.toMutableList()
                newPages.addAll(insertPageIndex, insertGroups)
                setPages(newPages)

                pendingAd = null

                AdManager.log.logDebug { "native ad/promoted collection is placed at page index $insertPageIndex " }
                return
            }

            // This is a direct native ad!
            contentItem?.let { FeedItemCache.putItemInSection(section, it) }

            // A direct native ad gets its own page at the computed index, and any DFP companion
            // page is inserted right after it.
            val singleImageGroup = SectionLayout.adTemplate
            val addGroup = Group(section, singleImageGroup, ad.item, Group.GroupType.REGULAR)
            val newFillerPages = pages.toMutableList()

            newFillerPages.add(insertPageIndex, addGroup)
            setPages(newFillerPages)
            pendingAd = null

            val companionAds = ad.dfp_companion_ad
            if (companionAds != null) {
                val customTemplateAd = companionAds.ad.item
                val addConpanionGroup = SectionLayout.createAdGroupFromItem(section, customTemplateAd)
                val newCompanionPages = pages.toMutableList()
                newCompanionPages.add(insertPageIndex + 1, addConpanionGroup)
                setPages(newCompanionPages)
            }
            AdManager.log.logDebug { "FSA banner ad/direct native ad is placed at page index $insertPageIndex" }
        } else {
            AdManager.log.logDebug { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    fun destroy() {
        paginatorLog.logDebug { "Destroying paginator " + this }
        // Web-view ad sessions on all pages are ended before the subscriptions are disposed.
        adManager.destroy()

        // Break the ad session / get rid of webviews
        pages.forEach {
            val items = it.items
            items.filter { it.isAdWithWebView }.forEach { item ->
                val ah = item.adHolder
                if (ah != null) {
                    ah.destroyAdResources()
                }
            }
        }

        mainDisposable?.dispose()
        mainDisposable = null

        subscriptions?.forEach { it.dispose() }
        subscriptions = null

        secondaryDisposable?.dispose()
        secondaryDisposable = null

    }

    fun saveState(): Bundle {

        // Section items are persisted in the background while the state is bundled.
        FlipboardManager.instance.subscribeFunctionIo {
            section.persistItems()
        }

        val outState = Bundle()

        // Only REGULAR and FAVORITE_COVER pages are saved, so ad, loading and no-content pages are
        // rebuilt fresh. Ungrouped items are saved by id only.
        val filteredpages = pages.filter {
            it.pageType == Group.GroupType.REGULAR || it.pageType == Group.GroupType.FAVORITE_COVER
        }
        outState.putParcelableArrayList("grouped_items", ArrayList(filteredpages))

        // Add the ungroupedItems
        val ungroupedItemIds =
                ungroupedItems.map { it.id }
        outState.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItemIds))

        return outState
    }

    @Synchronized
    fun restoreState(bundle: Bundle?) {

        // Cached items are loaded so the saved ids can be resolved. Saved pages whose item count
        // no longer matches their template are dropped.
        val savedPages = bundle?.getParcelableArrayList<Group>("grouped_items")
        val restoredPages = if (savedPages != null) {
            section.loadCachedItems()
            savedPages.filter { it.items.size == it.template.numberOfItems }
        } else {
            null
        }

        if (restoredPages != null) {
            setPages(restoredPages)
            // Add the ungroupedItems
            bundle?.getStringArrayList("ungrouped_item_ids")?.let { itemIds ->
                val items: MutableList<FeedItem> = mutableListOf()
                for (id in itemIds) {
                    // Ids with no matching item are skipped.
                    section.findItemByIdOrDefault(id)?.let { items.add(it) }
                }
                setUngroupedItems(items)
            }

        } else {
            // Without a bundle, the view starts from just the loading page.
            setPages(listOf(endOfFeedGroup))
        }

        adsNeedInit = true
        // figure out if we need to fetch new items
        var eventObservable = section.itemEventBus.observable()
        // A feed update is started only for a new, non-fetching paginator with no bundle. Live
        // events alone are used unless this is that first paginator while offline, or the section
        // prefers cached items. In those cases, cached events are replayed first.
        val isFirstPaginator = bundle == null && !section.isFetching

        val doFetch = !FlipboardManager.instance.networkManager.isConnected
        if (!(isFirstPaginator && doFetch) && !section.shouldUseCachedItems()) {
            if (bundle == null) {
                FeedUpdater.updateFeed(section, useGroupedPages, false)
            }
            paginatorLog.logDebug { "Not using cached items" }
        } else {
            paginatorLog.logDebug { "Trying to use cached items" }
            // Cached events go through their own handler and are dropped afterward. startWith
            // makes them finish before any live bus event reaches the outer handler.
            val completableWithSideEffect = subscribeToSectionEvents(section.cachedItemEvents())
                    .ignoreElements()
                    .toObservable<Section.SectionItemEvent>()
            eventObservable =
                    eventObservable.startWith(completableWithSideEffect)
        }

        // The event subscription is tied to the activity's lifecycle through ActivityBinder.
        mainDisposable = ActivityBinder.bind(subscribeToSectionEvents(eventObservable), activity).subscribe()

        // When a consent event arrives while the ad manager is waiting for consent, ads are
        // fetched and the wait flag is cleared.
        subscriptions?.add(RxUtils.observeOnMain(ActivityBinder.bind(ConsentHelper.consentBus.events(), activity))
                .doOnNext {
                    if (adManager.pendingConsent) {
                        AdManager.log.logDebug { "[${section.title}] consent ready is called, fetch an Ad" }
                        fetchAdsIfReady()
                        adManager.pendingConsent = false
                    }
                }
                .doOnError { throwable -> CrashReporter.reportThrowable(throwable, null) }
                .subscribe())
    }

    @Synchronized
    private fun placeFullPageAdIfReady() {
        if (!adManager.isNextAdReady()) {
            return
        }
        if (currentPage >= 0 && currentPage < pages.size) {
            AdManager.log.logDebug { "[AD-PLACING] Placing full page ad" }
            val nextAd = adManager.getNextAd(currentPage, pages)
            val asset = nextAd?.asset
            // The ad needs an asset, and its page may be at most pages.size, so it can be appended
            // at the end.
            if (nextAd != null && asset != null && nextAd.ad.page <= pages.size) {

                val brandSafetyKeys = nextAd.brandSafetyKeys
                if (brandSafetyKeys != null) {
                    // The pages on both sides of the target slot are checked against the
                    // brand-safety keys.
                    val beforePage = pages.getOrNull(nextAd.ad.page - 1)?.items
                    val afterPage = pages.getOrNull(nextAd.ad.page)?.items
                    val groupCompletables = listOfNotNull(
                            afterPage?.let { items ->
                                BrandSafetyChecker.checkItemsCompletable(items, nextAd.ad, brandSafetyKeys).doOnError { nextAd.ad.page = nextAd.ad.page + 2 }
                            },
                            beforePage?.let { items ->
                                BrandSafetyChecker.checkItemsCompletable(items, nextAd.ad, brandSafetyKeys).doOnError { nextAd.ad.page = nextAd.ad.page + 1 }
                            })
                    // The ad is placed only if every check passes. A flip that starts first
                    // cancels the check, and the ad manager is unpaused however the check ends.
                    RxUtils.scheduleOnMain(Completable.merge(groupCompletables).toObservable<Unit>())
                            .doOnComplete {
                                adManager.placePendingAd(nextAd)
                                this.appendGroupForAd(nextAd)
                            }.doOnError {
                                val unsafePosition = nextAd.ad.metricValues?.ad_unsafe_position
                                if (unsafePosition != null) {
                                    AdManager.sendMetric(unsafePosition, nextAd.ad, false, false)
                                }
                            }
                            .takeUntil(FlipEvents.events().filter { it.message == FlipEvents.Message.FLIP_STARTED })
                            .doFinally { adManager.setPaused(false) }
                            .subscribe(NoOpConsumer())

                } else {
                    this.appendGroupForAd(nextAd)
                }
            } else {
                AdManager.log.logDebug { "Ad was invalid :(" }
            }
            return
        }
        AdManager.log.logDebug { "Index $currentPage is outside 0..${(pages.size - 1)}" }
    }

    fun setBounds(width: Int, height: Int) {
        // A size change triggers repagination on a background scheduler. Single-step paging asks
        // for a minimum backlog of 1.
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width
            viewHeight = height
            RxUtils.scheduleInBackground(Observable.empty<Any>()).doOnComplete {
                if (section.isSingleStepPaging) {
                    paginate(1)
                } else {
                    paginate()
                }
            }.subscribe()
        }
    }

    @Synchronized
    private fun updateFavoriteCoverPage(reset: Boolean) {
        val group = buildFavoriteCover(reset)
        if (group != null) {
            val newPages = pages.toMutableList()
            // The new cover overwrites the first page instead of being inserted before it.
            newPages[0] = group
            setPages(newPages)
        }
    }

    @Synchronized
    private fun buildFavoriteCover(reset: Boolean): Group? {
        val itemsToCarry = ArrayList<FeedItem>()

        // Items of franchise groups are flattened so they can be chosen for the cover. Each child
        // is linked to its parent group, and the group is remembered so its chosen children can be
        // removed later.
        val groupableItems = ungroupedItems.asSequence().flatMap { fi ->
            if (fi.isGroup() && !fi.isStoryBoard && !fi.isDiscoMod) {
                itemsToCarry.add(fi)
                fi.items?.forEach {
                    it.parentGroup = fi
                }
                fi.items?.asSequence() ?: emptySequence()
            } else {
                sequenceOf(fi)
            }
        }.filter { isGroupable(section, it) }.toList()

        // A disco mod within the first three groupable items, together with the first non-disco
        // item, forms a two-item disco composition.
        val discoMod = groupableItems.take(3).firstOrNull { it.isDiscoMod }
        val discoModChild = groupableItems.firstOrNull { !it.isDiscoMod }

        val(selectedItems, hasDiscoModComp) = if (discoMod != null && discoModChild != null) {
            Pair(listOf(discoModChild, discoMod), true)
        } else {
            var selectedItems = groupableItems.take(3)

            // Fewer than three items are cut to the first one. The cover is then built only if
            // reset is true; otherwise null is returned.
            if (selectedItems.size < 3) {
                // Special case: If there's only one item, it can appear alone, otherwise there must be at least 3 items
                selectedItems = selectedItems.take(1)
            }
            Pair( selectedItems, false)
        }

        if (selectedItems.size < 3 && !hasDiscoModComp && !reset) {
            return null
        }

        val favoriteCoverGroup: Group

        if (selectedItems.isEmpty() && !hasDiscoModComp) {
            // With reset true and nothing groupable, a placeholder post titled with the section's
            // title fills the cover.
            val fc = FeedItem("post")
            fc.title = section.title
            favoriteCoverGroup = Group(section, FavoriteCoverTemplates.singleItem,
                    mutableListOf(fc), Group.GroupType.FAVORITE_COVER)
        } else {
            // remove selected items inside each ungrouped group
            for(fi in itemsToCarry) {
                // Each group is copied through a JSON round trip. The chosen children are stripped
                // from the copy, and the copy replaces the original in ungroupedItems.
                val json = JsonUtil.toJson(fi)
                val copiedItem = JsonUtil.fromJson(json, FeedItem::class.java)
                copiedItem?.let {
                    val subitems = copiedItem.items?.filter { !selectedItems.contains(it) }?.toMutableList()
                    copiedItem.items = subitems

                    // Replace the old item with the new item that has subitems removed in it.
                    val ung = ungroupedItems.toMutableList()
                    val index = ung.indexOf(fi)
                    ung[index] = copiedItem
                    setUngroupedItems(ung)
                }
            }

            // remove selected items
            setUngroupedItems(ungroupedItems - selectedItems)


            // The template is the disco composition, three items, or a single item, matching how
            // the items were chosen.
            favoriteCoverGroup = Group(section, if(hasDiscoModComp) FavoriteCoverTemplates.discoMod() else if (selectedItems.size == 3) FavoriteCoverTemplates.threeItems else FavoriteCoverTemplates.singleItem,
            selectedItems.toMutableList(), Group.GroupType.FAVORITE_COVER)
        }

        return favoriteCoverGroup
    }

    /**
     * Mark the current page as the page user is currently looking at
     * this is being used in placing FSA ads
     */
    fun markLanded(ap: Int) {
        currentPage = ap
        // The new current page first drives prefetching, then placement of any waiting native ad.
        fetchMorePagesInternal(ap)
        insertPendingAd()
        // Past the first page, a consumed engagement flag puts a synthetic rate-me item at the
        // front of the backlog. Its id carries the current time so each one is distinct.
        if (ap > 0 && UserEngagement.consumePendingFlag()) {
            val rateMeItem = FeedItem()
            rateMeItem.type = "synthetic-rate-me"
            rateMeItem.id = "synthethic-rate-me-" + System.currentTimeMillis()
            synchronized(this) {
                setUngroupedItems(listOf(rateMeItem) + ungroupedItems)
            }
            // The launch count and time of this prompt are recorded in shared preferences.
            FlipboardManager.instance.sharedPreferences.edit()
                    .putInt("rate_launch", FlipboardManager.instance.launchCount)
                    .putLong("rate_time", System.currentTimeMillis())
                    .apply()
        }
        // Within two pages of the end, more pages are built.
        if (pages.size - currentPage <= 2) {
            paginate()
        }
    }

    @Synchronized
    private fun fetchMorePagesInternal(currentPage: Int) {
        // At least 5 pages ahead are wanted before another fetch is skipped.
        val visiblePageCount = _getVisiblePageCount().coerceAtLeast(5)
        // An exhausted section loses its loading page and ends with the no-content page.
        if (section.isExhausted) {
            if (pages.contains(endOfFeedGroup)) {
                setPages(pages - endOfFeedGroup)
            }
            if (!pages.contains(favoriteCoverGroup)) {
                setPages(pages + favoriteCoverGroup)
            }

        } else if (ungroupedItems.size < 10 && pages.size - currentPage < visiblePageCount && section.canFetchMore() && !section.isEOF) {
            // Few things remaining to view, auto-fetch more
            paginatorLog.logDebug { "Fetching more" }
            // For example, with 12 pages and currentPage 9, only 3 pages lie ahead, fewer than 5.
            // A backlog under 10 items then triggers a fetch. The loading page is shown while that
            // fetch runs.
            FeedUpdater.fetchMore(this.section, false)
            if (this.section.isFetching) {
                setEnteredFlag()
            }
        }
    }

    /**
     * Fetches ads once (and only once!) if the possibility / necessity arises
     */
    private fun fetchAdsIfReady() {
        // With brand safety on, an empty backlog holds off the fetch.
        val isAdQualified = AdHelper.isBrandSafetyEnabled() && ungroupedItems.isEmpty()
        // Ads are fetched once the section has been entered, a reset is due and a regular page
        // exists.
        if (entered && adsNeedInit && hasRegularPage() && !isAdQualified) {
            if (ConsentHelper.shouldWaitForConsent()) {
                // consent status isn't known yet; ads are fetched once it is ready
                AdManager.log.logDebug { "[${section.title}] Waiting for consent status to fetch ads" }
                adManager.pendingConsent = true
            } else {
                // The ad manager starts over against the current pages, and any waiting native ad
                // is discarded.
                adManager.reset(pages)

                // Ads need to be re-presented, since we fetched fresh ones
                pendingAd = null
                adsNeedInit = false
            }
        }
    }

    /**
     * An inner class, so its setter can call fetchAdsIfReady on this paginator. Every write of
     * true triggers it, even when the value was already true.
     */
    inner class BooleanDelegate(private var storedValue: Boolean) {

        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return storedValue
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            storedValue = value
            if (value) {
                fetchAdsIfReady()
            }
        }
    }
}

/**
 * Shared logger for this file, named paginator.
 */
private val paginatorLog: FlipLogger = FlipLogger.getLog("paginator")

/**
 * The message lambda is only evaluated when the logger is enabled. Loggers other than MAIN add
 * their name to the tag.
 */
private inline fun FlipLogger.logDebug(message: () -> String) {
    if (isEnabled) {
        Log.d(if (this === FlipLogger.MAIN) FlipLogger.tag else FlipLogger.tag + ": " + name, message())
    }
}

/**
 * Same as logDebug, at info level.
 */
private inline fun FlipLogger.logInfo(message: () -> String) {
    if (isEnabled) {
        Log.i(if (this === FlipLogger.MAIN) FlipLogger.tag else FlipLogger.tag + ": " + name, message())
    }
}
