package flipboard.history

import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.startup.SectionActions
import flipboard.service.Section

/**
 * One row of the history list: the item's title, and its publisher with when it was viewed.
 * A tap opens the item.
 */
class HistoryViewHolder(
    itemView: View,
    private val actionHandler: SectionActions,
    private val section: Section
) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.history_item_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.history_item_subtitle)

    fun bind(entity: ViewHistoryEntity) {
        titleView.text = entity.title
        val viewed = DateUtils.getRelativeTimeSpanString(entity.timeViewedSeconds * 1000)
        subtitleView.text = listOfNotNull(entity.publisherName ?: entity.domainName, viewed).joinToString(" · ")
        itemView.setOnClickListener { actionHandler.openItem(entity.validItem.body) }
    }
}
