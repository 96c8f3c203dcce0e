/*
 * Row holder that inflates the player feed header layout and passes a HeaderItem's title to
 * RxUtils.setTextOrHide on each bind.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import util.RxUtils
import res.R

class FeedHeaderViewHolder(parent: ViewGroup) : SectionViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.player_feed_header, parent, false)
) {
    private val titleView: TextView = itemView.findViewById(R.id.player_feed_header_title)

    override fun bind(item: TypedItem) {
        // The cast throws ClassCastException if this holder is bound to any other TypedItem.
        RxUtils.setTextOrHide(titleView, (item as HeaderItem).title)
    }
}
