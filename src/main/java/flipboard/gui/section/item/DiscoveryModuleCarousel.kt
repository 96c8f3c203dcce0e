/*
 * Shows a titled horizontal carousel of feed-item tiles and reports which tiles come into view.
 * The init block reads styled attributes to choose the tile type, spacing and layout, inflates
 * that layout, and sets up item spacing, center snapping and a scroll listener. bind creates a
 * fresh SectionTileAdapter, submits the module's items and schedules one report after the next
 * layout. After that, a report is made each time scrolling comes to rest while setActive has
 * marked the view active. Reports use section, sectionViewUsageTracker and feedItem, and they are
 * skipped when either of the first two is null.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.RxUtils
import flipboard.gui.SpacingItemDecoration2
import flipboard.model.FeedItem
import app.startup.CenterSnapHelper
import util.findActivity
import res.DimenRes
import res.LayoutIds
import res.StyleableIds
import res.ViewIds

class DiscoveryModuleCarousel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseModuleView(context, attrs, defStyleAttr) {

    private val itemView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subtitleView: TextView?
    private lateinit var adapter: SectionTileAdapter
    /**
     * Only setActive changes this flag; while it is false, scrolling that comes to rest reports
     * nothing.
     */
    private var visible = false

    /**
     * Lets trackVisibleItems map layout-manager positions back to feed items; it stays empty until
     * bind runs.
     */
    private var items: List<FeedItem> = emptyList()

    private var spacing = 0
    private val padding: Int

    private lateinit var adapterTileType: TileType

    private val layoutRes: Int

    init {
        val arr = context.obtainStyledAttributes(attrs, StyleableIds.DiscoveryModuleView)
        spacing = arr.getDimensionPixelSize(
            StyleableIds.DiscoveryModuleView_spacing,
            context.resources.getDimensionPixelSize(DimenRes.discovery_module_carousel_spacing)
        )
        // An absent attribute gives -1, and getOrNull returns null for -1 or any other
        // out-of-range ordinal, so the tile type falls back to STANDARD_SQUARE.
        val tileInt = arr.getInt(StyleableIds.DiscoveryModuleView_adapterTileType, -1)
        adapterTileType =
            enumValues<TileType>().getOrNull(tileInt) ?: TileType.STANDARD_SQUARE
        arr.recycle()

        // Each tile type sets both vals, layoutRes and padding. A new TileType needs its own
        // branch, because the when must be exhaustive to assign them.
        when (adapterTileType) {
            TileType.STANDARD_SQUARE -> {
                layoutRes = LayoutIds.discovery_module_carousel_square
                padding = context.resources.getDimensionPixelOffset(DimenRes.discovery_module_square_padding)
            }
            TileType.TALL -> {
                layoutRes = LayoutIds.discovery_module_carousel_tall
                padding = context.resources.getDimensionPixelOffset(DimenRes.discovery_module_tall_padding)
            }
        }

        itemView = LayoutInflater.from(context).inflate(layoutRes, this)
        recyclerView = itemView.findViewById(ViewIds.discovery_module_recycler_view)
        titleView = itemView.findViewById(ViewIds.discovery_module_title_view)
        // The subtitle view may be missing from the chosen layout, in which case findViewById
        // returns null and bind skips it.
        subtitleView = itemView.findViewById(ViewIds.discovery_module_subtitle_view)

        recyclerView.addItemDecoration(
            SpacingItemDecoration2(spacing, padding)
        )
        // Makes a scroll come to rest with a tile centered.
        CenterSnapHelper().attachToRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && visible) {
                        trackVisibleItems()
                    }
                }
            }
        )
    }

    private fun trackVisibleItems() {
        val section = section ?: return
        val sectionState = sectionViewUsageTracker ?: return
        val llm = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (items.isEmpty()) return
        // Clamping keeps a position of -1, which means no position, from becoming an invalid
        // subList bound.
        fun Int.clampToItems() = coerceIn(0, items.size - 1)
        sectionState.trackViews(
            items.subList(
                llm.findFirstVisibleItemPosition().clampToItems(),
                llm.findLastVisibleItemPosition().clampToItems() + 1
            ),
            feedItem, section, "discovery_module_carousel",
        )
    }

    public override fun bind() {
        // A new adapter is built on each bind, so old tiles are never mixed with the new list.
        adapter = SectionTileAdapter(adapterTileType, section)
        RxUtils.setText(titleView, item.title)
        subtitleView?.let {
            RxUtils.setText(it, item.subtitle)
        }
        items = item.items ?: emptyList()
        // Each child is linked to this module's feedItem before the list is handed to the adapter.
        items.forEach { it.parentGroup = feedItem }
        adapter.submitList(items)
        recyclerView.adapter = adapter

        // The listener removes itself on its first call, so the first report happens once, after
        // the tiles are laid out; without the removal, every layout pass would report again.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                trackVisibleItems()
            }
        })
    }

    /**
     * Stores the state used by the scroll gate, switches the activity's touch handling while
     * active, restores it when inactive, and returns the flag it was given.
     */
    override fun setActive(isActive: Boolean): Boolean {
        super.setActive(isActive)
        visible = isActive
        if (isActive) {
            findActivity().updateTouchInterception(false, false)
        } else {
            findActivity().restoreTouchState()
        }
        return isActive
    }
}
