/*
 * Fills a LinearLayout with one new TextView per magazine on every bind, in list order.
 */
package viewholders

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.Section
import res.ViewIds

/**
 * Row listing the magazines the item was flipped into, one title per line.
 */
class RelatedMagazinesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val listView: LinearLayout = itemView.findViewById(ViewIds.related_magazines_list)

    fun bind(relatedMagazines: List<Magazine>, section: Section, feedItem: FeedItem) {
        // Clearing first matters because a recycled holder still has its last bind's rows, which
        // would otherwise pile up; an empty list leaves the row blank.
        listView.removeAllViews()
        relatedMagazines.forEach { magazine ->
            listView.addView(TextView(itemView.context).apply { text = magazine.title })
        }
    }
}
