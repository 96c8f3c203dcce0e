package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.ItemRef
import flipboard.model.FeedItem

/**
 * A PackageItem that is used to display RecommendedMagazines
 */
class RecommendedMagazinesCard(val franchiseItem: ItemRef<FeedItem>, val sectionItems: List<SectionItem>) : PackageItem(ViewType.RECOMMENDED_MAGAZINES_CARD, true, true, true)
