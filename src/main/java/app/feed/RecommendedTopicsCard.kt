package app.feed

import app.feed.PackageLayout.Companion.ViewType
import app.feed.item.ItemRef
import flipboard.model.FeedItem

/**
 * A PackageItem that is used to display RecommendedTopics
 */
class RecommendedTopicsCard(val franchiseItem: ItemRef<FeedItem>, private val sectionItems: List<SectionItem>) : PackageItem(ViewType.RECOMMENDED_TOPICS_CARD, true, true, true)
