/*
 * Finds a view by ID under a RecyclerView holder's itemView, returning null when absent, for
 * holder binding delegates.
 */
package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal object HolderLookup : (RecyclerView.ViewHolder, Int) -> View? {
    private fun findView(holder: RecyclerView.ViewHolder, id: Int): View? = holder.itemView.findViewById<View>(id)

    override fun invoke(p1: RecyclerView.ViewHolder, p2: Int) = findView(p1, p2)
}
