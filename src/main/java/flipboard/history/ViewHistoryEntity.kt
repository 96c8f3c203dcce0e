package flipboard.history

import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import validitem.Item
import app.feed.item.MediaItem
import app.feed.item.PostItem
import app.feed.item.SectionItem

/**
 * Represents an item viewed on Flipboard that can be historically viewed
 *
 * @param id Item id to uniquely identify the item
 * @param timeViewedSeconds Time viewed in seconds since epoch
 * @param validItem Item being tracked
 * @param title Title of item
 * @param publisherName Publisher name if available, otherwise the domain name
 * @param domainName Domain name of the source of the item
 * @param type Item type
 */
@Entity(tableName = "view_history")
data class ViewHistoryEntity(
    @PrimaryKey(autoGenerate = false)
    val id: String,
    @ColumnInfo(name = "time_viewed")
    val timeViewedSeconds: Long,
    @ColumnInfo(name = "valid_item")
    val validItem: Item<FeedItem>,
    val title: String?,
    @ColumnInfo(name = "publisher_name")
    val publisherName: String?,
    @ColumnInfo(name = "domain_name")
    val domainName: String?,
    @ColumnInfo(name = "item_type")
    val type: String,
) {
    companion object {
        val DIFF_CALLBACK = object: DiffUtil.ItemCallback<ViewHistoryEntity>() {
            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity): Boolean {
                // Data class equality compares every field, including the wrapped item and the
                // view time.
                return oldItem == newItem
            }
        }

        /**
         * Creates a [ViewHistoryEntity] from a [FeedItem], or null if the item type isn't tracked
         */
        fun fromFeedItem(feedItem: FeedItem): ViewHistoryEntity? {
            // Items that cannot be converted to a valid item are never recorded, so callers get
            // null and skip the insert.
            val validItem = feedItem.toValidItem(false) ?: return null
            return when (validItem) {
                is MediaItem, is PostItem, is SectionItem -> {
                    // Only the three kinds are stored, and the id is the item label, so viewing
                    // one item again yields the same primary key. The view time is truncated to
                    // whole seconds, e.g. 1,700,000,000,999 ms becomes 1,700,000,000.
                    ViewHistoryEntity(
                        id = validItem.label ?: return null,
                        timeViewedSeconds = System.currentTimeMillis() / 1000,
                        validItem = validItem,
                        title = ViewHistoryHelper.getDomainName(validItem),
                        publisherName = ViewHistoryHelper.getSectionId(validItem),
                        domainName = validItem.description,
                        type = validItem.type,
                    )
                }

                else -> null
            }
        }
    }
}
