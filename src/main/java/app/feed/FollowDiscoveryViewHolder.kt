/*
 * Shows recommended magazines as a horizontal, snapping carousel inside a constraint-layout
 * wrapper built by create. The header and subheader texts are fixed in the constructor. Each bind
 * casts the package item to a RecommendedMagazinesCard and gives its section items to a fresh
 * MagazineListAdapter. Bind also asks the activity cache for activity keyed by social id and logs
 * a pagebox impression for the franchise item. A scroll listener set up once reads the card stored
 * by the latest bind, so bind must run before the user can scroll.
 */
package app.feed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import app.startup.SectionActions
import flipboard.gui.SpacingItemDecoration2
import flipboard.gui.section.SectionState
import flipboard.gui.section.item.MagazineListAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import res.DimenRes
import res.LayoutIds
import res.StringIds
import res.ViewIds

class FollowDiscoveryViewHolder private constructor(
    view: View,
    private val sectionViewUsageTracker: SectionState,
    private val actionHandler: SectionActions
) : BaseItemViewHolder(view) {
    private val headerView = view.findViewById<TextView>(ViewIds.magazineRecFramingHeader)
    private val subheaderView = view.findViewById<TextView>(ViewIds.magazineRecFramingSubheader)
    private val carouselList = view.findViewById<RecyclerView>(ViewIds.magazineCarouselList)
    private val layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
    /**
     * Set only in bind; the scroll listener reads it, so a scroll that stops before the first bind
     * throws.
     */
    private lateinit var followDiscoveryItem: RecommendedMagazinesCard

    init {
        val context = view.context
        headerView.text = context.getString(StringIds.recommendedMagazinesHeader)
        subheaderView.text = context.getString(StringIds.recommendedMagazinesSubheader)

        // Makes flings settle on a single item, so the completely visible range below is usually
        // small.
        PagerSnapHelper().attachToRecyclerView(carouselList)
        with(carouselList) {
            layoutManager = this@FollowDiscoveryViewHolder.layoutManager
            addItemDecoration(SpacingItemDecoration2(context.resources.getDimensionPixelSize(DimenRes.carouselItemSpacing)))
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Without this guard, coerceIn(0, size - 1) on an empty list would get a
                        // maximum of -1 below its minimum of 0 and throw.
                        if (followDiscoveryItem.sectionItems.isEmpty()) return
                        // Report the items that are on screen once scrolling has stopped
                        followDiscoveryItem.sectionItems
                            .let { items ->
                                items.size.let { size ->
                                    items.subList(
                                        this@FollowDiscoveryViewHolder.layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, size - 1),
                                        this@FollowDiscoveryViewHolder.layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, size - 1) + 1
                                    )
                                }
                            }
                            .map { it.item.body }
                            .let {
                                // The list spans the first through the last completely visible
                                // positions, each clamped to 0..size-1. With 5 items and positions
                                // 1 and 3 it is items 1–3. When no item is fully visible both
                                // positions are -1, so only item 0 is reported.
                                sectionViewUsageTracker.trackVisibleItems(
                                    it, followDiscoveryItem.franchiseItem.body
                                )
                            }
                    }
                }
            })
        }
    }

    override fun bind(pkgItem: PackageItem, section: Section) {
        // Throws ClassCastException for any other package item type.
        followDiscoveryItem = pkgItem as RecommendedMagazinesCard

        val items = followDiscoveryItem.sectionItems

        // A new adapter per bind, so a recycled holder never keeps the previous card's list.
        carouselList.adapter = MagazineListAdapter(section, actionHandler, items)
        indexBySocialId(items)

        val franchiseItemValue = followDiscoveryItem.franchiseItem.body
        sectionViewUsageTracker.trackPageboxImpression(
            section, franchiseItemValue, "pageboxCarousel", "recommended_topic_magazines",
            franchiseItemValue.itemInsertIndex
        )
    }

    /**
     * Items with no section or no social id are dropped; when two items share a social id,
     * associateBy keeps the later one.
     */
    private fun indexBySocialId(items: List<SectionItem>) {
        FlipboardManager.instance.activityCache.fetchActivityFor(
            items.map { it.item.body }
                .filterNot { it.section?.socialId == null }
                .associateBy { item -> item.section!!.socialId!! }
        )
    }

    companion object {
        fun create(
            parent: ViewGroup,
            sectionViewUsageTracker: SectionState,
            actionHandler: SectionActions
        ): FollowDiscoveryViewHolder {
            // The wrapper fills the parent's width and wraps its height; the layout is inflated
            // straight into it.
            val container = ConstraintLayout(parent.context).apply {
                layoutParams = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            LayoutInflater.from(parent.context).inflate(LayoutIds.recommendedMagazines, container, true)

            return FollowDiscoveryViewHolder(container, sectionViewUsageTracker, actionHandler)
        }
    }
}
