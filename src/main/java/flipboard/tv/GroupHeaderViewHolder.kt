/*
 * Shows a group title row, plus a view-all button that appears only when the bound item carries a
 * section link and sends that link to the event handler when clicked.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import res.R

class GroupHeaderViewHolder(parent: ViewGroup, eventHandler: HomeView.EventHandler) :
        RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.flipboard_tv_home_group_header, parent, false)) {
    /**
     * Replaced on every bind, so the click listener attached once in init reads whichever item is
     * bound now.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem
    private val titleView: TextView = itemView.findViewById(R.id.flipboard_tv_home_group_header_title)
    private val viewAllButton: View = itemView.findViewById(R.id.flipboard_tv_home_group_header_view_all)


    init {
        viewAllButton.setOnClickListener { onViewAllClicked(eventHandler, it) }
    }

    private fun onViewAllClicked(eventHandler: HomeView.EventHandler, view: View) {
        groupHeaderItem.link?.let {
            eventHandler.onSectionLinkClicked(it)
        }
    }

    override fun bind(item: RowItem) {
        val groupItem = item as GroupHeaderItem
        groupHeaderItem = groupItem
        titleView.text = groupItem.title
        // GONE rather than INVISIBLE, so a header without a link takes no space for the button.
        viewAllButton.visibility = if (groupItem.link != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

}
