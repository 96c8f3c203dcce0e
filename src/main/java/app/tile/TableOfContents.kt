/*
 * Shows the signed-in user's followed sections as a scrollable grid of tiles that can be searched,
 * filtered by kind, sorted, rearranged by drag and opened. Sections come from the current user on
 * creation and again from each user-settings update; setSections narrows them into sectionsAll,
 * and applyFilters derives sectionsToDisplay from it and pushes a DiffUtil result to the adapter.
 * The TocState model holds the category, query and sort order that every applyFilters call writes
 * back. Stopping a scroll or receiving new sections asks FeedUpdater to refresh stale sections
 * around the visible range, and drag moves and menu actions are written back to the user's section
 * list.
 */
package app.tile

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.util.ArrayMap
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.R
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import app.dragdrop.ItemDragCallback
import app.hint.HintBubble
import app.melsarix.SectionMenu
import app.rx.TextWatcherObservable
import app.startup.ActionSheet
import util.bindToView
import dk.ColorUtils
import util.RxUtils
import dk.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.LazyResources
import flipboard.gui.OverflowMenu
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.CardView
import flipboard.gui.section.SectionLauncher
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.service.UserSession
import flipboard.service.UserSettings
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Shared by every screen that lists sections; the constructor flags only switch header buttons,
 * filtering, dragging and menu entries on or off, and the optional callbacks replace the default
 * actions where given.
 */
