/*
 * A sealed holder type for the explore list, with two kinds: one wraps a CardView presenter's
 * view, the other finds a ListView by id.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import res.ViewIds

sealed class ExploreViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    companion object

    class PresenterViewHolder(val presenter: CardView) : ExploreViewHolder(presenter.view)

    class ListViewHolder(itemView: View) : ExploreViewHolder(itemView) {
        val listView: ListView = itemView.findViewById(ViewIds.explore_tab_list_view)
    }
}
