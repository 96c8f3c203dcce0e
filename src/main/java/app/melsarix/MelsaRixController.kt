/*
 * Shows a user's magazines, contributed magazines and boards as a grid of tiles in a RecyclerView,
 * with full-width header rows between the groups. Callers fill it with setMagazines or
 * setMagazinesAndBoards, and both rebuild the shared items list. The inner adapter reads that list
 * for counts, view types and binding. Taps on tiles go to the SelectionListener, while the action
 * button on a tile opens an overflow menu whose entries depend on the tile kind and on who
 * authored it. While the view is attached, section events from the user session remove or reload
 * board tiles, and dragging, when enabled, reorders the user's own magazines locally and then
 * sends the new order to the server on drop.
 */
package app.melsarix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import util.bindToView
import util.findActivity
import dk.StringFormatter
import util.observeOnMain
import util.subscribeOnIo
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MelsaRixItemView
import flipboard.gui.OverflowMenu
import flipboard.gui.bindHolderView
import flipboard.gui.board.showSectionEditMenu
import flipboard.gui.board.BoardCustomizePresenter
import app.startup.MagazineActions
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionEditEvent
import flipboard.service.SectionSession
import flipboard.service.SectionSessionBase
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import app.dragdrop.ItemDragCallback
import app.messaging.NoOpConsumer
import resources.R
import app.melsarix.MelsaRixItem.BoardTile
import app.melsarix.MelsaRixItem.Companion.VIEW_TYPE_HEADER
import app.melsarix.MelsaRixItem.HeaderRow
import app.melsarix.MelsaRixItem.MagazineTile

/**
 * enableDrag only attaches the drag helper, and canDrag still decides for each item whether it can
 * move. onCountChanged receives the board count after a board tile is removed.
 */
class MelsaRixController(private val recyclerView: RecyclerView, enableDrag: Boolean, private val showActions: Boolean, private val onCountChanged: ((Int) -> Unit)?) {

    /**
     * Receives taps on magazine and board tiles only, because header rows are filtered out in
     * notifyItemSelected.
     */
    interface SelectionListener {
        fun onItemSelected(item: MelsaRixItem)
    }

    /**
     * Single backing list for the adapter, so every change to it is followed by a notify call to
     * keep RecyclerView positions in step.
     */
    private val items: MutableList<MelsaRixItem> = ArrayList()
    private val adapter = MagazineAdapter()
    private val activity = recyclerView.findActivity()
    /**
     * On tablets the grid uses a fixed dimension instead of the screen width.
     */
    private val gridWidth = if (FlipboardManager.instance.isTabletMode) {
        activity.resources.getDimensionPixelSize(R.dimen.l0)
    } else {
        activity.resources.displayMetrics.widthPixels
    }
    /**
     * Column count is the number of whole tile widths that fit in the grid width, e.g. a 1080 px
     * width and a 360 px tile dimension give 3 columns.
     */
    private val spanCount = gridWidth / activity.resources.getDimensionPixelSize(R.dimen.b1)

    /**
     * True only after setMagazinesAndBoards. It gates isOwnMagazine, and with it dragging and the
     * move-to-top entry, and it is passed to each tile view.
     */
    private var contributorsShown = false
    private var listener: SelectionListener? = null
    /**
     * Set from the board list in setMagazinesAndBoards and lowered, never below zero, when a board
     * tile is removed.
     */
    private var boardCount = 0

