/*
 * Drives the home carousel's ViewPager, which holds a cover-stories page, one page per favorite
 * section and a final board-creation page. setSections rebuilds the BoardItem list, and ViewPager
 * then calls getItemPosition on each live view (whose tag holds its BoardItem) to move, keep or
 * drop that page; instantiateItem builds TopicSpacePage or BoardCreatorView views, and destroyItem
 * tears them down. Page-change callbacks keep currentPosition so that only the visible page
 * auto-scrolls, and scroll offsets drive the sliding title and the creator view's fade. A refresh
 * requested before a non-empty section list arrives is held until setSections delivers one.
 */
package flipboard.gui.board

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.startup.CrashReporter
import app.startup.SectionStateStore
import util.bindToActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import res.R
import app.experiments.DynamicHomeFlags
import dk.CollectionUtils
import util.observeOnMain
import flipboard.activities.FlipboardActivity
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpacePage
import settings.NglSettings
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Serves as pager adapter, page-change listener and the title strip's element source, so titles,
 * logos and avatars are read from the same pages list the pager shows.
 */
class BoardCarouselAdapter(
    private val activity: FlipboardActivity,
    private val model: SectionStateStore,
    private val viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: ((Float) -> Unit),
    private var onCreateBoardClickListener: ((TopicInfo?) -> Unit),
    private val onFlipOpenStateChanged : (Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.Elements {

    /**
     * Index of the selected page, changed only in onPageSelected; it starts at 0, the
     * cover-stories page.
     */
    var currentPosition = 0
        private set
    /**
     * Whether the carousel is showing; the page at currentPosition auto-scrolls only while this is
     * true.
     */
    private var active = false
    private var boardCreationView: BoardCreatorView? = null
    /**
     * Saved state for one position, handed to that page's onCreate the first time it is
     * instantiated and then cleared.
     */
    private var pendingState: Pair<Int, Bundle>? = null
    /**
     * Stays false until setSections receives a non-empty list; until then requestRefresh only sets
     * refreshPending.
     */
    private var pagesReady: Boolean = false
    private var refreshPending: Boolean = false
    private var pages: List<BoardItem> = emptyList()

    private val leftPadding by activity.lazyDimension(R.dimen.home_carousel_padding_left)

    private val rightPadding by activity.lazyDimension(R.dimen.home_carousel_padding_right)
    /**
     * Remote ids of the favorite sections only (cover stories excluded), used to filter title
     * events.
     */
    private var sectionIds: List<String> = emptyList()

    init {
        slidingTitleLayout.setPager(viewPager)
        // Keeps two pages alive on each side of the current one, so up to five pages can hold live
        // views at once.
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        // Starts with the cover-stories and creator pages only, so count is 2 and lastIndex is 1
        // before any sections arrive.
        setSections(emptyList())

        // Only title changes for sections in the carousel matter; debounce collapses a burst into
        // one setElements call after 200 ms, and observeOnMain is needed because that call touches
        // views.
        sectionTitleBus
            .events()
            .filter { sectionIds.contains(it.remoteid) }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .doOnNext { slidingTitleLayout.setElements(this) }
            .bindToActivity(activity)
            .subscribe()


        // Pages that ViewPager never passed to destroyItem still get onDestroy when the activity
        // goes away.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                destroyAllPages()
            }
        })
    }

    fun requestRefresh() {
        if (pagesReady) {
            refreshStaleSections()
        } else {
            refreshPending = true
        }
    }

    fun setActive(active: Boolean) {
        this.active = active
        getSectionPageAt(currentPosition)?.setAutoScroll(active, false)
    }

    fun setSections(sectionList: List<Section>) {
        HomeCarouselLogger.carouselPagerLogger.d("[setFavorites] ${sectionList.map { it.title }}")
        // Inside apply, size is the list's current size, so each item's kind equals its index:
        // with two sections, cover stories get 0, the sections 1 and 2, and the creator 3.
        pages = mutableListOf<BoardItem>().apply {
            // cover stories
            add(BoardItem.SectionItem(size, FlipboardManager.instance.user.coverStories))

            // boards
            sectionList.forEach { add(BoardItem.SectionItem(size, it)) }

            // creation board
            add(BoardItem.CreatorItem(size))
        }.also {
            sectionIds = sectionList.map { s -> s.remoteId }
            HomeCarouselLogger.carouselPagerLogger.d("               -> $it")
        }

        // The title strip is updated before notifyDataSetChanged, which makes ViewPager call
        // getItemPosition for every live view.
        slidingTitleLayout.setElements(this)
        notifyDataSetChanged()

        // Pages only count as ready once a non-empty list of sections has arrived.
        if (sectionList.isNotEmpty()) {
            // Runs after notifyDataSetChanged so that pages carried over to the new items are
            // visible to refreshStaleSections.
            if (refreshPending) {
                refreshPending = false
                refreshStaleSections()
            }
            pagesReady = true
        }
    }

    fun setPendingState(state: Pair<Int, Bundle>?) {
        pendingState = state
    }

    override fun getTitleCount(): Int = count

    /**
     * Chooses the light or dark masthead logo from the theme's useLightLogo attribute; the creator
     * page has no logo.
     */
    override fun getLogo(index: Int): Image? {
        val item = pages[index]
        return if (item is BoardItem.SectionItem) {
            val style =
                if (activity.getAttrBoolean(R.attr.useLightLogo)) {
                    item.section.meta.mastheadLogoLight
                } else {
                    item.section.meta.mastheadLogoDark
                }
            style
        } else {
            null
        }
    }

    override fun getAvatar(index: Int): Image? {
        val item = pages[index]
        return if (item is BoardItem.SectionItem) {
            item.section.meta.mastHeadAvatarLight
        } else {
            null
        }
    }

    /**
     * The view's tag tells which BoardItem is going; for a section page at the selected position
     * the flip-open state is reported closed and the activity's flip view cleared.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        view.clearAnimation()
        container.removeView(view)
        val item = view.tag

        HomeCarouselLogger.carouselPagerLogger.d("[destroyItem] $item : DESTROYED (was at $position)")
        if (item is BoardItem.CreatorItem) {
            boardCreationView = null
        } else if (item is BoardItem.SectionItem) {
            if (item.kind == currentPosition) {
                onFlipOpenStateChanged(false)
                activity.setFlipView(null)
            }
            item.page?.onDestroy()
            // Dropping the reference makes getSectionPageAt return null for a page whose view is
            // gone.
            item.page = null
        }
        // Drops views still held for removal animations so the container does not keep them.
        container.clearDisappearingChildren()
    }

    override fun isLast(index: Int): Boolean {
        return isLastPosition(index)
    }

    /**
     * The creator title depends on tablet mode and the dynamic-home flag; the Today feed uses its
     * custom title or a default string, other sections their uppercased title in the default
     * locale, or "…" when the title is null.
     */
    override fun getTitle(index: Int): CharSequence {
        val item = pages[index]
        return if (item is BoardItem.CreatorItem) {
            FlipboardManager.instance.appContext.getString(
                when {
                    FlipboardManager.instance.isTabletMode && DynamicHomeFlags.getForceDynamicHome() -> R.string.board_creation_title_tablet_alt
                    FlipboardManager.instance.isTabletMode -> R.string.board_creation_title_tablet
                    else -> R.string.board_creation_title
                }
            )
        } else {
            item as BoardItem.SectionItem
            when {
                item.section.isDynamicFeedToday ->
                    item.section.customTitle ?: FlipboardManager.instance.appContext.getString(R.string.today_feed_title)

                else ->
                    item.section.title?.uppercase(Locale.getDefault()) ?: "…"
            }
        }
    }

    /**
     * [PagerAdapter.getCount] returns the number of pages or tabs.
     * We have 1 page for cover stories, 1 page per favorite section + 1 for board creation
     */
    override fun getCount(): Int = pages.size

    /**
     * Returns the page's new index, POSITION_UNCHANGED (-1, the initial value, so an unmoved
     * creator page returns it) or POSITION_NONE to have ViewPager destroy the view.
     */
    override fun getItemPosition(obj: Any): Int {
        val item = (obj as View).tag as BoardItem
        var newPosition = -1
        if (item is BoardItem.CreatorItem) { // board creation view
            val lastPosition = lastIndex
            if (item.kind != lastPosition) {
                HomeCarouselLogger.carouselPagerLogger.d("[getItemPosition] $item : ${item.kind} -> $lastPosition")
                item.kind = lastPosition
                newPosition = lastPosition
            } else {
                HomeCarouselLogger.carouselPagerLogger.d("[getItemPosition] $item : UNCHANGED")
            }
        } else { // it's a section page
            item as BoardItem.SectionItem
            val sectionId = item.section.remoteId  // id from item model
            // Not finding the section is expected here when it was removed, so no crash report is
            // made.
            newPosition = indexOfSection(sectionId, false)  // id from the current list of sections
            if (newPosition == PagerAdapter.POSITION_NONE) { // has the page been removed?
                HomeCarouselLogger.carouselPagerLogger.d("[getItemPosition] $item : REMOVED")
            } else {
                // We have to dispose of the page if there is none or if the NGL setting has changed
                val currentPage = item.page
                // A missing page or a layout mode that no longer matches NglSettings makes
                // ViewPager destroy the view and instantiate a fresh page.
                if (currentPage == null || currentPage.layoutMode != NglSettings.layoutMode) {
                    HomeCarouselLogger.carouselPagerLogger.d("[getItemPosition] $item : REMOVED (disposing page view because NGL setting was modified)")
                    return PagerAdapter.POSITION_NONE
                } else {
                    // the item held by the adapter takes over this item's page
                    val adapterItem = pages[newPosition] as BoardItem.SectionItem
                    // setSections builds fresh BoardItem objects, so a surviving view's page is
                    // handed to the new entry at its position; without this, getSectionPageAt
                    // would return null for pages that are still on screen.
                    if (adapterItem !== item) {
                        adapterItem.page =
                            item.page
                        (obj as View).tag = adapterItem
                    }

                    // Example: a section at 2 whose earlier neighbour was removed is now found at
                    // 1, so kind becomes 1 and 1 is returned.
                    if (item.kind != newPosition) {
                        HomeCarouselLogger.carouselPagerLogger.d("[getItemPosition] $item : ${item.kind} -> $newPosition")
                        item.kind = newPosition
                    } else {
                        HomeCarouselLogger.carouselPagerLogger.d("[getItemPosition] $item : UNCHANGED")
                        newPosition = PagerAdapter.POSITION_UNCHANGED
                    }
                }
            }
        }
        return newPosition
    }

    override fun isLastOnTablet(index: Int): Boolean {
        return FlipboardManager.instance.isTabletMode && isLastPosition(index)
    }

    /**
     * Builds the view for a position, adds it to the container and returns the view itself as the
     * pager's key object.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = pages[position]
        val view: View

        if (item is BoardItem.CreatorItem) {
            val creatorView =
                BoardCreatorView(
                    activity,
                    onCreateBoardClickListener
                )

            val newView = FrameLayout(container.context).apply {
                tag = item
                addView(creatorView.view)
            }

            container.addView(newView)
            boardCreationView = creatorView
            view = newView
        } else {
            item as BoardItem.SectionItem

            // The saved state is used only when its position matches; otherwise it stays pending
            // for a later call.
            val state = pendingState
                ?.takeIf { it.first == position }
                ?.let {
                    pendingState = null
                    it.second
                }

            // The page is given the carousel's combined left and right padding.
            val page = TopicSpacePage(
                activity,
                model,
                item.section,
                "home_carousel",
                showOnboarding = false,
                overridePreferMobileLayout = true,
                leftRightPadding = leftPadding + rightPadding,
                flipEnabled = false,
                onFlipOpenStateChanged = onFlipOpenStateChanged
            )
            page.onCreate(state)

            item.page = page
            // getItemPosition and destroyItem read the BoardItem back from this tag.
            page.getView().tag = item
            container.addView(page.getView())
            view = page.getView()

            // Only the page at the selected position starts auto-scrolling, and only if the
            // carousel is active.
            if (position == currentPosition) {
                page.setAutoScroll(active, false)
            }
        }

        HomeCarouselLogger.carouselPagerLogger.d("[instantiateItem] $item : NEW (added at $position)")
        return view

    }

    /**
     * instantiateItem returns the view as the key, so identity is enough here.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = (view === obj)

    val lastIndex: Int
        get() = count - 1

    fun getBoardCreationView(): BoardCreatorView? = boardCreationView

    /**
     * Null for the creator page, an out-of-range index, or a section page without a live view.
     */
    fun getSectionPageAt(index: Int): FeedBoardPage? =
        (pages.getOrNull(index) as? BoardItem.SectionItem)?.page

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * With five pages (lastIndex 4) and scrollPosition 3.5, creatorFadeScale is 0.5 and
     * titleScrollPosition is 0.5 (3.5 minus titleStart 3); at 4 both reach 1, and at 3 or less
     * both are 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val scrollPosition = position + positionOffset
        val creatorFadeScale = CollectionUtils.clamp(
            scrollPosition + 1 - lastIndex,
            0f,
            1f
        )
        val titleStart = lastIndex - 1f
        val titleScrollPosition = if (scrollPosition > titleStart) scrollPosition - titleStart else 0f
        val titleScale = boardCreationView?.textScale ?: 1f
        val textShift = boardCreationView?.textPaddingShift ?: 0f
        slidingTitleLayout.setScrollState(titleScrollPosition, titleScale, textShift)
        onScrollPositionChanged(titleScrollPosition)
        boardCreationView?.onSlide(creatorFadeScale)
    }

    /**
     * Auto-scroll is stopped on the old page before currentPosition moves, so only one page
     * scrolls at a time.
     */
    override fun onPageSelected(position: Int) {
        getSectionPageAt(currentPosition)?.setAutoScroll(false, false)
        currentPosition = position
        getSectionPageAt(position)?.setAutoScroll(active, false)
    }

    fun getCurrentFeedItems(): List<FeedItem>? = getSectionPageAt(currentPosition)?.getFeedItems()

    fun analyticsName(index: Int): String {
        val item = pages[index]
        return if (item is BoardItem.CreatorItem) "home_carousel_board_creation" else "home_carousel_section"
    }

    /**
     * Matches with matchesRemoteId and returns POSITION_NONE (-2) when nothing matches; with
     * checkError set, the miss is sent to CrashReporter along with the adapter's and the favorites
     * cache's contents, and the exception is not thrown.
     */
    fun indexOfSection(sectionId: String, checkError: Boolean = true): Int {
        pages.forEachIndexed { index, item ->
            if (item is BoardItem.SectionItem && item.section.matchesRemoteId(sectionId)) {
                return index
            }
        }

        if (checkError) {
            val error =
                RuntimeException("Section not found in Home Carousel").apply {
                    CrashReporter.reportThrowable(
                        this,
                        "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${FavoritesManager.getCacheMap()}"
                    )
                }
        }
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Uses pages[index], so an out-of-range index throws; the creator page yields null.
     */
    fun getSectionAt(index: Int): Section? = (pages[index] as? BoardItem.SectionItem)?.section

    fun isLastPosition(index: Int) = index == lastIndex

    /**
     * Tears down all section pages.
     */
    fun destroyAllPages() {
        pages.forEach {
            if (it is BoardItem.SectionItem) {
                it.page?.onDestroy()
            }
        }
    }

    /**
     * Checks to see if the sections are due for update and fetches the ones that
     * are due if so.
     */
    private fun refreshStaleSections() {
        // Only pages that have been instantiated and report canReturnToTop are checked, and only
        // their sections last updated more than 900000 ms ago are fetched.
        val sectionsWithBoundedFetch =
            pages
            .asSequence()
            .mapNotNull { (it as? BoardItem.SectionItem)?.page }
            .filter { it.canReturnToTop() }
            .mapNotNull { it.getSection() }
            // older than 15 minutes
            .filter { System.currentTimeMillis() - it.lastUpdateTime > 900000L }
            .toList()

        if (sectionsWithBoundedFetch.isNotEmpty()) {
            // The fetch is posted to the pager's message queue so it runs after the current call
            // returns.
            viewPager.post {
                fetchSections(sectionsWithBoundedFetch)
            }
        }
    }

    /**
     * Updates the specified sections.
     */
    private fun fetchSections(sectionsToUpdate: List<Section>) {
        // Refreshes the given sections with boosts included, not as a comeback fetch.
        FeedUpdater.refreshSections(
            sectionsToUpdate,
            includeBoosts = true,
            isComeback = false
        )
    }
}
