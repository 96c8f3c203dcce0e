/*
 * Shows a horizontal, page-snapping carousel of magazine items under a fixed header and subheader,
 * as one page of a section feed. bind stores the feed item and section, prefetches activity data
 * for child items that have a social id, and installs a fresh adapter; the snap helper and spacing
 * decoration are added only on the first bind. When scrolling settles, the scroll listener reports
 * the child items now on screen to the optional usage tracker, so bind must run before the list
 * can scroll. Becoming the selected page logs a pagebox impression and changes the activity's
 * touch interception, which deselection restores.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import ek.PageLifecycle
import flipboard.gui.FLTextView
import flipboard.gui.SpacingItemDecoration2
import flipboard.gui.section.SectionState
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import util.findActivity
import res.DimenRes
import res.LayoutIds
import res.StringIds
import res.ViewIds

class MagazineCarouselView(context: Context) : ConstraintLayout(context), CarouselPage, PageLifecycle {
    override fun getItem(): FeedItem = feedItem

    var sectionViewUsageTracker: SectionState? = null

    private val rootView: View = LayoutInflater.from(context).inflate(LayoutIds.magazine_recommendation_card_carousel_view, this)
    private val framingHeader: FLTextView = rootView.findViewById(ViewIds.magazine_rec_framing_header)
    private val framingSubheader: FLTextView = rootView.findViewById(ViewIds.magazine_rec_framing_subheader)
    private val carouselList: RecyclerView = rootView.findViewById(ViewIds.magazine_carousel_list)
    private val layoutManager: LinearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    init {
        carouselList.layoutManager = layoutManager
        carouselList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // With no child items nothing is tracked and the listener returns early.
                    val visibleItems = feedItem.items?.takeIf { it.isNotEmpty() } ?: return
                    val startIndex = layoutManager.findFirstVisibleItemPosition()
                    val endIndex = layoutManager.findLastVisibleItemPosition()
                    val limit = visibleItems.size-1
                    // Both positions are clamped because the layout manager reports NO_POSITION
                    // (-1) when nothing is laid out. With 5 items, a range of 3..7 becomes
                    // subList(3, 5), and -1..-1 becomes subList(0, 1), so only the first item is
                    // tracked.
                    val itemsVisibleDuringScroll = visibleItems.subList(startIndex.coerceIn(0,limit), endIndex.coerceIn(0,limit) + 1)
                    sectionViewUsageTracker?.trackVisibleItems(itemsVisibleDuringScroll, feedItem)
                }
            }
        })
    }

    private fun cacheItemsBySocialId(items: List<FeedItem>) {
        // Items without a section or social id are dropped, and when two items share a social id,
        // associateBy keeps the later one.
        FlipboardManager.instance.activityCache.fetchActivityFor(items.filter { it.section?.socialId != null }.associateBy { it.section!!.socialId!! })
    }

    fun isCarouselSticky(position: Int): Boolean = false

    override fun onPageVisibilityChanged(selected: Boolean) : Boolean {
        if (selected) {
            sectionViewUsageTracker?.trackPageboxImpression(
                    section, feedItem,
                    "pageboxCarousel", "recommended_topic_magazines", feedItem.itemInsertIndex
            )
            // The touch handling changed here is undone by restoreTouchState once the page is
            // deselected.
            findActivity().updateTouchInterception(false, false)
        } else {
            findActivity().restoreTouchState()
        }
        return selected
    }

    override fun bind(previousSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        framingHeader.text = context.getString(StringIds.nudge_header)
        framingSubheader.text = context.getString(StringIds.carousel_magazine_teach_mark)
        val snapHelper: SnapHelper = PagerSnapHelper()

        feedItem.items?.let { cacheItemsBySocialId(it) }
        carouselList.adapter = MagazineCarouselAdapter(section, feedItem.items ?: emptyList())
        // Attaching sets the snap helper as the list's fling listener, and a second attach would
        // throw, so a non-null listener means an earlier bind already attached one.
        if (carouselList.onFlingListener == null) snapHelper.attachToRecyclerView(carouselList)
        // The view is rebound for new items, so the spacing decoration is added only once to keep
        // gaps from stacking.
        if (carouselList.itemDecorationCount == 0) carouselList.addItemDecoration(SpacingItemDecoration2(resources.getDimensionPixelSize(DimenRes.magazine_carousel_item_spacing)))
    }

    override fun getView(): View {
        return this
    }

    fun isDismissible(): Boolean {
        return false
    }
}
