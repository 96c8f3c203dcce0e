/*
 * Shows a bottom sheet where the user edits the home favorites: cover stories first, then followed
 * sections, then an optional header followed by hidden (opted-out) sections. Two sources fill the
 * list, an initial load and later Loaded events from the favorites relay, and both go through
 * updateItems, which rebuilds the backing list and the count text. Dragging a row handle moves
 * entries in that list while the drag is in progress; on drop the move is sent to FavoritesManager
 * and undone if the call fails. Row buttons remove, delete, hide forever, unhide or open
 * personalization, and usage events record opening, viewing hidden rows and dismissal. show() must
 * run before any row action that dismisses the sheet, because it assigns the dialog those actions
 * close.
 */
package flipboard.gui.board

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import dk.StringFormatter
import util.observeOnMain
import util.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.io.FavoritesManager
import flipboard.io.SectionResponse
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.ImageLoader
import app.messaging.NoOpConsumer
import usage.UsageTracker
import util.bindToActivity
import util.bindToView
import util.findActivity
import res.DimenRes
import res.DrawableIds
import res.LayoutIds
import res.StringIds
import res.ViewIds
import dialogs.AlertDialogFragment
import dialogs.DialogListenerAdapter
import dialogs.LoadingDialogFragment

/**
 * Bottom sheet that lets the user reorder, remove and unhide favorite sections.
 */
