/*
 * Each bind records the comment result item, hides loadingView and indents the row by depth. The
 * click handler is set once in init and passes the whole holder, so the listener can read
 * resultItem and toggle loadingView. Because holders are recycled, bind hides a leftover
 * loadingView again.
 */
package viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import res.DimenRes
import res.StringIds
import res.ViewIds

/**
 * "Load more replies" row under a comment; a tap asks the listener to load them, and loadingView
 * shows while they load.
 */
class CommentOverflowViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun loadReplies(holder: CommentOverflowViewHolder)
    }

    private val textView: TextView = itemView.findViewById(ViewIds.comment_overflow_text)
    val loadingView: View = itemView.findViewById(ViewIds.comment_overflow_loading)
    /**
     * Null until the first bind, and only bind sets it.
     */
    var resultItem: CommentaryResult.Item<FeedItem>? = null
        private set

    init {
        itemView.setOnClickListener { listener.loadReplies(this) }
    }

    fun bind(resultItem: CommentaryResult.Item<FeedItem>, depth: Int) {
        this.resultItem = resultItem
        loadingView.visibility = View.GONE
        textView.text = itemView.resources.getString(StringIds.load_more_replies)
        // The indent grows linearly with depth: a 16 px step at depth 2 gives 32 px, and depth 0
        // gives none; the other padding sides are kept.
        val indent = itemView.resources.getDimensionPixelSize(DimenRes.comment_indent_step) * depth
        itemView.setPaddingRelative(indent, itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)
    }
}
