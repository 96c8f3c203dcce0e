package app.commentary3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section
import res.ViewIds
import util.findActivity

/**
 * Top row of a comment thread: the item's title and its like and comment counts; the like button
 * hands the item to the listener.
 */
class ThreadHeaderHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun shareItem(activity: FlipboardActivity, forReply: Boolean)
    }

    private val titleView: TextView = itemView.findViewById(ViewIds.thread_header_title)
    private val countsView: TextView = itemView.findViewById(ViewIds.thread_header_counts)
    private val likeButton: View = itemView.findViewById(ViewIds.thread_header_like)

    init {
        likeButton.setOnClickListener {
            (findActivity(itemView) as? FlipboardActivity)?.let { listener.shareItem(it, false) }
        }
    }

    /** The header of this app's own thread on the item. */
    fun bindLocal(section: Section?, item: FeedItem) {
        titleView.text = item.strippedTitle ?: section?.title
        countsView.text = counts(item.commentary.likeCount, item.commentary.commentCount)
    }

    /** The header of the item's thread across the service. */
    fun bindGlobal(item: CommentaryResult.Item<FeedItem>) {
        titleView.text = item.item?.strippedTitle
        countsView.text = counts(item.likeCount, item.commentCount)
    }

    /** Clears the header before the thread is rebuilt. */
    fun reset() {
        titleView.text = null
        countsView.text = null
    }

    private fun counts(likes: Int, comments: Int): String =
        itemView.resources.getString(res.StringIds.thread_header_counts, likes, comments)
}
