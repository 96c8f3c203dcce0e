package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Some toggles to enable or disable parts of a social view.
 */
sealed class ItemFlags(val showLike: Boolean, val showShare: Boolean, val showComment: Boolean) {

    class FeedItemFlags @JvmOverloads constructor(
        val item: FeedItem,
        showLike: Boolean = false,
        showShare: Boolean = false,
        showComment: Boolean = false
    ) : ItemFlags(showLike, showShare, showComment)
}
