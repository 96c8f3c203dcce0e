/*
 * A RecyclerView that shows a picker of topics and magazines: rows of up to four topic tags,
 * section headers, expand or collapse toggles and magazine tiles. setupTopicPicker must run before
 * anything else, because it builds the TopicPickerList model around the inner adapter and installs
 * a grid or vertical linear layout manager. Until then every data call goes through a null
 * topicPickerList and does nothing. The adapter reads items() from that list for each count, type
 * and bind. View holders send clicks back to the list to toggle selection or expansion, and
 * selection changes are reported to onSelectedTopicsChangedListener with the current selected map.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import res.R
import util.getDrawableCompat
import extensions.setOptionalText
import flipboard.gui.TopicTagView
import flipboard.gui.bindHolderView
import flipboard.gui.bindHolderViews
import flipboard.gui.board.TopicPickerList.HeaderRow
import flipboard.gui.board.TopicPickerList.MagazineTile
import flipboard.gui.board.TopicPickerList.MoreToggleRow
import flipboard.gui.board.TopicPickerList.TabDisplayMode
import flipboard.gui.board.TopicPickerList.TopicRow
import flipboard.model.TopicInfo
import flipboard.util.ImageLoader

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * Created once; setupTopicPicker hands this same instance to TopicPickerList and then sets it
     * as the RecyclerView adapter.
     */
    private val topicPickerAdapter: TopicPickerAdapter = TopicPickerAdapter()
    /**
     * Null until setupTopicPicker runs; every use goes through ?. so earlier calls are skipped
     * silently.
     */
    var topicPickerList: TopicPickerList? = null
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    /**
     * Kept here instead of being registered with View, so dispatchTouchEvent can feed it every
     * event.
     */
    private var touchListener: View.OnTouchListener? = null
    /**
     * Layout inflated for view type 0; setupTopicPicker sets it before the adapter is attached, so
     * the holders created afterward inflate that layout.
     */
    var topicRowLayoutResId = 0
    /**
     * Collects the remote id of each topic bound into a topic row; being a set, rebinding the same
     * topic adds nothing, and nothing in this class removes entries.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()

    /**
     * Whether the topics are laid out in a grid instead of a vertical list
     */
    private var isGridLayout: Boolean = false

    init {
        // Declares that adapter changes never change the RecyclerView's own size, so it can skip
        // relayout of itself on updates.
        setHasFixedSize(true)
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    fun refreshTopicPickerList() = topicPickerList?.refresh()

    /**
     * Header string resources are resolved here; a null resource id passes a null header title to
     * the list.
     */
    fun setupTopicPicker(topicsTotal: Int, viewportWidth: Int, itemRowResId: Int, tileThreshold: Int, topicCategoryHeader: Int?, magazineCategoryHeader: Int?, isGrid: Boolean) {
        topicRowLayoutResId = itemRowResId
        topicPickerList = TopicPickerList(topicPickerAdapter, topicsTotal, itemRowResId, tileThreshold, if (topicCategoryHeader != null) context.getString(topicCategoryHeader) else null, if (magazineCategoryHeader != null) context.getString(magazineCategoryHeader) else null)
        isGridLayout = isGrid

        val gridMinTileWidth = context.resources.getDimensionPixelSize(R.dimen.gridMinTileWidth)
        // For example, with gridMinTileWidth 300px, a 800px viewport is under 900 and gets 2
        // columns, while 1000px gets 3.
        val spanCount = if (viewportWidth < gridMinTileWidth * 3) 2 else 3

        layoutManager = if (isGrid) {
            GridLayoutManager(context, spanCount).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Magazine tiles (view type 2) share a line; every other row fills it
                    override fun getSpanSize(position: Int): Int {
                        // Topic rows, headers and toggles take the full span. The adapter is
                        // looked up at layout time, so setting it after the layout manager is
                        // fine.
                        return if (adapter?.getItemViewType(position) == 2) 1 else spanCount
                    }
                }
            }
        } else {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
        // Set after the layout manager so the first layout already uses the chosen span lookup.
        this.adapter = topicPickerAdapter
    }

    /**
     * Topics with a null or blank title are dropped before reaching the list; magazines pass
     * through unfiltered.
     */
    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>) =
            topicPickerList?.setTopicsAndMagazines(topics.filter { !it.title.isNullOrBlank() }, magazines)

    fun setPickerGroup(topicPickerGroup: BoardDraft) = topicPickerList?.setPickerGroup(topicPickerGroup)

    /**
     * Forces a full rebind of every visible holder; does nothing before an adapter is attached.
     */
    fun notifyDataChanged() = adapter?.notifyDataSetChanged()

    fun resetPicker() {
        topicPickerList?.reset()
        // Jumps back to the first item so the reset content is seen from the top.
        scrollToPosition(0)
    }

    fun setSearchResults(searchResults: List<TopicInfo>, searchText: String?, headerText: String?) {
        topicPickerList?.setSearchResults(searchResults, searchText, headerText)
        // New results start at the top instead of keeping the old scroll offset.
        scrollToPosition(0)
    }

    fun setMagazines(magazines: List<TopicInfo>) = topicPickerList?.setMagazines(magazines)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The listener sees each event before children do, but its return value is ignored, so it
        // cannot consume or stop dispatch.
        touchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Does not call View.setOnTouchListener, so the listener only runs through dispatchTouchEvent
     * above.
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        touchListener = onTouchListener
    }

    fun setTabDisplayMode(mode: TabDisplayMode) {
        // Other modes leave the list unchanged, but scrollToPosition(0) still runs.
        when (mode) {
            TabDisplayMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollowOnly()
            TabDisplayMode.FOLLOWING_ONLY -> topicPickerList?.showFollowingOnly()
            else -> {
            }
        }
        scrollToPosition(0)
    }

    interface OnSelectedTopicsChangedListener {
        /**
         * isAddingTopic is the touched topic's new selected state after the toggle.
         */
        fun onTopicsChanged(selectedTopics: Map<String, TopicInfo>, touchedTopic: TopicInfo, isAddingTopic: Boolean)

    }

    /**
     * View types: 0 topic row, 1 header, 3 "more" toggle, anything else a magazine tile.
     */
    inner class TopicPickerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One listener shared by every topic tag view; the clicked view's tag carries its
         * TopicInfo.
         */
        private var onClickListener: View.OnClickListener = View.OnClickListener { view ->
            onItemClicked(this@TopicPickerCloud, view)
        }

        /**
         * Shared by all magazine tiles; receives the tile's checkbox view and its TopicInfo.
         */
        private val tileClickHandler: (View, TopicInfo) -> Unit = TopicTileCheckHandler()

        private inner class TopicTileCheckHandler : (View, TopicInfo) -> Unit {
            override fun invoke(checkbox: View, item: TopicInfo) {
                topicPickerList?.let {
                    // toggleSelection returns the new state, which is stored on the item before
                    // the listener is told.
                    item.isSelected = it.toggleSelection(item)
                    onSelectedTopicsChangedListener?.onTopicsChanged(it.selectedTopics(), item, item.isSelected)
                    checkbox.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                }
            }
        }

        override fun getItemCount(): Int {
            // Reports zero items while the list is not set up.
            return topicPickerList?.items()?.size ?: 0
        }

        /**
         * Read per position from the current items; falls back to 0 when the list is null.
         */
        override fun getItemViewType(position: Int): Int = topicPickerList?.items()?.get(position)?.type ?: 0

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (topicPickerList != null) {
                // Each cast relies on the item class matching its view type and on
                // onCreateViewHolder building the matching holder.
                when (getItemViewType(position)) {
                    1 -> (holder as HeaderViewHolder).apply {
                        headerRowTextView.text = (topicPickerList?.items()?.get(position) as HeaderRow).title()
                        // For example, the first header in grid mode gets
                        // headerTopPaddingGridFirst, and a later header in list mode gets
                        // headerTopPadding.
                        setTopPaddingRes(
                                when {
                                    isGridLayout && position == 0 -> R.dimen.headerTopPaddingGridFirst
                                    isGridLayout -> R.dimen.headerTopPaddingGrid
                                    position == 0 -> R.dimen.headerTopPaddingFirst
                                    else -> R.dimen.headerTopPadding
                                }
                        )
                    }
                    0 -> (holder as TopicRowViewHolder).apply {
                        bind(topicPickerList?.items()?.get(position) as TopicRow)
                    }
                    3 -> (holder as MoreToggleRowViewHolder).bind(topicPickerList?.items()?.get(position) as MoreToggleRow)
                    else -> (holder as MagazineTileViewHolder).apply {
                        bind(topicPickerList?.items()?.get(position) as MagazineTile)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                when (viewType) {
                    1 ->
                        HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.header_layout, parent, false))
                    // Uses the row layout chosen in setupTopicPicker, which must contain the four
                    // topicTag ids.
                    0 ->
                        TopicRowViewHolder(LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false), onClickListener)
                    3 ->
                        MoreToggleRowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.more_toggle_layout, parent, false))
                    else ->
                        MagazineTileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_tile_layout, parent, false), tileClickHandler)
                }

        private fun onItemClicked(topicPicker: TopicPickerCloud, selectedRowView: View) {
            topicPicker.topicPickerList?.apply {
                // The tag is set to the topic in TopicRowViewHolder.bind.
                val touchedTopic = selectedRowView.tag as TopicInfo
                touchedTopic.isSelected = toggleSelection(touchedTopic)
                topicPicker.onSelectedTopicsChangedListener?.onTopicsChanged(selectedTopics(), touchedTopic, touchedTopic.isSelected)
                // Mirrors the new state onto the tag view so its selected styling updates without
                // a rebind.
                selectedRowView.isSelected = touchedTopic.isSelected
            }
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * Exactly four tag views per row, so a TopicRow never shows more than four topics.
         */
        private val topicTagViews: List<TopicTagView> by bindHolderViews(R.id.topicTag1, R.id.topicTag2, R.id.topicTag3, R.id.topicTag4)

        init {
            // Listeners are attached once when the holder is created; bind only changes tags and
            // text.
            topicTagViews.forEach { topicRowItemView ->
                topicRowItemView.setOnClickListener(onClickListener)
                topicRowItemView.touchScalingEnabled = true
            }
        }

        fun bind(topicRow: TopicRow) {
            val topics = topicRow.topics()
            // Unused slots are hidden: a row with two topics shows tags 1 and 2 and sets tags 3
            // and 4 to GONE.
            topicTagViews.forEachIndexed { index, tagView ->
                if (index < topics.size) {
                    val topicInfo = topics[index]
                    tagView.apply {
                        // Runs on every bind, so scrolling a row back into view re-adds ids that
                        // are already present.
                        shownTopicsSet.add(topicInfo.remoteid)
                        tag = topicInfo
                        setTopicText(topicInfo.title)
                        isSelected = topicInfo.isSelected
                        visibility = View.VISIBLE
                    }
                } else {
                    tagView.visibility = View.GONE
                }
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView by bindHolderView(R.id.headerRowText)

        fun setTopPaddingRes(topPaddingRes: Int) {
            // Only the top padding changes; the left, right and bottom padding come from the
            // current view.
            headerRowTextView.setPadding(headerRowTextView.paddingLeft, resources.getDimensionPixelSize(topPaddingRes), headerRowTextView.paddingRight, headerRowTextView.paddingBottom)
        }
    }

    inner class MagazineTileViewHolder(itemView: View, private val onTileClickListener: (View, TopicInfo) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail: ImageView by bindHolderView(R.id.magazineThumbnail)
        private val title: TextView by bindHolderView(R.id.magazineTitle)
        private val byLine: TextView by bindHolderView(R.id.magazineByLine)
        private val checkbox: ImageView by bindHolderView(R.id.magazineCheckbox)
        private val followers: TextView by bindHolderView(R.id.magazineFollowers)

        fun bind(topicTile: MagazineTile) {
            val item = topicTile.topicInfo()
            // Re-set on each bind so the lambda captures the item now shown in this recycled
            // holder.
            itemView.setOnClickListener { onTileClicked(this, item, it) }
            title.text = item.title
            // An empty author gives an empty byline instead of a "by" label with no name.
            byLine.text = if (item.author.isNullOrEmpty()) "" else itemView.context.getString(R.string.byAuthor, item.author)
            // Passes null when there is no formatted follower count, leaving the blank case to
            // setOptionalText.
            followers.setOptionalText(if (item.followersFormatted.isNullOrEmpty()) null else itemView.context.getString(R.string.followersCount, item.followersFormatted))
            // The image request uses the picker's own context, not the item view's.
            ImageLoader.createRequestFactory(context)
                    .fromImage(item.tileImage)
                    .into(thumbnail)
            checkbox.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        }

        /**
         * Hands over the checkbox so the shared handler can show or hide it after toggling.
         */
        private fun onTileClicked(tile: MagazineTileViewHolder, item: TopicInfo, v: View?) = tile.onTileClickListener.invoke(tile.checkbox, item)
    }

    inner class MoreToggleRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView by bindHolderView(R.id.moreToggleText)

        fun bind(row: MoreToggleRow) {
            val context = itemView.context
            // Up arrow when expanded, down arrow when collapsed.
            val arrowRes = if (row.isExpanded()) R.drawable.more_arrow_up else R.drawable.more_arrow_down
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, context.getDrawableCompat(arrowRes), null)
            // Order matters: an expanded row always reads showLess. Otherwise a collapsed "topic"
            // row with count 5 gets topicCountLabel filled with "5". Any category other than
            // "topic" without a count falls to followMagazine.
            val moreText = when {
                row.isExpanded() -> context.getString(R.string.showLess)
                row.category() == "topic" && row.hasCount() -> context.getString(R.string.topicCountLabel, row.count().toString())
                row.category() == "topic" -> context.getString(R.string.followTopic)
                row.category() == "magazine" && row.hasCount() -> context.getString(R.string.magazineCountLabel, row.count().toString())
                else -> context.getString(R.string.followMagazine)
            }
            textView.text = moreText
            // Re-set on each bind so the click toggles the row currently bound to this holder.
            itemView.setOnClickListener { onRowClicked(row, this@TopicPickerCloud, it) }
        }

        private fun onRowClicked(row: MoreToggleRow, topicPicker: TopicPickerCloud, v: View?) {
            // Any category other than "topic" toggles the magazines group.
            if (row.category() == "topic") {
                topicPicker.topicPickerList?.toggleTopicsExpanded(row.group())
            } else {
                topicPicker.topicPickerList?.toggleMagazinesExpanded(row.group())
            }
        }
    }
}
