package flipboard.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import app.R
import flipboard.service.Section
import app.startup.SectionActions

/**
 * Recycler view adapter for View History on the History section screen
 *
 * @param actionHandler Implemented interface to handle clicks
 * @param layoutManager Used to determine visible items
 * @param section Section of the current adapter
 */
class HistoryAdapter(
    private val actionHandler: SectionActions,
    private val layoutManager: LinearLayoutManager,
    private val section: Section
) : PagingDataAdapter<ViewHistoryEntity, HistoryViewHolder>(ViewHistoryEntity.DIFF_CALLBACK) {

    /**
     * Get a list of items currently on the screen, plus [extraItems] off screen above and below the screen
     */
    fun getVisibleItems(extraItems: Int = 0): List<ViewHistoryEntity> {
        // Without this guard maxIndex would be -1, and coerceIn(0, -1) throws
        // IllegalArgumentException.
        if (itemCount == 0) return emptyList()

        // Ensure indices are valid
        val maxIndex = itemCount - 1
        // A NO_POSITION result of -1 is clamped to 0. For example, visible positions 2..6 with
        // extraItems 3 and 8 items give indices 0..7.
        val firstVisibleIndex = (layoutManager.findFirstVisibleItemPosition() - extraItems).coerceIn(0, maxIndex)
        val lastVisibleIndex = (layoutManager.findLastVisibleItemPosition() + extraItems).coerceIn(0, maxIndex)

        // subList's end index is exclusive, so 1 is added to include the last index.
        return snapshot().items.subList(firstVisibleIndex, lastVisibleIndex + 1)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        // getItem returns null for a placeholder, and the holder is then left unbound.
        getItem(position)?.let { holder.bind(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val viewHolder = LayoutInflater.from(parent.context).inflate(R.layout.history_item_tiny, parent, false)
        return HistoryViewHolder(viewHolder, actionHandler, section)
    }

}