class TableOfContents(
    flipboardActivity: FlipboardActivity,
    private val model: TocState,
    fullOptions: Boolean,
    private val onSectionSelected: ((Section) -> Unit)? = null,
    onSortClick: (() -> Unit)? = null,
    overflowIcon: Drawable? = null,
    canRefresh: Boolean = true,
    private val onViewClick: ((View) -> Unit)? = null,
    showFilterButton: Boolean = true,
    private val rearrangeEnabled: Boolean = false,
    private val dragEnabled: Boolean = true,
    private val onDragStateChanged: ((Boolean) -> Unit)? = null,
    private val showPersonalFilter: Boolean = false,
    private val skipFirstSection: Boolean = false,
    private val sectionFilter: (Section) -> Boolean = { true },
    private val tocType: Int = 3,
    private val includeAll: Boolean = true,
    private val navFrom: String = ""
) : CardView {

    private val activity: FlipboardActivity = flipboardActivity
    private val gridSpacing: Int by LazyResources.lazyDimension(flipboardActivity, R.dimen.toc_grid_spacing)
    private val accentColor = RxUtils.getThemeColor(flipboardActivity, R.attr.iconColor)
    private val defaultColor: Int by LazyResources.lazyColor(flipboardActivity, R.color.toc_filter_active)

    // Tiles that fit across the screen, e.g. a 1080 px width and 300 px tiles give 3 columns; when
    // a tile is wider than the screen the division yields 0 and the count falls back to 2 on
    // phones or 4 on tablets.
    private val columnCount = (flipboardActivity.resources.displayMetrics.widthPixels / flipboardActivity.resources.getDimensionPixelSize(
        R.dimen.toc_tile_size)).takeIf { it != 0 } ?: if (FlipboardManager.instance.isNotTablet) 2 else 4

    @SuppressLint("InflateParams")
    private val contentView: View
    private val filterBar: View
    private val searchField: EditText
    private val filterIcon: FLChameleonImageView
    private val recyclerView: RecyclerView
    private val progressBar: FrameLayout
    private val adapter: SectionAdapter
    private val layoutManager: GridLayoutManager

    // Every section that passed setSections, in the user's order; the base list that filters and
    // sorts are recomputed from.
    private val sectionsAll: MutableList<Section>
    // The adapter's backing list, rebuilt by applyFilters; while no filter is active it holds the
    // same sections in the same order as sectionsAll, which onItemMoved relies on.
    private val sectionsToDisplay: MutableList<Section>
    // Current offset of the filter bar, kept between scroll events so each dy adds to it and reset
    // to 0 when the list jumps to the top.
    private var verticalTranslation: Float = 0f
    private val logger: FlipLogger

    enum class SortOrder {
        USER_DEFINED, ALPHABETICAL
    }

    enum class TocCategory {
        ALL, PROFILES, MAGAZINES, SOCIAL_SOURCES, OTHER
    }

    // View state that outlives this card, so a rebuilt table of contents can restore the same
    // category, query and order.
    interface TocState {
        var isFiltered: Boolean
        var category: TocCategory
        var query: CharSequence
        var sortOrder: SortOrder
        fun getSearchText(): CharSequence = query
        fun setSearchText(text: CharSequence) { query = text }
        /** Sections can be dragged only while the whole list shows in the user's own order. */
        fun canRearrange(): Boolean = !isFiltered
        /**
         * Inverts the flag: passing true for an unfiltered list sets isFiltered to false, which in
         * turn allows rearranging.
         */
        fun setUnfiltered(unfiltered: Boolean) { isFiltered = !unfiltered }
    }

    // Views, adapter and layout manager are wired first, and setSections runs last because it
    // diffs into an adapter already attached to the recycler view.
    init {
        sectionsAll = mutableListOf()
        sectionsToDisplay = mutableListOf()
        contentView = LayoutInflater.from(flipboardActivity)
            .inflate(if (fullOptions) R.layout.toc_with_header else R.layout.toc, null)
        filterBar = contentView.findViewById(R.id.toc_filter_bar_container)
        searchField = contentView.findViewById(R.id.toc_search_bar)
        filterIcon = contentView.findViewById(R.id.toc_filter_button)
        recyclerView = contentView.findViewById(R.id.toc_recyclerview)
        progressBar = contentView.findViewById(R.id.toc_frame_layout)
        adapter = SectionAdapter()
        layoutManager = GridLayoutManager(flipboardActivity, columnCount, 1, false)
        logger = FlipLogger.createLogger("")

        if (fullOptions) {
            val sortButton = contentView.findViewById<View>(R.id.toc_sort_button)
            if (onSortClick != null) {
                sortButton.visibility = View.VISIBLE
                sortButton.setOnClickListener { onSortClick() }
            } else {
                sortButton.visibility = View.GONE
            }

            if (overflowIcon != null) {
                val tintedIcon = ColorUtils.tint(overflowIcon, RxUtils.getThemeColor(flipboardActivity, R.attr.titleIconColor))
                val iconSize = flipboardActivity.resources.getDimensionPixelSize(R.dimen.toc_title_icon_size)
                tintedIcon.setBounds(0, 0, iconSize, iconSize)
                contentView.findViewById<TextView>(R.id.toc_title).setCompoundDrawablesRelative(null, null, tintedIcon, null)
            }

            val refreshButton = contentView.findViewById<View>(R.id.toc_refresh_button)
            if (canRefresh) {
                // Zeroes every section's update time so the next visible-range refresh treats them
                // all as stale.
                refreshButton.setOnClickListener { resetSectionTimestamps() }
            } else {
                refreshButton.visibility = View.GONE
            }

            if (onViewClick != null) {
                val viewToggleButton = contentView.findViewById<View>(R.id.toc_view_button)
                viewToggleButton.visibility = View.VISIBLE
                viewToggleButton.setOnClickListener { onViewClick(it) }
            }
        }

        val searchDrawable = RxUtils.getDrawableCompat(flipboardActivity, R.drawable.ic_search)
        searchDrawable.setColorFilter(ColorUtils.colorFilter(RxUtils.getThemeColor(flipboardActivity, R.attr.iconColor)))
        searchDrawable.setBounds(0, 0, searchDrawable.intrinsicWidth, searchDrawable.intrinsicHeight)
        searchField.setCompoundDrawables(searchDrawable, null, null, null)

        // Waits for 500 ms without typing before refiltering; refresh is true so each new query
        // scrolls back to the top and shows the filter bar again.
        RxUtils.observeOnMainThread(
            TextWatcherObservable.textChanges(searchField)
                .debounce(500L, TimeUnit.MILLISECONDS)
        ).doOnNext { text ->
            applyFilters(model.category, text, model.sortOrder, true, false)
        }.subscribe()

        // Returns false so the EditText still handles the touch itself after taking focus.
        searchField.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchField.requestFocus()
            }
            false
        }

        if (showFilterButton) {
            filterIcon.setOnClickListener { showOptionsMenu(it) }
        } else {
            filterIcon.visibility = View.GONE
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(flipboardActivity, columnCount, gridSpacing, gridSpacing))
        recyclerView.addItemDecoration(SpacingItemDecoration(0, 0))

        // Dragging is handled through the adapter's ItemTouchHelperAdapter callbacks; dragEnabled
        // is passed on to ItemDragCallback.
        ItemTouchHelper(ItemDragCallback(adapter, layoutManager, dragEnabled)).attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastState: Int = 0

            // Refreshes stale sections once scrolling settles, and hides the keyboard only on the
            // transition out of idle so it is not hidden again on every later state change.
            override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshSectionsIfNeeded(false)
                }
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && state != RecyclerView.SCROLL_STATE_IDLE) {
                    RxUtils.hideSoftKeyboard(recyclerView)
                }
                lastState = state
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports zero deltas after a layout pass, so this also covers the
                // first layout and data changes without any scroll.
                if (dx == 0 && dy == 0) {
                    refreshSectionsIfNeeded(false)
                }
                // Slides the filter bar out of view while scrolling down, up to its spacing
                val translation = min(max(verticalTranslation - dy, -gridSpacing.toFloat()), 0f)
                verticalTranslation = translation
                filterBar.translationY = translation
            }
        })

        // Seeds the grid with the current sections without animation; later changes arrive through
        // the attach listener below.
        setSections(FlipboardManager.instance.currentUser.sections, false)

        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Section lists are taken from UserSettings events only, tied to this view's
                // lifetime and throttled so a burst of updates within 300 ms applies just the last
                // one.
                val sectionEvents = UserSession.updates.events()
                    .filter { it is UserSettings }
                    .bindToView(v)
                    .throttleLast(300L, TimeUnit.MILLISECONDS)
                val subscription = RxUtils.observeOnMainThread(sectionEvents).doOnNext { event ->
                    val sections = (event as UserSettings).user.sections
                    // Changes not flagged localOnly are diffed with animate true, so matching
                    // tiles are also rebound; the refresh then checks whichever sections are now
                    // visible.
                    setSections(sections, !event.localOnly)
                    refreshSectionsIfNeeded(false)
                }
                subscription.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override val view: View = contentView

    fun resetSectionTimestamps() {
        for (section in FlipboardManager.instance.currentUser.sections) {
            section.setLastUpdateTime(0L)
        }
        refreshSectionsIfNeeded(true)
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    // Logs entry to the table of contents, then, if rearranging is on and the hint has not been
    // shown before, shows it once after a one-second delay.
    override fun enter(target: String?, navFrom: String?) {
        UsageEvent.Companion.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.toc
        ).apply {
            set(UsageEvent.CommonEventData.type, "all")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()

        if (rearrangeEnabled && !SettingsPrefs.getGlobalSharedPrefs().getBoolean("has_show_rearrange_hint", false)) {
            val hintSubscription = RxUtils.observeOnMainThread(
                Observable.timer(1L, TimeUnit.SECONDS)
            ).doOnNext {
                HintBubble.forActivity(activity)
                    .setText(R.string.toc_rearrange_hint)
                    .setDuration(6000L)
                    .setDismissOnTouch(true)
                    .show(progressBar)

                // Saving the flag inside the timer callback means the hint counts as shown only if
                // the timer actually fired while the progress frame was attached.
                SettingsPrefs.getGlobalSharedPrefs().edit {
                    putBoolean("has_show_rearrange_hint", true)
                }
            }
            hintSubscription.bindToView(progressBar).subscribe()
        }
    }

    override fun reset() {}

    // Rebuilds sectionsToDisplay from sectionsAll, dispatches the change to the adapter,
    // optionally scrolls to top, and stores the arguments back into the model.
    private fun applyFilters(category: TocCategory, filter: CharSequence, order: SortOrder, refresh: Boolean, animate: Boolean) {
        // Snapshot of the displayed list before it is cleared, so DiffUtil can compare old and new
        // positions.
        val oldList = ArrayList(sectionsToDisplay)
        sectionsToDisplay.clear()

        // Only the plain case keeps the user's order untouched; any category, non-blank query or
        // alphabetical order counts as filtered and disables rearranging through the model.
        val showAll = category == TocCategory.ALL && filter.isBlank() && order == SortOrder.USER_DEFINED
        if (showAll) {
            sectionsToDisplay.addAll(sectionsAll)
        } else {
            val filtered = sectionsAll
                .filter { if (category != TocCategory.ALL) category == getSectionCategory(it) else true }
                .filter { section ->
                    if (filter.isBlank()) {
                        true
                    } else {
                        val title = section.title
                        // Case-insensitive substring match; a section with a null title never
                        // matches a non-blank query.
                        title != null && title.contains(filter, true)
                    }
                }
                .let { list ->
                    if (order == SortOrder.ALPHABETICAL) {
                        // compareValues puts sections with a null title before any titled ones.
                        list.sortedWith { a, b -> compareValues(a.title, b.title) }
                    } else {
                        list
                    }
                }
            sectionsToDisplay.addAll(filtered)
        }

        val diffResult = DiffUtil.calculateDiff(SectionDiffCallback(oldList, sectionsToDisplay, animate))
        diffResult.dispatchUpdatesTo(adapter)

        if (refresh) {
            recyclerView.scrollToPosition(0)
            verticalTranslation = 0f
            filterBar.translationY = 0f
        }

        // The model is written only after the list is rebuilt, so canRearrange reflects what is on
        // screen.
        model.setUnfiltered(showAll)
        model.category = category
        model.setSearchText(filter)
        model.sortOrder = order

        // The accent colour marks the default category and order; a search query alone does not
        // change the icon colour.
        val orderColor = if (category == TocCategory.ALL && order == SortOrder.USER_DEFINED) accentColor else defaultColor
        filterIcon.setDefaultColor(orderColor)
    }

    // Checks run in order, so a non-flipboard service counts as a social source even when the
    // section is also a profile or magazine.
    private fun getSectionCategory(section: Section): TocCategory {
        return when {
            section.service != "flipboard" -> TocCategory.SOCIAL_SOURCES
            section.isProfile -> TocCategory.PROFILES
            section.isMagazine -> TocCategory.MAGAZINES
            else -> TocCategory.OTHER
        }
    }

    // Asks FeedUpdater to update displayed sections in and near the visible range that are older
    // than ten minutes or flagged for forced refresh; does nothing while the current user skips
    // sync.
    private fun refreshSectionsIfNeeded(force: Boolean) {
        if (FlipboardManager.instance.currentUser.shouldSkipSync()) {
            return
        }

        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // Count of visible positions, inclusive at both ends; positions 3 to 8 give 6.
        val visibleCount = lastVisible - firstVisible + 1

        if (logger.isEnabled) {
            val tag = if (logger === FlipLogger.defaultLogger) {
                FlipLogger.getTag()
            } else {
                "${FlipLogger.getTag()}: ${logger.name}"
            }
            Log.d(tag, "Visible indices: [$firstVisible, $lastVisible] | total: $visibleCount")
        }

        if (visibleCount == 0) {
            return
        }

        // Also refresh two sections beyond each end of the visible range
        val section = ArrayList(sectionsToDisplay)
        val startIndex = max(firstVisible - 2, 0)
        // With positions 3 to 8 visible the range becomes 1 to 10, capped at the last index; on an
        // empty list lastIndex is -1, so endIndex falls below startIndex and nothing is checked.
        val endIndex = min(lastVisible + 2, section.lastIndex)

        if (logger.isEnabled) {
            val tag = if (logger === FlipLogger.defaultLogger) {
                FlipLogger.getTag()
            } else {
                "${FlipLogger.getTag()}: ${logger.name}"
            }
            Log.d(tag, "Attempting to refresh sections at indices: $startIndex -> $endIndex")
        }

        if (endIndex >= startIndex) {
            // Keyed by display index, which also keeps each section at most once.
            val itemsToRefresh = ArrayMap<Int, Section>(endIndex - startIndex + 1)
            val now = System.currentTimeMillis()

            for (index in startIndex..endIndex) {
                val sectionToCheck = section[index]
                // A section reset to time 0 by resetSectionTimestamps has an age of the whole
                // epoch time, so it always passes the ten-minute check.
                val ageMs = now - sectionToCheck.getLastUpdateTime()

                // Sections updated within the last ten minutes are skipped unless they need a refresh
                if (ageMs > 600000L || sectionToCheck.isForceRefresh) {
                    if (logger.isEnabled) {
                        val tag = if (logger === FlipLogger.defaultLogger) {
                            FlipLogger.getTag()
                        } else {
                            "${FlipLogger.getTag()}: ${logger.name}"
                        }
                        Log.d(tag, "Refreshing $index : ${sectionToCheck.title}")
                    }
                    itemsToRefresh[index] = sectionToCheck
                } else if (logger.isEnabled) {
                    val tag = if (logger === FlipLogger.defaultLogger) {
                        FlipLogger.getTag()
                    } else {
                        "${FlipLogger.getTag()}: ${logger.name}"
                    }
                    Log.d(tag, "Skipping $index : ${sectionToCheck.title} (updated ${ageMs / 1000.0f} seconds ago)")
                }
            }

            if (!itemsToRefresh.isEmpty()) {
                // The inverse of force is passed as the second argument, so a manual refresh and a
                // scroll-driven one differ only in that flag.
                FeedUpdater.updateSections(
                    itemsToRefresh.values,
                    !force,
                    false,
                    tocType
                )
            }
        }
    }

    // Replaces sectionsAll with the given sections minus a leading cover-stories section (kept
    // when skipFirstSection is set) and minus any rejected by sectionFilter, then reapplies the
    // model's current filters without scrolling.
    private fun setSections(sections: List<Section>, animate: Boolean) {
        val list = ArrayList(sections)
        val first = list.firstOrNull()

        // Only position 0 is checked, so a cover-stories section further down the list stays.
        if (!skipFirstSection && first != null && first.isCoverStories) {
            list.removeAt(0)
        }

        sectionsAll.clear()
        val filtered = ArrayList<Section>()
        for (section in list) {
            if (sectionFilter(section)) {
                filtered.add(section)
            }
        }
        sectionsAll.addAll(filtered)
        // refresh is false so a background update keeps the user's scroll position.
        applyFilters(model.category, model.getSearchText(), model.sortOrder, false, animate)
    }

    // Each entry reapplies filters with one value changed and the rest taken from the model; the
    // checkmark shows the model's current value.
    private fun showOptionsMenu(anchor: View) {
        val actionSheet = ActionSheet.create(activity)
        actionSheet.addActionRes(
            R.string.toc_sort_custom,
            selectedIcon = model.sortOrder == SortOrder.USER_DEFINED
        ) { applyFilters(model.category, model.getSearchText(), SortOrder.USER_DEFINED, true, false) }
        actionSheet.addActionRes(
            R.string.toc_sort_alphabetical,
            selectedIcon = model.sortOrder == SortOrder.ALPHABETICAL
        ) { applyFilters(model.category, model.getSearchText(), SortOrder.ALPHABETICAL, true, false) }
        actionSheet.addDivider()
        actionSheet.addActionRes(
            R.string.toc_filter_all,
            selectedIcon = model.category == TocCategory.ALL
        ) { applyFilters(TocCategory.ALL, model.getSearchText(), model.sortOrder, true, false) }
        actionSheet.addActionRes(
            R.string.toc_filter_profiles,
            selectedIcon = model.category == TocCategory.PROFILES
        ) { applyFilters(TocCategory.PROFILES, model.getSearchText(), model.sortOrder, true, false) }
        actionSheet.addActionRes(
            R.string.toc_filter_magazines,
            selectedIcon = model.category == TocCategory.MAGAZINES
        ) { applyFilters(TocCategory.MAGAZINES, model.getSearchText(), model.sortOrder, true, false) }
        actionSheet.addActionRes(
            R.string.toc_filter_social_sources,
            selectedIcon = model.category == TocCategory.SOCIAL_SOURCES
        ) { applyFilters(TocCategory.SOCIAL_SOURCES, model.getSearchText(), model.sortOrder, true, false) }
        actionSheet.show()
    }

    private inner class SectionAdapter : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>(),
        ItemDragCallback.ItemTouchHelperAdapter {

        override fun getItemCount(): Int = sectionsToDisplay.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
            return SectionViewHolder(parent)
        }

        override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
            holder.bind(position)
        }

        /**
         * Both lists move the same index because dragging is allowed only when they match; this
         * updates the screen live, while the user's saved order changes only in onItemDropped.
         */
        override fun onItemMoved(from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder) {
            val fromIndex = from.adapterPosition
            val toIndex = to.adapterPosition
            sectionsAll.add(toIndex, sectionsAll.removeAt(fromIndex))
            sectionsToDisplay.add(toIndex, sectionsToDisplay.removeAt(fromIndex))
            notifyItemMoved(fromIndex, toIndex)
        }

        override fun onActionStateChanged(actionState: Int) {
            // Reports true while a tile is being dragged or swiped, and false once the touch
            // helper returns to idle.
            onDragStateChanged?.invoke(actionState != ItemTouchHelper.ACTION_STATE_IDLE)
        }

        override fun onItemDropped(fromPos: Int, from: RecyclerView.ViewHolder, toPos: Int, target: RecyclerView.ViewHolder) {
            // Writes the finished move back to the user's list once, from the drag's start and end
            // positions, rather than for each intermediate step.
            if (fromPos != toPos) {
                // The user's list still holds the header section that was dropped from this list
                val sourceIndex = if (skipFirstSection) fromPos else fromPos + 1
                // With skipFirstSection off, a display position is one less than its index in the
                // user's list, so position 2 maps to index 3.
                val targetIndex = if (skipFirstSection) toPos else toPos + 1
                FlipboardManager.instance.currentUser.moveSection(sourceIndex, targetIndex, false)
            }
        }

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // When the leading section is kept, position 0 stays fixed; any drag also requires an
            // unfiltered list.
            return model.canRearrange() && (!skipFirstSection || viewHolder.adapterPosition > 0)
        }

        inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(SectionTileView(parent.context)) {

            /**
             * Placeholder tints cycle by position, so position 5 uses the second colour.
             */
            private val placeholderColors = intArrayOf(
                R.color.toc_placeholder_1,
                R.color.toc_placeholder_2,
                R.color.toc_placeholder_3,
                R.color.toc_placeholder_4
            )
            private val tile = itemView as SectionTileView
            private val overflowMenuButton = tile.findViewById<View>(R.id.toc_grid_tile_options)

            init {
                tile.setOnClickListener {
                    // Ignores clicks on a tile that has not yet been bound to a section.
                    val section = tile.section ?: return@setOnClickListener
                    if (onSectionSelected != null) {
                        onSectionSelected.invoke(section)
                    } else {
                        SectionLauncher.fromSection(section).open(activity, navFrom)
                    }
                }
            }

            fun bind(position: Int) {
                // Clears the image left from the tile's previous section before the recycled view
                // is bound to a new one.
                tile.imageView.clearImage()
                tile.placeholderResId = placeholderColors[position % placeholderColors.size]

                val section = sectionsToDisplay[position]
                tile.section = section
                // The listener captures this bind's section, so a recycled holder opens the menu
                // for the section it currently shows.
                overflowMenuButton.setOnClickListener { showSectionMenu(section, it) }
                overflowMenuButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
            }

            fun showSectionMenu(section: Section, anchor: View) {
                val menu = OverflowMenu(activity, anchor)
                // The first movable position is already on top: 1 normally, 2 when the leading
                // section is kept, since that one sits at 0.
                val canMoveToTop = dragEnabled && adapterPosition >= if (skipFirstSection) 2 else 1

                if (model.canRearrange() && canMoveToTop) {
                    menu.addItem(R.string.toc_move_to_top) {
                        // Moves to index 1 of the user's list, just after its first section, using
                        // the same display-to-list offset as onItemDropped.
                        FlipboardManager.instance.currentUser.moveSection(
                            if (skipFirstSection) adapterPosition else adapterPosition + 1,
                            1,
                            false
                        )
                    }
                }

                if (includeAll) {
                    SectionMenu.showSectionMenu(
                        menu,
                        activity,
                        section,
                        UsageEvent.MethodEventData.overflow_menu,
                        "",
                        false
                    )
                }

                // Keeps unfollowing from emptying the grid: with skipFirstSection off and one
                // section left, the entry is disabled unless showPersonalFilter is set.
                val canUnfollow = showPersonalFilter || sectionsAll.size > if (skipFirstSection) 2 else 1
                menu.addItem(R.string.unfollow, canUnfollow) {
                    AlertDialogFragment().apply {
                        setTitle(R.string.unfollow_confirm_title)
                        setMessage(
                            StringFormatter.format(
                                this@TableOfContents.activity.getString(R.string.unfollow_confirm_message),
                                section.title
                            )
                        )
                        setPositiveText(R.string.unfollow)
                        setNegativeText(R.string.cancel)
                        setListener(object : DialogListenerAdapter() {
                            override fun onPositive(dialog: DialogFragment) {
                                // Only the confirmed dialog unfollows; the grid updates later from
                                // the resulting user-settings event, not here.
                                FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom, null, null)
                            }
                        })
                        showIfActive(this@TableOfContents.activity, "unfollow_confirmation")
                    }
                }

                menu.show()
            }
        }
    }

    // Matches sections by remoteId; getOrNull keeps an out-of-range position from throwing and
    // makes it compare as null.
    private class SectionDiffCallback(
        private val oldList: List<Section>,
        private val newList: List<Section>,
        private val animate: Boolean
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
            return oldList.getOrNull(oldPos)?.remoteId == newList.getOrNull(newPos)?.remoteId
        }

        /**
         * With animate true no content is ever equal, so every kept section is also reported as
         * changed and rebound.
         */
        override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
            return !animate && areItemsTheSame(oldPos, newPos)
        }
    }

    companion object
}
