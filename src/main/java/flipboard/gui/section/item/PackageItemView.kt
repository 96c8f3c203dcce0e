/*
 * Wraps a compose status view as a feed holder. bind casts the package item to a card and hands
 * its body, as a FeedItem, to that view with no old section.
 */
package flipboard.gui.section.item

import android.content.Context
import app.feed.BaseItemViewHolder
import app.feed.FeedItemCard
import app.feed.PackageItem
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Shows a [PackageItem].
 */
class PackageItemView(
        context: Context,
        private val view: StatusItemComposeView = StatusItemComposeView(context).apply { setNGL(true) }
) : BaseItemViewHolder(view) {
    override fun bind(packageItem: PackageItem, section: Section) {
        // Both casts throw ClassCastException if the item is not a card or its body is not a
        // FeedItem.
        val card = packageItem as FeedItemCard<*>
        view.bind(null, section, card.item.body as FeedItem)
    }
}
