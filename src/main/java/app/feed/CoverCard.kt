/*
 * Abstract package item that republishes a section cover's fields under card names: title becomes
 * caption, description becomes kicker, and the author link and author image become link and
 * background image. Each value is read once from coverItem at construction.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.SectionCoverItem
import app.startup.imageAttributionDomain
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

abstract class CoverCard(
    viewType: ViewType,
    val coverItem: SectionCoverItem<FeedItem>,
) : PackageItem(viewType, false, false, false), PackageItemMarker {

    val image: ValidImage? = coverItem.image

    // Item attribution, else the image's attribution, else the domain of the image's URL
    val imageUrl: String? = coverItem.imageAttribution ?: coverItem.image?.attribution
        ?: coverItem.image?.url?.imageAttributionDomain

    val caption: String? = coverItem.title

    val kicker: String? = coverItem.description

    val link: ValidSectionLink? = coverItem.authorLink

    val backgroundImage: ValidImage? = coverItem.authorImage
}
