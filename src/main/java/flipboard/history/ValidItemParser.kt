package flipboard.history

import androidx.room.TypeConverter
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import json.JsonUtil
import validitem.Item

/**
 * Turns the stored valid_item column (the JSON of the item's [FeedItem]) back into a valid item,
 * and an item into that JSON.
 */
class ValidItemParser {

    /** Throws when the text holds no item that is still valid. */
    @TypeConverter
    fun parse(json: String?): Item<FeedItem> {
        val feedItem = JsonUtil.fromJson(json, FeedItem::class.java)
            ?: throw IllegalArgumentException("no stored item")
        return feedItem.toValidItem(true) ?: throw IllegalArgumentException("stored item ${feedItem.id} is not valid")
    }

    @TypeConverter
    fun toJson(validItem: Item<FeedItem>): String = JsonUtil.toJsonString(validItem.body)
}
