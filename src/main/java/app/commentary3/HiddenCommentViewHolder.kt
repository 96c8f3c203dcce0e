/*
 * Binds one text row that shows how many comments are hidden and, on a tap, hands the whole
 * HiddenCommentOverflow back to the listener so its owner can reveal them.
 */
package app.commentary3

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import res.LayoutIds
import res.StringIds

/**
 * Row standing for comments hidden from the thread; a tap asks the listener to show them.
 */
class HiddenCommentViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onShowHiddenComments(hiddenCommentOverflow: HiddenCommentOverflow)
    }

    fun bind(hiddenCommentOverflow: HiddenCommentOverflow) {
        val count = hiddenCommentOverflow.hiddenCommentsList.size
        (itemView as TextView).text = itemView.resources.getString(StringIds.show_hidden_comments, count)
        // The click listener is set again on each bind, so a recycled row always reports the
        // overflow it last showed.
        itemView.setOnClickListener { listener.onShowHiddenComments(hiddenCommentOverflow) }
    }

    companion object {
        val layoutRes: Int = LayoutIds.holder_hidden_comment
    }
}
