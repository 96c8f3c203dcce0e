/*
 * Marker item for the profile header, with all three flags false.
 */
package app.feed

import app.feed.PackageLayout.Companion.ViewType

class ProfileHeaderItem : PackageItem(ViewType.FEED_HEADER_PROFILE, false, false, false), PackageItemMarker
