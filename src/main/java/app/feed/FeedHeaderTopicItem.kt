package app.feed

import app.feed.PackageLayout.Companion.ViewType
import com.flipboard.data.models.ValidSectionLink
import flipboard.service.Section

/**
 * A PackageItem that is used to display FeedHeaderTopics
 */
class FeedHeaderTopicItem(val section: Section?, val topics: List<ValidSectionLink>?) : PackageItem(ViewType.FEED_HEADER_TOPIC, false, false, false), PackageItemMarker