class FavoritesReorderSheet(
    private val activity: FlipboardActivity,
    private val navMethod: MethodEventData,
    private val onDoneCallback: (() -> Unit)? = null
) {
    /**
     * True when the sheet was given a done callback. In that mode every row loses dragging and
     * personalization, and a successful remove or delete calls the callback and closes the sheet.
     */
    private val hasDoneCallback get() = (onDoneCallback != null)

    /**
     * Assigned only in show(); the personalize, remove and delete handlers dismiss it, so touching
     * it before show() throws.
     */
    private lateinit var dialog: Dialog

    /**
     * Inflated once with no parent and reused as the sheet content; the relay and opt-in/opt-out
     * subscriptions are bound to this view.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(LayoutIds.favorites_reorder_view, null)
    private val countView = contentView.findViewById<TextView>(ViewIds.favorites_reorder_count)
    private val recyclerView = contentView.findViewById<RecyclerView>(ViewIds.favorites_reorder_recycler_view)

    /**
     * Backing list for the adapter, so an index here is always the adapter position; after any
     * update, index 0 holds cover stories.
     */
    private val items = mutableListOf<BoardEntry>()
    /**
     * Set by every drop and every remove-button tap, then reported as success 1 or 0 when the
     * sheet is dismissed, whatever the outcome of those actions.
     */
    private var edited = false

    private val adapter = ReorderAdapter()

    // Sections whose "hidden section viewed" event was already sent
    private val hiddenSectionIds = mutableSetOf<String>()

    /**
     * Assigned in init after the adapter is attached; each row's handle touch listener calls
     * startDrag on it.
     */
    private val itemTouchHelper: ItemTouchHelper

    init {
        recyclerView.adapter = adapter
        val manager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager

        // The adapter is also the callback's listener, so drag moves, drops and drag permission
        // are all decided by ReorderAdapter.
        val itemTouchCallback = ItemTouchHelperCallback(adapter, manager, false)

        itemTouchHelper = ItemTouchHelper(itemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)


        // Keeps the sheet in step with later favorites changes: only Loaded events rebuild the
        // list, other update kinds pass through unused, and the subscription ends with
        // contentView.
        FavoritesManager.favoritesRelay
            .asObservable()
            .bindToView( contentView)
            .observeOnMain()
            .doOnNext { userCacheEvent ->
                if (userCacheEvent is FavoritesManager.FavoritesUpdate.Loaded) {
                    updateItems(
                        userCacheEvent.favoritesAndOptOuts.favorites,
                        userCacheEvent.favoritesAndOptOuts.optOuts
                    )
                }
            }.subscribe(NoOpConsumer<FavoritesManager.FavoritesUpdate>())

        // Initial load runs on the IO scheduler and is applied on the main thread; a failure shows
        // the generic error dialog through FavoritesObserver.
        FavoritesManager.loadFavorites()
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : NoOpConsumer<SectionResponse>() {
                override fun onNext(favoritesAndOptOuts: SectionResponse) {
                    updateItems(
                        favoritesAndOptOuts.favorites,
                        favoritesAndOptOuts.optOuts
                    )
                }

                override fun onError(e: Throwable) {
                    FavoritesObserver().onError(e)
                }
            })
    }

    /**
     * Rebuilds the list from scratch on each call. Example: 3 favorites and 2 hidden sections give
     * 1 cover row + 3 + 1 header + 2 = 7 rows. With no hidden sections the header is left out as
     * well. The count shows only non-dynamic favorites, so if 1 of the 3 is a dynamic feed the
     * text is formatted with 2 and the configured maximum.
     */
    private fun updateItems(sections: List<Section>, hiddenSections: List<Section>) {
        items.clear()
        items += BoardEntry.SectionEntry(FlipboardManager.instance.user.coverStories, true)
        items += sections.map { BoardEntry.SectionEntry(it, true) }

        if (hiddenSections.isNotEmpty()) {
            items += BoardEntry.IndexEntry(StringIds.hidden_sections_header)
            items += hiddenSections.map { BoardEntry.SectionEntry(it, false) }
        }

        // A full refresh is used because the whole list was replaced rather than edited in place.
        adapter.notifyDataSetChanged()
        countView.text = StringFormatter.format(activity.getString(StringIds.favorites_count_format),
            sections.count { !it.meta.dynamicFeed }, ConfigManager.config.maxFavoritesCount)
    }

    /**
     * Each call creates a new BottomSheetDialog around the same contentView and stores it as the
     * current dialog, then records an enter event for the sheet.
     */
    fun show() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        this.dialog = dialog
        dialog.setOnDismissListener { onSheetDismissed(it) }
        dialog.show()
        val usageEvent = UsageEvent.create(EventAction.enter, EventCategory.general)
        usageEvent[CommonEventData.type] = EventDataType.dynamic_home_feed_sheet
        usageEvent.submit()
    }

    /**
     * The success field reports only whether anything was edited during this showing, not whether
     * the edits succeeded.
     */
    private fun onSheetDismissed(di: DialogInterface) {
        val usage = UsageEvent.create(EventAction.edit_home, EventCategory.section)
        usage[CommonEventData.success] = if (edited) 1 else 0
        usage[CommonEventData.target_id] = navMethod
        usage.submit()
    }


    inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperCallback.Listener {

        /**
         * View types are 1 for the header, 2 for a followed section and 3 for a hidden section.
         * Types 2 and 3 share SectionViewHolder, and bind tells them apart through the followed
         * flag.
         */
        override fun getItemViewType(position: Int): Int {
            return when (val entry = items[position]) {
                is BoardEntry.SectionEntry -> if (entry.followed) 2 else 3
                is BoardEntry.IndexEntry -> 1
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Any type other than 1 gets a section row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 1) { // index/header view
                return HeaderViewHolder(parent)
            }
            return SectionViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is SectionViewHolder -> {
                    val item = items[position]
                    if (item is BoardEntry.SectionEntry) {
                        holder.bind(item.section, item.followed)
                    }
                }
                is HeaderViewHolder -> {
                    val item = items[position]
                    if (item is BoardEntry.IndexEntry) {
                        holder.textView.setText(item.index)
                    }
                }
            }

        }

        /**
         * Moves the entry in the list so the list matches what is on screen. Example: source 2,
         * target 4 takes the entry out at 2, so entries 3 and 4 shift up, then inserts it at 4.
         */
        override fun onItemMoved(source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
            val sourcePos = source.bindingAdapterPosition
            val targetPos = target.bindingAdapterPosition
            items.add(targetPos, items.removeAt(sourcePos))
            notifyItemMoved(sourcePos, targetPos)
        }

        /**
         * Swipes change nothing.
         */
        override fun onItemSwiped(direction: Int) { }

        /**
         * Runs after the drag, when items already holds the final order and sourcePos and
         * targetPos are taken as the drag's start and end rows. Both are turned into indices in a
         * list without cover stories and dynamic feeds. Example: cover, A, B, C with A dragged
         * from 1 to 3 becomes cover, B, C, A, so the filtered list is B, C, A and the call gets
         * indexOf(B)=0 and indexOf(A)=2. On error the entry goes back from targetPos to sourcePos;
         * the spinner closes either way.
         */
        override fun onItemDropped(sourcePos: Int, source: RecyclerView.ViewHolder, targetPos: Int, target: RecyclerView.ViewHolder) {
            val progressDialog = LoadingDialogFragment()
            progressDialog.setMessage(StringIds.reordering_progress)
            progressDialog.show(activity.supportFragmentManager, "reordering")
            edited = true
            // Only the user's own favorites take part in the stored order
            val userFavorites = items.filterIsInstance<BoardEntry.SectionEntry>()
                .filter {
                        !it.section.meta.dynamicFeed && !it.section.isCoverStories
                    }
            val maybeCompletable = FavoritesManager.reorderFavorites(
                userFavorites.indexOf(items[sourcePos]),
                userFavorites.indexOf(items[targetPos])
            )
                .subscribeOnIo()
                .observeOnMain()
                .doOnError {
                    items.add(sourcePos, items.removeAt(targetPos))
                    notifyItemMoved(targetPos, sourcePos)
                }
                .doFinally { progressDialog.dismiss() }
            maybeCompletable.bindToActivity(activity).subscribe(FavoritesObserver())
        }

        /**
         * Headers never drag, and section rows drag only when their last bind marked them
         * reorderable.
         */
        override fun canDrag(source: RecyclerView.ViewHolder): Boolean {
            return source is SectionViewHolder && source.isReorderable
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutIds.favorites_reorder_header, parent, false)) {
                        val textView: TextView = itemView as TextView
        }

        inner class SectionViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {

            private val reorderItemView: FavoritesReorderItemView = itemView as FavoritesReorderItemView
            var isReorderable: Boolean = true
                private set

            init {
                itemView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemView.context.resources.getDimensionPixelOffset(DimenRes.favorites_reorder_item_height)
                )
            }

            /**
             * Holders are recycled, so every visibility, image and listener is set again on each
             * bind rather than only once.
             */
            fun bind(section: Section, followed: Boolean) {
                // Sends the hidden-section event at most once per remoteId for the life of this
                // sheet, even when rows are rebound by scrolling or updateItems.
                if (!followed && !hiddenSectionIds.contains(section.remoteId)) {
                    hiddenSectionIds += section.remoteId
                    UsageTracker.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section, null, null).apply {
                        set(CommonEventData.type, EventDataType.dynamic_home_feed_hidden_section_viewed)
                        submit()
                    }
                }

                // Example: a followed, non-dynamic section other than cover stories, with no done
                // callback, can be dragged. Otherwise the handle is hidden: GONE in done-callback
                // mode, INVISIBLE (still taking its space) the rest of the time.
                isReorderable = !section.isCoverStories && !section.meta.dynamicFeed && followed && !hasDoneCallback
                reorderItemView.removeButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
                reorderItemView.reorderHandleView.visibility = if (isReorderable) View.VISIBLE else if (hasDoneCallback) View.GONE else View.INVISIBLE
                val shouldShowPersonalizeIcon = section.shouldPersonalize &&
                    !section.isBoardWithoutRoot &&
                    !hasDoneCallback
                reorderItemView.titleIconView.visibility = if (shouldShowPersonalizeIcon) View.VISIBLE else View.GONE
                reorderItemView.personalizeButton.visibility = if (shouldShowPersonalizeIcon) View.VISIBLE else View.GONE

                if (followed) {
                    reorderItemView.removeButton.setImageResource(DrawableIds.favorites_remove_icon)
                } else {
                    reorderItemView.removeButton.setImageResource(DrawableIds.favorites_unhide_icon)
                }
                // Dynamic Today sections show the author name in place of the title.
                reorderItemView.titleTextView.text = if (section.isDynamicToday) section.authorName else section.title
                // Rows whose primary item has no image use the default magazine image URL from the
                // config.
                val image = section.primaryItem?.availableImage

                if (image != null) {
                    ImageLoader.createRequestFactory(activity)
                        .fromImage(image)
                        .resizeToOriginal()
                        .into(reorderItemView.itemImageView)
                } else {
                    ImageLoader.createRequestFactory(activity)
                        .fromUrl(ConfigManager.config.defaultMagazineImageURLString)
                        .resizeToOriginal()
                        .into(reorderItemView.itemImageView)
                }

                // The sheet is closed before the customize screen opens.
                reorderItemView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    BoardCustomizePresenter.show(
                        activity, section,
                        MethodEventData.personalize,
                        "edit_home"
                    )
                }

                // Followed dynamic feeds get a hide-forever menu. Followed boards with a root get
                // a menu to remove or delete. Other followed sections get the remove dialog.
                // Hidden dynamic feeds are opted back in. A hidden non-dynamic row does nothing
                // beyond setting edited.
                reorderItemView.removeButton.setOnClickListener { view->
                    edited = true
                    if (followed) {
                        if (section.meta.dynamicFeed) {
                            UsageTracker.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, section, null, null).apply {
                                set(CommonEventData.type, EventDataType.dynamic_home_feed_hide_forever_alert)
                                submit()
                            }

                            val menu = OverflowMenu(activity, view).apply {
                                addItem(StringIds.hide_forever) {
                                    // The progress dialog closes in doFinally whatever the result,
                                    // and the confirm event is sent when the item is tapped,
                                    // before the opt-out completes.
                                    activity.createProgressDialogBuilder().show()
                                    FavoritesManager.optOut(section)
                                            .observeOnMain()
                                            .bindToView( contentView)
                                            .doFinally { activity.dismissProgressDialog() }
                                            .subscribe(NoOpConsumer())

                                    UsageTracker.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, null, null).apply {
                                        set(CommonEventData.type, EventDataType.dynamic_home_feed_hide_forever_confirm)
                                        submit()
                                    }
                                }
                            }

                            menu.show()
                            // Returning here keeps dynamic feeds out of the board and remove
                            // branches below.
                            return@setOnClickListener
                        }
                        if (section.isBoard && !section.isBoardWithoutRoot) {
                            OverflowMenu(activity, view)
                                .apply {
                                    addTitledItem(activity.getString(StringIds.remove_from_home)) {
                                        showRemoveDialog(section)
                                    }
                                    addTitledItem(activity.getString(StringIds.delete_section)) {
                                        val boardId = section.boardId
                                        // The callback receives the refreshed favorites and hidden
                                        // lists; the rows are rebuilt from them, and in
                                        // done-callback mode the callback is invoked and the sheet
                                        // closes.
                                        showDeleteBoardDialog(section, activity, boardId,
                                            navMethod, "edit_home") { sections, hidden ->
                                            updateItems(sections, hidden)
                                            if (hasDoneCallback) {
                                                onDoneCallback?.invoke()
                                                dialog.dismiss()
                                            }
                                        }
                                    }
                                }
                                .show()
                        } else {
                            showRemoveDialog(section)
                        }
                    } else {
                        if (section.meta.dynamicFeed) {
                            UsageTracker.createEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, null, null).apply {
                                set(CommonEventData.type, EventDataType.dynamic_home_feed_unhide)
                                submit()
                            }

                            // The spinner is closed by refreshAfterUnhide once the opt-in finishes
                            // or fails; no list rebuild is made here.
                            activity.createProgressDialogBuilder().show()
                            FavoritesManager
                                .optIn(section)
                                .observeOnMain()
                                .bindToView( contentView)
                                .doFinally { refreshAfterUnhide() }
                                .subscribe(NoOpConsumer())
                        }
                    }
                }

                // Pressing the handle starts a drag at once; returning false leaves the touch
                // event unconsumed.
                reorderItemView.reorderHandleView.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(this@SectionViewHolder)
                    }
                    false
                }
            }

            private fun refreshAfterUnhide() {
                activity.dismissProgressDialog()
            }

            /**
             * Asks for confirmation, then removes the favorite with the "carousel" source. Success
             * sends the edit event with 1, rebuilds the rows and, in done-callback mode, calls
             * back and closes the sheet; failure sends the event with 0.
             */
            fun showRemoveDialog(section: Section) {
                val dialog = AlertDialogFragment()
                dialog.setTitle(findActivity(itemView).resources.getString(StringIds.remove_from_home))
                dialog.setPositiveText(StringIds.remove_confirm)
                dialog.setNegativeText(StringIds.cancel_button)
                dialog.listener = object : DialogListenerAdapter() {
                    override fun onPositive(dialog: DialogFragment) {
                        FavoritesManager
                                .removeFavorite(section, "carousel")
                                .subscribeOnIo()
                                .observeOnMain()
                                .bindToActivity(findActivity(itemView))
                                .doOnNext { (favorites, optOuts) ->
                                    submitMagazineEditEvent(
                                        section, EventDataType.remove_from_home,
                                        navMethod, "edit_home", 1
                                    )
                                    updateItems(favorites, optOuts)
                                    if (hasDoneCallback) {
                                        onDoneCallback?.invoke()
                                        // Qualified because the local val named dialog and the
                                        // onPositive parameter named dialog both hide the sheet's
                                        // field.
                                        this@FavoritesReorderSheet.dialog.dismiss()
                                    }
                                }
                                .doOnError {
                                    submitMagazineEditEvent(
                                        section, EventDataType.remove_from_home,
                                        navMethod, "edit_home", 0
                                    )
                                }
                                .subscribe(NoOpConsumer<SectionResponse>())
                    }
                }
                dialog.show(findActivity(itemView).supportFragmentManager, "remove_from_home")
            }
        }
    }

    /**
     * Ignores results and only handles errors: it prints the stack trace and shows a generic error
     * dialog over the activity.
     */
    private inner class FavoritesObserver : NoOpConsumer<SectionResponse>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
            val d: AlertDialogFragment = AlertDialogFragment().apply {
                setTitle(StringIds.error_title)
                setMessage(StringIds.error_message)
            }
            d.show(activity.supportFragmentManager, "error")
        }
    }

}
