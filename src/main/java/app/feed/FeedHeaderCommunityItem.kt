/*
 * Package item for the community feed header view type, with all three flags false.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType

class FeedHeaderCommunityItem : PackageItem(ViewType.FEED_HEADER_COMMUNITY, false, false, false), PackageItemMarker
