package viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import res.StringIds

/**
 * "View all comments" row of a collapsed thread; a tap asks the listener to expand the thread.
 */
class ThreadOverflowViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    interface Listener {
        fun onExpandThread()
    }

    init {
        itemView.setOnClickListener { listener.onExpandThread() }
    }

    fun bind(count: Int) {
        (itemView as TextView).text = itemView.resources.getString(StringIds.view_all_comments, count)
    }
}