    init {
        val layoutManager = GridLayoutManager(activity, spanCount, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(recyclerView.context, spanCount))
        recyclerView.adapter = adapter

        // Header rows span every column so they sit on their own line, and each tile takes one
        // column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == VIEW_TYPE_HEADER) spanCount else 1
            }
        }

        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on every attach. Events are handled on the main
                // thread because they change items and call the adapter: a SectionSession drops
                // the matching board tile and a SectionEditEvent reloads it.
                UserSession.updates.events().filter { it is SectionSessionBase }.map { it as SectionSessionBase }
                    .bindToView(recyclerView)
                    .observeOnMain()
                    .doOnNext { event ->
                        if (event is SectionSession) {
                            removeBoard(event.section)
                        } else if (event is SectionEditEvent) {
                            replaceBoard(event.section)
                        }
                    }
                    .subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })

        // Drag support can only be wired here at construction.
        if (enableDrag) {
            val itemTouchCallback = ItemDragCallback(adapter, layoutManager, true)
            ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Scrolls to the first magazine or board tile whose remote id matches, and does nothing if
     * none matches. Indexes count header rows too because they come straight from items.
     */
    fun scrollToMagazine(remoteId: String) {
        items.forEachIndexed { index, item ->
            if (item is MagazineTile && item.magazine.remoteid == remoteId) {
                recyclerView.smoothScrollToPosition(index)
                return
            }

            if (item is BoardTile && item.board.remoteid == remoteId) {
                recyclerView.smoothScrollToPosition(index)
                return
            }
        }
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Plain magazine mode has no headers or boards, and clearing contributorsShown means no tile
     * counts as the user's own.
     */
    fun setMagazines(list: List<Magazine>?) {
        contributorsShown = false
        items.clear()
        list?.forEach { items.add(MagazineTile(it)) }
        adapter.notifyDataSetChanged()
    }

    fun setListener(listener: SelectionListener?) {
        this.listener = listener
    }

    /**
     * Builds up to three groups in order: own magazines, contributor magazines, then boards. A
     * header goes before a group only when items already holds something, so the first non-empty
     * group never gets one. For example, with no own magazines the contributor tiles start at
     * index 0 with no header, and the boards header follows them.
     */
    fun setMagazinesAndBoards(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        contributorsShown = true
        items.clear()
        magazineList.forEach { items.add(MagazineTile(it)) }

        if (contributorMagazineList.isNotEmpty()) {
            if (items.size > 0) {
                items.add(HeaderRow(FlipboardManager.instance.appResources.getString(R.string.K1)))
            }

            contributorMagazineList.forEach { items += MagazineTile(it) }
        }

        if (boardList.isNotEmpty()) {
            // boardCount is updated only when boards exist, so an empty board list leaves the
            // previous count.
            boardCount = boardList.size

            if (items.size > 0) {
                items.add(HeaderRow(FlipboardManager.instance.appResources.getString(R.string.yb)))
            }

            boardList.forEach { it.let { items += BoardTile(it) } }
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Refetches the user's magazines after a server-side reorder.
     */
    private fun refreshBoards() {
        FlipboardManager.instance.currentUser.fetchMagazines()
    }

    private fun onItemClicked(item: MelsaRixItem) {
        notifyItemSelected(item)
    }

    private fun onItemMenuClicked(item: MelsaRixItem, position: Int, view: View) {
        showItemMenu(item, position, view)
    }

    /**
     * Null sections, sections without a remote id and sections with no matching board tile are
     * ignored.
     */
    private fun removeBoard(section: Section?) {
        section?.remoteId?.let { remoteId ->
            items.firstOrNull { it is BoardTile && it.board.remoteid == remoteId }?.let { item ->
                items.remove(item)
                adapter.notifyDataSetChanged()
                boardCount = maxOf(0, boardCount - 1)
                onCountChanged?.invoke(boardCount)
            }
        }
    }

    /**
     * Loads the edited board by its board id off the main thread, then swaps a new tile in at the
     * same index on the main thread. If the board is not in the grid, the response is dropped.
     */
    private fun replaceBoard(section: Section) {
        FlipboardManager.instance.flapClient.api.getBoardsByIds(section.boardId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response ->
                val board = response.results.first()
                val existingItem = items.firstOrNull { it is BoardTile && it.board.remoteid == section.remoteId }
                val index = items.indexOf(existingItem)

                existingItem?.let {
                    items[index] = BoardTile(board)
                    adapter.notifyDataSetChanged()
                }
            }
            .subscribe()
    }

    /**
     * A tile counts as the user's own only in the mixed layout, and only for a magazine whose
     * author id equals the current user's uid.
     */
    private fun isOwnMagazine(item: MelsaRixItem): Boolean {
        return contributorsShown && item is MagazineTile && item.magazine.author?.userid == FlipboardManager.instance.currentUser.uid
    }

    /**
     * Builds and shows an overflow menu for the tile, and header rows get an empty menu.
     */
    private fun showItemMenu(item: MelsaRixItem, position: Int, view: View) {
        val menu = OverflowMenu(activity, view)

        if (item is HeaderRow) {
            // Nothing to show
        } else if (item is MagazineTile) {
            val magazine = item.magazine
            val isOwnMagazine = isOwnMagazine(item)

            // The move-to-top entry is offered only for the user's own magazines that are not
            // already first.
            if (isOwnMagazine && position != 0) {
                menu.addItem(R.string.q) {
                    // The tile moves locally first: position 3 goes to index 0, and the former
                    // indexes 0 to 2 shift to 1 to 3. The server call passes null as the
                    // predecessor, the same value onItemDropped sends for a drop at index 0, and
                    // its result is ignored.
                    items.add(0, items.removeAt(position))
                    adapter.notifyItemMoved(position, 0)
                    FlipboardManager.instance.flapClient.api.moveMagazineAfter(magazine.magazineTarget, null)
                        .subscribeOnIo()
                        .subscribe(NoOpConsumer<FlapObjectResult<*>>())
                }
            }

            // The section is looked up or created from the magazine's fields so the shared section
            // menu can act on it.
            val section = FlipboardManager.instance.currentUser.getOrCreateSectionFromParts(magazine.remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, false)
            // This author check does not depend on contributorsShown, so own magazines get the
            // titled entry in plain mode too. The feed update and the contributor load start
            // before the menu opens.
            if (FlipboardManager.instance.currentUser.uid == magazine.author?.userid) {
                FeedUpdater.updateFeed(section, false, false)
                section.loadContributors()

                menu.addTitledItem(StringFormatter.format(activity.getString(R.string.n), magazine.title)) {
                    MagazineActions.showMagazineMenu(activity, section, magazine, MethodEventData.overflow_menu, "profile")
                }
            }

            SectionMenu.showSectionMenu(menu, activity, section, MethodEventData.overflow_menu, "profile", false)
        } else if (item is BoardTile) {
            val tocSection = item.board

            // Boards without a board id get no entries.
            tocSection.boardId?.let {
                // A section built here for a board the user does not hold is given the board feed
                // type before use.
                val section = FlipboardManager.instance.currentUser.findSection(tocSection.remoteid) ?: Section(tocSection).apply {
                    this.tocSectionForEdit.feedType = "board"
                }

                // Boards without a root topic open the edit menu, and boards with one open the
                // customize screen instead.
                if (tocSection.rootTopic == null) {
                    menu.addTitledItem(StringFormatter.format(activity.getString(R.string.n), tocSection.title)) {
                        showSectionEditMenu(activity, section, MethodEventData.overflow_menu, "profile")
                    }
                } else {
                    menu.addItem(R.string.u6) {
                        BoardCustomizePresenter.show(activity, section, MethodEventData.overflow_menu, "profile")
                    }
                }

                SectionMenu.showSectionMenu(menu, activity, section, MethodEventData.overflow_menu, "profile")
            }
        }

        menu.show()
    }

    /**
     * Only magazine and board tiles reach the listener.
     */
    private fun notifyItemSelected(item: MelsaRixItem) {
        listener?.takeIf { item is MagazineTile || item is BoardTile }?.onItemSelected(item)
    }

    /**
     * Reads and changes the outer items list directly and implements the drag callbacks that
     * ItemDragCallback calls.
     */
    private inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemDragCallback.ItemTouchHelperAdapter {

        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            // Only the user's own magazines can be picked up, so nothing is draggable after
            // setMagazines.
            return isOwnMagazine(items[viewHolder.adapterPosition])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        override fun onItemDropped(draggedPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            // Called once when the drag ends, after onItemMoved has already moved the tile in
            // items. The new predecessor is the tile just before dropPosition, or null at index 0.
            // Once the server call completes, the magazines are refetched.
            val draggedItem = items[draggedItemViewHolder.adapterPosition] as MagazineTile
            val magazineTarget = draggedItem.magazine.magazineTarget
            val magazineTarget2 = if (dropPosition == 0) null else (items[dropPosition - 1] as MagazineTile).magazine.magazineTarget
            FlipboardManager.instance.flapClient.api.moveMagazineAfter(magazineTarget, magazineTarget2).doOnComplete {
                refreshBoards()
            }.subscribeOnIo().subscribe(NoOpConsumer<FlapObjectResult<*>>())
        }

        override fun onActionStateChanged(actionState: Int) {
            // Noop
        }

        /**
         * Called for each hover step while dragging, and it changes only the local list, never the
         * server. For example, a move from 1 to 3 removes index 1 and inserts that item at 3.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val adapterPosition = draggedViewHolder.adapterPosition
            val adapterPosition2 = hoverOverViewHolder.adapterPosition
            items.add(adapterPosition2, items.removeAt(adapterPosition))
            notifyItemMoved(adapterPosition, adapterPosition2)

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is TileViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                holder.bind(items[position] as HeaderRow)
            }
        }

        /**
         * The header view type gets the inflated header layout, and every other type shares the
         * tile view.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == VIEW_TYPE_HEADER) HeaderViewHolder(parent) else TileViewHolder(parent)
        }

        /**
         * Each tile holder keeps the item it was last bound to, for its click handlers.
         */
        private inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MelsaRixItemView(parent.context)) {
            private val tileView = itemView as MelsaRixItemView
            private val actionMenu: View by bindHolderView(R.id.l9)
            private lateinit var gridItem: MelsaRixItem
            /**
             * The position is saved at bind time.
             */
            private var position: Int = 0

            init {
                tileView.setOnClickListener {
                    onItemClicked(gridItem)
                }

                // Uses the holder's current adapterPosition rather than the bind-time position,
                // because onItemMoved moves tiles without rebinding them.
                actionMenu.setOnClickListener {
                    onItemMenuClicked(gridItem, adapterPosition, actionMenu)
                }
            }

            fun bind(melsaRixItem: MelsaRixItem, itemPosition: Int) {
                gridItem = melsaRixItem
                position = itemPosition

                // Cycles through SectionMenu.menuItemIds by position, so with three ids position 4
                // uses index 1.
                val menuItemId = SectionMenu.menuItemIds[itemPosition % SectionMenu.menuItemIds.size]
                tileView.bindGridItem(melsaRixItem, contributorsShown, showActions, menuItemId)
            }

        }


        /**
         * The header holder only sets the row title.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.e2, parent, false)) {

            private val headerTextView: TextView by bindHolderView(R.id.g9)

            fun bind(headerRow: HeaderRow) {
                headerTextView.text = headerRow.title
            }
        }
    }
}
