package app.feed

/**
 * Profile header entry; carries no data beyond its view type.
 */
class ProfileHeaderItem : PackageItem(SectionFeedAdapter.Companion.ViewType.FEED_HEADER_PROFILE, false, false, false), PackageItemMarker
