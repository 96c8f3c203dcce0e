package viewholders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.commentary3.ReplyHandler
import flipboard.model.FeedItem

/**
 * "Reply" button under a thread: a tap makes the item the reply target and moves focus to the
 * comment field.
 */
class ReplyToThreadButtonViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(feedItem: FeedItem, replyHandler: ReplyHandler, position: Int, enabled: Boolean) {
        itemView.isEnabled = enabled
        itemView.setOnClickListener {
            replyHandler.setReplyToThread(feedItem)
            replyHandler.editText?.requestFocus()
        }
    }
}
