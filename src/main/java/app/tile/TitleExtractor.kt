package app.tile

import flipboard.gui.section.AvatarDrawables
import flipboard.model.FeedItem
import io.reactivex.rxjava3.functions.Function

/**
 * Items with no title map to an empty string, which NonBlankFilter then drops.
 */
internal object TitleExtractor : Function<FeedItem, String> {
    override fun apply(item: FeedItem): String {
        return item.toCollectedItem()
                ?.let(AvatarDrawables::getItemTitle)
                .orEmpty()
    }

    // A group is represented by its first item, if it has one
    private fun FeedItem.toCollectedItem(): FeedItem? {
        return if (isGroup()) {
            // A group with no items stands for itself.
            items?.getOrNull(0) ?: this
        } else {
            this
        }
    }
}
