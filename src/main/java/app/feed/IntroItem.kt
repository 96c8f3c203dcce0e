/*
 * Flattens a status item into the fields the intro view needs: its text as the title, plus the
 * author link with its title and description.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.StatusItem
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/**
 * Includes a title and the author link's title/subtitle
 */
class IntroItem(item: StatusItem<FeedItem>) : FeedItemCard<StatusItem<FeedItem>>(ViewType.ITEM_INTRO, item, false) {

    val title: String?
    val link: ValidSectionLink?
    val linkTitle: String?
    val linkSubtitle: String?

    init {
        title = item.text
        link = item.authorLink
        // Both link fields are null when the item has no author link.
        linkTitle = link?.title
        linkSubtitle = link?.description
    }
}
