/*
 * Shows a vertical list of boards in which section headers and topic rows share one flat
 * `TopicInfo` list, told apart by subclass. `setBoards` replaces the list and redraws every row.
 * The adapter picks a header or topic row by type, and each holder styles itself from the shared
 * colors and format strings. Topic clicks reach `onBoardClick` through the view tag set in `bind`.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.bindHolderView
import flipboard.gui.lazyColorForView
import flipboard.gui.lazyDimensionForView
import flipboard.gui.lazyStringForView
import flipboard.gui.section.AvatarDrawables
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import res.R
import util.format
import util.resolveColor
import util.setTextOrHide

class BoardsRecyclerView constructor(context: Context, attrs: AttributeSet) :
        RecyclerView(context, attrs) {
    private val followersFormat by lazyStringForView(R.string.num_followers_short)
    private val withOneAndMoreFormat by lazyStringForView(R.string.with_x_and_more_format)
    private val withTwoAndMoreFormat by lazyStringForView(R.string.with_x_and_y_and_more_format)
    private val marginBetweenGroups by lazyDimensionForView(R.dimen.spacing_xxxlarge)
    private val defaultHeaderColor by lazyColorForView(R.color.follow_board_section_header)
    private val defaultBoardColor = resolveColor(context, R.attr.colorOnSurface)
    private val relatedHeaderColor = resolveColor(context, R.attr.colorPrimary)
    private val relatedResultColor = resolveColor(context, R.attr.colorOnBackground)
    private val adapter: BoardsAdapter = BoardsAdapter()
    /**
     * The adapter indexes this list directly, so it must only change through `setBoards`, which
     * also notifies the adapter.
     */
    private var boards: List<TopicInfo> = emptyList()

    /**
     * Receives the board whose row was tapped; while it is null, taps do nothing.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        addItemDecoration(SpacingItemDecoration(VERTICAL, resources.getDimensionPixelSize(R.dimen.spacing_small)))
        overScrollMode = OVER_SCROLL_NEVER
        setAdapter(this.adapter)
    }

    fun setBoards(boardsList: List<TopicInfo>) {
        boards = boardsList
        adapter.notifyDataSetChanged()
    }

    inner class BoardsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType = 0
        private val topicViewType = 1

        override fun getItemCount(): Int = boards.size

        /**
         * Any `HeaderInfo` entry gets the header layout, and every other `TopicInfo`, including
         * the nested subclasses, gets a topic row.
         */
        override fun getItemViewType(position: Int): Int =
                when (boards[position]) {
                    is HeaderInfo -> headerViewType
                    else -> topicViewType
                }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                if (viewType == headerViewType) HeaderViewHolder(parent) else TopicViewHolder(parent)

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast to `HeaderInfo` holds because `getItemViewType` only gives header holders
            // to `HeaderInfo` positions.
            when (holder) {
                is HeaderViewHolder -> holder.bind(boards[position] as HeaderInfo, position)
                is TopicViewHolder -> holder.bind(boards[position])
            }
        }
    }

    private inner class HeaderViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.follow_board_header_row, parent, false)) {
        private val titleView: TextView by bindHolderView(R.id.title)

        fun bind(headerInfo: HeaderInfo, position: Int) {
            (itemView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = if (position > 0) marginBetweenGroups else 0
            titleView.setTextColor(if (headerInfo.isRelatedResult) relatedHeaderColor else defaultHeaderColor)
            titleView.text = headerInfo.title
        }
    }

    private inner class TopicViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.follow_board_topic_row, parent, false)) {
        private val titleView: TextView by bindHolderView(R.id.line1)
        private val subtitleView: TextView by bindHolderView(R.id.line2)

        init {
            // One listener per holder reads the board from the tag at click time, so it follows
            // whatever row the holder was last bound to.
            itemView.setOnClickListener {
                onBoardClick?.invoke(it.tag as TopicInfo)
            }
        }

        fun bind(board: TopicInfo) {
            val boardColor = when {
                board is SearchResultTopicInfo && board.isRelatedResult -> relatedResultColor
                // `colorResId` is resolved as a theme attribute, the same lookup as
                // `defaultBoardColor`, so the default matches that color.
                board is CustomBoardInfo -> resolveColor(context, board.colorResId)
                else -> defaultBoardColor
            }
            titleView.setTextColor(boardColor)
            titleView.text = board.title

            val subsections = board.subsections
            // Example: subsections [A, B, C] give the two-name "and more" format with A and B, and
            // [A] gives the one-name format. Null or empty falls back to the follower count when
            // it is at least 1, otherwise null.
            val subtitle = when {
                board is CustomBoardInfo -> {
                    if (FlipboardManager.instance.isTopicLocaleMatch) {
                        ""
                    } else {
                        context.getString(R.string.customized_board_directions)
                    }
                }
                subsections.isNullOrEmpty() -> {
                    if (board.followers >= 1) format(followersFormat, AvatarDrawables.formatCount(board.followers)) else null
                }
                // `!!` cannot throw here because the null case was taken by the previous branch.
                subsections!!.size > 1 -> {
                    format(withTwoAndMoreFormat, subsections[0].title, subsections[1].title)
                }
                else -> format(withOneAndMoreFormat, subsections[0].title)
            }
            setTextOrHide(subtitleView, subtitle)

            // Sets the tag the click listener reads.
            itemView.tag = board
        }
    }

    /**
     * Marks a search result so related results can take their own row color.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * Its presence in the list makes a header row, and `isRelatedResult` switches its title color.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * Custom boards take their title color from `colorResId`, and their subtitle depends on the
     * topic locale match.
     */
    class CustomBoardInfo(title: String, var colorResId: Int = R.attr.colorOnSurface) : TopicInfo() {
        init {
            this.title = title
        }
    }
}
